package com.gallarel.form.model.action;

import java.io.Serializable;

/**
 * An event of a form (its init, its submit-init or one of its actions), known by its id.
 */
public class FormEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() {
		return id;
	}
}

package com.gallarel.form.model.action;

import java.io.Serializable;

/**
 * Child of a form component that ties one of its client events (by name) to the form event it
 * fires.
 */
public class ActionSupport implements Serializable {
	private static final long serialVersionUID = 1L;

	private String event;
	private FormEvent formEvent;

	public String getEvent() {
		return event;
	}

	public FormEvent getFormEvent() {
		return formEvent;
	}
}

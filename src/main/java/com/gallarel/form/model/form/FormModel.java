package com.gallarel.form.model.form;

import com.gallarel.form.model.action.FormEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A form's model as the designer keeps it: its init and submit-init events and its actions
 * (FormEvents).
 */
public class FormModel implements java.io.Serializable {
	private FormEvent initEvent;
	private FormEvent submitInitEvent;
	private List actions = new ArrayList();

	public FormEvent getInitEvent() {
		return initEvent;
	}

	public void setInitEvent(FormEvent initEvent) {
		this.initEvent = initEvent;
	}

	public FormEvent getSubmitInitEvent() {
		return submitInitEvent;
	}

	public void setSubmitInitEvent(FormEvent submitInitEvent) {
		this.submitInitEvent = submitInitEvent;
	}

	public List getActions() {
		return actions;
	}
}

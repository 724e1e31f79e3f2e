/*
 * Stores one expression string for Xpression implementations. The no-argument constructor leaves
 * the value null until setValue is called.
 */
package com.gallarel.template.object.transition;

import com.gallarel.template.object.util.Xpression;

import java.io.Serializable;

/**
 * Holds the text of an XPDL expression.
 */
public abstract class AbstractXpression implements Xpression, Serializable {

	public AbstractXpression() {
	}

	public AbstractXpression(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	private String value;
}

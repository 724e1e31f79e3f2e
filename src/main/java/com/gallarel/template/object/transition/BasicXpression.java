/*
 * Concrete expression, built empty or from a string passed to AbstractXpression.
 */
package com.gallarel.template.object.transition;

import java.io.Serializable;

public class BasicXpression extends AbstractXpression implements Serializable {
	public BasicXpression() {
    }

	public BasicXpression(String s) {
		super(s);
	}
}

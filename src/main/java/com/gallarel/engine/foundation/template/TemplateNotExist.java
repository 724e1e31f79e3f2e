/*
 * Checked exception for an absent template; unlike TaskNotExist, its constructor is public.
 */
package com.gallarel.engine.foundation.template;

public class TemplateNotExist extends Exception {

	public TemplateNotExist(String message) {
		super(message);
	}
  
}

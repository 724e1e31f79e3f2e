/*
 * Concrete transition that adds nothing to AbstractTransition beyond a public constructor.
 */
package com.gallarel.template.object.transition;

import java.io.Serializable;

public class BasicTransition extends AbstractTransition implements Serializable {
	public BasicTransition(String id, String name, String fromdid, String todid) {
		super(id, name, fromdid, todid);
	}
}

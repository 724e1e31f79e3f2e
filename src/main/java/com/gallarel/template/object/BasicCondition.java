/*
 * Concrete serializable condition that adds nothing to what AbstractCondition provides.
 */
package com.gallarel.template.object;

import com.gallarel.template.object.transition.AbstractCondition;

import java.io.Serializable;

public class BasicCondition extends AbstractCondition implements Serializable{
	

}

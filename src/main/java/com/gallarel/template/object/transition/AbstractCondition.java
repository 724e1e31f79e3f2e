package com.gallarel.template.object.transition;

import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ace.ConditionType;

import java.io.Serializable;

/**
 * A condition's type and value. The type starts as EXPRESSION and the value null, so a
 * transition with no condition is stored as an empty expression.
 */
public abstract class AbstractCondition implements Condition, Serializable {

	public ConditionType getType() {
		return type;
	}

	public void setType(ConditionType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	private ConditionType type = ConditionType.EXPRESSION;
	private String value;
}

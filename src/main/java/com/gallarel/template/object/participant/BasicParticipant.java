package com.gallarel.template.object.participant;

import java.io.Serializable;

/**
 * Concrete participant. A participant resolved by rule carries that rule.
 */
public class BasicParticipant extends AbstractParticipant implements Serializable {
	public BasicParticipant(String id, String name, ParticipantType type) {
		super(id, name, type);
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	private String rule;
}

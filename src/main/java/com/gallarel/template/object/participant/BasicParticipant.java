/*
 * Adds nothing to AbstractParticipant. It is the instantiable form and passes id, name and type to
 * it unchanged.
 */
package com.gallarel.template.object.participant;

import java.io.Serializable;

/**
 * Concrete participant.
 */
public class BasicParticipant extends AbstractParticipant implements Serializable {
	public BasicParticipant(String id, String name, ParticipantType type) {
		super(id, name, type);
	}
}

/*
 * Holds one member entry: a name plus its source, participant type and rule, each read and
 * replaced through a getter and setter pair.
 */
package com.gallarel.template.object.ace;

import com.gallarel.template.object.participant.FromType;
import com.gallarel.template.object.participant.ParticipantType;

import java.io.Serializable;

/**代理成员*/
public class ACEMember implements Serializable {
    /**
     * Only the name is set here; source, participant type and rule stay null until their setters
     * run.
     */
    public ACEMember(String name) {
        super();
        this.name = name;
    }

    //成员名称
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    //成员来源
    public FromType getFromType() {
        return from;
    }

    public void setFromType(FromType from) {
        this.from = from;
    }

    //参与者类型
    public ParticipantType getParticipantType() {
        return type;
    }

    public void setParticipantType(ParticipantType type) {
        this.type = type;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getRule() {
        return this.rule;
    }

    private String name;
    private FromType from;
    private ParticipantType type;
    private String rule;
}

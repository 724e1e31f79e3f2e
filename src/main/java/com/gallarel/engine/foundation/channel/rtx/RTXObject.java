package com.gallarel.engine.foundation.channel.rtx;

import com.gallarel.engine.foundation.channel.ChannelObject;

/**
 * The RTXObject is a subclass of ChannelObject: the RTX numbers that receive the message.
 */
public class RTXObject extends ChannelObject {

    private String number[] = null;

    public RTXObject() {
        this.setChannelType("RTX");
    }

    public String[] getNumber() {
        return number;
    }

    public void setNumber(String number[]) {
        this.number = number;
    }
}

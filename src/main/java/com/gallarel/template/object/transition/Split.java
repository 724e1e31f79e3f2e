/*
 * Pairs a SplitType with a raw list of transition references; the list starts empty and the type
 * starts null.
 */
package com.gallarel.template.object.transition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Split implements Serializable
{
    private SplitType type;
    private List transitionReferences;
    public Split()
    {
        this.transitionReferences = new ArrayList();
    }

    public SplitType getType()
    {
        return type;
    }

    public void setType(SplitType type)
    {
        this.type = type;
    }

    public List getTransitionReferences()
    {
        return transitionReferences;
    }

    /**
     * Stores the caller's list as is, which may be null, replacing the empty list from the
     * constructor.
     */
    public void setTransitionReferences(List transitionReferences)
    {
        this.transitionReferences = transitionReferences;
    }

}

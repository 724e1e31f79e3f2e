/*
 * Holds one JoinType for a join; the type stays null until setType is called.
 */
package com.gallarel.template.object.transition;

import java.io.Serializable;

public class Join implements Serializable
{
    private JoinType type;

    public Join()
    {
    }

    public JoinType getType()
    {
        return type;
    }

    public void setType(JoinType type)
    {
        this.type = type;
    }
}

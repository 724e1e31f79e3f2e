package com.gallarel.engine.service.event.utils;

/**
 * A key for a <code>Trigger</code> or <code>JobDetail</code>.
 * <p>
 * Keys can be in "groups" for organizational purposes.
 * </p>
 */
public class Key extends Pair {
	/**
	 * Construct a key with the given name and group.
	 */
	public Key(final String pName, final String pGroup) {
		// The name is stored as the pair's first element and the group as the second. The getters
		// cast them back to String.
		super.setFirst(pName);
	    super.setSecond(pGroup);
	}

    /**
     * The name for the key.
     * 
     * return the name portion of the key.
     */
    public String getName() {
        return (String) getFirst();
    }

    /**
     * The group for the key.
     * 
     * @return the group portion of the key.
     */
    public String getGroup() {
        return (String) getSecond();
    }

    /**
     * Return the string representation for instances of this class.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Group comes before name. For example, group "g1" and name "job" give "g1.job".
        return getGroup() + '.'  + getName();
    }


}

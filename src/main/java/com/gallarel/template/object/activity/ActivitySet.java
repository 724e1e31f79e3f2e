package com.gallarel.template.object.activity;

import com.gallarel.template.object.resource.Swimline;
import com.gallarel.template.object.transition.Transition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ActivitySet is a set of activities, transitions, and swimlines.<br>
 */

public class ActivitySet implements AbstractImplementation, Serializable {

	/**
	 * The activitySetId<br>
	 * */
    private String id;
    
	/**
	 * The activities defined in this collection<br>
	 * */
    private List activities;
    
    /**
     * The transitions defined in this collection<br> 
     * */
    private List transitions;
    
    /**
     * The swimlines defined in this collection<br> 
     * */
    private List swimlines;

    /**
     * The constructor
     * @param id : The id of the activity set
     * */
    public ActivitySet(String id) {
        // swimlines is not created here and stays null until setSwimlines is called. addSwimline,
        // removeSwimline and getSwimline need it set first.
        this.id = id;
        this.transitions = new ArrayList();
        this.activities = new ArrayList();
    }

    /**
     * Get the activitySetId
     *
     * @return the activitySetId
     */
    public String getId() {
        return this.id;
    }

    /**
     * Gets the collection of transitions defined in the activity set
     *
     * @return The collection of {@link Transition}
     */
    public List getTransitions() {
        // Returns the live list, so changes made by the caller are seen by getTransition and the
        // by-id lookups.
        return this.transitions;
    }

    /**
     * Get transition with the id of the transition
     * It returns null if the target transition doesn't exist in the collection
     *
     * @param id : The id of the transition
     *
     * @return it returns { @link Transition }
     */
    public Transition getTransition(String id) {

    	// The blank check trims, but the match below uses id as given, so " t1" does not find
    	// "t1".
    	if (id == null || id.trim().length() <= 0) {
            return null;
		}
    	Iterator iter = this.transitions.iterator();
        while (iter.hasNext()) {
        	Transition transition = (Transition) iter.next();
            // Returns the first match. Every stored transition needs a non-null id here.
            if (transition.getId().equals(id)) {
            	return transition;
            }
        }

        return null;
    }

    /**
     * Sets the collection of transitions
     *
     * @param map : The collection of {@link Transition}
     */
    public void setTransitions(List map) {
        // Stores the given list itself. A null list makes every transition lookup throw
        // NullPointerException.
        this.transitions = map;
    }
 
    /**
    * Gets an list of transitions from the given activity id in the collection of transitions
    *
    * @param fromId : The id of activity
    *
    * @return It returns list of transitions from the given activity id
    */
    public List getTransitionsByFromId(String fromId) {
    	List transitionsById = new ArrayList();
        Iterator iter = this.transitions.iterator();
        while (iter.hasNext()) {
        	Transition transition = (Transition) iter.next();
            // fromId must not be null. Transitions whose from id is null are skipped. The result
            // is a new list, empty when nothing matches.
            if (fromId.equals(transition.getFromDID())) {
            	transitionsById.add(transition);
            }
        }

        return transitionsById;
    }
    
    /**
     * Gets an list of transitions to the given activity id in the collection of transitions
     *
     * @param toId : The id of activity
     *
     * @return It returns list of transitions to the given activity
     */
    public List getTransitionsByToId(String toId) {
    	List transitionsById = new ArrayList();
        Iterator iter = this.transitions.iterator();
        while (iter.hasNext()) {
        	Transition transition = (Transition) iter.next();
            // Same rules as getTransitionsByFromId, matched on the target id.
            if (toId.equals(transition.getToDID())) {
            	transitionsById.add(transition);
            }
        }

        return transitionsById;
    }

    /**
     * Gets a collection of activities defined in the activity set
     *
     * @return The collection of activities
     */
    public List getActivities() {
        return this.activities;
    }

    /**
     * Gets the activity with the id of the activity
     * It return null if the target activity doesn't exist in the collection of activity
     *
     * @param id : The id of the activity
     *
     * @return Returns the activity
     */
    public Activity getActivity(String id) {

    	// Blank ids return null before the scan. Each stored activity needs a non-null id.
    	if (id == null || id.trim().length() <= 0) {
            return null;
		}
    	Iterator iter = this.activities.iterator();
        while (iter.hasNext()) {
        	Activity act = (Activity) iter.next();
            if (act.getId().equals(id)) {
                return act;
            }
        }

        return null;
    }

    /**
     * Sets the collection of activities defined in the activity set
     *
     * @param map : The collection of activity
     */
    public void setActivities(List map) {
        this.activities = map;
    }

	/**
	 * Gets the list of swimlines defined in the activity set
	 * @return The list of {@link Swimline}
	 */
	public List getSwimlines() {
		return swimlines;
	}

	/**
	 * Sets the list of swimlines defined in the activity set
	 * @param lines : The list of {@link Swimline}
	 */
	public void setSwimlines(List lines) {
		this.swimlines = lines;
	}
	
	/**
	 * Add the newly created Swimline in the collection of swimlines
	 *
	 * @param swimline : the newly created Swimline
	 */
	public void addSwimline(Swimline swimline) {
		// A null swimline is ignored.
		if (swimline == null) {
			return ;
		}
		this.swimlines.add(swimline);
	}
	
	/**
	 * Remove the Swimline from the collection of swimlines
	 *
	 * @param did : the id of target swimline
	 */
	public void removeSwimline(String did) {
		if (did == null || did.trim().length() == 0) {
			return ;
		}
		
		Iterator iter = this.swimlines.iterator();
        while (iter.hasNext()) {
        	Swimline swimline = (Swimline) iter.next();
            if (swimline.getId().equals(did)) {
            	// The loop breaks right after removing, so the iterator is never advanced over the
            	// changed list, which would throw ConcurrentModificationException. Only the first
            	// swimline with this id is removed.
            	this.swimlines.remove(swimline);
            	break;
            }
        }
		
	}
	
	/**
	 * Get the Swimline in the collection of swimlines
	 *
	 * @param did : the id of target swimline
	 */
	public Swimline getSwimline(String did) {
		if (did == null || did.trim().length() == 0) {
			return null;
		}
		
		Iterator iter = this.swimlines.iterator();
        while (iter.hasNext()) {
        	Swimline swimline = (Swimline) iter.next();
            if (swimline.getId().equals(did)) {
            	return swimline;
            }
        }
		return null;
	}
}

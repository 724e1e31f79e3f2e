package com.gallarel.template.object.activity;

import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.ActualParameterType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * BlockActivity is a component implemented by a subprocess.<br>
 * <br>
 * 
 */
public class BlockActivity implements Serializable {
	/**
	 * The ActivitySetRef property provides the <br>
	 * referenced {@link ActivitySet} process.<br>
	 */
    private String activitySetRef;

	/**
	 * The InitialTID property provides the <br>
	 * starting activity tid of the subprocess.<br>
	 * */
    private String initialTID;

	/**
	 * The initialDID property provides the <br>
	 * starting activity did of the subprocess.<br>
	 */
    private String initialDID;

	/**
	 * The inputActualParameters property provides <br>
	 * parameters passed to subprocess.<br>
	 */
    private List inputActualParameters;

	/**
	 * The outputActualParameters property provides <br>
	 * parameters returned from subprocess.<br>
	 */
    private List outputActualParameters;

    /** Extended attributes for the class */
    private Map extendedAttributes;
    
    /**
     * Class constructor
     *
     * @param activitySetRef : The activitySetRef for creating the new object
     */
    public BlockActivity(String activitySetRef) {
        // activitySetRef is stored as given. The lists and the map start empty, so the parameter
        // and attribute methods do not meet a null collection.
        this.activitySetRef = activitySetRef;

        this.extendedAttributes = new HashMap();
		this.inputActualParameters = new ArrayList();
		this.outputActualParameters = new ArrayList();
    }

	/**
	 * Set ActivitySetRef.<br>
	 *
	 * @param activitySetRef : reference to an activity set
	 */
	public void setActivitySetRef(String activitySetRef) {
		this.activitySetRef = activitySetRef;
	}
	
	/**
	 * Get ActivitySetRef.
	 *
	 * @return activitySet id
	 */
	public String getActivitySetRef() {
		return this.activitySetRef;
	}
	
	/**
	 * Get InitialActivityTID
	 * 
	 * @return String : return the initialActivityTID
	 */
	public String getInitialActivityTID() {
		return this.initialTID;
	}
	
	public void setInitialActivityTID(String initialTID) {
		this.initialTID = initialTID;
	}
	
	/**
	 * Get InitialActivityDID
	 * 
	 * @return String : return the initialActivityDID
	 */
	public String getInitialActivityDID() {
		return this.initialDID;
	}
	
	/**
	 * Set InitialActivityDID
	 * 
	 * @param initialDID : the initialActivityDID
	 */
	public void setInitialActivityDID(String initialDID) {
		this.initialDID = initialDID;
	}
	
    public List getActualParameters() {
    	// Builds a new list with all inputs first, then all outputs. Each element is cast, so
    	// anything other than an ActualParameter in the lists throws ClassCastException.
    	List actualParameters = new ArrayList();
    	Iterator iter = this.inputActualParameters.iterator();
        while (iter.hasNext()) {
            ActualParameter parameter = (ActualParameter) iter.next();
            actualParameters.add(parameter);
        }
    	
    	iter = this.outputActualParameters.iterator();
        while (iter.hasNext()) {
            ActualParameter parameter = (ActualParameter) iter.next();
            actualParameters.add(parameter);
        }
    	
        return actualParameters;
    }
    
    public List getInputActualParamers() {
        // Returns the live list. Changes by the caller show up in getActualParameters.
        return this.inputActualParameters;
    }
    
    public List getOutputActualParamers() {
        // Returns the live list. Changes by the caller show up in getActualParameters.
        return this.outputActualParameters;
    }
    

    /**
	* Remove ActualParameter
	*
	* @param StructId : struct id.
	*/
    public void removeInActualParameter(String StructId) {
		if (StructId == null || StructId.trim().length() == 0) {
			return;
		}
		
		this.inputActualParameters.removeIf(p -> StructId.equals(((ActualParameter) p).getStructId()));
	}
    
	/**
	 * Remove ActualParameter
	 *
	 * @param StructId : struct id.
	 */
	public void removeOutActualParameter(String StructId) {
		if (StructId == null || StructId.trim().length() == 0) {
			return;
		}
		
		this.outputActualParameters.removeIf(p -> StructId.equals(((ActualParameter) p).getStructId()));
	}
    
	/**
	 * Add ActualParameter
	 *
	 * @param StructId : struct id.
	 * @param name :  name of the parameter.
	 * @param type : which type of the parameter (1 = input, 2 = output).
	 */
	public void addActualParameter(String StructId, String structMemberName, String name, ActualParameterType type) {
		// A blank struct id or name makes the call do nothing, with no error.
		if (StructId == null || StructId.trim().length() == 0) {
			return;
		}
		
		if (name == null || name.trim().length() == 0) {
			return;
		}
		
		// type must not be null. Value 1 goes to the input list and 2 to the output list. Any
		// other value adds nothing.
		if (type.getValue() == ActualParameterType.IN_TYPE) {
			this.inputActualParameters.add(new ActualParameter(StructId, name, type));
		} 
		
		if (type.getValue() == ActualParameterType.OUT_TYPE) {
			this.outputActualParameters.add(new ActualParameter(StructId, name, type));
		} 
	}

	/**
	 * Get ExtendedAttributes of the block activity.
	 *
	 * @return The ExtendedAttributes of the block activity.
	 */
	public Map getExtendedAttributes() {
		// Returns the live map created in the constructor. There is no setter, so entries are
		// added through this reference.
		return this.extendedAttributes;
	}
}

package com.gallarel.template.object.activity;

import java.io.Serializable;

/**
 * @goal<br>
 * 告警和执行动作对象<br>
 */
public class DeadLine implements Serializable{

    /**
     * 执行类型<br>
     * */
    private ExecutionType exeType;
    
    /**
     * Whether it is from the parent
     * */
    private boolean isFromContainer;
    
    /**
     * Condition expression<br>
     * */
    private String condition;
    
    /**
     * Leaves exeType and condition null and isFromContainer false until the setters are called.
     */
    public DeadLine() {
		
	}

    /**
     * Class constructor
     * @param exeType
     * @param condition
     * @param isFromContainer
     */
    public DeadLine(ExecutionType exeType, String condition, boolean isFromContainer) {
    	// Values are stored as given. A null execution type or condition is accepted.
    	this.exeType = exeType;
    	this.condition = condition;
    	this.isFromContainer = isFromContainer;
    }
    
    /**
     * get whether it is from the parent
     *
     * @return Return if there is
     */
    public boolean getIsFromContainer() {
        return isFromContainer;
    }
    
    /**
     * set whether it is from the parent
     *
     * @param fromContainer : if or not
     */
    public void setIsFromContainer(boolean fromContainer) {
        this.isFromContainer = fromContainer;
    }
    
    /**
     * Get execution type syn or asyn
     *
     * @return Return the execution type
     */
    public ExecutionType getExecutionType() {
        return exeType;
    }

    /**
     * Set execution type syn or asyn
     *
     * @param type : the execution type
     */
    public void setType(ExecutionType type) {
        // Sets the value returned by getExecutionType().
        this.exeType = type;
    }

    /**
     * get the Condition expression
     *
     * @return Return the condition expression
     */
    public String getCondition() {
    	return condition;
    }

    /**
     * set the expression of condition
     *
     * @param condition : the expression of condition
     */
    public void setCondition(String condition) {
    	this.condition = condition;
    }
}

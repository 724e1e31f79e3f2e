/*
 * Serializable bean for one item of a rule, linked to its rule through ruleId. Fields are kept as
 * set, with no checks or ordering logic here.
 */
package com.gallarel.engine.foundation.domain;

import java.io.Serializable;

/**
 * One item of a rule: its condition, how it joins the previous item (logicType),
 * its position and the result it stands for.
 */
public class RuleItem implements Serializable {

    private String itemId;
    private String ruleId;
    private String condition;
    /**
     * logicType and index are int codes that read 0 until set; this class does not sort items by
     * index.
     */
    private int logicType;
    private int index;
    /**
     * result is false until set and is stored apart from condition, not computed from it.
     */
    private boolean result;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public int getLogicType() {
        return logicType;
    }

    public void setLogicType(int logicType) {
        this.logicType = logicType;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

}

package com.gallarel.engine.foundation.rule;

/**
 * <p>
 * Title:PointBase rule store class .
 * </p>
 */
public class PointBaseRuleStore extends AbstractRuleStore {
	
    public PointBaseRuleStore() {
        super();
    }
    
}

package com.gallarel.engine.foundation.rule;

/**
 * <p>Title: Sybase rule store class.</p>
 */
public class SybaseRuleStore extends AbstractRuleStore {
	
    public SybaseRuleStore() {
        super();
    }
    
}

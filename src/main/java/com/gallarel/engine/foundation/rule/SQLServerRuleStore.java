package com.gallarel.engine.foundation.rule;

/**
 * <p>Title: SQL server rule store class.</p>
 */
public class SQLServerRuleStore extends AbstractRuleStore {
	
    public SQLServerRuleStore() {
        super();
    }

}

/*
 * Maps the RDBMS type configured in MFSystemProperties to a rule store class and creates an
 * instance of it by reflection. Each call creates a new instance and stores it in the static field
 * before returning it. Creation failures are only logged, so the caller gets whatever the field
 * held before, which is null if the first call fails.
 */
package com.gallarel.engine.foundation.rule;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title:Data Access Object class for rule stores
 * </p>
 * <p>
 * Description:Picks the rule store implementation for the configured database
 * </p>
 */
public class RuleDAO {
    private static final Log log = LogFactory.getLog("MatrixSQL");

    /**
     * Replaced on each successful call; left unchanged when creation fails.
     */
    private static IRuleStore store;

    /**
     * Creates the rule store matching the configured RDBMS type.
     * */
    public static IRuleStore getIRuleStore() {
        String clazz = "";
        // Each branch reads the configured type again; a type matching none of these branches
        // leaves clazz at its initial value.
        if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE) {
            clazz = "com.gallarel.engine.foundation.rule.OracleRuleStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE) {
            clazz = "com.gallarel.engine.foundation.rule.DB2RuleStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE) {
            clazz = "com.gallarel.engine.foundation.rule.SQLServerRuleStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE) {
            clazz = "com.gallarel.engine.foundation.rule.MySqlRuleStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE) {
            clazz = "com.gallarel.engine.foundation.rule.PointBaseRuleStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE) {
            clazz = "com.gallarel.engine.foundation.rule.SybaseRuleStore";
        }

        try {
            log.info("Initializing RuleStore: " + clazz);
            // Needs a public no-argument constructor, which each of the rule store classes
            // declares.
            store = (IRuleStore) Class.forName(clazz).newInstance();
        } catch (Exception e) {
            // Errors are logged rather than thrown, so the method returns without creating a new
            // store.
            log.error("*******Failed to initialize RuleStore (" + clazz
                    + ") ", e);
        }
        return store;
    }
}

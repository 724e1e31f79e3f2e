/*
 * Lazily builds two shared template stores: a database store chosen by RDBMS type, and an
 * in-memory store that is set up only when entity beans are off. Both getters are static
 * synchronized, so they share the class lock, and one getter's initialization blocks the other.
 * When no class name is chosen or loading fails, the error is logged and null is returned. The
 * field stays null, so each later call tries again.
 */
package com.gallarel.engine.foundation.template;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateDAO {

	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	
	/**
	 * Assigned only inside getTemplateStore under the class lock.
	 */
	private static TemplateDBStore tmplStore = null;

	// TemplateQueryStore单例模式
	private static TemplateMemoryStore tmplMemoryStore = null;

	public TemplateDAO() {

	}

	/**
	 * The class is chosen by the same type checks as TaskDAO.getTaskStore, but the success message
	 * is logged at debug level rather than info.
	 */
	public static synchronized TemplateDBStore getTemplateStore() {
		if (tmplStore == null) {
			String store = null;
			// use RDBMS
			if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE)
				store = "com.gallarel.engine.foundation.template.db.OracleTemplateStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE)
				store = "com.gallarel.engine.foundation.template.db.DB2TemplateStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE)
				store = "com.gallarel.engine.foundation.template.db.SybaseTemplateStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE)
				store = "com.gallarel.engine.foundation.template.db.SQLServerTemplateStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE)
				store = "com.gallarel.engine.foundation.template.db.MySqlTemplateStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE)
				store = "com.gallarel.engine.foundation.template.db.PointBaseTemplateStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.KINGBASE_TYPE)
				store = "com.gallarel.engine.foundation.template.db.KingBaseTemplateStore";
			try {
				sqlLog.debug("Initializing TemplateStore: "
						+ store);
				// The class needs an accessible no-argument constructor and must be a
				// TemplateDBStore. Any failure, including a null name, is caught below.
				tmplStore = (TemplateDBStore) Class.forName(store)
						.newInstance();
			} catch (Exception ex) {
				sqlLog.error("Failed to initialize TemplateStore ("
						+ store + ") ", ex);
			}
		}
		return tmplStore;
	}

	public static synchronized TemplateMemoryStore getTemplateQueryStore() {
		if (tmplMemoryStore == null) {
			String store = null;
			// When entity beans are in use, store stays null, Class.forName throws, and this
			// getter returns null.
			if (MFSystemProperties.getInstance().isUseEntityBean() == false)
				store = "com.gallarel.engine.foundation.template.memory.TemplateMemoryStoreImpl";
		
			try {
				sqlLog.debug("Initializing MemoryTemplateStore: "
						+ store);
				tmplMemoryStore = (TemplateMemoryStore) Class.forName(store)
						.newInstance();
			} catch (Exception ex) {
				// This getter alone also prints the stack trace to standard error before logging.
				ex.printStackTrace();
				sqlLog.error("Failed to initialize TemplateQueryStore ("
						+ store + ") ", ex);
			}
		}
		return tmplMemoryStore;
	}
	
}

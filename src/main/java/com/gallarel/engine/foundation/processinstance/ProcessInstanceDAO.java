package com.gallarel.engine.foundation.processinstance;

import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 取得ProcessData对象相关DB操作的对象
 */
public class ProcessInstanceDAO {
	private static final Log sqlLog = LogFactory
			.getLog("MatrixSQL");

	private static ProcessInstanceStore processStore = null;

	/** Creates a new instance of ProcessInstanceDAO */
	public ProcessInstanceDAO() {
	}

	/**
	 * 根据数据库类型得到操作ProcessData对象相关DB操作的接口
	 * 
	 * @return ProcessStore 接口
	 */
	public static ProcessInstanceStore getProcessInstanceStore() {
		if (processStore == null) {
			String clazz = null;

			if (MFSystemProperties.getInstance().getRDBMSType().getValue() == 1) {
				clazz = "com.gallarel.engine.foundation.processinstance.OracleProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == 2) {
				clazz = "com.gallarel.engine.foundation.processinstance.DB2ProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == 3) {
				clazz = "com.gallarel.engine.foundation.processinstance.SybaseProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == 4) {
				clazz = "com.gallarel.engine.foundation.processinstance.SQLServerProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == 7) {
				clazz = "com.gallarel.engine.foundation.processinstance.MySqlProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == 5) {
				clazz = "com.gallarel.engine.foundation.processinstance.PointBaseProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == 6) {
				clazz = "com.gallarel.engine.foundation.processinstance.KingBaseProcessStore";
			}

			try {
				sqlLog
						.debug("Initializing ProcessInstanceStore: "
								+ clazz);
				processStore = (ProcessInstanceStore) Class.forName(clazz)
						.newInstance();
			} catch (Exception e) {
				sqlLog.error("Failed to initialize ProcessInstanceStore"
						+ " (" + clazz + ") ", e);
				throw new IllegalStateException(
						"Failed to initialize ProcessInstanceStore (" + clazz
								+ ")", e);
			}
		}

		return processStore;
	}
}

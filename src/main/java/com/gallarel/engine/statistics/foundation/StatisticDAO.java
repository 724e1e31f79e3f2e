/*
 * Chooses and lazily creates one shared statistics store for the configured database type, so
 * every caller gets SQL written for that database through IStatisticsStore. The class name is
 * picked from the RDBMS type in MFSystemProperties, and the instance is built by reflection, which
 * needs a public no-argument constructor.
 */
package com.gallarel.engine.statistics.foundation;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatisticDAO
{
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	
	/**
	 * Stays null until a creation succeeds; a failed attempt leaves it null, so the next call
	 * tries again.
	 */
	private static IStatisticsStore statisticsStore;
	
	/**
	 * Synchronized so that concurrent first calls create only one store. When no type matches,
	 * clazz stays null, Class.forName throws, the error is logged and null is returned.
	 */
	public static synchronized IStatisticsStore getStatisticsStore()
	{
		if (statisticsStore == null)
		{
			String clazz = null;
			if(MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE)
				clazz = "com.gallarel.engine.statistics.foundation.OracleStatisticsStore";
			else if(MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE)
				clazz = "com.gallarel.engine.statistics.foundation.DB2StatisticsStore";
			else if(MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE)
				clazz = "com.gallarel.engine.statistics.foundation.SybaseStatisticsStore";
			else if(MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE)
				clazz = "com.gallarel.engine.statistics.foundation.SQLServerStatisticsStore";
			else if(MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE)
				clazz = "com.gallarel.engine.statistics.foundation.MySqlStatisticsStore";
			else if(MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE)
				clazz = "com.gallarel.engine.statistics.foundation.PointBaseStatisticsStore";
			else if(MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.KINGBASE_TYPE)
				clazz = "com.gallarel.engine.statistics.foundation.KingbaseStatisticsStore";
			try
			{
				sqlLog.info("Initializing IStatisticsStore: " + clazz);
				statisticsStore = (IStatisticsStore)Class.forName(clazz).newInstance();
			}
			catch (Exception e)
			{
				sqlLog.error((new StringBuilder("Failed to initialize IStatisticsStore ("))
						.append(clazz).append(") ").toString(), e);
			}
		}
		
		return statisticsStore;
	}
}

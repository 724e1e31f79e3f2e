package com.gallarel.engine.foundation.config;

import com.gallarel.api.config.MFConfig;
import com.gallarel.engine.foundation.test.TestInfo;
import com.gallarel.engine.service.cleanup.CleanUpInstanceThread;
import com.gallarel.engine.service.cleanup.CleanUpSessionThread;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Title: MFSystemProperties.java
 * Description: this class is used to deal with matrix engine configuration file.
 *
 */
public class MFSystemProperties extends AbstractProperties implements MFConfig {
	
	public static final String VERSION_FILE = "modified_version.xml";
	/** This variable is used to define the object of system log. */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/** use singleton principle to avoid instance too many MFSystemProperties at runtime */
	private static MFSystemProperties instance = null;
	/** get the system start time */
	private static Timestamp startDate = null;

	/**
	 * Private so that instances come only from getInstance(). A false result from TestInfo.test()
	 * ends the whole JVM with status 0 before any configuration is read.
	 */
	private MFSystemProperties(){
		//check test date
		boolean val = TestInfo.test();
		if(!val){
			//stop the engine
			System.exit(0);
		}
	}
	
	/**
	 * <p>get the single instance of MFSystemProperties. 
	 * there are too many similar entities in matrix engine, if declare
	 * too many MFSystemProperties instance, it will not only waste memory
	 * but influence the performance of matrix engline by load duplicate
	 * data</p>
	 * 
	 * @return	the single instance of MFSystemProperties
	 */
	public synchronized static MFSystemProperties getInstance(){
		// The method is synchronized, so concurrent first callers create exactly one instance and
		// one start time.
		if(instance == null){
			instance = new MFSystemProperties();
			// The start time is taken when the instance is created and before init() runs. Every
			// later call returns this same value.
			startDate = new java.sql.Timestamp(System.currentTimeMillis());
			try{
				// load the configuration
				instance.init();
			}catch(Exception e){
				log.fatal("init config file error", e);
				e.printStackTrace();
				// Callers must handle null here: when init() throws, the error is logged and no
				// object is returned.
				return null;
			}
		}
		
		return instance;
	}
	
	/**return system start time*/
	public Timestamp getStartDate() {
		return startDate;
	}
	public CleanUpSessionThread getSesseionThread() {
		return sesseionThread;
	}
	public void setSesseionThread(CleanUpSessionThread sesseionThread) {
		this.sesseionThread = sesseionThread;
	}
	public CleanUpInstanceThread getInsThread() {
		return insThread;
	}
	public void setInsThread(CleanUpInstanceThread insThread) {
		this.insThread = insThread;
	}
	
	/**
	 * These stay null until the setters are called; this class never creates the threads itself.
	 */
	CleanUpSessionThread sesseionThread;
	CleanUpInstanceThread insThread;
}

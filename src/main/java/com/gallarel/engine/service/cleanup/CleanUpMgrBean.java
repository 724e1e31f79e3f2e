/*
 * Service bean run from the cleanup queue that dispatches on the request's service name.
 * "CleanUpSession" removes sessions by the current time from the in-memory store, and in cluster
 * mode first from the database-backed store. "CleanUpInstance" removes process instances older
 * than the configured number of remaining days. Both open a connection through getNewConnection
 * and close it in a finally block. Failures are reported inside a status 200 response rather than
 * thrown.
 */
package com.gallarel.engine.service.cleanup;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.session.MemorySessionStore;
import com.gallarel.engine.foundation.session.SessionDAO;
import com.gallarel.engine.foundation.session.SessionStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * <p>
 * Title: CleanUpMgr
 * </p>
 * <p>
 * Description: 清理过期数据的消息队列中的服务实现：
 * 1.清除过期Session
 * 2.清除过期流程实例
 * </p>
 * <p>
 * File: CleanUpMgrBean.java
 */
public class CleanUpMgrBean
		extends MFServiceBean
{

	public CleanUpMgrBean()
	{
	}

	/**
	 * @see com.gallarel.engine.service.MFServiceBean#getName()
	 */
	public String getName()
	{
		return "Authentication";
	}

	/**
	 * @see com.gallarel.engine.service.MFServiceBean#handleRequest(com.gallarel.engine.service.ServiceRequest)
	 */
	public ServiceResponse handleRequest(ServiceRequest request)
	{
		String service = request.getService();
		// The service name must be non-null, because equals is called on it.
		if (service.equals("CleanUpSession"))
		{
			return cleanUpSession(request);
		}
		else if (service.equals("CleanUpInstance"))
		{
			return cleanUpInstance(request);
		}

		else
		{
			// Unknown names get status 402 with the invalid-service message followed by the name.
			return new ServiceResponse(402, MFMessage.getInstance()
					.get("Common.InvalidService")
					+ service);
		}
	}


	protected ServiceResponse cleanUpSession(ServiceRequest request)
	{
		log.debug("cleanup session request, sessionId is: "
				+ request.getSessionId());
		Connection con = null;
		try{
			MemorySessionStore sessionStore =MemorySessionStore.getInstance();
			con = null;
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			
			// In cluster mode the shared database store is cleaned with the same cutoff before the
			// local memory store. A single node only has the memory store.
			if(MFSystemProperties.getInstance().isCluster()){
				con = getNewConnection();
				SessionStore ds = SessionDAO.getSessionStore();
				ds.cleanUpSession(curTime, con);
				sessionStore.cleanUpSession(curTime);
			}else{
				sessionStore.cleanUpSession(curTime);
			}
			
			return new ServiceResponse(200);
		} catch (Exception ee) {
			// Errors still return status 200, but carry the internal-error message and the
			// exception, so callers must check the message, not only the code. The stack trace is
			// printed only with debug logging on.
			if (log.isDebugEnabled())
				ee.printStackTrace();
			return new ServiceResponse(200, MFMessage.getInstance()
					.get("Common.InternalError"), ee);
		} finally {
			try {
				// A failure to close is logged as fatal and not rethrown, so it cannot replace the
				// response already chosen.
				if (con != null)
				 con.close();
			} catch (SQLException e) {
				log.fatal("unable to close connection", e);
			}
		}
	}

	/**
	 * <p>
	 * Title: cleanUpInstance
	 * </p>
	 * <p>
	 * Description: clean up process instances older than the configured
	 * number of remaining days.
	 * </p>
	 * 
	 * @param request
	 * @return
	 */
	protected ServiceResponse cleanUpInstance(ServiceRequest request)
	{
		if (log.isDebugEnabled())
			log.debug("cleanup instance request been called");
		Connection con = null;
		Date date=null;
		try
		{
			con = getNewConnection();
			ProcessInstanceStore original = ProcessInstanceDAO
					.getProcessInstanceStore();
			int result = MFSystemProperties.getInstance()
					.getRemainInstanceDay();

			//计算清理的截止时间
			Timestamp tt;
			date=new Date();
			Calendar now = new GregorianCalendar();
			now.setTime(date);
			// Cutoff is now minus remainInstanceDay days at the same time of day; a value of 30
			// gives a timestamp 30 days back, and 0 gives the current moment.
			now.add(Calendar.DATE,0-result);
			date =now.getTime();
			tt = new Timestamp(date.getTime());
			original.cleanUpProcessIns(tt, con);
			
			return new ServiceResponse(200);
		} catch (Exception ee) {

			if (log.isDebugEnabled())
				ee.printStackTrace();
			return new ServiceResponse(200, MFMessage.getInstance().get(
					"Common.InternalError"), ee);
		} finally {
			try {
				if (con != null)
				 con.close();
			} catch (SQLException e) {
				log.fatal("unable to close connection", e);
			}
		}

	}

	protected Connection getNewConnection()
	{
		try
		{
			Context ic = new InitialContext();
			String jndi = MFSystemProperties.getInstance().getDSNaming();
			Connection con = null;
			boolean isLocalTX=MFSystemProperties.getInstance().isLocalTX();
			// Without local transactions the data source comes from JNDI. With them, it is a
			// Spring bean obtained through DataSourceUtils, which reuses a connection bound to the
			// current Spring transaction if one exists.
			if(!isLocalTX){
				DataSource ds = (DataSource) ic.lookup(jndi);
				con = ds.getConnection();
			}else{
				// local transaction: take the data source bean from Spring
				if(jndi!=null && jndi.trim().startsWith("java:comp/env/")){
					 // Spring bean names carry no JNDI environment prefix, so
					 // "java:comp/env/jdbc/x" is looked up as "jdbc/x".
					 jndi = jndi.trim().substring("java:comp/env/".length());
				}
				DataSource ds = (DataSource) SpringAdapter.getBean(jndi);
				con = DataSourceUtils.getConnection(ds);				
							
			}
			
			
			return con;
			
		} catch (Exception ee) {
			ee.printStackTrace();
			return null;
		}
	}

	/**
	 * Static field, so declaring it after the methods that use it still has it initialised before
	 * any call.
	 */
	private static final Log log = LogFactory
			.getLog("MatrixLogic");
}

/*
 * Reads one process instance row from the WF_INS_PROCESS table, using the schema prefix from the
 * PointBaseProcessStore parent. It maps the columns into a ProcessInstanceVO through the inherited
 * getProcessInsVOFromResultSet. The caller supplies the Connection and keeps it, and this class
 * closes only its own statement and result set.
 */
package com.gallarel.engine.foundation.processinstance;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SybaseProcessStore extends PointBaseProcessStore implements ProcessInstanceStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Binds piid to PROCESS_INS_ID and returns the filled VO. If no row matches it throws
	 * ProcessInsNotExist, and any SQLException is wrapped in MFFoundationException.
	 */
	private ProcessInstanceVO getProcessIns(String piid,
			boolean isForUpdate, Connection conn) throws ProcessInsNotExist,
			MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get a process instance#" + piid);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME,COMPLETED_DATE,");
			sql.append("LAST_MODIFIED_DATE,PENDING_STATUS,PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,");
			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH ");
			sql.append("FROM "
					+ getSchema() + "WF_INS_PROCESS  ");
			sql.append(" WHERE PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, piid);
			rset = stmt.executeQuery();

			ProcessInstanceVO processIns = null;
			// Each row builds a fresh VO, so if several rows match, the last one read wins.
			while (rset.next()) {
				processIns = new ProcessInstanceVO();
				getProcessInsVOFromResultSet(rset, processIns);
			}
			if (null != processIns) {
				// The id comes from the argument, so the returned VO always carries the id the
				// caller asked for.
				processIns.setPiid(piid);
				return processIns;
			} else {
				throw new ProcessInsNotExist("Process Instance doesn't exist");
			}
		} catch (SQLException e) {

			log.fatal("Unable to get a process instance for #" + piid, e);
			throw new MFFoundationException(
					"Unable to get a process instance for #" + piid, e);
		} finally {
			// Close failures are only printed, so they never replace the returned VO or the
			// exception already in flight.
			try{
			if (rset != null)
				rset.close();
			if(stmt != null)
				stmt.close();
			}catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
	}
}

/*
 * Implements the paged audit trail lookups for DB2 by overriding three methods and inheriting the
 * other store operations, along with the row mapper, schema prefix and count reader, from
 * AbstractAuditTrailStore. Each method runs two queries on the caller's connection. The first
 * numbers the matching rows with DB2's rownumber() OVER(...) and keeps one window of them; the
 * second counts every matching row with COUNT(*). Both results are wrapped in a BasicPage.
 * Statements and result sets are closed in finally, while the connection is left open. SQL
 * failures are logged and rethrown as MFFoundationException.
 */
package com.gallarel.engine.foundation.audittrail;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.AuditTrailVO;
import com.gallarel.engine.foundation.domain.BasicPage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DB2AuditTrailStore extends AbstractAuditTrailStore{

    private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	

	/**
	 * Returns one page of an activity instance's audit records in OPERATE_DATE then AUDIT_ID
	 * order, along with the total number of records for that activity.
	 */
	@Override
	public Page getAuditsOfActivity(String aiid, int start, int count,java.sql.Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
            log.debug("get auditTrails of activity #" + aiid);
        }
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        java.sql.ResultSet rsSize = null;
        java.sql.PreparedStatement stmtSize = null;
        try {

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME FROM ");
            sql.append(" (SELECT a.AUDIT_ID, a.PROCESS_INS_ID, a.ACTIVITY_INS_ID, a.COMMAND_PARAMETERS, a.COMMAND, a.OPERATOR,a.OPERATOR_NAME,");
            // rownumber() numbers the filtered rows of the inner query so that the outer WHERE can
            // cut out a window. AUDIT_ID breaks ties between equal dates, so a row keeps the same
            // position from one page request to the next.
            sql.append(" a.OPERATE_DATE,a.ACTIVITY_NAME, a.PROCESS_NAME, rownumber() OVER(ORDER BY OPERATE_DATE ASC, AUDIT_ID ASC) AS ROW_NEXT from ");
            sql
                    .append(" (SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(" OPERATE_DATE, ACTIVITY_NAME, PROCESS_NAME FROM " +getSchema()+"WF_AUDIT_TRAIL");
            sql.append(" WHERE ACTIVITY_INS_ID = " + "?" + " ");
            sql.append("   ) a ) AS WF_AUDIT_TRAIL1 WHERE ROW_NEXT BETWEEN "
                    + "?" + " and " + "?" + " ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

			stmt.setString(1, aiid);
			// start is a zero-based offset and ROW_NEXT is one-based. For example, start=20 and
			// count=10 bind 21 and 30, giving rows 21 to 30. count=0 gives BETWEEN 21 AND 20,
			// which returns an empty list.
			stmt.setInt(2,start + 1);
			stmt.setInt(3,start + count);

            
			rs = stmt.executeQuery();

            List audits = new ArrayList();
            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                getAuditTrailVOFromResultSet(rs, audit);
                audits.add(audit);
            }

            // The total is counted separately with the same WHERE, so the Page reports all
            // matching rows and not just this window.
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) FROM " +getSchema()+"WF_AUDIT_TRAIL ");
            sqlSize.append(" WHERE ACTIVITY_INS_ID = " + "?" + " ");

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }

			stmtSize.setString(1,aiid);

			rsSize = stmtSize.executeQuery();
			// The int read from the count result becomes the Page total.
			int totalSize = getEntityTotalSize(rsSize);


            
            // BasicPage gets the requested start and count, not the number of rows found, so a
            // last page can hold fewer than count items.
            BasicPage page = new BasicPage(
					audits, start, count, totalSize);
            return page;
        } catch (SQLException e) {
            log.fatal("Unable to get auditTrails of activity #" + aiid, e);
            throw new MFFoundationException(
                    "Unable to get auditTrails of activity#" + aiid);
        } finally {

            // Only the statements and result sets opened in this method are closed; the connection
            // belongs to the caller and stays open.
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (rsSize != null)
                    rsSize.close();
                if (stmtSize != null)
                    stmtSize.close();
            } catch (Exception ignore) {

            }
        }
	}
	
	/**
	 * filter and sortFilter are SQL fragments spliced into the text as given, with no bind
	 * parameters. filter becomes a WHERE condition on WF_AUDIT_TRAIL. sortFilter must be a whole
	 * ORDER BY clause because it is placed inside OVER(...).
	 */
	@Override
	public Page queryAudits(String filter, String sortFilter, int start,
			int count,java.sql.Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
            log.debug("query auditTrails of filter #" +filter +" sortFilter is:"+sortFilter);
        }
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        java.sql.ResultSet rsSize = null;
        java.sql.PreparedStatement stmtSize = null;
        try {

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME FROM ");
            sql.append(" (SELECT a.AUDIT_ID, a.PROCESS_INS_ID, a.ACTIVITY_INS_ID, a.COMMAND_PARAMETERS, a.COMMAND, a.OPERATOR,a.OPERATOR_NAME,");
            // With a null or blank sortFilter the window becomes rownumber() OVER(), and no
            // numbering order is stated.
            String sortClause = (sortFilter != null && sortFilter.trim().length() != 0) ? sortFilter : "";
            sql.append(" a.OPERATE_DATE,a.ACTIVITY_NAME, PROCESS_NAME, rownumber() OVER(" + sortClause + ") AS ROW_NEXT from ");
            sql
                    .append(" (SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME FROM " +getSchema()+"WF_AUDIT_TRAIL ");

            String whereFilter = null;
            // A null or blank filter adds no WHERE, so every row in the table is numbered and
            // counted.
            if (filter != null && filter.trim().length() != 0) {
                whereFilter = "WHERE " + filter;
            }
            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }
            sql.append("   ) a )AS WF_AUDIT_TRAIL1 WHERE ROW_NEXT BETWEEN "
                    + "?" + " and " + "?" + "  ");
            // The same sortFilter is also appended after the outer BETWEEN, so the returned window
            // is sorted too. For example, "ORDER BY OPERATE_DATE DESC" numbers the newest rows
            // first and returns them newest first.
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                sql.append(sortFilter);
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

			// Only the two window bounds are bound here, because filter and sortFilter are already
			// part of the SQL text.
			stmt.setInt(1,start + 1);
			stmt.setInt(2,start + count);

			rs = stmt.executeQuery();

            List audits = new ArrayList();
            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                getAuditTrailVOFromResultSet(rs, audit);
                audits.add(audit);
            }

            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) FROM " +getSchema()+"WF_AUDIT_TRAIL ");
            // Reusing whereFilter keeps the total consistent with the set of rows that was
            // numbered.
            if (whereFilter != null) {
                sqlSize.append(whereFilter.toString());
            }

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }

			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
           

            
           BasicPage page = new BasicPage(
					audits, start, count, totalSize);
            return page;
        } catch (SQLException e) {
        	log.fatal("Unable to query auditTrails of filter #" +filter +" sortFilter is:"+sortFilter, e);
            throw new MFFoundationException(
                    "Unable to query auditTrails of filter #" +filter +" sortFilter is:"+sortFilter);
        } finally {

            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (rsSize != null)
                    rsSize.close();
                if (stmtSize != null)
                    stmtSize.close();
            } catch (Exception ignore) {

            }
        }
	}
	
	/**
	 * Follows the same pattern as getAuditsOfActivity but is keyed on PROCESS_INS_ID: it returns
	 * one window of a process instance's audit records ordered by date then AUDIT_ID, plus the
	 * count of all that instance's records.
	 */
	@Override
	public Page getAuditsOfProcess(String piid, int start, int count,java.sql.Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
            log.debug("get auditTrails of process #" + piid);
        }
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        java.sql.ResultSet rsSize = null;
        java.sql.PreparedStatement stmtSize = null;
        try {

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME FROM ");
            sql.append(" (SELECT a.AUDIT_ID, a.PROCESS_INS_ID, a.ACTIVITY_INS_ID, a.COMMAND_PARAMETERS, a.COMMAND, a.OPERATOR,a.OPERATOR_NAME,");
            sql.append(" a.OPERATE_DATE,a.ACTIVITY_NAME, a.PROCESS_NAME, rownumber() OVER(ORDER BY OPERATE_DATE ASC, AUDIT_ID ASC) AS ROW_NEXT from ");
            sql
                    .append(" (SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME FROM " +getSchema()+"WF_AUDIT_TRAIL");
            sql.append(" WHERE PROCESS_INS_ID = " + "?" + " ");
            sql.append("   ) a ) AS WF_AUDIT_TRAIL1 WHERE ROW_NEXT BETWEEN "
                    + "?" + " and " + "?" + " ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            
			// Values are bound in the order of the ? marks: the process id, then the first and
			// last row numbers, start+1 and start+count.
			stmt.setString(1,piid);
			stmt.setInt(2,start + 1);
			stmt.setInt(3,start + count);

			rs = stmt.executeQuery();

            List audits = new ArrayList();
            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                getAuditTrailVOFromResultSet(rs, audit);
                audits.add(audit);
            }

            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) FROM " +getSchema()+"WF_AUDIT_TRAIL ");
            sqlSize.append(" WHERE PROCESS_INS_ID = " + "?" + " ");

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }

			// The count query binds only the process id, since it has no window bounds.
			stmtSize.setString(1,piid);

			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
           

            
            BasicPage page = new BasicPage(audits,start,count,totalSize);
            return page;
        } catch (SQLException e) {
            log.fatal("Unable to get auditTrails of process #" + piid, e);
            throw new MFFoundationException(
                    "Unable to get auditTrails of process#" + piid);
        } finally {

            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
            } catch (Exception ignore) {

            }

        }
	}

}

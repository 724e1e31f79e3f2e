/*
 * Reads and writes workflow audit-trail rows in the WF_AUDIT_TRAIL table over plain JDBC, always
 * on a connection the caller supplies and never closes. Each operation builds its SQL text at call
 * time, prefixing table names with the optional schema from getSchema. When debug is on, it logs
 * that SQL on the separate SQL logger, then binds parameters and maps rows into AuditTrailVO
 * objects, mostly through getAuditTrailVOFromResultSet, which depends on a fixed ten-column select
 * order. Paged variants run a ROWNUM window query and then a COUNT(*) query on the same
 * connection, pairing the page with the total in a BasicPage via getEntityTotalSize. SQL failures
 * are logged as fatal and rethrown as MFFoundationException, while close errors in finally blocks
 * are ignored.
 */
package com.gallarel.engine.foundation.audittrail;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.AuditTrailVO;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no state apart from the two static loggers; every method works only on the Connection
 * passed in and leaves commit, rollback and closing to the caller.
 */
public class AbstractAuditTrailStore implements AuditTrailStore {
    /**
     * General logger for call tracing and fatal errors; generated SQL text goes to sqlLog instead.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Separate log category, so generated SQL can be switched on at debug level without the rest
     * of this class's debug output.
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * Builds the table-name prefix from the configured schema, read again on each call. A schema
     * of WF gives "WF." so tables resolve as WF.WF_AUDIT_TRAIL, while null, empty or all-blank
     * gives an empty prefix and unqualified names. The untrimmed value is used, so spaces around a
     * non-blank schema stay in the prefix.
     */
    protected String getSchema() {
        String schema = MFSystemProperties.getInstance().getSchema();
        if (schema == null || schema.trim().length() <= 0) {
            return "";
        } else {
            return new StringBuilder(schema).append(".").toString();
        }
    }

    /**
     * Inserts one audit row whose key comes from the SQ_WF_AUDIT_TRAIL sequence, fetched through
     * IDGeneratorHelper on the same connection before the statement is prepared. The generated ID
     * is neither returned nor set on auditTrail. Nothing is committed here, so the row becomes
     * durable only when the caller's transaction commits.
     */
    public void createAuditTrail(AuditTrailVO auditTrail, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("create new auditTrail #").append(auditTrail.getCommand()).toString());
        }

        PreparedStatement stmt = null;
        try {
            // The ID is taken first, so a failure to get one aborts before any SQL is prepared; a
            // non-SQL exception from here is handled by the generic catch below.
            String newAuditID = IDGeneratorHelper.getNextSeqNo("SQ_WF_AUDIT_TRAIL", conn);
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder(" INSERT INTO  ").append(getSchema()).append("WF_AUDIT_TRAIL(").toString());
            sql.append(" AUDIT_ID,PROCESS_INS_ID, ACTIVITY_INS_ID, ACTIVITY_NAME, COMMAND_PARAMETERS, COMMAND,");
            sql.append("  OPERATOR,OPERATOR_NAME, OPERATE_DATE, PROCESS_NAME)");
            // Ten placeholders, bound in the column order listed above, which differs from the
            // select order used by the readers (ACTIVITY_NAME is fourth here but ninth in reads).
            sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?)");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, newAuditID);
            stmt.setString(2, auditTrail.getPiid());
            stmt.setString(3, auditTrail.getAiid());
            stmt.setString(4, auditTrail.getActivityName());
            stmt.setString(5, auditTrail.getCommandParameters());
            stmt.setString(6, auditTrail.getCommand());
            stmt.setString(7, auditTrail.getOperatorId());
            stmt.setString(8, auditTrail.getOperatorName());
            // The operate date is taken from the caller as given; no default time is supplied
            // here.
            stmt.setTimestamp(9, auditTrail.getOperateDate());
            stmt.setString(10, auditTrail.getProcessName());

            stmt.executeUpdate();

        } catch (SQLException e) {
            // Both handlers log the underlying exception but throw a new MFFoundationException
            // carrying only the message, so the cause is available only in the log.
            log.fatal(new StringBuilder("Unable to create new auditTrail #").append(auditTrail.getCommand()).toString(), e);

            throw new MFFoundationException(new StringBuilder("Unable to create new auditTrail #").append(auditTrail.getCommand()).toString());
        } catch (Exception ee) {
            log.fatal(new StringBuilder("Unable to create new auditTrail #").append(auditTrail.getCommand()).toString(), ee);

            throw new MFFoundationException(new StringBuilder("Unable to create new auditTrail #").append(auditTrail.getCommand()).toString());
        } finally {
            // Close failures are swallowed so they cannot replace the result of the insert or the
            // exception already in flight.
            try {
                if (stmt != null) stmt.close();
            } catch (Exception e) {

            }

        }

    }

    /**
     * Returns every entry for a process instance, fully mapped, and an empty list when none match.
     * There is no ORDER BY, so list order is whatever the database returns; the paged overload
     * orders by date and ID instead.
     */
    public List getAuditsOfProcess(String piid, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("get auditTrails of process #").append(piid).toString());
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND,");
            sql.append(new StringBuilder("  OPERATOR,OPERATOR_NAME, OPERATE_DATE, ACTIVITY_NAME, PROCESS_NAME FROM ")
                    .append(getSchema()).append("WF_AUDIT_TRAIL ").toString());
            sql.append(" WHERE PROCESS_INS_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, piid);

            rs = stmt.executeQuery();
            List audits = new ArrayList();
            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                getAuditTrailVOFromResultSet(rs, audit);
                audits.add(audit);
            }
            // Closing here and again in finally has no further effect, since JDBC close on an
            // already closed statement or result set does nothing.
            stmt.close();
            return audits;
        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to get auditTrails of process #").append(piid).toString(), e);

            throw new MFFoundationException(new StringBuilder("Unable to get auditTrails of process#").append(piid).toString());
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Finds every process instance that has at least one entry for the given activity instance. It
     * then returns all entries of those processes, not only those of that activity, oldest first,
     * leaving out rows whose COMMAND is ExecuteServerActivity. Only activity name, operator ID,
     * operator name and date are selected, so the other fields of each returned AuditTrailVO are
     * left unset.
     */
    public List getAuditsOfProcessByActInsId(String aiid, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("get auditTrails of process by activity instance#").append(aiid).toString());
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder(" SELECT ACTIVITY_NAME, OPERATOR,OPERATOR_NAME,OPERATE_DATE FROM ").append(getSchema()).append("WF_AUDIT_TRAIL ").toString());
            sql.append("  WHERE PROCESS_INS_ID IN ");
            sql.append(new StringBuilder(" (SELECT PROCESS_INS_ID from ").append(getSchema()).append("WF_AUDIT_TRAIL WHERE ACTIVITY_INS_ID = ?) ").toString());
            // Rows with a null COMMAND are dropped as well, because a <> comparison against NULL
            // is not true in SQL.
            sql.append(" AND COMMAND <> 'ExecuteServerActivity' ORDER BY OPERATE_DATE ASC");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, aiid);

            rs = stmt.executeQuery();
            List audits = new ArrayList();
            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                // Columns are read by position 1 to 4, matching the short select list above rather
                // than the ten-column layout of getAuditTrailVOFromResultSet.
                audit.setActivityName(rs.getString(1));
                audit.setOperatorId(rs.getString(2));
                audit.setOperatorName(rs.getString(3));
                audit.setOperateDate(rs.getTimestamp(4));
                audits.add(audit);
            }
            stmt.close();
            return audits;
        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to get auditTrails of process by activity instance#").append(aiid).toString(), e);

            throw new MFFoundationException(new StringBuilder("Unable to get auditTrails of process by activity instance#").append(aiid).toString());
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Returns the same four-field, oldest-first result as the activity-instance variant, but finds
     * the process instance in WF_INS_TASK by TASK_IID. An unknown work item makes the subquery
     * empty, so the comparison matches nothing and an empty list is returned.
     */
    public List getAuditsOfProcessByWIID(String wiid, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("get auditTrails of process by workitem#").append(wiid).toString());
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder(" SELECT ACTIVITY_NAME, OPERATOR,OPERATOR_NAME,OPERATE_DATE FROM ").append(getSchema()).append("WF_AUDIT_TRAIL ").toString());
            // Uses = rather than IN, so the subquery must yield at most one row for the TASK_IID;
            // more than one makes the database raise an error, which surfaces as
            // MFFoundationException.
            sql.append("  WHERE PROCESS_INS_ID = ");
            sql.append(new StringBuilder(" (SELECT PROCESS_INS_ID from ").append(getSchema()).append("WF_INS_TASK WHERE TASK_IID = ?) ").toString());
            sql.append(" AND COMMAND <> 'ExecuteServerActivity' ORDER BY OPERATE_DATE ASC");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, wiid);

            rs = stmt.executeQuery();
            List audits = new ArrayList();
            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                audit.setActivityName(rs.getString(1));
                audit.setOperatorId(rs.getString(2));
                audit.setOperatorName(rs.getString(3));
                audit.setOperateDate(rs.getTimestamp(4));
                audits.add(audit);
            }
            stmt.close();
            return audits;
        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to get auditTrails of process by workitem#").append(wiid).toString(), e);

            throw new MFFoundationException(new StringBuilder("Unable to get auditTrails of process by workitem#").append(wiid).toString());
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Returns one page of a process's entries plus the total count. start is a zero-based offset
     * and count the page size. For example, start 20 and count 10 bind rownum <= 30 and rnum >=
     * 21, giving rows 21 to 30 of the ordered set.
     */
    public Page getAuditsOfProcess(String piid, int start, int count, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("get auditTrails of process #").append(piid).toString());
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();
            // Uses three nested selects. The innermost orders the rows, the middle numbers them
            // with ROWNUM and cuts at the upper bound, and the outer drops rows below the lower
            // bound through the rnum alias. ROWNUM is assigned before ORDER BY within one query,
            // so the ordering has to happen a level down.
            sql.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME FROM ");
            sql.append(" (SELECT a.AUDIT_ID, a.PROCESS_INS_ID, a.ACTIVITY_INS_ID, a.COMMAND_PARAMETERS, a.COMMAND, a.OPERATOR,a.OPERATOR_NAME,");
            sql.append(" a.OPERATE_DATE,a.ACTIVITY_NAME, a.PROCESS_NAME, rownum rnum from ");
            sql.append(" (SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(new StringBuilder(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME FROM ").append(getSchema()).append("WF_AUDIT_TRAIL").toString());
            // AUDIT_ID breaks ties between entries with the same OPERATE_DATE, so consecutive
            // pages neither repeat nor skip rows.
            sql.append(" WHERE PROCESS_INS_ID = ? ORDER BY OPERATE_DATE ASC, AUDIT_ID ASC ");
            sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, piid);
            // Computed in int; a count of 0 makes the upper bound equal to start while the lower
            // bound is start + 1, so the page comes back empty.
            stmt.setInt(2, start + count);
            stmt.setInt(3, start + 1);

            rs = stmt.executeQuery();
            List audits = new ArrayList();
            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                getAuditTrailVOFromResultSet(rs, audit);
                audits.add(audit);
            }

            StringBuffer sqlSize = new StringBuffer();
            // Counts all rows for the process regardless of the window, so totalSize is the full
            // size handed to BasicPage.
            sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(getSchema()).append("WF_AUDIT_TRAIL ").toString());
            sqlSize.append(" WHERE PROCESS_INS_ID = ? ");

            stmtSize = conn.prepareStatement(sqlSize.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sqlSize.toString());

            stmtSize.setString(1, piid);

            rsSize = stmtSize.executeQuery();

            // The count query yields a single row, which getEntityTotalSize reads.
            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(audits, start, count, totalSize);
            return page;

        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to get auditTrails of process #").append(piid).toString(), e);

            throw new MFFoundationException(new StringBuilder("Unable to get auditTrails of process#").append(piid).toString());
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();

                if (rsSize != null) rsSize.close();
                if (stmtSize != null) stmtSize.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Unordered counterpart of the paged getAuditsOfActivity: every entry for the activity
     * instance, fully mapped, with an empty list when none match.
     */
    public List getAuditsOfActivity(String aiid, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("get auditTrails of activity #").append(aiid).toString());
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND,");
            sql.append(new StringBuilder("  OPERATOR,OPERATOR_NAME, OPERATE_DATE, ACTIVITY_NAME, PROCESS_NAME FROM ").append(getSchema()).append("WF_AUDIT_TRAIL").toString());
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, aiid);

            rs = stmt.executeQuery();
            List audits = new ArrayList();
            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                getAuditTrailVOFromResultSet(rs, audit);
                audits.add(audit);
            }
            return audits;
        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to get auditTrails of activity #").append(aiid).toString(), e);

            throw new MFFoundationException(new StringBuilder("Unable to get auditTrails of activity#").append(aiid).toString());
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Looks up one entry by its key. If several rows matched, the loop would keep the last one.
     * When none match, the method throws MFFoundationException with a not-exist message, which
     * passes straight out because only SQLException is caught.
     */
    public AuditTrailVO getAuditById(String auditId, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("get auditTrail by audit id #").append(auditId).toString());
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND,");
            sql.append(new StringBuilder("  OPERATOR,OPERATOR_NAME, OPERATE_DATE, ACTIVITY_NAME, PROCESS_NAME FROM ").append(getSchema()).append("WF_AUDIT_TRAIL").toString());
            sql.append(" WHERE AUDIT_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, auditId);

            rs = stmt.executeQuery();

            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                getAuditTrailVOFromResultSet(rs, audit);
            }

            if (audit == null) {
                throw new MFFoundationException(new StringBuilder("the audit trail info of id").append(auditId).append(" is not exist").toString());
            }
            return audit;
        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to get auditTrail by audit id #").append(auditId).toString(), e);

            throw new MFFoundationException(new StringBuilder("Unable to get auditTrail by audit id #").append(auditId).toString());
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Activity-instance version of the paged process query, with the same start/count window and
     * the same date-then-ID ordering; the total comes from a COUNT(*) over ACTIVITY_INS_ID.
     */
    public Page getAuditsOfActivity(String aiid, int start, int count, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("get auditTrails of activity #").append(aiid).toString());
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME FROM ");
            sql.append(" (SELECT a.AUDIT_ID, a.PROCESS_INS_ID, a.ACTIVITY_INS_ID, a.COMMAND_PARAMETERS, a.COMMAND, a.OPERATOR,a.OPERATOR_NAME,");
            sql.append(" a.OPERATE_DATE,a.ACTIVITY_NAME, a.PROCESS_NAME, rownum rnum from ");
            sql.append(" (SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(new StringBuilder(" OPERATE_DATE, ACTIVITY_NAME, PROCESS_NAME FROM ").append(getSchema()).append("WF_AUDIT_TRAIL").toString());
            sql.append(" WHERE ACTIVITY_INS_ID = ? ORDER BY OPERATE_DATE ASC, AUDIT_ID ASC ");
            sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, aiid);
            // With start 0 and count 5, this binds rownum <= 5 and rnum >= 1, giving the first
            // five rows.
            stmt.setInt(2, start + count);
            stmt.setInt(3, start + 1);

            rs = stmt.executeQuery();
            List audits = new ArrayList();
            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                getAuditTrailVOFromResultSet(rs, audit);
                audits.add(audit);
            }

            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(getSchema()).append("WF_AUDIT_TRAIL ").toString());
            sqlSize.append(" WHERE ACTIVITY_INS_ID = ? ");

            stmtSize = conn.prepareStatement(sqlSize.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sqlSize.toString());

            stmtSize.setString(1, aiid);

            rsSize = stmtSize.executeQuery();

            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(audits, start, count, totalSize);
            return page;

        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to get auditTrails of activity #").append(aiid).toString(), e);

            throw new MFFoundationException(new StringBuilder("Unable to get auditTrails of activity#").append(aiid).toString());
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();

                if (rsSize != null) rsSize.close();
                if (stmtSize != null) stmtSize.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs a caller-composed query. filter is SQL condition text placed after WHERE, sortFilter is
     * clause text such as an ORDER BY, and both go into the statement exactly as given. No
     * parameters are bound, so neither string may hold ? placeholders; values must be written into
     * the text. Blank strings count as absent, and with both absent every row of the table is
     * returned.
     */
    public List queryAudits(String filter, String sortFilter, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("query auditTrails of filter #").append(filter).append(" sortFilter is:").append(sortFilter).toString());
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND,");
            sql.append(new StringBuilder("  OPERATOR,OPERATOR_NAME, OPERATE_DATE, ACTIVITY_NAME, PROCESS_NAME FROM ").append(getSchema()).append("WF_AUDIT_TRAIL ").toString());
            String whereFilter = null;
            // The table name ends with a space, so a filter of COMMAND = 'X' yields
            // ...WF_AUDIT_TRAIL WHERE COMMAND = 'X'.
            if (filter != null && filter.trim().length() != 0) {
                whereFilter = new StringBuilder("WHERE ").append(filter).toString();
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                if (whereFilter != null && whereFilter.trim().length() != 0) {
                    // sortFilter is appended directly after the condition with no separator, so it
                    // needs its own leading space: " ORDER BY OPERATE_DATE" gives ...WHERE COMMAND
                    // = 'X' ORDER BY OPERATE_DATE.
                    whereFilter = new StringBuilder(whereFilter).append(sortFilter).toString();
                } else {
                    // Without a filter, sortFilter follows the table name and its trailing space
                    // directly.
                    whereFilter = sortFilter;
                }
            }
            if (whereFilter != null) sql = sql.append(whereFilter.toString());

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            rs = stmt.executeQuery();
            List audits = new ArrayList();
            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                getAuditTrailVOFromResultSet(rs, audit);
                audits.add(audit);
            }
            return audits;
        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to query auditTrails of filter #").append(filter).append(" sortFilter is:").append(sortFilter).toString(), e);

            throw new MFFoundationException(new StringBuilder("Unable to query auditTrails of filter #").append(filter).append(" sortFilter is:").append(sortFilter).toString());
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Paged form of queryAudits. The caller's filter and sortFilter go inside the innermost
     * select, so sorting happens before ROWNUM numbering, and the same start/count window as the
     * other paged methods is applied. Without a sortFilter, the window is cut from rows in
     * whatever order the database returns them.
     */
    public Page queryAudits(String filter, String sortFilter,
                            int start, int count, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("query auditTrails of filter #").append(filter).append(" sortFilter is:").append(sortFilter).toString());
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME FROM ");
            sql.append(" (SELECT a.AUDIT_ID, a.PROCESS_INS_ID, a.ACTIVITY_INS_ID, a.COMMAND_PARAMETERS, a.COMMAND, a.OPERATOR,OPERATOR_NAME,");
            sql.append(" a.OPERATE_DATE,a.ACTIVITY_NAME, a.PROCESS_NAME, rownum rnum from ");
            sql.append(" (SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
            sql.append(new StringBuilder(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME FROM ").append(getSchema()).append("WF_AUDIT_TRAIL ").toString());
            String whereFilter = null;
            if (filter != null && filter.trim().length() != 0) {
                whereFilter = new StringBuilder("WHERE ").append(filter).toString();
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                if (whereFilter != null && whereFilter.trim().length() != 0) {
                    whereFilter = new StringBuilder(whereFilter).append(sortFilter).toString();
                } else {
                    whereFilter = sortFilter;
                }
            }
            if (whereFilter != null) sql = sql.append(whereFilter.toString());

            // Closes the two outer selects after the caller's text; the two placeholders here are
            // the only bound parameters.
            sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");
            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            // Parameters are numbered 1 and 2 because the caller's text contributes none; any ?
            // inside filter or sortFilter would shift this binding.
            stmt.setInt(1, start + count);
            stmt.setInt(2, start + 1);

            rs = stmt.executeQuery();

            List audits = new ArrayList();
            AuditTrailVO audit = null;
            while (rs.next()) {
                audit = new AuditTrailVO();
                getAuditTrailVOFromResultSet(rs, audit);
                audits.add(audit);
            }

            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(getSchema()).append("WF_AUDIT_TRAIL ").toString());

            // The count reuses only filter and drops sortFilter, since ordering cannot change a
            // count, so totalSize covers every row the filter matches rather than just the page.
            if (filter != null && filter.trim().length() != 0) sqlSize.append(new StringBuilder("WHERE ").append(filter).toString());

            stmtSize = conn.prepareStatement(sqlSize.toString());

            if (sqlLog.isDebugEnabled()) sqlLog.debug(sqlSize.toString());

            rsSize = stmtSize.executeQuery();

            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(audits, start, count, totalSize);
            return page;

        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to query auditTrails of filter #").append(filter).append(" sortFilter is:").append(sortFilter).toString(), e);

            throw new MFFoundationException(new StringBuilder("Unable to query auditTrails of filter #").append(filter).append(" sortFilter is:").append(sortFilter).toString());
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();

                if (rsSize != null) rsSize.close();
                if (stmtSize != null) stmtSize.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Maps one row by column position. It works only for selects whose first ten columns are
     * AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,
     * OPERATOR_NAME, OPERATE_DATE, ACTIVITY_NAME and PROCESS_NAME in that order, as every full
     * select in this class lists them. The cursor must already be on a row; it is not advanced
     * here.
     */
    public void getAuditTrailVOFromResultSet(ResultSet rs, AuditTrailVO audit) throws SQLException {
        try {
            audit.setAuditId(rs.getString(1));
            audit.setPiid(rs.getString(2));
            audit.setAiid(rs.getString(3));
            audit.setCommandParameters(rs.getString(4));
            audit.setCommand(rs.getString(5));
            audit.setOperatorId(rs.getString(6));
            audit.setOperatorName(rs.getString(7));
            audit.setOperateDate(rs.getTimestamp(8));
            audit.setActivityName(rs.getString(9));
            audit.setProcessName(rs.getString(10));

        } catch (SQLException e) {
            // The rethrown SQLException carries only a fixed message, so the original error text
            // and cause are visible only in this log entry.
            log.fatal(new StringBuilder("Unable to get a AuditTrailVO vo from resultSet ").toString(), e);
            throw new SQLException(new StringBuilder("Unable to get a AuditTrailVO vo from resultSet ").toString());
        }
    }

    /**
     * Expects the result of a COUNT(*) query, which always has exactly one row, so the return of
     * next() is not checked; on an empty result getInt throws SQLException rather than returning
     * 0.
     */
    public int getEntityTotalSize(ResultSet rsSize) throws SQLException {
        rsSize.next();
        int maxNumber = rsSize.getInt(1);
        return maxNumber;
    }

}

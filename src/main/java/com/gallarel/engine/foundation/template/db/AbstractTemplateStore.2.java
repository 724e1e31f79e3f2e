package com.gallarel.engine.foundation.template.db;

import com.gallarel.engine.foundation.MFFoundationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds JDBC deletes for workflow template tables. Statement text goes to the "MatrixSQL" log and
 * progress to the "MatrixLogic" log.
 */
public class AbstractTemplateStore {
    private static final Log log = LogFactory.getLog("MatrixLogic");
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    // Removes an unreleased workflow package and its dependent template rows by package tid.
    public void deletePackageByPtid(String pkgtid, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled())  {
            log.debug("delete un released pakcage by tid#" + pkgtid);
        }
        PreparedStatement stmt = null;
        // Nothing here commits or rolls back. The caller's connection owns the transaction, and
        // after a failure the earlier deletes stand unless the caller rolls back.
        try {
            StringBuffer sql = new StringBuffer();

            // getSchema() is prepended directly to each table name, so it must carry its own
            // trailing separator; every statement here builds its table names the same way.
            sql.append(" DELETE FROM " + getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_TID = ? ");
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt = conn.prepareStatement(sql.toString());

            // The same package tid is bound to the PACKAGE_TID, PROCESS_TID and PTID columns, so
            // only process-level rows whose PROCESS_TID equals the package tid are removed.
            stmt.setString(1, pkgtid);

            // A delete that matches no rows returns 0 and the sequence goes on, so an unknown tid
            // is not an error. A null tid binds SQL NULL, and "= NULL" matches no row.
            stmt.executeUpdate();
            // Deadlines linked through WF_TMPL_PROCESS are deleted before the process rows at 64,
            // because the subquery finds them through those rows.
            String sqlStr = " DELETE FROM " + getSchema()
                    + "WF_TMPL_DEADLINE WHERE DEADLINE_ID IN (SELECT DEADLINE_ID FROM "
                    + getSchema()
                    + "WF_TMPL_PROCESS WHERE PROCESS_TID=?) ";
            // Each statement is closed before the variable is reassigned. The finally block closes
            // only the last one.
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();


            Timestamp vpdTo = new Timestamp(System.currentTimeMillis());
            // Activity deadlines must go before WF_TMPL_ACTIVITY is emptied at 103, because the
            // subquery looks them up through the activity rows.
            sqlStr = " DELETE FROM " + getSchema()
                    + "WF_TMPL_DEADLINE WHERE DEADLINE_ID IN (SELECT DEADLINE_ID FROM "
                    + getSchema()
                    + "WF_TMPL_ACTIVITY WHERE PROCESS_TID=?) ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();


            vpdTo = new Timestamp(System.currentTimeMillis());
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_PROCESS WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            vpdTo = new Timestamp(System.currentTimeMillis());
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_TRANSITION WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            // Transition points go first: the subquery reaches them through WF_TMPL_TRANSITIONREF
            // and WF_TMPL_ACTIVITY, which are emptied at 91 and 103.
            sqlStr = " DELETE FROM "
                    + getSchema()
                    + "WF_TMPL_TRANSITON_POINTS WHERE TRANSITION_TID IN (SELECT TRANSITION_TID FROM "
                    + getSchema()
                    + "WF_TMPL_TRANSITIONREF WHERE ACTIVITY_TID IN (SELECT ACTIVITY_TID FROM "
                    + getSchema() + "WF_TMPL_ACTIVITY WHERE PROCESS_TID = ?)) ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM "
                    + getSchema()
                    + "WF_TMPL_TRANSITIONREF WHERE ACTIVITY_TID IN (SELECT ACTIVITY_TID FROM "
                    + getSchema() + "WF_TMPL_ACTIVITY WHERE PROCESS_TID = ? ) ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();


            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_ACTIVITY WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_ACTIVITY_SET WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_ACTIVITY_TMPL WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_EXTRS WHERE PACKAGE_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM " + getSchema()
                    + "WF_TMPL_PROCESS_ADMIN WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();

            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_STRUCT_MEMBER WHERE PACKAGE_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_DATA_STRUCT WHERE PACKAGE_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();

            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_DATA_FIELD WHERE PROCESS_TID = ? ";

            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_SWIMLINE WHERE PACKAGE_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_NOTIFY WHERE PACKAGE_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_ACTION WHERE PACKAGE_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_APPLICATION WHERE PACKAGE_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_CALENDAR WHERE PACKAGE_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            sqlStr = " DELETE FROM " + getSchema()
                    + "WF_TMPL_ACTUAL_PARAMETER WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();

            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_ACT_MULTI_INS WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();

            sqlStr = " DELETE FROM " + getSchema()
                    + "WF_TMPL_ACT_ASSIGNMENT WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();

            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_EXTRS WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();

            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_PARTICIPANT WHERE PACKAGE_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();

            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_UD_EX_VALUE WHERE PTID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to delete un released pakcage by tid#" + pkgtid, e);
            throw new MFFoundationException("Unable to delete un released pakcage by tid#" + pkgtid);
        } finally {
            // A failure to close is printed and swallowed so it cannot replace the exception
            // already thrown from the catch block.
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}

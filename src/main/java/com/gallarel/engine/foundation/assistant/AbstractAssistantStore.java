/*
 * Stores and reads three kinds of workflow side records (comments, messages and urgency notices)
 * with hand-built JDBC SQL against tables qualified by the prefix from getSchema. Each data method
 * works on a Connection the caller passes in and never commits, rolls back or closes it, so the
 * caller owns transaction boundaries. Inserts draw a fresh key from IDGeneratorHelper, and readers
 * map result-set columns by position into the VO types. Paged queries wrap an Oracle rownum window
 * and then run a separate COUNT(*) with the same filter. Comment and urgency history tables
 * (WF_HIS_) are only read here; SQL failures are logged as fatal and rethrown as
 * MFFoundationException with a message only.
 */
package com.gallarel.engine.foundation.assistant;

import com.gallarel.api.instance.assistant.CommentInfo;
import com.gallarel.api.instance.assistant.CommentInfoVO;
import com.gallarel.api.instance.assistant.MessageInfo;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.instance.assistant.UrgencyInfoVO;
import com.gallarel.api.instance.assistant.UrgencyTargetType;
import com.gallarel.api.util.Page;
import com.gallarel.app.MAppContext;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.MessageInfoVO;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 辅助功能的Store
 */
public class AbstractAssistantStore implements AssistantStore {
    /**
     * Operation logger under the "MatrixLogic" category. Debug traces of each call and fatal
     * entries carrying the underlying exception go here. Those fatal entries are the only place
     * the original cause survives, because each thrown MFFoundationException is built from a
     * message string alone.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");
    /**
     * Separate "MatrixSQL" category that receives the generated SQL text. Statement logging can
     * therefore be switched on or off without changing the debug output of the operation logger.
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * Returns the configured schema followed by a dot, or an empty string when no schema is set,
     * so callers can put the result straight in front of any table name. For example, a schema of
     * "WF" gives "WF.WF_INS_COMMENT_INFO", while no schema leaves the bare table name. The
     * property is read again on every statement rather than cached.
     */
    protected String getSchema() {
        String schema = MFSystemProperties.getInstance().getSchema();

        // The blank test uses trim, so a value made only of spaces counts as no schema and yields
        // the empty prefix.
        if (schema != null && schema.trim().length() > 0)
            return schema + ".";

        return "";
    }

    /**
     * Inserts one comment row keyed by a new value from the "SQ_WF_COMMENT" sequence via
     * IDGeneratorHelper on the same connection. The id already on info is used only in log and
     * error text, and the new key is not set back on info. All thirteen columns are bound from
     * info as they are, nulls included.
     */
    @Override
    public void createCommentInfo(CommentInfo info, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("create new auditTrail #" + info.getId());

        PreparedStatement stmt = null;
        try {
            // The key is fetched before any SQL is built. A failure here means no statement is
            // prepared, stmt stays null, and the finally block has nothing to close.
            String newID = IDGeneratorHelper.getNextSeqNo("SQ_WF_COMMENT", conn);

            StringBuffer sql = new StringBuffer();

            // The column order fixes the placeholder numbers bound below. Adding or moving a
            // column means renumbering every setter and the count of question marks in VALUES,
            // which is thirteen here.
            sql.append(" INSERT INTO  " + getSchema() + "WF_INS_COMMENT_INFO(");
            sql.append(" COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
            sql.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT)");
            sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            stmt.setString(1, newID);
            stmt.setString(2, info.getPiid());
            stmt.setString(3, info.getAiid());
            stmt.setString(4, info.getAdid());
            stmt.setString(5, info.getTaskId());
            stmt.setString(6, info.getActivityName());
            stmt.setString(7, info.getUserId());
            stmt.setString(8, info.getUserName());
            stmt.setTimestamp(9, info.getCreatedDate());
            stmt.setTimestamp(10, info.getLastUpdateDate());
            stmt.setString(11, info.getSubject());
            stmt.setString(12, info.getContent());
            // IS_SUBMIT is stored as 1 for true and 0 for false. Readers turn it back with
            // isSubmit == 1, so any other stored value reads as false.
            stmt.setInt(13, info.getIsSubmitFlag() ? 1 : 0);

            stmt.executeUpdate();
        } catch (SQLException e) {
            // Both the SQL branch and the generic branch (for example a runtime error thrown by a
            // getter on info) end in MFFoundationException. The cause is handed only to the logger
            // and is not chained into the thrown exception.
            log.fatal("Unable to create new comment #" + info.getId(), e);

            throw new MFFoundationException("Unable to create new comment #" + info.getId());
        } catch (Exception ee) {
            log.fatal("Unable to create new auditTrail #" + info.getId(), ee);

            throw new MFFoundationException("Unable to create new comment #" + info.getId());
        } finally {
            // Closing the statement is best effort: a failure in close is swallowed, so it cannot
            // replace an exception already being thrown or turn a completed insert into an error.
            // The connection stays open for the caller.
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Inserts one message row keyed by a new value from the "SQ_WF_MESSAGE" sequence. The tenant
     * and org columns come from MAppContext at the time of the call rather than from info. Unlike
     * the comment insert, the key is generated before the debug line, so the log shows the real
     * new key.
     */
    @Override
    public void createMessageInfo(MessageInfoVO info, Connection conn) throws MFFoundationException {

        PreparedStatement stmt = null;
        // Declared outside the try so both catch blocks can include the key in their messages. It
        // is still null there when the sequence call itself failed.
        String newID = null;
        try {
            newID = IDGeneratorHelper.getNextSeqNo("SQ_WF_MESSAGE", conn);

            if (log.isDebugEnabled())
                log.debug("create new message info #" + newID);

            StringBuffer sql = new StringBuffer();

            sql.append(" INSERT INTO  " + getSchema() + "WF_INS_MESSAGE_INFO(");
            sql.append(" MESSAGE_ID,");
            // Eight columns in this order map to placeholders 1 to 8. TENANT_ID and ORG_ID are the
            // last two and are bound from MAppContext.
            sql.append("  USER_ID,CREATED_DATE, SUBJECT_VALUE,CONTENT_VALUE,IS_READED,TENANT_ID,ORG_ID)");
            sql.append(" VALUES(?,?,?,?,?,?,?,?)");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            stmt.setString(1, newID);
            stmt.setString(2, info.getUserId());
            stmt.setTimestamp(3, info.getCreatedDate());

            stmt.setString(4, info.getSubject());
            stmt.setString(5, info.getContent());
            // Same 1/0 encoding as the comment submit flag. It is read back with isReaded == 1, so
            // only a stored 1 means read.
            stmt.setInt(6, info.getIsReadedFlag() ? 1 : 0);
            // The tenant and org values are written on insert, but none of the message readers in
            // this class select them back, so returned MessageInfoVO objects do not carry them.
            stmt.setString(7, MAppContext.getTenantId());
            stmt.setString(8, MAppContext.getOrgId());

            stmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to create new message #" + newID, e);

            throw new MFFoundationException("Unable to create new message #" + newID);
        } catch (Exception ee) {
            log.fatal("Unable to create new auditTrail #" + newID, ee);

            throw new MFFoundationException("Unable to create new message #" + newID);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Looks up one comment in the instance table by COMMENT_ID and copies its columns into a new
     * CommentInfoVO, returning null when no row matches. This SELECT puts CONTENT_VALUE, IS_SUBMIT
     * and SUBJECT_VALUE at positions 11 to 13. That differs from the order
     * getCommentInfoFromResultSet reads, so that helper cannot be pointed at this result set
     * without reordering the column list.
     */
    @Override
    public CommentInfo getCommentInfoById(String id, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get comment info by id #" + id);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT  ");
            sql.append(" COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
            sql.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,CONTENT_VALUE,IS_SUBMIT,SUBJECT_VALUE");
            sql.append(" FROM " + getSchema() + "WF_INS_COMMENT_INFO WHERE COMMENT_ID = ?");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            CommentInfo commentInfo = null;
            // If more than one row matched, each pass builds a fresh object and the last row wins.
            // With no row the loop never runs and the initial null is returned.
            while (rs.next()) {
                commentInfo = new CommentInfoVO();

                String commentId = rs.getString(1);
                String piid = rs.getString(2);
                String aiid = rs.getString(3);
                String adid = rs.getString(4);
                String taskId = rs.getString(5);
                String actName = rs.getString(6);
                String userId = rs.getString(7);
                String userName = rs.getString(8);
                Timestamp createdDate = rs.getTimestamp(9);
                Timestamp lastUpdateDate = rs.getTimestamp(10);
                String content = rs.getString(11);
                int isSubmit = rs.getInt(12);

                commentInfo.setId(commentId);
                commentInfo.setPiid(piid);
                commentInfo.setAiid(aiid);
                commentInfo.setAdid(adid);
                commentInfo.setTaskId(taskId);
                commentInfo.setActivityName(actName);
                commentInfo.setUserId(userId);
                commentInfo.setUserName(userName);
                commentInfo.setCreatedDate(createdDate);
                commentInfo.setLastUpdateDate(lastUpdateDate);
                commentInfo.setContent(content);
                // Column 13 in this SELECT is SUBJECT_VALUE. It is set through a cast to
                // CommentInfoVO, which always holds because the object was created as that type at
                // the top of the loop.
                commentInfo.setSubmitFlag(isSubmit == 1);
                ((CommentInfoVO) commentInfo).setSubject(rs.getString(13));
            }
            return commentInfo;
        } catch (SQLException e) {
            log.fatal("Unable to get comment info by id #" + id, e);

            throw new MFFoundationException("Unable to get comment info by id #" + id);
        } catch (Exception ee) {
            log.fatal("Unable to get comment info by id #" + id, ee);

            throw new MFFoundationException("Unable to get comment info by id #" + id);
        } finally {
            // Closing the statement also closes its result set under JDBC, so the later rs.close
            // is a repeat with no effect. Errors from either close are ignored.
            try {
                if (stmt != null)
                    stmt.close();

                if (rs != null)
                    rs.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads one message by MESSAGE_ID into a MessageInfoVO, returning null when none exists. The
     * six columns are in the same order getMessageInfoFromResultSet reads, and this method repeats
     * that mapping inline. Tenant and org are not selected.
     */
    @Override
    public MessageInfo getMessageInfoById(String id, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get message info by id #" + id);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT  ");
            sql.append(" MESSAGE_ID,USER_ID,CREATED_DATE, SUBJECT_VALUE,CONTENT_VALUE,IS_READED");
            sql.append(" FROM " + getSchema() + "WF_INS_MESSAGE_INFO WHERE MESSAGE_ID = ?");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            MessageInfoVO messageInfo = null;
            // A duplicate id would make the last row win. An absent id leaves messageInfo null for
            // the return below.
            while (rs.next()) {
                messageInfo = new MessageInfoVO();

                String msgId = rs.getString(1);
                String userId = rs.getString(2);
                Timestamp createdDate = rs.getTimestamp(3);
                String subject = rs.getString(4);
                String content = rs.getString(5);
                int isReaded = rs.getInt(6);

                messageInfo.setId(msgId);
                messageInfo.setUserId(userId);
                messageInfo.setCreatedDate(createdDate);
                messageInfo.setSubject(subject);
                messageInfo.setContent(content);
                messageInfo.setReadedFlag(isReaded == 1);

            }
            return messageInfo;
        } catch (SQLException e) {
            log.fatal("Unable to get message info by id #" + id, e);

            throw new MFFoundationException("Unable to get message info by id #" + id);
        } catch (Exception ee) {
            log.fatal("Unable to get message info by id #" + id, ee);

            throw new MFFoundationException("Unable to get message info by id #" + id);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();

                if (rs != null)
                    rs.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same lookup, column order and mapping as getCommentInfoById, but against
     * WF_HIS_COMMENT_INFO, which this class only reads. It returns null when the id is not in the
     * history table, even if the same id exists among instance comments.
     */
    @Override
    public CommentInfo getHistoryCommentInfoById(String id, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get comment history info by id #" + id);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT  ");
            sql.append(" COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
            sql.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,CONTENT_VALUE,IS_SUBMIT,SUBJECT_VALUE");
            sql.append(" FROM " + getSchema() + "WF_HIS_COMMENT_INFO WHERE COMMENT_ID = ?");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            CommentInfo commentInfo = null;
            while (rs.next()) {
                commentInfo = new CommentInfoVO();

                String commentId = rs.getString(1);
                String piid = rs.getString(2);
                String aiid = rs.getString(3);
                String adid = rs.getString(4);
                String taskId = rs.getString(5);
                String actName = rs.getString(6);
                String userId = rs.getString(7);
                String userName = rs.getString(8);
                Timestamp createdDate = rs.getTimestamp(9);
                Timestamp lastUpdateDate = rs.getTimestamp(10);
                String content = rs.getString(11);
                int isSubmit = rs.getInt(12);

                commentInfo.setId(commentId);
                commentInfo.setPiid(piid);
                commentInfo.setAiid(aiid);
                commentInfo.setAdid(adid);
                commentInfo.setTaskId(taskId);
                commentInfo.setActivityName(actName);
                commentInfo.setUserId(userId);
                commentInfo.setUserName(userName);
                commentInfo.setCreatedDate(createdDate);
                commentInfo.setLastUpdateDate(lastUpdateDate);
                commentInfo.setContent(content);
                commentInfo.setSubmitFlag(isSubmit == 1);
                ((CommentInfoVO) commentInfo).setSubject(rs.getString(13));
            }
            return commentInfo;
        } catch (SQLException e) {
            log.fatal("Unable to get comment history info by id #" + id, e);

            throw new MFFoundationException("Unable to get comment history info by id #" + id);
        } catch (Exception ee) {
            log.fatal("Unable to get comment history info by id #" + id, ee);

            throw new MFFoundationException("Unable to get comment history info by id #" + id);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();

                if (rs != null)
                    rs.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Inserts one urgency row with fourteen bound values and a key drawn through
     * IDGeneratorHelper. As with comments, the id on info appears only in messages. The target
     * type is stored as its integer getValue. A null target type makes that call throw a
     * NullPointerException, which the generic catch turns into MFFoundationException.
     */
    @Override
    public void createUrgencyInfo(UrgencyInfo info, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("create new urgency info #" + info.getId());

        PreparedStatement stmt = null;
        try {
            String newID = IDGeneratorHelper.getNextSeqNo("SQ_WF_COMMENT", conn);

            StringBuffer sql = new StringBuffer();

            sql.append(" INSERT INTO  " + getSchema() + "WF_INS_URGENCY_INFO(");
            sql.append(" URGENCY_ID,PIID,  AIID,PROCESS_NAME,ACTIVITY_NAME, USER_ID,USER_NAME, CREATED_DATE,");
            sql.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT)");
            sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            // A running index hands each setter the next placeholder, so the setter order alone
            // must follow the column list above. Inserting a column means adding one setter at the
            // matching position instead of renumbering the rest.
            int i = 0;
            stmt.setString(++i, newID);
            stmt.setString(++i, info.getPiid());
            stmt.setString(++i, info.getAiid());
            stmt.setString(++i, info.getProcessName());
            stmt.setString(++i, info.getActivityName());
            stmt.setString(++i, info.getUserId());
            stmt.setString(++i, info.getUserName());
            stmt.setTimestamp(++i, info.getCreatedDate());
            stmt.setTimestamp(++i, info.getLastUpdateDate());
            stmt.setInt(++i, info.getLevelValue());
            stmt.setString(++i, info.getTitle());
            stmt.setString(++i, info.getContent());
            // Readers rebuild the enum with UrgencyTargetType.valueToType from this stored
            // integer, so getValue and valueToType must stay consistent with each other for rows
            // to round-trip.
            stmt.setInt(++i, info.getTargetType().getValue());
            stmt.setInt(++i, info.getIsSubmitFlag() ? 1 : 0);

            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to create new urgency info #" + info.getId(), e);

            throw new MFFoundationException("Unable to create new urgency info #" + info.getId());
        } catch (Exception ee) {
            log.fatal("Unable to create new urgency info #" + info.getId(), ee);

            throw new MFFoundationException("Unable to create new urgency info #" + info.getId());
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads one row of WF_INS_URGENCY_INFO and maps its fourteen columns in SELECT order into a
     * new UrgencyInfoVO. It returns null when the id is absent and keeps the last row if several
     * match. The mapping matches getUrgencyInfoFromResultSet column for column, so the SELECT,
     * this loop and that helper must change together.
     */
    @Override
    public UrgencyInfo getUrgencyInfoById(String id, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get urgency info #" + id);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ");
            sql.append(" URGENCY_ID,PIID, AIID, PROCESS_NAME, ACTIVITY_NAME, USER_ID,USER_NAME, CREATED_DATE,");
            sql.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT ");
            sql.append(" FROM  " + getSchema() + "WF_INS_URGENCY_INFO WHERE URGENCY_ID=? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            UrgencyInfo info = null;
            while (rs.next()) {
                info = new UrgencyInfoVO();

                // The counter restarts for every row because column positions begin at 1 again for
                // each row. Moving it outside the loop would push the second row's reads past
                // column 14.
                int i = 0;
                String infoId = rs.getString(++i);
                String piid = rs.getString(++i);
                String aiid = rs.getString(++i);
                String processName = rs.getString(++i);
                String actName = rs.getString(++i);
                String userId = rs.getString(++i);
                String userName = rs.getString(++i);
                Timestamp createdDate = rs.getTimestamp(++i);
                Timestamp lastUpdateDate = rs.getTimestamp(++i);
                int level = rs.getInt(++i);
                String title = rs.getString(++i);
                String content = rs.getString(++i);
                int type = rs.getInt(++i);
                int isSubmit = rs.getInt(++i);

                info.setId(infoId);
                info.setPiid(piid);
                info.setAiid(aiid);
                info.setProcessName(processName);
                info.setActivityName(actName);
                info.setUserId(userId);
                info.setUserName(userName);
                info.setCreatedDate(createdDate);
                info.setLastUpdateDate(lastUpdateDate);
                info.setLevelValue(level);
                info.setTitle(title);
                info.setContent(content);
                // TARGET_TYPE is read with getInt, which returns 0 for SQL NULL, so a null column
                // reaches valueToType as 0.
                info.setTargetType(UrgencyTargetType.valueToType(type));
                info.setSubmitFlag(isSubmit == 1);
            }
            return info;
        } catch (SQLException e) {
            log.fatal("Unable to get urgency info #" + id, e);

            throw new MFFoundationException("Unable to get urgency info #" + id);
        } catch (Exception ee) {
            log.fatal("Unable to get urgency info #" + id, ee);

            throw new MFFoundationException("Unable to get urgency info #" + id);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();

                if (rs != null)
                    rs.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Identical to getUrgencyInfoById except that it reads WF_HIS_URGENCY_INFO, a table this class
     * never writes. It also returns null when the id is missing.
     */
    @Override
    public UrgencyInfo getHistoryUrgencyInfoById(String id, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get urgency history info #" + id);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ");
            sql.append(" URGENCY_ID,PIID, AIID, PROCESS_NAME, ACTIVITY_NAME, USER_ID,USER_NAME, CREATED_DATE,");
            sql.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT ");
            sql.append(" FROM  " + getSchema() + "WF_HIS_URGENCY_INFO WHERE URGENCY_ID=? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            UrgencyInfo info = null;
            while (rs.next()) {
                info = new UrgencyInfoVO();

                int i = 0;
                String infoId = rs.getString(++i);
                String piid = rs.getString(++i);
                String aiid = rs.getString(++i);
                String processName = rs.getString(++i);
                String actName = rs.getString(++i);
                String userId = rs.getString(++i);
                String userName = rs.getString(++i);
                Timestamp createdDate = rs.getTimestamp(++i);
                Timestamp lastUpdateDate = rs.getTimestamp(++i);
                int level = rs.getInt(++i);
                String title = rs.getString(++i);
                String content = rs.getString(++i);
                int type = rs.getInt(++i);
                int isSubmit = rs.getInt(++i);

                info.setId(infoId);
                info.setPiid(piid);
                info.setAiid(aiid);
                info.setProcessName(processName);
                info.setActivityName(actName);
                info.setUserId(userId);
                info.setUserName(userName);
                info.setCreatedDate(createdDate);
                info.setLastUpdateDate(lastUpdateDate);
                info.setLevelValue(level);
                info.setTitle(title);
                info.setContent(content);
                info.setTargetType(UrgencyTargetType.valueToType(type));
                info.setSubmitFlag(isSubmit == 1);
            }
            return info;
        } catch (SQLException e) {
            log.fatal("Unable to get urgency history info #" + id, e);

            throw new MFFoundationException("Unable to get urgency history info #" + id);
        } catch (Exception ee) {
            log.fatal("Unable to get urgency history info #" + id, ee);

            throw new MFFoundationException("Unable to get urgency history info #" + id);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();

                if (rs != null)
                    rs.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes every instance comment whose id is in ids with one statement. A null or empty list
     * returns before any SQL is built, which also prevents a statement ending in a bare WHERE. For
     * three ids the loop builds "COMMENT_ID=? OR COMMENT_ID=? OR COMMENT_ID=?", and the second
     * loop binds ids.get(0) to placeholder 1, ids.get(1) to 2, and so on.
     */
    @Override
    public void deleteCommentInfos(List ids, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("delete comment infos #" + ids);
        if (ids == null || ids.size() == 0)
            return;

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" DELETE FROM " + getSchema() + "WF_INS_COMMENT_INFO WHERE ");
            // The i > 0 test puts OR only between terms, never before the first. N ids therefore
            // give exactly N placeholders and N-1 ORs, matching the binding loop.
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0)
                    sql.append(" OR ");

                sql.append(" COMMENT_ID=? ");
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            for (int i = 0; i < ids.size(); i++) {
                // Each element is cast to String. Any other element type throws
                // ClassCastException, which the generic catch reports as MFFoundationException. A
                // repeated id only repeats a term and removes nothing extra.
                String id = (String) ids.get(i);

                stmt.setString(i + 1, id);
            }

            // The affected-row count is ignored, so ids that match no row are not an error.
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to delete comment infos #" + ids, e);

            throw new MFFoundationException("Unable to delete comment infos #" + ids);
        } catch (Exception ee) {
            log.fatal("Unable to delete comment infos #" + ids, ee);

            throw new MFFoundationException("Unable to delete comment infos #" + ids);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same OR-chained delete as deleteCommentInfos, applied to MESSAGE_ID in WF_INS_MESSAGE_INFO;
     * a null or empty list does nothing. No tenant or org condition is added, so rows are matched
     * by id alone.
     */
    @Override
    public void deleteMessageInfos(List ids, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("delete message infos #" + ids);
        if (ids == null || ids.size() == 0)
            return;

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" DELETE FROM " + getSchema() + "WF_INS_MESSAGE_INFO WHERE ");
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0)
                    sql.append(" OR ");

                sql.append(" MESSAGE_ID=? ");
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            for (int i = 0; i < ids.size(); i++) {
                String id = (String) ids.get(i);

                stmt.setString(i + 1, id);
            }

            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to delete message infos #" + ids, e);

            throw new MFFoundationException("Unable to delete message infos #" + ids);
        } catch (Exception ee) {
            log.fatal("Unable to delete message infos #" + ids, ee);

            throw new MFFoundationException("Unable to delete message infos #" + ids);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marks the listed messages as read by setting IS_READED to 1 in one OR-chained UPDATE. The
     * method only ever sets the flag, with no path here back to 0. A null or empty list returns
     * without touching the database, and unknown ids are passed over by the database.
     */
    @Override
    public void updateMessageReadedFlag(List ids, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("update message infos's readed flag to true, #" + ids);
        if (ids == null || ids.size() == 0)
            return;

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();

            // The value 1 is written into the SQL text rather than bound. Placeholders are
            // therefore numbered from 1 for the ids alone, as the loop below assumes.
            sql.append(" UPDATE " + getSchema() + "WF_INS_MESSAGE_INFO " + "SET IS_READED=1 WHERE ");
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0)
                    sql.append(" OR ");

                sql.append(" MESSAGE_ID=? ");
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            for (int i = 0; i < ids.size(); i++) {
                String id = (String) ids.get(i);

                stmt.setString(i + 1, id);
            }

            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to update message infos's readed flag to true, #" + ids, e);

            throw new MFFoundationException("Unable to update message infos's readed flag to true, #" + ids);
        } catch (Exception ee) {
            log.fatal("Unable to update message infos's readed flag to true, #" + ids, ee);

            throw new MFFoundationException("Unable to update message infos's readed flag to true, #" + ids);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes instance urgency rows by URGENCY_ID with the same OR-chain pattern and the same
     * early return on a null or empty list. Rows in WF_HIS_URGENCY_INFO are not touched.
     */
    @Override
    public void deleteUrgencyInfos(List ids, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("delete urgency infos #" + ids);
        if (ids == null || ids.size() == 0)
            return;

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" DELETE FROM " + getSchema() + "WF_INS_URGENCY_INFO WHERE ");
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0)
                    sql.append(" OR ");

                sql.append(" URGENCY_ID=? ");
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            for (int i = 0; i < ids.size(); i++) {
                String id = (String) ids.get(i);

                stmt.setString(i + 1, id);
            }

            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to delete urgency infos #" + ids, e);

            throw new MFFoundationException("Unable to delete urgency infos #" + ids);
        } catch (Exception ee) {
            log.fatal("Unable to delete urgency infos #" + ids, ee);

            throw new MFFoundationException("Unable to delete urgency infos #" + ids);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns every instance comment matching filter, ordered by sortFilter, as a list of
     * CommentInfoVO; no match gives an empty list, never null. Rows are mapped by
     * getCommentInfoFromResultSet, which depends on this SELECT's order (SUBJECT_VALUE at 11,
     * CONTENT_VALUE at 12, IS_SUBMIT at 13). Only SQLException is converted to
     * MFFoundationException; runtime exceptions pass through unchanged.
     */
    @Override
    public List queryCommentInfos(String filter, String sortFilter, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("query comment info of filter #" + filter + " sortFilter is:" + sortFilter);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" SELECT  ");
            sql.append(" COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
            sql.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE,CONTENT_VALUE,IS_SUBMIT");
            sql.append(" FROM " + getSchema() + "WF_INS_COMMENT_INFO ");

            String whereFilter = null;
            // filter is raw SQL condition text placed verbatim after "WHERE " and is not bound as
            // a parameter. A null or blank filter means no WHERE clause. The trailing space after
            // the table name keeps "WHERE" separated from it.
            if (filter != null && filter.trim().length() != 0)
                whereFilter = "WHERE " + filter;

            // sortFilter is joined to the filter with no separator, so it must bring its own
            // leading space and ORDER BY keyword. For example, filter "USER_ID='u1'" with
            // sortFilter " ORDER BY CREATED_DATE" gives "WHERE USER_ID='u1' ORDER BY
            // CREATED_DATE". With no filter, sortFilter alone follows the table name.
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                if (whereFilter != null && whereFilter.trim().length() != 0)
                    whereFilter = whereFilter + sortFilter;
                else
                    whereFilter = sortFilter;
            }

            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            rs = stmt.executeQuery();

            List commentInfos = new ArrayList();
            CommentInfo info = null;
            while (rs.next()) {
                info = new CommentInfoVO();

                getCommentInfoFromResultSet(rs, info);

                commentInfos.add(info);
            }

            return commentInfos;
        } catch (SQLException e) {
            log.fatal("Unable to query comment info of filter #" + filter + " sortFilter is:" + sortFilter, e);

            throw new MFFoundationException("Unable to query comment info of filter #" + filter + " sortFilter is:"
                    + sortFilter);
        } finally {
            // Here the result set is closed before its statement. A failure in either close is
            // ignored so it cannot replace the returned list or the exception being thrown.
            try {
                if (rs != null)
                    rs.close();

                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies the current row into info without moving the cursor, so the caller must already have
     * called rs.next. info must really be a CommentInfoVO; otherwise the cast throws
     * ClassCastException, which this method does not catch. Positions 1 to 13 follow the query
     * methods' SELECT lists, with SUBJECT_VALUE before CONTENT_VALUE. A SQL read error is logged
     * and replaced by a new SQLException with a fixed message.
     */
    protected void getCommentInfoFromResultSet(ResultSet rs, CommentInfo info) throws SQLException {
        try {
            CommentInfoVO commentInfo = (CommentInfoVO) info;

            String commentId = rs.getString(1);
            String piid = rs.getString(2);
            String aiid = rs.getString(3);
            String adid = rs.getString(4);
            String taskId = rs.getString(5);
            String actName = rs.getString(6);
            String userId = rs.getString(7);
            String userName = rs.getString(8);
            Timestamp createdDate = rs.getTimestamp(9);
            Timestamp lastUpdateDate = rs.getTimestamp(10);
            String subject = rs.getString(11);
            String content = rs.getString(12);
            int isSubmit = rs.getInt(13);

            commentInfo.setId(commentId);
            commentInfo.setPiid(piid);
            commentInfo.setAiid(aiid);
            commentInfo.setAdid(adid);
            commentInfo.setTaskId(taskId);
            commentInfo.setActivityName(actName);
            commentInfo.setUserId(userId);
            commentInfo.setUserName(userName);
            commentInfo.setCreatedDate(createdDate);
            commentInfo.setLastUpdateDate(lastUpdateDate);
            commentInfo.setSubject(subject);
            commentInfo.setContent(content);
            commentInfo.setSubmitFlag(isSubmit == 1);
        } catch (SQLException e) {
            log.fatal("Unable to get a comment info vo from resultSet ", e);

            throw new SQLException("Unable to get a comment info vo from resultSet ");
        }
    }

    /**
     * Copies columns 1 to 6 of the current row (id, user, created date, subject, content, read
     * flag) into info without moving the cursor. Only the paged message query calls it. A read
     * failure is logged and rethrown as a new SQLException carrying a fixed message, with the
     * original only in the log.
     */
    protected void getMessageInfoFromResultSet(ResultSet rs, MessageInfoVO info) throws SQLException {
        try {
            String msgId = rs.getString(1);
            String userId = rs.getString(2);
            Timestamp createdDate = rs.getTimestamp(3);
            String subject = rs.getString(4);
            String content = rs.getString(5);
            int isReaded = rs.getInt(6);

            info.setId(msgId);
            info.setUserId(userId);
            info.setCreatedDate(createdDate);
            info.setSubject(subject);
            info.setContent(content);
            info.setReadedFlag(isReaded == 1);

        } catch (SQLException e) {
            log.fatal("Unable to get a comment info vo from resultSet ", e);

            throw new SQLException("Unable to get a comment info vo from resultSet ");
        }
    }

    /**
     * Unpaged message query. It builds the same filter and sort tail as queryCommentInfos, runs it
     * once and returns all matching rows as MessageInfoVO objects, or an empty list when none
     * match. The row mapping is written inline in the same six-column order
     * getMessageInfoFromResultSet uses. No tenant or org condition is added beyond what filter
     * itself contains.
     */
    @Override
    public List queryMessageInfos(String filter, String sortFilter, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("query message info of filter #" + filter + " sortFilter is:" + sortFilter);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" SELECT  ");
            sql.append(" MESSAGE_ID,USER_ID,CREATED_DATE, SUBJECT_VALUE,CONTENT_VALUE,IS_READED");
            sql.append(" FROM " + getSchema() + "WF_INS_MESSAGE_INFO ");

            String whereFilter = null;
            if (filter != null && filter.trim().length() != 0)
                whereFilter = "WHERE " + filter;

            if (sortFilter != null && sortFilter.trim().length() != 0) {
                if (whereFilter != null && whereFilter.trim().length() != 0)
                    whereFilter = whereFilter + sortFilter;
                else
                    whereFilter = sortFilter;
            }

            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            rs = stmt.executeQuery();

            List msgInfos = new ArrayList();
            MessageInfoVO info = null;
            while (rs.next()) {
                info = new MessageInfoVO();

                String msgId = rs.getString(1);
                String userId = rs.getString(2);
                Timestamp createdDate = rs.getTimestamp(3);
                String subject = rs.getString(4);
                String content = rs.getString(5);
                int isReaded = rs.getInt(6);

                info.setId(msgId);
                info.setUserId(userId);
                info.setCreatedDate(createdDate);
                info.setSubject(subject);
                info.setContent(content);
                info.setReadedFlag(isReaded == 1);

                msgInfos.add(info);
            }

            return msgInfos;
        } catch (SQLException e) {
            log.fatal("Unable to query message info of filter #" + filter + " sortFilter is:" + sortFilter, e);

            throw new MFFoundationException("Unable to query message info of filter #" + filter + " sortFilter is:"
                    + sortFilter);
        } finally {
            try {
                if (rs != null)
                    rs.close();

                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Counts messages matching filter with COUNT(MESSAGE_ID), which skips rows whose MESSAGE_ID is
     * NULL. No sort text is accepted here because ordering cannot change a count. filter follows
     * the same verbatim "WHERE " rule as the list queries.
     */
    @Override
    public int getMessageInfosCount(String filter, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get message info count of filter #" + filter);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" SELECT  COUNT(MESSAGE_ID) ");
            sql.append(" FROM " + getSchema() + "WF_INS_MESSAGE_INFO ");

            String whereFilter = null;
            if (filter != null && filter.trim().length() != 0)
                whereFilter = "WHERE " + filter;

            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            rs = stmt.executeQuery();

            int count = 0;
            // An aggregate without GROUP BY returns a single row, so this loop reads that one
            // value. The 0 default would remain only if no row arrived.
            while (rs.next()) {
                count = rs.getInt(1);
            }

            return count;
        } catch (SQLException e) {
            log.fatal("Unable to get message info count of filter #" + filter, e);

            throw new MFFoundationException("Unable to get message info count of filter #" + filter);
        } finally {
            try {
                if (rs != null)
                    rs.close();

                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns one page of messages together with the total number of matches. It runs two
     * statements on the caller's connection: the windowed select, then a COUNT(*) with the same
     * filter but no sort. The rows, the requested start and count, and the total are wrapped in a
     * BasicPage.
     */
    @Override
    public Page queryMessageInfos(String filter, String sortFilter, int start, int count, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("query message info of filter #" + filter + " sortFilter is:" + sortFilter);

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" SELECT MESSAGE_ID,USER_ID,CREATED_DATE, SUBJECT_VALUE,CONTENT_VALUE,IS_READED FROM ");
            // Three nested selects. The innermost applies filter and sort, the middle numbers the
            // already sorted rows with Oracle's rownum as rnum and stops at the upper bound, and
            // the outer keeps rows from the lower bound on. The lower bound is tested on rnum in
            // an outer query because a condition such as rownum >= 21 is never true in the query
            // that assigns rownum.
            sql.append(" (SELECT a.MESSAGE_ID,a.USER_ID,a.CREATED_DATE, a.SUBJECT_VALUE,a.CONTENT_VALUE,a.IS_READED, rownum rnum from ");
            sql.append(" (SELECT MESSAGE_ID,USER_ID,CREATED_DATE, SUBJECT_VALUE,CONTENT_VALUE,IS_READED FROM "
                    + getSchema() + "WF_INS_MESSAGE_INFO ");

            String whereFilter = null;
            if (filter != null && filter.trim().length() != 0)
                whereFilter = "WHERE " + filter;

            if (sortFilter != null && sortFilter.trim().length() != 0) {
                if (whereFilter != null && whereFilter.trim().length() != 0)
                    whereFilter = whereFilter + sortFilter;
                else
                    whereFilter = sortFilter;
            }

            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }

            // The closing parenthesis ends the innermost select right after any sort text, so
            // sortFilter may hold only an ORDER BY tail. For start 20 and count 10, the first
            // placeholder gets 30 and the second gets 21, returning rows 21 to 30. With count 0
            // the bounds are 20 and 21, so the page is empty while the total is still counted.
            sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            // Oracle rownum window: rows start + 1 .. start + count
            stmt.setInt(1, start + count);
            stmt.setInt(2, start + 1);

            rs = stmt.executeQuery();

            List msgInfos = new ArrayList();
            MessageInfoVO info = null;
            while (rs.next()) {
                info = new MessageInfoVO();

                getMessageInfoFromResultSet(rs, info);

                msgInfos.add(info);
            }

            // The total comes from COUNT(*) over the same filter text. It therefore counts every
            // match, not just the page, and leaves out the sort, which cannot change a count.
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_INS_MESSAGE_INFO ");

            // The count SQL is built separately from the window SQL. Any change to how filter
            // becomes a WHERE clause has to be made in both places, or the total and the rows will
            // describe different sets.
            if (filter != null && filter.trim().length() != 0)
                sqlSize.append("WHERE " + filter);

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sqlSize.toString());
            rsSize = stmtSize.executeQuery();

            // getEntityTotalSize reads the single COUNT row. start and count go to BasicPage as
            // requested, not as the number of rows fetched, which can be smaller on the last page.
            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(msgInfos, start, count, totalSize);

            return page;
        } catch (SQLException e) {
            log.fatal("Unable to query message info of filter #" + filter + " sortFilter is:" + sortFilter, e);

            throw new MFFoundationException("Unable to query message info of filter #" + filter + " sortFilter is:"
                    + sortFilter);
        } finally {
            // All four closes share one try. A failure there is ignored, so it never replaces the
            // returned page or the exception in flight.
            try {
                if (rs != null)
                    rs.close();

                if (stmt != null)
                    stmt.close();

                if (rsSize != null)
                    rsSize.close();

                if (stmtSize != null)
                    stmtSize.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same window-and-count pattern as the paged message query, over WF_INS_COMMENT_INFO. Each
     * level of the nested select lists the thirteen comment columns in the order
     * getCommentInfoFromResultSet reads. The middle level adds rnum as a fourteenth column, but
     * the outermost select names its columns explicitly, so rnum never reaches the mapped row.
     */
    @Override
    public Page queryCommentInfos(String filter, String sortFilter, int start, int count, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("query comment info of filter #" + filter + " sortFilter is:" + sortFilter);

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" SELECT COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
            sql.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT FROM ");
            sql.append(" (SELECT a.COMMENT_ID,a.PIID, a.AIID, a.ADID, a.TASKID, a.ACTIVITY_NAME,");
            sql.append("  a.USER_ID,a.USER_NAME, a.CREATED_DATE, a.LASTUPDATE_DATE,a.SUBJECT_VALUE, a.CONTENT_VALUE,a.IS_SUBMIT, rownum rnum from ");
            sql.append(" (SELECT COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
            sql.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT FROM "
                    + getSchema() + "WF_INS_COMMENT_INFO ");

            String whereFilter = null;
            if (filter != null && filter.trim().length() != 0)
                whereFilter = "WHERE " + filter;

            if (sortFilter != null && sortFilter.trim().length() != 0) {
                if (whereFilter != null && whereFilter.trim().length() != 0)
                    whereFilter = whereFilter + sortFilter;
                else
                    whereFilter = sortFilter;
            }

            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }

            // Same window as the message query. For example, start 0 and count 15 bind 15 and 1,
            // returning the first fifteen sorted comments.
            sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            // Oracle rownum window: rows start + 1 .. start + count
            stmt.setInt(1, start + count);
            stmt.setInt(2, start + 1);

            rs = stmt.executeQuery();

            List commentInfos = new ArrayList();
            CommentInfoVO info = null;
            while (rs.next()) {
                info = new CommentInfoVO();

                getCommentInfoFromResultSet(rs, info);

                commentInfos.add(info);
            }

            // The total is taken from the instance comment table with the same filter and no sort,
            // and matches the rows the window was cut from.
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_INS_COMMENT_INFO ");

            if (filter != null && filter.trim().length() != 0)
                sqlSize.append("WHERE " + filter);

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sqlSize.toString());
            rsSize = stmtSize.executeQuery();

            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(commentInfos, start, count, totalSize);

            return page;
        } catch (SQLException e) {
            log.fatal("Unable to query comment info of filter #" + filter + " sortFilter is:" + sortFilter, e);

            throw new MFFoundationException("Unable to query comment info of filter #" + filter + " sortFilter is:"
                    + sortFilter);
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
            } catch (Exception e) {
            }
        }
    }

    /**
     * Paged read of WF_HIS_COMMENT_INFO with the same SQL shape, row mapping and count step as the
     * paged instance comment query. Only the table name differs, in both the window select and the
     * COUNT(*).
     */
    @Override
    public Page queryHistoryCommentInfos(String filter, String sortFilter, int start, int count, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("query comment history info of filter #" + filter + " sortFilter is:" + sortFilter);

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" SELECT COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
            sql.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT FROM ");
            sql.append(" (SELECT a.COMMENT_ID,a.PIID, a.AIID, a.ADID, a.TASKID, a.ACTIVITY_NAME,");
            sql.append("  a.USER_ID,a.USER_NAME, a.CREATED_DATE, a.LASTUPDATE_DATE,a.SUBJECT_VALUE, a.CONTENT_VALUE,a.IS_SUBMIT, rownum rnum from ");
            sql.append(" (SELECT COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
            sql.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT FROM "
                    + getSchema() + "WF_HIS_COMMENT_INFO ");

            String whereFilter = null;
            if (filter != null && filter.trim().length() != 0)
                whereFilter = "WHERE " + filter;

            if (sortFilter != null && sortFilter.trim().length() != 0) {
                if (whereFilter != null && whereFilter.trim().length() != 0)
                    whereFilter = whereFilter + sortFilter;
                else
                    whereFilter = sortFilter;
            }

            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }

            // Bounds work as in the other paged queries: start plus count for rownum and start
            // plus one for rnum. Here they apply to the sorted history rows.
            sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            // Oracle rownum window: rows start + 1 .. start + count
            stmt.setInt(1, start + count);
            stmt.setInt(2, start + 1);

            rs = stmt.executeQuery();

            List commentInfos = new ArrayList();
            CommentInfoVO info = null;
            while (rs.next()) {
                info = new CommentInfoVO();

                getCommentInfoFromResultSet(rs, info);

                commentInfos.add(info);
            }

            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_HIS_COMMENT_INFO ");

            if (filter != null && filter.trim().length() != 0)
                sqlSize.append("WHERE " + filter);

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sqlSize.toString());
            rsSize = stmtSize.executeQuery();

            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(commentInfos, start, count, totalSize);

            return page;
        } catch (SQLException e) {
            log.fatal("Unable to query comment history info of filter #" + filter + " sortFilter is:" + sortFilter, e);

            throw new MFFoundationException("Unable to query comment history info of filter #" + filter
                    + " sortFilter is:" + sortFilter);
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
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns all instance urgency rows matching filter and sortFilter, mapped by
     * getUrgencyInfoFromResultSet, or an empty list when none match. The SELECT lists its fourteen
     * columns in the exact order that helper reads, including TARGET_TYPE at 13 and IS_SUBMIT at
     * 14. filter and sortFilter follow the same verbatim and leading-space rules as the comment
     * query.
     */
    @Override
    public List queryUrgencyInfos(String filter, String sortFilter, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("query urgency info of filter #" + filter + " sortFilter is:" + sortFilter);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" SELECT ");
            sql.append(" URGENCY_ID,PIID, AIID,PROCESS_NAME,ACTIVITY_NAME, USER_ID,USER_NAME, CREATED_DATE,");
            sql.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT ");
            sql.append(" FROM  " + getSchema() + "WF_INS_URGENCY_INFO ");

            String whereFilter = null;
            if (filter != null && filter.trim().length() != 0)
                whereFilter = "WHERE " + filter;

            if (sortFilter != null && sortFilter.trim().length() != 0) {
                if (whereFilter != null && whereFilter.trim().length() != 0)
                    whereFilter = whereFilter + sortFilter;
                else
                    whereFilter = sortFilter;
            }

            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            rs = stmt.executeQuery();

            List infos = new ArrayList();
            UrgencyInfo info = null;
            while (rs.next()) {
                info = new UrgencyInfoVO();

                getUrgencyInfoFromResultSet(rs, info);

                infos.add(info);
            }

            return infos;
        } catch (SQLException e) {
            log.fatal("Unable to query urgency info of filter #" + filter + " sortFilter is:" + sortFilter, e);

            throw new MFFoundationException("Unable to query urgency info of filter #" + filter + " sortFilter is:"
                    + sortFilter);
        } finally {
            try {
                if (rs != null)
                    rs.close();

                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps the current row's fourteen columns into obj, which must be an UrgencyInfoVO, without
     * moving the cursor. Level, target type and submit flag are read with getInt, so a SQL NULL in
     * any of them arrives as 0. For the submit flag that means not submitted; for the target type
     * it means valueToType receives 0.
     */
    protected void getUrgencyInfoFromResultSet(ResultSet rs, UrgencyInfo obj) throws SQLException {
        try {
            UrgencyInfoVO info = (UrgencyInfoVO) obj;

            // The running index makes the reads follow the SELECT column order one by one. That
            // order must match every urgency query that calls this helper, both paged and unpaged,
            // instance and history.
            int i = 0;
            String infoId = rs.getString(++i);
            String piid = rs.getString(++i);
            String aiid = rs.getString(++i);
            String processName = rs.getString(++i);
            String activityName = rs.getString(++i);
            String userId = rs.getString(++i);
            String userName = rs.getString(++i);
            Timestamp createdDate = rs.getTimestamp(++i);
            Timestamp lastUpdateDate = rs.getTimestamp(++i);
            int level = rs.getInt(++i);
            String title = rs.getString(++i);
            String content = rs.getString(++i);
            int type = rs.getInt(++i);
            int isSubmit = rs.getInt(++i);

            info.setId(infoId);
            info.setPiid(piid);
            info.setAiid(aiid);
            info.setProcessName(processName);
            info.setActivityName(activityName);
            info.setUserId(userId);
            info.setUserName(userName);
            info.setCreatedDate(createdDate);
            info.setLastUpdateDate(lastUpdateDate);
            info.setLevelValue(level);
            info.setTitle(title);
            info.setContent(content);
            // The stored integer is turned back into a target type here; a value written by
            // getValue on insert or update comes back through this call.
            info.setTargetType(UrgencyTargetType.valueToType(type));
            info.setSubmitFlag(isSubmit == 1);
        } catch (SQLException e) {
            log.fatal("Unable to get a UrgencyInfo vo from resultSet ", e);

            throw new SQLException("Unable to get a UrgencyInfo vo from resultSet ");
        }
    }

    /**
     * One page of instance urgency rows plus a total count, built with the same three-level rownum
     * select and a separate COUNT(*) over the same filter. The outermost select lists only the
     * fourteen mapped columns, so getUrgencyInfoFromResultSet sees the positions it expects.
     */
    @Override
    public Page queryUrgencyInfos(String filter, String sortFilter, int start, int count, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("query urgency info of filter #" + filter + " sortFilter is:" + sortFilter);

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" SELECT URGENCY_ID,PIID, AIID,PROCESS_NAME,ACTIVITY_NAME, USER_ID,USER_NAME, CREATED_DATE,");
            sql.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT FROM ");
            sql.append(" (SELECT a.URGENCY_ID,a.PIID, a.AIID,a.PROCESS_NAME,a.ACTIVITY_NAME, a.USER_ID,a.USER_NAME, a.CREATED_DATE,");
            sql.append("  a.LASTUPDATE_DATE, a.LEVEL_VALUE,a.TITLE_VALUE,a.CONTENT_VALUE,a.TARGET_TYPE,a.IS_SUBMIT, rownum rnum from ");
            sql.append(" (SELECT URGENCY_ID,PIID, AIID, PROCESS_NAME,ACTIVITY_NAME,USER_ID,USER_NAME, CREATED_DATE,");
            sql.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT FROM "
                    + getSchema() + "WF_INS_URGENCY_INFO ");

            String whereFilter = null;
            if (filter != null && filter.trim().length() != 0)
                whereFilter = "WHERE " + filter;

            if (sortFilter != null && sortFilter.trim().length() != 0) {
                if (whereFilter != null && whereFilter.trim().length() != 0)
                    whereFilter = whereFilter + sortFilter;
                else
                    whereFilter = sortFilter;
            }

            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }

            // For start 40 and count 20, the bounds become 60 and 41, giving rows 41 to 60 of the
            // sorted urgency list. A start past the last row returns an empty list with the full
            // total.
            sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            // Oracle rownum window: rows start + 1 .. start + count
            stmt.setInt(1, start + count);
            stmt.setInt(2, start + 1);

            rs = stmt.executeQuery();

            List infos = new ArrayList();
            UrgencyInfo info = null;
            while (rs.next()) {
                info = new UrgencyInfoVO();

                getUrgencyInfoFromResultSet(rs, info);

                infos.add(info);
            }

            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_INS_URGENCY_INFO ");

            if (filter != null && filter.trim().length() != 0)
                sqlSize.append("WHERE " + filter);

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sqlSize.toString());
            rsSize = stmtSize.executeQuery();

            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(infos, start, count, totalSize);

            return page;
        } catch (SQLException e) {
            log.fatal("Unable to query urgency info of filter #" + filter + " sortFilter is:" + sortFilter, e);

            throw new MFFoundationException("Unable to query urgency info of filter #" + filter + " sortFilter is:"
                    + sortFilter);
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
            } catch (Exception e) {
            }
        }
    }

    /**
     * Paged read of WF_HIS_URGENCY_INFO, identical in SQL shape, mapping and counting to the paged
     * instance urgency query except for the table name in both statements.
     */
    @Override
    public Page queryHistoryUrgencyInfos(String filter, String sortFilter, int start, int count, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("query urgency history info of filter #" + filter + " sortFilter is:" + sortFilter);

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();

            sql.append(" SELECT URGENCY_ID,PIID, AIID, PROCESS_NAME,ACTIVITY_NAME,USER_ID,USER_NAME, CREATED_DATE,");
            sql.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT FROM ");
            sql.append(" (SELECT a.URGENCY_ID,a.PIID, a.AIID, a.PROCESS_NAME,a.ACTIVITY_NAME,a.USER_ID,a.USER_NAME, a.CREATED_DATE,");
            sql.append("  a.LASTUPDATE_DATE, a.LEVEL_VALUE,a.TITLE_VALUE,a.CONTENT_VALUE,a.TARGET_TYPE,a.IS_SUBMIT, rownum rnum from ");
            sql.append(" (SELECT URGENCY_ID,PIID, AIID, PROCESS_NAME,ACTIVITY_NAME,USER_ID,USER_NAME, CREATED_DATE,");
            sql.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT FROM "
                    + getSchema() + "WF_HIS_URGENCY_INFO ");

            String whereFilter = null;
            if (filter != null && filter.trim().length() != 0)
                whereFilter = "WHERE " + filter;

            if (sortFilter != null && sortFilter.trim().length() != 0) {
                if (whereFilter != null && whereFilter.trim().length() != 0)
                    whereFilter = whereFilter + sortFilter;
                else
                    whereFilter = sortFilter;
            }

            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }

            sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            // Oracle rownum window: rows start + 1 .. start + count
            stmt.setInt(1, start + count);
            stmt.setInt(2, start + 1);

            rs = stmt.executeQuery();

            List infos = new ArrayList();
            UrgencyInfo info = null;
            while (rs.next()) {
                info = new UrgencyInfoVO();

                getUrgencyInfoFromResultSet(rs, info);

                infos.add(info);
            }

            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_HIS_URGENCY_INFO ");

            if (filter != null && filter.trim().length() != 0)
                sqlSize.append("WHERE " + filter);

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sqlSize.toString());
            rsSize = stmtSize.executeQuery();

            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(infos, start, count, totalSize);

            return page;
        } catch (SQLException e) {
            log.fatal("Unable to query urgency history info of filter #" + filter + " sortFilter is:" + sortFilter, e);

            throw new MFFoundationException("Unable to query urgency history info of filter #" + filter
                    + " sortFilter is:" + sortFilter);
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
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rewrites every column of the comment row whose COMMENT_ID equals info.getId(), so the caller
     * must pass a fully populated object. Any field left null becomes NULL in the database,
     * CREATED_DATE included. When no row has that id, the update affects nothing and no error is
     * raised.
     */
    @Override
    public void updateCommentInfo(CommentInfo info, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("update auditTrail #" + info.getId());

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE " + getSchema() + "WF_INS_COMMENT_INFO SET ");
            sql.append(" PIID=?, AIID=?, ADID=?, TASKID=?, ACTIVITY_NAME=?,");
            sql.append("  USER_ID=?,USER_NAME=?, CREATED_DATE=?, LASTUPDATE_DATE=?,SUBJECT_VALUE=?,CONTENT_VALUE=?,IS_SUBMIT=? ");
            sql.append(" WHERE COMMENT_ID=? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            stmt.setString(1, info.getPiid());
            stmt.setString(2, info.getAiid());
            stmt.setString(3, info.getAdid());
            stmt.setString(4, info.getTaskId());
            stmt.setString(5, info.getActivityName());
            stmt.setString(6, info.getUserId());
            stmt.setString(7, info.getUserName());
            stmt.setTimestamp(8, info.getCreatedDate());
            stmt.setTimestamp(9, info.getLastUpdateDate());
            stmt.setString(10, info.getSubject());
            stmt.setString(11, info.getContent());
            stmt.setInt(12, info.getIsSubmitFlag() ? 1 : 0);
            // The key is bound last as parameter 13 because it belongs to the WHERE clause that
            // follows the twelve SET placeholders.
            stmt.setString(13, info.getId());
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to update auditTrail #" + info.getId(), e);

            throw new MFFoundationException("Unable to create new auditTrail #" + info.getId());
        } catch (Exception ee) {
            log.fatal("Unable to update auditTrail #" + info.getId(), ee);

            throw new MFFoundationException("Unable to update auditTrail #" + info.getId());
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rewrites all thirteen non-key urgency columns for the row whose URGENCY_ID equals
     * info.getId(), binding the key last as parameter 14. As with the insert, a null target type
     * ends in MFFoundationException, and an id with no row is not reported.
     */
    @Override
    public void updateUrgencyInfo(UrgencyInfo info, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("update urgency info #" + info.getId());

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE " + getSchema() + "WF_INS_URGENCY_INFO SET ");
            sql.append(" PIID=?, AIID=?, PROCESS_NAME=?,ACTIVITY_NAME=?, USER_ID=?,USER_NAME=?, CREATED_DATE=?,");
            sql.append("  LASTUPDATE_DATE=?, LEVEL_VALUE=?,TITLE_VALUE=?,CONTENT_VALUE=?,TARGET_TYPE=?,IS_SUBMIT=? ");
            sql.append(" WHERE URGENCY_ID=? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            int i = 0;
            stmt.setString(++i, info.getPiid());
            stmt.setString(++i, info.getAiid());
            stmt.setString(++i, info.getProcessName());
            stmt.setString(++i, info.getActivityName());
            stmt.setString(++i, info.getUserId());
            stmt.setString(++i, info.getUserName());
            stmt.setTimestamp(++i, info.getCreatedDate());
            stmt.setTimestamp(++i, info.getLastUpdateDate());
            stmt.setInt(++i, info.getLevelValue());
            stmt.setString(++i, info.getTitle());
            stmt.setString(++i, info.getContent());
            // The target type is stored through getValue, the same encoding the insert uses, so
            // readers decode updated and inserted rows alike.
            stmt.setInt(++i, info.getTargetType().getValue());
            stmt.setInt(++i, info.getIsSubmitFlag() ? 1 : 0);
            stmt.setString(++i, info.getId());
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to update urgency info #" + info.getId(), e);

            throw new MFFoundationException("Unable to update urgency info #" + info.getId());
        } catch (Exception ee) {
            log.fatal("Unable to update urgency info #" + info.getId(), ee);

            throw new MFFoundationException("Unable to update urgency info #" + info.getId());
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Advances the given result set once and returns column 1 as an int. It serves the one-row
     * COUNT(*) results of the paged queries, and the caller still owns and closes the result set.
     * It relies on the count query always producing a row, which an aggregate without GROUP BY
     * does.
     */
    public int getEntityTotalSize(ResultSet rsSize) throws SQLException {
        rsSize.next();
        int maxNumber = rsSize.getInt(1);
        return maxNumber;

    }

}

/*
 * Pages through five assistant tables on SQL Server: messages, comments, urgencies, and the
 * history copies of comments and urgencies. Paging is done in the SQL text with TOP and a NOT IN
 * subquery that skips rows. Every public query follows the same path. It clamps count and start,
 * builds the page query from the caller's filter and sort fragments, and maps each row with an
 * inherited result-set helper. It then runs a COUNT(*) under the same filter and wraps the rows
 * and the total in a BasicPage. The caller supplies the Connection and keeps it; only the
 * statements and result sets opened here are closed.
 */
package com.gallarel.engine.foundation.assistant;

import com.gallarel.api.instance.assistant.CommentInfo;
import com.gallarel.api.instance.assistant.CommentInfoVO;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.instance.assistant.UrgencyInfoVO;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.MessageInfoVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SQL Server implementation of AssistantStore. Row mapping, getSchema and getEntityTotalSize are
 * inherited rather than defined here, so this class holds only the query text and the paging
 * arithmetic.
 */
public class SQLServerAssistantStore extends AbstractAssistantStore implements AssistantStore
{
    /*
     * uses to log information
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /*
     * uses to log SQL statement
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * Returns the sort clause with one leading space, so it can follow the subquery's table name,
     * which has no trailing space in the unfiltered branch. Null or blank gives "", for example
     * "ORDER BY CREATED_DATE" becomes " ORDER BY CREATED_DATE". The subquery needs this sort
     * because SQL Server accepts ORDER BY in a subquery only together with TOP, and without it the
     * skipped rows would be an arbitrary set.
     */
    private static String orderOf(String sortFilter)
    {
        return (sortFilter != null && sortFilter.trim().length() != 0) ? " " + sortFilter : "";
    }

    /**
     * Returns one page of WF_INS_MESSAGE_INFO rows. filter is raw SQL placed inside WHERE ( ), and
     * sortFilter must be a complete clause such as "ORDER BY CREATED_DATE DESC", since it is
     * appended verbatim. Neither is bound as a parameter, so the caller controls their content.
     * Example: filter "USER_ID='u1'", start 20, count 10 builds SELECT TOP 10 ... WHERE
     * (USER_ID='u1') AND MESSAGE_ID NOT IN (SELECT TOP 20 MESSAGE_ID ... WHERE (USER_ID='u1')
     * ORDER BY ...) followed by the sort, giving rows 21 to 30 of the filtered order.
     */
    @Override
    public Page queryMessageInfos(String filter, String sortFilter, int start, int count, Connection conn)
            throws MFFoundationException
    {
        // The guard skips building the message string when debug logging is off.
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuilder("query message info of filter #").append(filter).append(" sortFilter is:")
                    .append(sortFilter).toString());
        }
        // All four JDBC handles start as null, so the finally block closes only those that were
        // actually opened.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;

        try
        {
            // A negative count becomes 0, which produces TOP 0 and an empty list; BasicPage also
            // receives this clamped value.
            if (count < 0)
            {
                count = 0;
            }
            String count_str = String.valueOf(count);
            String start_str;
            // start is the number of leading rows to skip, and anything below 1 becomes "0".
            // SELECT TOP 0 in the subquery yields no IDs, so NOT IN excludes nothing and the page
            // begins at the first row. Example: start -3 gives "0", and start 5 gives "5", which
            // skips five rows.
            if (start - 1 < 0)
            {
                start_str = "0";
            }
            else
            {
                start_str = String.valueOf(start);
            }
            StringBuffer sql = new StringBuffer();
            // prepare SQL statement to get message for instance
            sql.append(new StringBuilder(" SELECT  TOP ").append(count_str).toString());
            sql.append(" MESSAGE_ID,USER_ID,CREATED_DATE, SUBJECT_VALUE,CONTENT_VALUE,IS_READED");
            // The getSchema() text is joined directly to the table name with no separator added
            // here, so any separator must already be part of the returned prefix.
            sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_INS_MESSAGE_INFO ").toString());
            // whereFilter is reused by the COUNT(*) query, so the total reflects the same filter
            // as the page.
            String whereFilter = null;
            if (filter == null || filter.trim().length() == 0)
            {
                // With a blank filter, whereFilter holds only spaces, which the count step later
                // trims away, so the total covers the whole table; the paging condition then opens
                // its own WHERE.
                whereFilter = "  ";
                sql = sql.append(whereFilter.toString());
                sql.append(new StringBuilder(" WHERE MESSAGE_ID  NOT IN (  SELECT TOP ").append(start_str).append(
                        " MESSAGE_ID  FROM ").append(this.getSchema()).append("WF_INS_MESSAGE_INFO").append(
                        orderOf(sortFilter)).append(")").toString());
            }
            else
            {
                // The parentheses keep an OR inside the caller's filter from binding with the AND
                // paging condition that follows.
                whereFilter = new StringBuilder("WHERE (").append(filter).append(") ").toString();
                sql = sql.append(whereFilter.toString());
                // The subquery repeats the same WHERE and sort, so the skipped IDs come from the
                // same filtered and ordered set as the outer rows; otherwise rows outside the
                // filter would count toward start.
                sql.append(new StringBuilder(" AND MESSAGE_ID  NOT IN (  SELECT TOP ").append(start_str).append(
                        " MESSAGE_ID  FROM ").append(this.getSchema()).append("WF_INS_MESSAGE_INFO ").append(
                        whereFilter).append(orderOf(sortFilter)).append(")").toString());
            }

            // The outer query uses the same sort as the subquery, so skipped rows and returned
            // rows follow one order; without it TOP would pick an arbitrary subset of the
            // remaining rows.
            if (sortFilter != null && sortFilter.trim().length() != 0)
            {
                sql.append(sortFilter);
            }

            // The statement text is complete at this point; it has no placeholders to bind.
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sql.toString());
            }

            // fetch message information from result set
            rs = stmt.executeQuery();
            // Each row gets a fresh MessageInfoVO, which the inherited getMessageInfoFromResultSet
            // fills from the current row.
            List msgInfos = new ArrayList();
            MessageInfoVO info = null;
            while (rs.next())
            {
                info = new MessageInfoVO();
                getMessageInfoFromResultSet(rs, info);
                msgInfos.add(info);
            }

            // COUNT(*) ignores TOP and NOT IN, so it gives the total across all pages, which
            // BasicPage needs alongside the slice.
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(this.getSchema()).append(
                    "WF_INS_MESSAGE_INFO ").toString());
            // Trimming rejects the blank marker from the unfiltered branch, so nothing is appended
            // in that case.
            if ((whereFilter != null) && (whereFilter.trim().length() > 0))
            {
                sqlSize.append(whereFilter);
            }

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sqlSize.toString());
            }

            rsSize = stmtSize.executeQuery();
            int totalSize = getEntityTotalSize(rsSize);
            // BasicPage receives the caller's original start, not start_str, and the clamped
            // count.
            BasicPage page = new BasicPage(msgInfos, start, count, totalSize);
            return page;

        }
        catch (SQLException e)
        {
            // The SQLException is logged with its stack trace; the MFFoundationException thrown to
            // the caller carries only the message text.
            log.fatal(new StringBuilder("Unable to query comment info of filter #").append(filter).append(
                    " sortFilter is:").append(sortFilter).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query comment info of filter #").append(filter)
                    .append(" sortFilter is:").append(sortFilter).toString());
        }
        finally
        {
            // Only the statements and result sets opened here are closed, and the Connection stays
            // open for the caller. A failure while closing is swallowed, so it never replaces the
            // returned page or an exception already in flight.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rsSize != null)
                {
                    rsSize.close();
                }
                if (stmtSize != null)
                {
                    stmtSize.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Same paging scheme as queryMessageInfos, applied to WF_INS_COMMENT_INFO and keyed by
     * COMMENT_ID. Example: no filter, start 0, count 5, sort "ORDER BY CREATED_DATE" builds SELECT
     * TOP 5 ... WHERE COMMENT_ID NOT IN (SELECT TOP 0 COMMENT_ID FROM ...WF_INS_COMMENT_INFO ORDER
     * BY CREATED_DATE) followed by the sort, which returns the first five comments in date order.
     */
    @Override
    public Page queryCommentInfos(String filter, String sortFilter, int start, int count, Connection conn)
            throws MFFoundationException
    {
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuilder("query comment info of filter #").append(filter).append(" sortFilter is:")
                    .append(sortFilter).toString());
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;

        try
        {
            if (count < 0)
            {
                count = 0;
            }
            String count_str = String.valueOf(count);
            String start_str;
            // A start of 1 stays "1", so the subquery takes TOP 1 and exactly one row is skipped.
            if (start - 1 < 0)
            {
                start_str = "0";
            }
            else
            {
                start_str = String.valueOf(start);
            }
            StringBuffer sql = new StringBuffer();
            // prepare SQL statement to get comment for instance
            sql.append(new StringBuilder(" SELECT  TOP ").append(count_str).toString());
            // Together these appends form the column list that the comment row mapper reads.
            sql.append(" COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
            sql.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT");
            sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_INS_COMMENT_INFO ").toString());
            String whereFilter = null;
            if (filter == null || filter.trim().length() == 0)
            {
                whereFilter = "  ";
                sql = sql.append(whereFilter.toString());
                // With no filter, this condition is the query's only WHERE.
                sql.append(new StringBuilder(" WHERE COMMENT_ID  NOT IN (  SELECT TOP ").append(start_str).append(
                        " COMMENT_ID  FROM ").append(this.getSchema()).append("WF_INS_COMMENT_INFO").append(
                        orderOf(sortFilter)).append(")").toString());
            }
            else
            {
                whereFilter = new StringBuilder("WHERE (").append(filter).append(") ").toString();
                sql = sql.append(whereFilter.toString());
                // The subquery repeats whereFilter, so only comments that pass the filter count
                // toward the skipped start.
                sql.append(new StringBuilder(" AND COMMENT_ID  NOT IN (  SELECT TOP ").append(start_str).append(
                        " COMMENT_ID  FROM ").append(this.getSchema()).append("WF_INS_COMMENT_INFO ").append(
                        whereFilter).append(orderOf(sortFilter)).append(")").toString());
            }

            if (sortFilter != null && sortFilter.trim().length() != 0)
            {
                sql.append(sortFilter);
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sql.toString());
            }

            // fetch comment information from result set
            rs = stmt.executeQuery();
            List infos = new ArrayList();
            // The variable is typed as the CommentInfo interface but holds a new CommentInfoVO per
            // row, filled by getCommentInfoFromResultSet.
            CommentInfo info = null;
            while (rs.next())
            {
                info = new CommentInfoVO();
                getCommentInfoFromResultSet(rs, info);
                infos.add(info);
            }

            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(this.getSchema()).append(
                    "WF_INS_COMMENT_INFO ").toString());
            // Without a filter, the total is the row count of the whole comment table.
            if ((whereFilter != null) && (whereFilter.trim().length() > 0))
            {
                sqlSize.append(whereFilter);
            }

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sqlSize.toString());
            }

            rsSize = stmtSize.executeQuery();
            // getEntityTotalSize reads the total from the single-row, single-column COUNT(*)
            // result.
            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(infos, start, count, totalSize);
            return page;

        }
        catch (SQLException e)
        {
            log.fatal(new StringBuilder("Unable to query comment info of filter #").append(filter).append(
                    " sortFilter is:").append(sortFilter).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query comment info of filter #").append(filter)
                    .append(" sortFilter is:").append(sortFilter).toString());
        }
        finally
        {
            // The cleanup matches the other queries: only statement and result-set handles are
            // closed, and close errors are ignored.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rsSize != null)
                {
                    rsSize.close();
                }
                if (stmtSize != null)
                {
                    stmtSize.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Urgency variant that reads WF_INS_URGENCY_INFO and is keyed by URGENCY_ID. Its select list
     * includes PROCESS_NAME and ACTIVITY_NAME, which the history urgency query does not select.
     */
    @Override
    public Page queryUrgencyInfos(String filter, String sortFilter, int start, int count, Connection conn)
            throws MFFoundationException
    {
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuilder("query urgency info of filter #").append(filter).append(" sortFilter is:")
                    .append(sortFilter).toString());
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;

        try
        {
            if (count < 0)
            {
                count = 0;
            }
            // The clamped count goes straight into TOP, for example count 25 gives SELECT TOP 25.
            String count_str = String.valueOf(count);
            String start_str;
            if (start - 1 < 0)
            {
                start_str = "0";
            }
            else
            {
                start_str = String.valueOf(start);
            }

            StringBuffer sql = new StringBuffer();
            // prepare SQL statement to get urgency for instance
            sql.append(new StringBuilder(" SELECT TOP ").append(count_str).append(
                    " URGENCY_ID,PIID, AIID, PROCESS_NAME, ACTIVITY_NAME, USER_ID,USER_NAME, CREATED_DATE,").toString());
            // The trailing space after IS_SUBMIT and the leading space before FROM keep the
            // generated keywords apart.
            sql.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT ");
            sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_INS_URGENCY_INFO ").toString());
            String whereFilter = null;
            if (filter == null || filter.trim().length() == 0)
            {
                whereFilter = "  ";
                sql = sql.append(whereFilter.toString());
                // The unfiltered subquery applies only the sort, so start counts rows from the
                // whole urgency table.
                sql.append(new StringBuilder(" WHERE URGENCY_ID  NOT IN (  SELECT TOP ").append(start_str).append(
                        " URGENCY_ID  FROM ").append(this.getSchema()).append("WF_INS_URGENCY_INFO").append(
                        orderOf(sortFilter)).append(")").toString());
            }
            else
            {
                whereFilter = new StringBuilder("WHERE (").append(filter).append(") ").toString();
                sql = sql.append(whereFilter.toString());
                // The filter appears twice, once in the outer WHERE and once in the skip subquery,
                // so both see the same candidate rows.
                sql.append(new StringBuilder(" AND URGENCY_ID  NOT IN (  SELECT TOP ").append(start_str).append(
                        " URGENCY_ID  FROM ").append(this.getSchema()).append("WF_INS_URGENCY_INFO ").append(
                        whereFilter).append(orderOf(sortFilter)).append(")").toString());
            }

            if (sortFilter != null && sortFilter.trim().length() != 0)
            {
                sql.append(sortFilter);
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sql.toString());
            }

            // fetch urgency information from result set
            rs = stmt.executeQuery();
            List infos = new ArrayList();
            UrgencyInfo info = null;
            while (rs.next())
            {
                // Each row gets a new UrgencyInfoVO, filled by the inherited
                // getUrgencyInfoFromResultSet.
                info = new UrgencyInfoVO();
                getUrgencyInfoFromResultSet(rs, info);
                infos.add(info);
            }

            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(this.getSchema()).append(
                    "WF_INS_URGENCY_INFO ").toString());
            // The count carries the caller's filter only when one was given.
            if ((whereFilter != null) && (whereFilter.trim().length() > 0))
            {
                sqlSize.append(whereFilter);
            }

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sqlSize.toString());
            }

            rsSize = stmtSize.executeQuery();
            int totalSize = getEntityTotalSize(rsSize);
            // The page combines the mapped rows with the filtered total so callers can work out
            // the number of pages.
            BasicPage page = new BasicPage(infos, start, count, totalSize);
            return page;

        }
        catch (SQLException e)
        {
            // The failure is logged at fatal level and then rethrown as MFFoundationException.
            log.fatal(new StringBuilder("Unable to query urgency info of filter #").append(filter).append(
                    " sortFilter is:").append(sortFilter).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query urgency info of filter #").append(filter)
                    .append(" sortFilter is:").append(sortFilter).toString());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rsSize != null)
                {
                    rsSize.close();
                }
                if (stmtSize != null)
                {
                    stmtSize.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * History comments use the same column list and paging as queryCommentInfos, but
     * WF_HIS_COMMENT_INFO is read by the page query, the skip subquery and the count.
     */
    @Override
    public Page queryHistoryCommentInfos(String filter, String sortFilter, int start, int count,
            Connection conn) throws MFFoundationException
    {
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuilder("query comment history info of filter #").append(filter).append(
                    " sortFilter is:").append(sortFilter).toString());
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;

        try
        {
            if (count < 0)
            {
                count = 0;
            }
            String count_str = String.valueOf(count);
            String start_str;
            // Example: start 40 and count 20 skip the first 40 history comments and return at most
            // the next 20.
            if (start - 1 < 0)
            {
                start_str = "0";
            }
            else
            {
                start_str = String.valueOf(start);
            }
            StringBuffer sql = new StringBuffer();
            // prepare SQL statement to get comment for instance
            sql.append(new StringBuilder(" SELECT  TOP ").append(count_str).toString());
            sql.append(" COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
            sql.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT");
            sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_HIS_COMMENT_INFO ").toString());
            String whereFilter = null;
            if (filter == null || filter.trim().length() == 0)
            {
                whereFilter = "  ";
                sql = sql.append(whereFilter.toString());
                // The subquery reads the history table as well, so the skipped IDs belong to the
                // same table as the page.
                sql.append(new StringBuilder(" WHERE COMMENT_ID  NOT IN (  SELECT TOP ").append(start_str).append(
                        " COMMENT_ID  FROM ").append(this.getSchema()).append("WF_HIS_COMMENT_INFO").append(
                        orderOf(sortFilter)).append(")").toString());
            }
            else
            {
                whereFilter = new StringBuilder("WHERE (").append(filter).append(") ").toString();
                sql = sql.append(whereFilter.toString());
                sql.append(new StringBuilder(" AND COMMENT_ID  NOT IN (  SELECT TOP ").append(start_str).append(
                        " COMMENT_ID  FROM ").append(this.getSchema()).append("WF_HIS_COMMENT_INFO ").append(
                        whereFilter).append(orderOf(sortFilter)).append(")").toString());
            }

            if (sortFilter != null && sortFilter.trim().length() != 0)
            {
                sql.append(sortFilter);
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sql.toString());
            }

            // fetch comment information from result set
            rs = stmt.executeQuery();
            List infos = new ArrayList();
            CommentInfo info = null;
            while (rs.next())
            {
                // History rows use the same CommentInfoVO type and mapper as live comments.
                info = new CommentInfoVO();
                getCommentInfoFromResultSet(rs, info);
                infos.add(info);
            }

            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(this.getSchema()).append(
                    "WF_HIS_COMMENT_INFO ").toString());
            // A non-blank filter is appended to the history count, so the total matches the
            // filtered page.
            if ((whereFilter != null) && (whereFilter.trim().length() > 0))
            {
                sqlSize.append(whereFilter);
            }

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sqlSize.toString());
            }

            rsSize = stmtSize.executeQuery();
            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(infos, start, count, totalSize);
            // The returned page holds at most count rows, and the total reflects every matching
            // history row.
            return page;

        }
        catch (SQLException e)
        {
            log.fatal(new StringBuilder("Unable to query comment info of filter #").append(filter).append(
                    " sortFilter is:").append(sortFilter).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query comment info of filter #").append(filter)
                    .append(" sortFilter is:").append(sortFilter).toString());
        }
        finally
        {
            // The caller's Connection is left open, and only this method's statements and result
            // sets are released.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rsSize != null)
                {
                    rsSize.close();
                }
                if (stmtSize != null)
                {
                    stmtSize.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * History urgencies read WF_HIS_URGENCY_INFO. The select list leaves out PROCESS_NAME and
     * ACTIVITY_NAME compared with queryUrgencyInfos, and rows are mapped by the same
     * getUrgencyInfoFromResultSet as in the live query.
     */
    @Override
    public Page queryHistoryUrgencyInfos(String filter, String sortFilter, int start, int count,
            Connection conn) throws MFFoundationException
    {
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuilder("query urgency history info of filter #").append(filter).append(
                    " sortFilter is:").append(sortFilter).toString());
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;

        try
        {
            if (count < 0)
            {
                count = 0;
            }
            String count_str = String.valueOf(count);
            String start_str;
            // Zero or a negative start maps to "0", so the first page starts at the first history
            // urgency.
            if (start - 1 < 0)
            {
                start_str = "0";
            }
            else
            {
                start_str = String.valueOf(start);
            }

            StringBuffer sql = new StringBuffer();
            // prepare SQL statement to get urgency for instance
            sql.append(new StringBuilder(" SELECT TOP ").append(count_str).append(
                    " URGENCY_ID,PIID, AIID, USER_ID,USER_NAME, CREATED_DATE,").toString());
            sql.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT ");
            sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_HIS_URGENCY_INFO ").toString());
            String whereFilter = null;
            if (filter == null || filter.trim().length() == 0)
            {
                whereFilter = "  ";
                sql = sql.append(whereFilter.toString());
                // With no filter, the history subquery applies only the sort before TOP.
                sql.append(new StringBuilder(" WHERE URGENCY_ID  NOT IN (  SELECT TOP ").append(start_str).append(
                        " URGENCY_ID  FROM ").append(this.getSchema()).append("WF_HIS_URGENCY_INFO").append(
                        orderOf(sortFilter)).append(")").toString());
            }
            else
            {
                whereFilter = new StringBuilder("WHERE (").append(filter).append(") ").toString();
                sql = sql.append(whereFilter.toString());
                // A filtered request repeats the filter inside the skip subquery, as the live
                // urgency query does.
                sql.append(new StringBuilder(" AND URGENCY_ID  NOT IN (  SELECT TOP ").append(start_str).append(
                        " URGENCY_ID  FROM ").append(this.getSchema()).append("WF_HIS_URGENCY_INFO ").append(
                        whereFilter).append(orderOf(sortFilter)).append(")").toString());
            }

            if (sortFilter != null && sortFilter.trim().length() != 0)
            {
                sql.append(sortFilter);
            }

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sql.toString());
            }

            // fetch urgency information from result set
            rs = stmt.executeQuery();
            List infos = new ArrayList();
            UrgencyInfo info = null;
            while (rs.next())
            {
                // A fresh UrgencyInfoVO is created for each history row before mapping.
                info = new UrgencyInfoVO();
                getUrgencyInfoFromResultSet(rs, info);
                infos.add(info);
            }

            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(this.getSchema()).append(
                    "WF_HIS_URGENCY_INFO ").toString());
            // The total is computed under the same filter as the page.
            if ((whereFilter != null) && (whereFilter.trim().length() > 0))
            {
                sqlSize.append(whereFilter);
            }

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sqlSize.toString());
            }

            rsSize = stmtSize.executeQuery();
            int totalSize = getEntityTotalSize(rsSize);
            // start is passed through unchanged even when the SQL used "0" in its place.
            BasicPage page = new BasicPage(infos, start, count, totalSize);
            return page;

        }
        catch (SQLException e)
        {
            // The message names the history urgency table's query and includes both the filter and
            // the sort.
            log.fatal(new StringBuilder("Unable to query urgency history info of filter #").append(filter).append(
                    " sortFilter is:").append(sortFilter).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query urgency history info of filter #")
                    .append(filter).append(" sortFilter is:").append(sortFilter).toString());
        }
        finally
        {
            // Close failures are swallowed, so they never replace the page or the exception being
            // thrown.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rsSize != null)
                {
                    rsSize.close();
                }
                if (stmtSize != null)
                {
                    stmtSize.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }
}

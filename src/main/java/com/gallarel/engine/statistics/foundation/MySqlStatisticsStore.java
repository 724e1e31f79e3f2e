/*
 * Pages through four statistics tables: diagrams, indicators, dashboards and statistics tables.
 * Every method runs the same two-query routine on a connection the caller passes in. It builds a
 * SELECT from a raw filter and sort fragment and appends a MySQL LIMIT offset,count clause. Each
 * row becomes a model object, and a COUNT(*) with the same filter, but no sort or limit, gives the
 * total for the returned BasicPage. Only the statements and result sets opened here are closed,
 * never the connection, and any SQLException is logged and rethrown as MFFoundationException.
 */
package com.gallarel.engine.statistics.foundation;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.model.StatisticsDiagram;
import com.gallarel.engine.statistics.model.StatisticsIndicator;
import com.gallarel.engine.statistics.model.StatisticsTable;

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
 * Relies on the inherited getSchema for the table prefix and getEntityTotalSize for reading
 * counts, and adds only the four paging queries and a logger.
 */
public class MySqlStatisticsStore extends AbstractStatisticsStore
{

    /**
     * The logger is looked up by a fixed category name rather than by class, so its level and
     * output follow whatever is configured for that category.
     */
    private static final Log log = LogFactory.getLog("MatrixStatistic");

    /**
     * Returns one page of diagram rows. The filter is SQL text placed after WHERE, and sortFilter
     * is appended verbatim after it, so it must carry its own ORDER BY keyword. start is a
     * zero-based row offset and count is the page size.
     */
    @Override
    public  Page getStatisticDiagramsOfPage(String filter, String sortFilter,
            int start, int count, Connection conn) throws MFFoundationException
    {
        if(log.isDebugEnabled())
            log.debug("query models of filter #"+filter+" sortFilter is:"+sortFilter);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try
        {
            StringBuffer sql = new StringBuffer();
            // The table name is appended directly to getSchema() with no separator, so a non-empty
            // schema prefix has to end with its own dot.
            sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM "+getSchema()+"WF_STATS_DIAGRAM ");

            String whereFilter = null;
            String whereFilter2 = null;
            // A null, empty or whitespace-only filter counts as no filter and leaves whereFilter
            // null.
            if(filter!=null && filter.trim().length()!=0)
                whereFilter = " WHERE "+filter;
            // This copy is taken before any sort text is added, so the count query later reuses
            // only the WHERE part.
            whereFilter2 = whereFilter;
            // For example, filter "ISPUBLISHED=1" and sortFilter "ORDER BY NAME" give " WHERE
            // ISPUBLISHED=1 ORDER BY NAME". A sort with no filter gives " ORDER BY NAME" alone.
            if(sortFilter!=null && sortFilter.trim().length()!=0)
                if(whereFilter!=null && whereFilter.trim().length()!=0)
                    whereFilter = whereFilter+" "+sortFilter;
                else
                    whereFilter = " "+sortFilter;
            if(whereFilter!=null)
                sql.append(whereFilter.toString());
            // MySQL reads LIMIT a , b as offset then row count, so start 20 and count 10 return
            // the 21st through 30th matching rows.
            sql.append(" LIMIT "+start+" , "+count);

            stmt = conn.prepareStatement(sql.toString());
            if(log.isDebugEnabled())
                log.debug(sql.toString());
            rs = stmt.executeQuery();

            List models = new ArrayList();
            StatisticsDiagram model = null;
            // Columns are read by position, so the index order must match the SELECT list above.
            // getInt yields 0 when ISPUBLISHED is NULL.
            while (rs.next())
            {
                model = new StatisticsDiagram();
                String id = rs.getString(1);
                String alias = rs.getString(2);
                String name = rs.getString(3);
                String desc = rs.getString(4);
                int isPublished = rs.getInt(5);
                model.setId(id);
                model.setName(name);
                model.setAlias(alias);
                model.setDescription(desc);
                model.setIsPublished(isPublished);
                models.add(model);
            }

            // The count runs even when the page came back empty, so the total covers all matching
            // rows regardless of offset. With 35 matches, start 30 and count 10 give 5 models and
            // a total of 35.
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) FROM "+getSchema()+"WF_STATS_DIAGRAM ");
            if(whereFilter2!=null && whereFilter2.trim().length()>0)
                sqlSize.append(whereFilter2);

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if(log.isDebugEnabled())
                log.debug(sqlSize.toString());
            rsSize = stmtSize.executeQuery();

            // The single-row COUNT(*) result is handed to the inherited getEntityTotalSize to read
            // the total.
            int totalSize = getEntityTotalSize(rsSize);

            // BasicPage receives the requested start and count, not the number of rows actually
            // read.
            BasicPage page = new BasicPage(models, start, count, totalSize);
            return page;
        }
        catch (SQLException e)
        {
            // The SQLException is logged with its stack trace here. The thrown exception carries
            // only the message, so this log entry is where the cause can be found.
            log.fatal("Unable to query models of filter #" + filter+" sortFilter is:"+sortFilter ,e);
            throw new MFFoundationException("Unable to query models of filter #"+ filter+" sortFilter is:"+sortFilter);
        }
        finally
        {
            // Resources are closed in the order page result, page statement, count result, count
            // statement. Exceptions from closing are discarded, so they cannot replace the
            // returned page or the thrown MFFoundationException.
            try
            {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if(rsSize != null)
                    rsSize.close();
                if(stmtSize != null)
                    stmtSize.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Same routine as the diagram query, run over WF_STATS_INDICATOR. The fifth column here is a
     * LAST_MODIFIED_DATE timestamp instead of a publish flag.
     */
    @Override
    public Page getStatisticIndicatorsOfPage(String filter, String sortFilter, int start,
            int count, Connection conn) throws MFFoundationException
    {
        if(log.isDebugEnabled())
            log.debug("query staticstic indicator of filter #"+filter+" sortFilter is:"+sortFilter);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try
        {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, LAST_MODIFIED_DATE FROM "+getSchema()+"WF_STATS_INDICATOR ");

            String whereFilter = null;
            String whereFilter2 = null;
            if(filter!=null && filter.trim().length()!=0)
                whereFilter = " WHERE "+filter;
            // The sort fragment is kept out of this copy, so the count query gets only the filter.
            whereFilter2 = whereFilter;
            if(sortFilter!=null && sortFilter.trim().length()!=0)
                if(whereFilter!=null && whereFilter.trim().length()!=0)
                    whereFilter = whereFilter+" "+sortFilter;
                else
                    whereFilter = " "+sortFilter;
            if(whereFilter!=null)
                sql.append(whereFilter.toString());
            // The offset and page size go straight into the SQL text as MySQL's LIMIT offset ,
            // count.
            sql.append(" LIMIT "+start+" , "+count);

            stmt = conn.prepareStatement(sql.toString());
            if(log.isDebugEnabled())
                log.debug(sql.toString());
            rs = stmt.executeQuery();

            List models = new ArrayList();
            StatisticsIndicator model = null;
            while (rs.next())
            {
                model = new StatisticsIndicator();
                String id = rs.getString(1);
                String alias = rs.getString(2);
                String name = rs.getString(3);
                String desc = rs.getString(4);
                // getTimestamp returns null for a NULL column, so lastModifiedDate may be null on
                // the model.
                Timestamp lastModifiedDate = rs.getTimestamp(5);
                model.setId(id);
                model.setName(name);
                model.setAlias(alias);
                model.setDescription(desc);
                model.setLastModifiedDate(lastModifiedDate);
                models.add(model);
            }

            StringBuffer sqlSize = new StringBuffer();
            // Counts indicators matching the same WHERE text used for the page, ignoring sort and
            // limit.
            sqlSize.append(" SELECT COUNT(*) FROM "+getSchema()+"WF_STATS_INDICATOR ");
            if(whereFilter2!=null && whereFilter2.trim().length()>0)
                sqlSize.append(whereFilter2);

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if(log.isDebugEnabled())
                log.debug(sqlSize.toString());
            rsSize = stmtSize.executeQuery();

            int totalSize = getEntityTotalSize(rsSize);

            // The list may be empty while totalSize is positive, when start lies beyond the last
            // matching row.
            BasicPage page = new BasicPage(models, start, count, totalSize);
            return page;
        }
        catch (SQLException e)
        {
            // The cause is logged at fatal level. The caller only sees the message text of the new
            // exception.
            log.fatal("Unable to query statistic indicator of filter #" + filter+" sortFilter is:"+sortFilter ,e);
            throw new MFFoundationException("Unable to query statistic indicator of filter #"+ filter+" sortFilter is:"+sortFilter);
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if(rsSize != null)
                    rsSize.close();
                if(stmtSize != null)
                    stmtSize.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Same routine over WF_STATS_DASHBOARD, with the same column set and int ISPUBLISHED flag as
     * the diagram query, mapped into StatisticsDashboard objects.
     */
    public Page getStatisticDashboardsOfPage(String filter, String sortFilter,
            int start, int count, Connection conn) throws MFFoundationException
    {
        if(log.isDebugEnabled())
            log.debug("query statistic dashbord of filter #"+filter+" sortFilter is:"+sortFilter);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try
        {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM "+getSchema()+"WF_STATS_DASHBOARD ");

            String whereFilter = null;
            String whereFilter2 = null;
            if(filter!=null && filter.trim().length()!=0)
                whereFilter = " WHERE "+filter;
            // As in the other queries, this snapshot excludes the sort so the COUNT(*) statement
            // stays a plain filtered count.
            whereFilter2 = whereFilter;
            if(sortFilter!=null && sortFilter.trim().length()!=0)
                if(whereFilter!=null && whereFilter.trim().length()!=0)
                    whereFilter = whereFilter+" "+sortFilter;
                else
                    whereFilter = " "+sortFilter;
            if(whereFilter!=null)
                sql.append(whereFilter.toString());
            // With no filter and no sort, the query reduces to the bare SELECT followed only by
            // this LIMIT clause.
            sql.append(" LIMIT "+start+" , "+count);

            stmt = conn.prepareStatement(sql.toString());
            if(log.isDebugEnabled())
                log.debug(sql.toString());
            rs = stmt.executeQuery();

            List models = new ArrayList();
            StatisticsDashboard model = null;
            while (rs.next())
            {
                model = new StatisticsDashboard();
                String id = rs.getString(1);
                String alias = rs.getString(2);
                String name = rs.getString(3);
                String desc = rs.getString(4);
                // A NULL ISPUBLISHED reads as 0 through getInt.
                int isPublished = rs.getInt(5);
                model.setId(id);
                model.setName(name);
                model.setAlias(alias);
                model.setDescription(desc);
                model.setIsPublished(isPublished);
                models.add(model);
            }

            StringBuffer sqlSize = new StringBuffer();
            // Counts dashboards over the unsorted filter, giving the page its total independent of
            // start and count.
            sqlSize.append(" SELECT COUNT(*) FROM "+getSchema()+"WF_STATS_DASHBOARD ");
            if(whereFilter2!=null && whereFilter2.trim().length()>0)
                sqlSize.append(whereFilter2);

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if(log.isDebugEnabled())
                log.debug(sqlSize.toString());
            rsSize = stmtSize.executeQuery();

            // The total comes from the inherited helper reading the single COUNT(*) row.
            int totalSize = getEntityTotalSize(rsSize);

            BasicPage page = new BasicPage(models, start, count, totalSize);
            return page;
        }
        catch (SQLException e)
        {
            log.fatal("Unable to query statistic dashbord of filter #" + filter+" sortFilter is:"+sortFilter ,e);
            throw new MFFoundationException("Unable to query statistic dashbord of filter #"+ filter+" sortFilter is:"+sortFilter);
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if(rsSize != null)
                    rsSize.close();
                if(stmtSize != null)
                    stmtSize.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Pages through WF_STATS_TABLE, whose columns carry an ST_ prefix. It reads eight columns per
     * row into StatisticsTable, using the same filter, sort, LIMIT and count routine as the other
     * three queries.
     */
    @Override
    public Page queryStatisticsTablesOfPage(String filter, String sortFilter,
            int start, int count, Connection conn) throws MFFoundationException
    {
        if(log.isDebugEnabled())
            log.debug("query statistic table of filter #"+filter+" sortFilter is:"+sortFilter);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try
        {
            StringBuffer sql = new StringBuffer();
            // The order of this column list fixes the order of the ++i reads below. Adding or
            // moving a column means moving the matching setter to the same position.
            sql.append(" SELECT ST_ID, ST_NAME, ST_ALIAS, ST_FROM_TYPE, ST_CREATOR_NAME, ST_CREATED_DATE, ST_LAST_DATE, ST_IS_VALID FROM "+getSchema()+"WF_STATS_TABLE ");

            String whereFilter = null;
            String whereFilter2 = null;
            if(filter!=null && filter.trim().length()!=0)
                whereFilter = " WHERE "+filter;
            whereFilter2 = whereFilter;
            if(sortFilter!=null && sortFilter.trim().length()!=0)
                if(whereFilter!=null && whereFilter.trim().length()!=0)
                    whereFilter = whereFilter+" "+sortFilter;
                else
                    whereFilter = " "+sortFilter;
            if(whereFilter!=null)
                sql.append(whereFilter.toString());
            // start and count become MySQL's offset and row count. For example, 0 and 25 return
            // the first 25 matching tables.
            sql.append(" LIMIT "+start+" , "+count);

            stmt = conn.prepareStatement(sql.toString());
            if(log.isDebugEnabled())
                log.debug(sql.toString());
            rs = stmt.executeQuery();

            List tables = new ArrayList();
            StatisticsTable table = null;
            while (rs.next())
            {
                table = new StatisticsTable();
                // i starts at 0 and is pre-incremented, so the first read uses JDBC's one-based
                // index 1 and the last uses 8.
                int i = 0;
                table.setId(rs.getString(++i));
                table.setName(rs.getString(++i));
                table.setAlias(rs.getString(++i));
                // fromType and isValid are read as ints, so NULL values in these columns become 0.
                table.setFromType(rs.getInt(++i));
                table.setCreatorName(rs.getString(++i));
                // Created and last dates are read as timestamps and stay null when the column is
                // NULL.
                table.setCreatedDate(rs.getTimestamp(++i));
                table.setLastDate(rs.getTimestamp(++i));
                table.setIsValid(rs.getInt(++i));
                tables.add(table);
            }

            StringBuffer sqlSize = new StringBuffer();
            // The count uses whereFilter2, the filter without the sort, so ordering text never
            // enters the COUNT(*) statement.
            sqlSize.append(" SELECT COUNT(*) FROM "+getSchema()+"WF_STATS_TABLE ");
            if(whereFilter2!=null && whereFilter2.trim().length()>0)
                sqlSize.append(whereFilter2);

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if(log.isDebugEnabled())
                log.debug(sqlSize.toString());
            rsSize = stmtSize.executeQuery();

            int totalSize = getEntityTotalSize(rsSize);

            // The page holds the StatisticsTable list together with the requested offset, page
            // size and full matching count.
            BasicPage page = new BasicPage(tables, start, count, totalSize);
            return page;
        }
        catch (SQLException e)
        {
            log.fatal("Unable to query statistic table of filter #" + filter+" sortFilter is:"+sortFilter ,e);
            throw new MFFoundationException("Unable to query statistic table of filter #"+ filter+" sortFilter is:"+sortFilter);
        }
        finally
        {
            try
            {
                // Closing follows the same order as the other methods, and any failure while
                // closing is dropped.
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if(rsSize != null)
                    rsSize.close();
                if(stmtSize != null)
                    stmtSize.close();
            }
            catch (Exception e)
            {
            }
        }
    }
}

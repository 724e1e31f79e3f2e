/*
 * Reads paged lists of process templates, package templates and process catalog entries from SQL
 * Server tables under the configured schema, and returns each list as a BasicPage. Each query
 * method runs two statements on the caller's connection. The first is a page query that takes the
 * TOP count rows whose key is not among the TOP start-1 keys under the same filter and ordering.
 * The second is a COUNT(*) query with the same filter, which gives the total. Statements and
 * result sets are closed in finally blocks, and the connection is left open for the caller.
 */
package com.gallarel.engine.foundation.template.db;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.template.PublicationStatus;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.PkgTemplateKeyInfoVO;
import com.gallarel.engine.foundation.domain.ProcessCatalog;
import com.gallarel.engine.foundation.domain.ProcessTemplateVO;
import com.gallarel.engine.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLServerTemplateStore extends AbstractTemplateStore implements TemplateDBStore
{

    /**
     * Receives operational messages: debug traces of each query's arguments, and fatal entries
     * when the SQL fails.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Receives only the generated SQL text, and only when debug is enabled for this logger.
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * 查询分页的Process流程模板
     * 
     */
    @Override
    public Page queryProcessTemplates(MFUser user, String sessionId, String filter, String sortFilter, int start, int count, boolean isModel, Connection conn)
            throws MFFoundationException
    {
	if (log.isDebugEnabled())
	{
	    log.debug("get all process templates of different process name");
	}

	// Negative start and non-positive count are rejected before any SQL is built, so this page
	// query never asks for TOP 0 rows.
	if (start < 0)
	    throw new MFFoundationException("start number must not < 0");
	if (count <= 0)
	    throw new MFFoundationException("count number must not <= 0");

	PreparedStatement stmt = null;
	ResultSet rset = null;

	// 对于所有的查询都增加了对查询总数量的处理方法
	ResultSet rsSize = null;
	PreparedStatement stmtSize = null;

	try
	{
	    // 处理一下所查询数量的大小
	    if (count < 0)
		count = 0;
	    String count_str = String.valueOf(count); // 数量
	    // 处理一下所起始的数字
	    String start_str = "";
	    // Converts the 1-based start into the number of rows to skip. For example, start 11 gives
	    // 10, so with count 10 rows 11 to 20 come back; start 0 and start 1 both give 0 and skip
	    // nothing.
	    if (start - 1 < 0)
	    {
		start_str = "0";
	    } else
	    {
		start_str = String.valueOf(start - 1);
	    }

	    List processTemplates = new ArrayList();

	    StringBuffer sql = new StringBuffer();
	    sql.append("SELECT TOP " + count_str + " PROCESS_TID, PROCESS_DID,PROCESS_NAME,PROCESS_DESCRIPTION,");
	    sql.append("IS_PH_TRUE,PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,");
	    sql.append("PH_VALID_FROM,PH_VALID_TO,PH_DURATION_UNIT,IS_TE_TRUE,");
	    sql.append("PH_TE_WAITING_TIME,PH_TE_DURATION,PH_TE_WORKING_TIME,");
	    sql.append("IS_RH_TRUE,RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,");
	    sql.append("RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,");
	    sql.append("INITIAL_ACTIVITY_TID,INITIAL_ACTIVITY_DID,START_ACTIVITY_TID,START_ACTIVITY_DID,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,PACKAGE_TID,TOTAL_VERSION_NUM,DESC_EXPRESSION,PUBLISH_DATE,");
	    sql.append("IS_KEEP_TASKS,IS_INCLUDE_START,DEADLINE_ID ");
	    // getSchema() is concatenated directly before the table name, so any schema prefix it
	    // returns must already end with its separator.
	    sql.append("FROM " + this.getSchema() + "WF_TMPL_PROCESS WHERE ");
	    // The IS_TEMPLATE flag chosen by isModel is repeated in the skip subquery and in the count
	    // query, so all three statements see the same row set.
	    if (isModel)
	    {
		sql.append(" IS_TEMPLATE = 1 ");
	    } else
	    {
		sql.append(" IS_TEMPLATE = 0 ");
	    }
	    StringBuffer whereFilter = new StringBuffer();
	    // The caller's filter is appended as SQL text inside parentheses, so it must be a complete
	    // boolean expression over WF_TMPL_PROCESS columns. The parentheses keep an OR inside it
	    // from detaching the preceding IS_TEMPLATE condition.
	    if (filter != null && filter.trim().length() != 0)
	    {
		// 过滤条件
		whereFilter.append(" AND ( ");
		whereFilter.append(filter);
		whereFilter.append(" ) ");
	    }
	    if (whereFilter != null)
	    {
		sql.append(whereFilter.toString());
	    }
	    // 加上主键
	    sql.append(" AND PROCESS_TID NOT IN (SELECT TOP " + start_str + " PROCESS_TID FROM " + this.getSchema() + "WF_TMPL_PROCESS WHERE IS_TEMPLATE = " + (isModel ? "1" : "0") + whereFilter.toString());
	    // The sort is added inside the subquery and again after it, so the skipped keys and the
	    // returned page follow one ordering. Without both, consecutive pages could overlap or
	    // leave rows out.
	    if (sortFilter != null && sortFilter.trim().length() != 0)
	    {
		sql.append(" " + sortFilter);
	    }
	    sql.append(")");
	    if (sortFilter != null && sortFilter.trim().length() != 0)
	    {
		sql.append(" " + sortFilter);
	    }
	    if (sqlLog.isDebugEnabled())
	    {
		sqlLog.debug(sql.toString());
	    }
	    stmt = conn.prepareStatement(sql.toString());
	    rset = stmt.executeQuery();

	    while (rset.next())
	    {
		// Each row is mapped to a ProcessTemplateVO by the inherited
		// getProcessTemplProxyFromResult, which is also given the connection.
		ProcessTemplateVO process = (ProcessTemplateVO) getProcessTemplProxyFromResult(rset, conn);
		processTemplates.add(process);
	    }

	    // The total uses the same flag and filter without paging, so BasicPage can report how many
	    // rows exist beyond this page.
	    StringBuffer sqlSize = new StringBuffer();
	    sqlSize.append(" SELECT COUNT(*) ");
	    sqlSize.append("FROM " + this.getSchema() + "WF_TMPL_PROCESS WHERE  ");
	    if (isModel)
	    {
		sqlSize.append(" IS_TEMPLATE = 1 ");
	    } else
	    {
		sqlSize.append(" IS_TEMPLATE = 0 ");
	    }
	    if (filter != null && filter.trim().length() > 0)
	    {
		sqlSize.append(" AND ( " + filter + " ) ");
	    }
	    stmtSize = conn.prepareStatement(sqlSize.toString());
	    if (sqlLog.isDebugEnabled())
	    {
		sqlLog.debug(sqlSize.toString());
	    }
	    rsSize = stmtSize.executeQuery();

	    int totalSize = this.getEntityTotalSize(rsSize);

	    BasicPage page = new BasicPage(processTemplates, start, count, totalSize);
	    return page;
	} catch (SQLException e)
	{
	    e.printStackTrace();
	    // The SQL error is logged together with the user's id, then replaced by an
	    // MFFoundationException that carries only a message.
	    log.fatal("Unable to get lastest process for #" + user.getUserId(), e);
	    throw new MFFoundationException("Unable to get latest process for #" + user.getUserId());
	} finally
	{
	    // Closes both result sets and both statements but not the connection, which belongs to the
	    // caller. A failure while closing is printed and not rethrown, so the page or the
	    // exception already produced still reaches the caller.
	    try
	    {
		if (rset != null)
		    rset.close();
		if (stmt != null)
		    stmt.close();
		if (rsSize != null)
		    rsSize.close();
		if (stmtSize != null)
		    stmtSize.close();
	    } catch (Exception e)
	    {
		e.printStackTrace();
	    }
	}

    }

    /**
     * 查询获得分页的Package模型
     * 
     */
    @Override
    public Page queryPkgTemplates(String filter, String sortFilter, int start, int count, boolean isModel, Connection conn) throws MFFoundationException
    {
	if (log.isDebugEnabled())
	{
	    log.debug("query process templates , filter is:" + filter);
	}

	if (start < 0)
	    throw new MFFoundationException("start number must not < 0");
	if (count <= 0)
	    throw new MFFoundationException("count number must not <= 0");

	PreparedStatement stmt = null;
	ResultSet rset = null;

	// 对于所有的查询都增加了对查询总数量的处理方法
	ResultSet rsSize = null;
	PreparedStatement stmtSize = null;

	try
	{
	    // 处理一下所查询数量的大小
	    if (count < 0)
		count = 0;
	    String count_str = String.valueOf(count); // 数量
	    // 处理一下所起始的数字
	    String start_str = "";
	    if (start - 1 < 0)
	    {
		start_str = "0";
	    } else
	    {
		start_str = String.valueOf(start - 1);
	    }

	    StringBuffer sql = new StringBuffer();
	    sql.append("SELECT TOP " + count_str + " PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME, PACKAGE_DESCRIPTION,");
	    sql.append(" RH_AUTHOR,RH_VERSION,RH_PUB_STATUS,STATUS, PACKAGE_OWNER, PKG_SUBMIT_TIME,PKG_SUBMIT_ID,PH_CREATED ");
	    sql.append("FROM " + this.getSchema() + "WF_TMPL_PACKAGE WHERE ");

	    StringBuffer whereFilter = new StringBuffer();
	    // When there is no filter, ' 1=1 ' becomes the condition, so the ' AND PACKAGE_TID NOT IN'
	    // that follows still completes a valid WHERE clause.
	    if (filter != null && filter.trim().length() != 0)
	    {
		// 过滤条件
		whereFilter.append(filter);
	    } else
	    {
		whereFilter.append(" 1=1 ");
	    }
	    if (whereFilter != null)
	    {
		sql.append(whereFilter.toString());
	    }
	    // The skip subquery reuses the same condition text. As in queryProcessTemplates, the sort
	    // is added both inside and after it so that pages line up.
	    sql.append(" AND PACKAGE_TID NOT IN (SELECT TOP " + start_str + " PACKAGE_TID FROM " + this.getSchema() + "WF_TMPL_PACKAGE WHERE " + whereFilter.toString());
	    if (sortFilter != null && sortFilter.trim().length() != 0)
	    {
		sql.append(" " + sortFilter);
	    }
	    sql.append(")");
	    if (sortFilter != null && sortFilter.trim().length() != 0)
	    {
		sql.append(" " + sortFilter);
	    }

	    if (sqlLog.isDebugEnabled())
	    {
		sqlLog.debug(sql.toString());
	    }
	    stmt = conn.prepareStatement(sql.toString());
	    rset = stmt.executeQuery();
	    List pkgTemplates = new ArrayList();
	    PkgTemplateKeyInfoVO pkg = null;
	    while (rset.next())
	    {
		// Columns are read by position, 1 to 12, in the order of the SELECT list above. Adding or
		// reordering columns there means shifting these indexes.
		String pkgTID = rset.getString(1);
		String pkgDID = rset.getString(2);
		String name = rset.getString(3);
		String description = rset.getString(4);
		String author = rset.getString(5);
		String version = rset.getString(6);
		String pstatus = rset.getString(7);
		int status = rset.getInt(8);
		String owner = rset.getString(9);
		Timestamp submitTime = rset.getTimestamp(10);
		String submitId = rset.getString(11);
		Timestamp createdTime = rset.getTimestamp(12);
		pkg = new PkgTemplateKeyInfoVO();
		pkg.setPkgTid(pkgTID);
		pkg.setPkgDid(pkgDID);
		pkg.setDesc(description);
		pkg.setPkgName(name);
		pkg.setAuthor(author);
		pkg.setOwner(owner);
		pkg.setSubmitTime(submitTime);
		pkg.setSubmitor(submitId);
		// The stored publication status string is converted to its PublicationStatus value, while
		// STATUS is kept as a plain int.
		pkg.setPublicationStatus(PublicationStatus.stringToType(pstatus));

		 pkg.setStatus(status);

		pkg.setVersion(version);
		pkg.setCreatedTime(createdTime);
		pkgTemplates.add(pkg);
	    }

	    StringBuffer sqlSize = new StringBuffer();
	    sqlSize.append(" SELECT COUNT(*) ");
	    // Without a filter the count query has no WHERE clause, so it totals every package row.
	    sqlSize.append("FROM " + this.getSchema() + "WF_TMPL_PACKAGE ");
	    if (filter != null && filter.trim().length() > 0)
	    {
		// 过滤条件
		sqlSize.append("WHERE ");
		sqlSize.append(filter);
	    }
	    stmtSize = conn.prepareStatement(sqlSize.toString());
	    if (sqlLog.isDebugEnabled())
	    {
		sqlLog.debug(sqlSize.toString());
	    }
	    rsSize = stmtSize.executeQuery();

	    int totalSize = this.getEntityTotalSize(rsSize);

	    BasicPage page = new BasicPage(pkgTemplates, start, count, totalSize);
	    return page;
	} catch (SQLException e)
	{
	    e.printStackTrace();
	    log.fatal("Unable to query process templates , filter is:" + filter, e);
	    throw new MFFoundationException("Unable to query process templates , filter is:" + filter);
	} finally
	{
	    try
	    {
		if (rset != null)
		    rset.close();
		if (stmt != null)
		    stmt.close();
		if (rsSize != null)
		    rsSize.close();
		if (stmtSize != null)
		    stmtSize.close();
	    } catch (Exception e)
	    {
		e.printStackTrace();
	    }
	}
    }

    /**
     * 获得分页的Catalog目录
     * 
     */
    @Override
    public Page queryProcessCatalogs(String filter, String orderFilter, int start, int count, Connection conn)
    {
	if (log.isDebugEnabled())
	{
	    log.debug("query prcess catalog by filter:" + filter + ", and order filter:" + orderFilter);
	}

	PreparedStatement stmt = null;
	ResultSet rs = null;

	PreparedStatement stmtSize = null;
	ResultSet rsSize = null;

	// Unlike the other two queries, this one has no range check. A negative count becomes 0, which
	// gives SELECT TOP 0 and an empty page, and a start below 1 skips nothing.
	try
	{
	    // 处理一下所查询数量的大小
	    if (count < 0)
		count = 0;
	    String count_str = String.valueOf(count); // 数量
	    // 处理一下所起始的数字
	    String start_str = "";
	    if (start - 1 < 0)
	    {
		start_str = "0";
	    } else
	    {
		start_str = String.valueOf(start - 1);
	    }
	    StringBuffer sql = new StringBuffer();
	    sql.append(" SELECT  TOP " + count_str + " M_ID,M_NAME,M_DESC,M_TYPE,M_INDEX,M_PROCESS_ID,M_PARENT_ID,M_IS_PUBLIC ");
	    sql.append(" FROM " + this.getSchema() + "WF_TMPL_PROCESS_TREE ");
	    // A WHERE is written in both branches. With a filter the query reads 'WHERE filter AND
	    // M_ID NOT IN'; without one it reads 'WHERE M_ID NOT IN'.
	    if (!CommonUtil.isNullOrEmpty(filter))
	    {
		sql.append(" WHERE ");
		sql.append(filter);
		sql.append(" AND ");
	    } else
	    {
		sql.append(" WHERE ");
	    }
	    // 加上主键
	    sql.append(" M_ID NOT IN (SELECT TOP " + start_str + " M_ID FROM " + this.getSchema() + "WF_TMPL_PROCESS_TREE ");
	    if (!CommonUtil.isNullOrEmpty(filter))
	    {
		sql.append(" WHERE ");
		sql.append(filter);
	    }
	    // orderFilter is appended as it stands, so it must be a whole ORDER BY clause. It appears
	    // inside the subquery and after it, so the skipped rows and the returned rows share one
	    // ordering.
	    if (!CommonUtil.isNullOrEmpty(orderFilter))
	    {
		sql.append(" ");
		sql.append(orderFilter);
	    }
	    sql.append(") ");
	    if (!CommonUtil.isNullOrEmpty(orderFilter))
	    {
		sql.append(" ");
		sql.append(orderFilter);
	    }
	    if (sqlLog.isDebugEnabled())
	    {
		sqlLog.debug(sql.toString());
	    }
	    stmt = conn.prepareStatement(sql.toString());
	    rs = stmt.executeQuery();
	    List catalogs = new ArrayList();
	    while (rs.next())
	    {
		// i restarts at 0 for each row and is pre-incremented, so the reads run over columns 1 to
		// 8 in SELECT order.
		int i = 0;
		ProcessCatalog catalog = new ProcessCatalog();
		String id = rs.getString(++i);
		String name = rs.getString(++i);
		String desc = rs.getString(++i);
		int type = rs.getInt(++i);
		int index = rs.getInt(++i);
		String processId = rs.getString(++i);
		String parentId = rs.getString(++i);
		int isPublic = rs.getInt(++i);

		catalog.setId(id);
		catalog.setName(name);
		catalog.setDesc(desc);
		catalog.setType(type);
		catalog.setIndex(index);
		catalog.setProcessId(processId);
		catalog.setParentId(parentId);
		// Only the stored value 1 marks an entry as public. A NULL column reads as 0 through
		// getInt, so it is not public either.
		catalog.setPublic(isPublic == 1);

		catalogs.add(catalog);
	    }

	    StringBuffer sqlSize = new StringBuffer();
	    sqlSize.append(" SELECT COUNT(*) ");
	    sqlSize.append("FROM " + this.getSchema() + "WF_TMPL_PROCESS_TREE ");
	    if (filter != null && filter.trim().length() > 0)
	    {
		sqlSize.append("WHERE ");
		sqlSize.append(filter);
	    }
	    stmtSize = conn.prepareStatement(sqlSize.toString());
	    if (sqlLog.isDebugEnabled())
	    {
		sqlLog.debug(sqlSize.toString());
	    }
	    rsSize = stmtSize.executeQuery();

	    int totalSize = this.getEntityTotalSize(rsSize);

	    BasicPage page = new BasicPage(catalogs, start, count, totalSize);
	    return page;
	} catch (SQLException e)
	{
	    e.printStackTrace();
	    log.fatal("Unable to query prcess catalog by filter:" + filter + ", and order filter:" + orderFilter, e);
	    throw new MFFoundationException("Unable to query prcess catalog by filter:" + filter + ", and order filter:" + orderFilter);
	} finally
	{
	    // Close failures in this method are discarded without any output, unlike in the other two
	    // methods.
	    try
	    {
		if (rs != null)
		    rs.close();
		if (stmt != null)
		    stmt.close();
		if (rsSize != null)
		    rsSize.close();
		if (stmtSize != null)
		    stmtSize.close();
	    } catch (Exception e)
	    {
	    }
	}
    }

}

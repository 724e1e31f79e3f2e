/*
 * Reads pages of workflow template data from three tables: process templates, package templates
 * and process catalog tree nodes. Each query method builds a SELECT from filter and sort text
 * supplied by the caller, then walks the result set and keeps only the requested window of rows.
 * It then runs a COUNT(*) with the same filter and no sort, and returns the window and the total
 * as a BasicPage. The caller supplies the Connection and it is never closed here; only the
 * statements and result sets opened by each method are closed.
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

public class PointBaseTemplateStore extends AbstractTemplateStore implements
		TemplateDBStore {

	/**
	 * Carries debug tracing and the fatal message logged before an SQLException is rethrown.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * Used only by queryProcessCatalogs, to print the built SQL at debug level.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	
	/**
	 * Returns rows of WF_TMPL_PROCESS, each built by the superclass's
	 * getProcessTemplProxyFromResult from the current row and the same connection; user and
	 * sessionId do not shape the query, and user is only read to build the error message.
	 */
	public Page queryProcessTemplates(MFUser user, String sessionId,
				String filter, String sortFilter, int start, int count, boolean isModel,Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get all process templates of different process name");
		}
		// Both checks run before any statement is opened, so bad paging arguments never reach the
		// database.
		if (start < 0)
			throw new MFFoundationException("start number must not < 0");
		if (count <= 0)
			throw new MFFoundationException("count number must not <= 0");
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			List processTemplates = new ArrayList();
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_TID, PROCESS_DID,PROCESS_NAME,PROCESS_DESCRIPTION,");
			sql.append("IS_PH_TRUE,PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,");
			sql.append("PH_VALID_FROM,PH_VALID_TO,PH_DURATION_UNIT,IS_TE_TRUE,");
			sql.append("PH_TE_WAITING_TIME,PH_TE_DURATION,PH_TE_WORKING_TIME,");
			sql.append("IS_RH_TRUE,RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,");
			sql.append("RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,");
			sql.append("INITIAL_ACTIVITY_TID,INITIAL_ACTIVITY_DID,START_ACTIVITY_TID,START_ACTIVITY_DID,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,PACKAGE_TID,TOTAL_VERSION_NUM,DESC_EXPRESSION,PUBLISH_DATE,");
			sql.append("IS_KEEP_TASKS,IS_INCLUDE_START,DEADLINE_ID ");
			sql.append("FROM ").append(getSchema()).append("WF_TMPL_PROCESS WHERE ");
			// isModel chooses between template rows (IS_TEMPLATE = 1) and the other rows
			// (IS_TEMPLATE = 0); the count query below repeats the same choice so the total
			// matches the page.
			if(isModel){
				sql.append(" IS_TEMPLATE = 1 ");
			}else{
				sql.append(" IS_TEMPLATE = 0 ");
			}
			StringBuffer whereFilter = new StringBuffer();
			if(filter!=null&&filter.trim().length()!=0){
				// The caller's filter is wrapped in parentheses so an OR inside it cannot escape
				// the IS_TEMPLATE condition.
				whereFilter.append(" AND ( ");
				whereFilter.append(filter);
				whereFilter.append(" ) ");
			}
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				// The sort text is appended with no separator, so it must bring its own leading
				// space and ORDER BY keyword.
				whereFilter.append(sortFilter);
			}
			if (whereFilter != null)
				sql.append(whereFilter.toString());

			stmt = conn.prepareStatement(sql.toString());

			rset = stmt.executeQuery();
			int index = 0;
			// index is the 1-based position of the current row, and a row is kept when start <=
			// index < start + count; with start 1 and count 10, rows 1 to 10 are kept and the loop
			// stops when it reaches row 11.
			while (rset.next()) {
				if (++index < start) {
					continue;
				} else if (index >= start + count) {
					break;
				}
				// The row is mapped while the cursor rests on it, so the mapping must happen
				// before the next call to rset.next().
				ProcessTemplateVO process = (ProcessTemplateVO)getProcessTemplProxyFromResult(rset,conn);
				processTemplates.add(process);
			}
			
			// The count query leaves out the sort text, because ordering does not change a count.
			StringBuffer sqlSize=new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append("FROM ").append(getSchema()).append("WF_TMPL_PROCESS WHERE  ");
			if(isModel){
				sqlSize.append(" IS_TEMPLATE = 1 ");
			}else{
				sqlSize.append(" IS_TEMPLATE = 0 ");
			}
			if(filter!=null&&filter.trim().length()>0){
				sqlSize.append(" AND ( " + filter +" ) ");
			}
			stmtSize =conn.prepareStatement(sqlSize.toString());
			rsSize = stmtSize.executeQuery();
			
			int totalSize=0;
			
			// getEntityTotalSize, from the superclass, reads the total from the single COUNT(*)
			// row.
			totalSize = getEntityTotalSize(rsSize);

			// The page records the start and count that were requested, not the number of rows
			// gathered, and the total counts every matching row.
			BasicPage page = new BasicPage(processTemplates, start,count, totalSize);

			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get lastest process for #"+ user.getUserId(), e);
			throw new MFFoundationException(
					"Unable to get latest process for #"
							+ user.getUserId());
		} finally {
			// Each resource is closed only if it was opened, so a failure partway through still
			// releases whatever was created up to that point.
			try {
				if (rset != null) rset.close();
				if (stmt != null) stmt.close();
				if (rsSize != null) rsSize.close();
				if (stmtSize != null) stmtSize.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Same paging flow as queryProcessTemplates, applied to WF_TMPL_PACKAGE, with each row copied
	 * field by field into a PkgTemplateKeyInfoVO.
	 */
	public Page queryPkgTemplates(String filter, String sortFilter, int start, int count,boolean isModel,Connection conn)
		throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("query process templates , filter is:" + filter);
		}
		if (start < 0)
			throw new MFFoundationException("start number must not < 0");
		if (count <= 0)
			throw new MFFoundationException("count number must not <= 0");
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME, PACKAGE_DESCRIPTION,");
			sql.append(" RH_AUTHOR,RH_VERSION,RH_PUB_STATUS, STATUS, PACKAGE_OWNER, PKG_SUBMIT_TIME,PKG_SUBMIT_ID,PH_CREATED ");
			sql.append("FROM ").append(getSchema()).append("WF_TMPL_PACKAGE ");

			StringBuffer whereFilter = new StringBuffer();
			if(filter!=null&&filter.trim().length()!=0){
				// Here the filter follows WHERE directly, without parentheses, because no other
				// condition has to be kept apart from it.
				whereFilter.append(" WHERE ").append(filter);
			}
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				whereFilter.append(sortFilter);
			}
			if (whereFilter != null)
				sql.append(whereFilter.toString());

			stmt = conn.prepareStatement(sql.toString());

			rset = stmt.executeQuery();
			List pkgTemplates = new ArrayList();
			PkgTemplateKeyInfoVO pkg = null;
			int index = 0;
			while (rset.next()) {
				if (++index < start) {
					continue;
				} else if (index >= start + count) {
					break;
				}
				// The column numbers follow the order of the SELECT list above, so adding or
				// moving a column there means renumbering these reads.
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
				java.sql.Timestamp createdTime = rset.getTimestamp(12);
				
				pkg = new PkgTemplateKeyInfoVO();
				pkg.setPkgTid(pkgTID);
				pkg.setPkgDid(pkgDID);
				pkg.setDesc(description);
				pkg.setPkgName(name);
				pkg.setAuthor(author);
				pkg.setOwner(owner);
				pkg.setSubmitTime(submitTime);
				pkg.setSubmitor(submitId);
				// The text of RH_PUB_STATUS is turned into a PublicationStatus value; the numeric
				// STATUS column is stored as it is.
				pkg.setPublicationStatus(PublicationStatus.stringToType(pstatus));
				pkg.setStatus(status);
				pkg.setVersion(version);
				pkg.setCreatedTime(createdTime);
				
				pkgTemplates.add(pkg);
			}
			
			StringBuffer sqlSize=new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append("FROM ").append(getSchema()).append("WF_TMPL_PACKAGE ");
			if(filter!=null&&filter.trim().length()>0){
				sqlSize.append(" WHERE ").append(filter);
			}
			stmtSize =conn.prepareStatement(sqlSize.toString());
			rsSize = stmtSize.executeQuery();
			
			int totalSize=0;
			
			totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(pkgTemplates, start,count, totalSize);

			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query process templates , filter is:"+ filter, e);
			throw new MFFoundationException(
					"Unable to query process templates , filter is:"
							+ filter);
		} finally {
			try {
				if (rset != null) rset.close();
				if (stmt != null) stmt.close();
				if (rsSize != null) rsSize.close();
				if (stmtSize != null) stmtSize.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	
	/**
	 * Pages through WF_TMPL_PROCESS_TREE nodes. Unlike the two methods above it does not check
	 * start or count, and it adds a space before the order text itself.
	 */
	public Page queryProcessCatalogs(String filter, String orderFilter,
			int start, int count,Connection conn) {
		if (log.isDebugEnabled()) {
			log.debug("query prcess catalog by filter:"+filter+", and order filter:"+orderFilter);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize=null;
		PreparedStatement stmtSize=null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT M_ID,M_NAME,M_DESC,M_TYPE,M_INDEX,M_PROCESS_ID,M_PARENT_ID,M_IS_PUBLIC ");
			sql.append(" FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE ");
			if(!CommonUtil.isNullOrEmpty(filter)){
				sql.append(" WHERE ");
				sql.append(filter);
			}
			if(!CommonUtil.isNullOrEmpty(orderFilter)){
				sql.append(" ");
				sql.append(orderFilter);
			}
			// The full statement, with the caller's filter and order text included, is logged
			// before it is prepared.
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt =conn.prepareStatement(sql.toString());
			rs = stmt.executeQuery();
			
			int index=0;
			List catalogs = new ArrayList();
			while (rs.next()) {
				if (++index < start) {
					continue;
				} else if (index >= start + count) {
					break;
				}
				ProcessCatalog catalog = new ProcessCatalog();
				// i moves forward one column per read, so the reads must stay in the same order as
				// the SELECT list.
				int i = 0;
				String id=rs.getString(++i);
				String name=rs.getString(++i);
				String desc=rs.getString(++i);
				int type=rs.getInt(++i);
				int index2=rs.getInt(++i);
				String processId=rs.getString(++i);
				String parentId=rs.getString(++i);
				int isPublic=rs.getInt(++i);
				
				catalog.setId(id);
				catalog.setName(name);
				catalog.setDesc(desc);
				catalog.setType(type);
				catalog.setIndex(index2);
				catalog.setProcessId(processId);
				catalog.setParentId(parentId);
				// Only a stored value of 1 marks a node as public; every other value, including 0,
				// gives false.
				catalog.setPublic(isPublic==1);
				catalogs.add(catalog);
			}
			
			StringBuffer sqlSize=new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append("FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE ");
			if(filter!=null&&filter.trim().length()>0){
				sqlSize.append(" WHERE "+filter);
			}
			stmtSize =conn.prepareStatement(sqlSize.toString());
			rsSize = stmtSize.executeQuery();
			
			int totalSize=0;
			
			totalSize = getEntityTotalSize(rsSize);
			

			BasicPage page = new BasicPage(catalogs, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query prcess catalog by filter:"+filter+", and order filter:"+orderFilter, e);
			// The method declares no throws clause yet throws MFFoundationException, which the
			// compiler only allows if that exception is unchecked.
			throw new MFFoundationException(
					"Unable to query prcess catalog by filter:"+filter+", and order filter:"+orderFilter);
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				if (rsSize != null) rsSize.close();
				if (stmtSize != null) stmtSize.close();
			} catch (Exception e) {}
		}
	}
}

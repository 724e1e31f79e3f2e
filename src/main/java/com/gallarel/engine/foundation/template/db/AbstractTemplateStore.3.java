package com.gallarel.engine.foundation.template.db;
import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ProcessTemplateVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractTemplateStore {
    private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
	 * delete package by package did,cacade to all the element in the package, just delete the
	 * all realtion data
	 * 
	 * @param pkgdid the package's did
	 * @throws MFFoundationException
	 */
	public void deletePackageByPdid(String pkgdid, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("delete pakcage by did#" + pkgdid);
		PreparedStatement stmt = null;
		try
		{

			StringBuffer sql = new StringBuffer();
			String sqlStr = null;
			

			/***************************************************************************************
			 * delete dealine of process deadline info.
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_DEADLINE WHERE DEADLINE_ID IN (SELECT DEADLINE_ID FROM "
					+ getSchema()
					+ "WF_TMPL_PROCESS WHERE PROCESS_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?)) ";
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
	
			/***************************************************************************************
			 * delete dealine of activity deadline info.
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_DEADLINE WHERE DEADLINE_ID IN (SELECT DEADLINE_ID FROM "
					+ getSchema()
					+ "WF_TMPL_ACTIVITY WHERE PROCESS_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?)) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete Process templates.
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_PROCESS WHERE PROCESS_TID IN (SELECT PACKAGE_TID FROM " + getSchema()
					+ "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();

			/**
			 * delete transition information.
			 */
			sqlStr = " DELETE FROM "
					+ getSchema()
					+ "WF_TMPL_TRANSITION WHERE PROCESS_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/**
			 * delete transition points of the transition refs of activities.
			 */
			sqlStr = " DELETE FROM "
					+ getSchema()
					+ "WF_TMPL_TRANSITON_POINTS WHERE TRANSITION_TID IN (SELECT TRANSITION_TID FROM "
					+ getSchema() + "WF_TMPL_TRANSITIONREF WHERE ACTIVITY_TID IN (SELECT ACTIVITY_TID FROM "
					+ getSchema() + "WF_TMPL_ACTIVITY WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?))) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/**
			 * delete transition ref information for activities.
			 */
			sqlStr = " DELETE FROM "
					+ getSchema()
					+ "WF_TMPL_TRANSITIONREF WHERE ACTIVITY_TID IN (SELECT ACTIVITY_TID FROM "
					+ getSchema() + "WF_TMPL_ACTIVITY WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete  activities
			 */
			sqlStr = " DELETE FROM "
					+ getSchema()
					+ "WF_TMPL_ACTIVITY WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();

			/***************************************************************************************
			 * delete activity sets
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_ACTIVITY_SET WHERE PROCESS_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();

			/***************************************************************************************
			 * delete activity templates.
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_ACTIVITY_TMPL WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();

			/***************************************************************************************
			 * delete extension of package.
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_EXTRS WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();

			/***************************************************************************************
			 * delete Process Administrator
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_PROCESS_ADMIN WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete structure member.
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_STRUCT_MEMBER WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete data structure definition
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_DATA_STRUCT WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete data fields in the process template
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_DATA_FIELD WHERE PROCESS_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			 
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete SWIMLINE information
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_SWIMLINE WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			

			/***************************************************************************************
			 * delete NOTIFY information
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_NOTIFY WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete action information
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_ACTION WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			
			/***************************************************************************************
			 * delete the applications of the package
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_APPLICATION WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete the calendar defined in the package
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_CALENDAR WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete ACTUAL_PARAMETER information
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_ACTUAL_PARAMETER WHERE PROCESS_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete ACTIVITY multiple instances information
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_ACT_MULTI_INS WHERE PROCESS_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete ACTIVITY assignment information
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_ACT_ASSIGNMENT WHERE PROCESS_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete extension of process template.
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_EXTRS WHERE PROCESS_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			
			/***************************************************************************************
			 * delete participants in packages
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_PARTICIPANT WHERE PACKAGE_TID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt.close();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			stmt.close();

			/*****************************************************************
			 * delete UD_EX_VALUE rows; the subquery needs the package row, so
			 * this runs before the package is deleted
			 */
			sqlStr = " DELETE FROM " + getSchema()
					+ "WF_TMPL_UD_EX_VALUE WHERE PTID IN (SELECT PACKAGE_TID FROM "
					+ getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_DID=?) ";
			stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			stmt.close();
			

			/*****************************************************************
			 * delete package
			 */
			sql.append(" DELETE FROM " + getSchema()
					+ "WF_TMPL_PACKAGE WHERE PACKAGE_DID = ? ");
			
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, pkgdid);
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal("Unable to delete un released pakcage by did#" + pkgdid, e);
			throw new MFFoundationException("Unable to delete un released pakcage by did#"
					+ pkgdid);
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			} catch (SQLException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	/**
	 * get the process templates (not templates of models) whose publication status is 3.
	 * 
	 * @param user
	 * @param status not used, the publication status queried is always 3
	 * @return the matching process templates
	 * @throws MFFoundationException
	 */
	public List getProcessTemplates(MFUser user, String sessionId, int status, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get all process templates of different process name");
		PreparedStatement stmt = null;
		ResultSet rset = null;
		List processTemplates = null;
		try
		{

			processTemplates = new ArrayList();
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_TID, PROCESS_DID,PROCESS_NAME,PROCESS_DESCRIPTION,");
			sql.append("IS_PH_TRUE,PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,");
			sql.append("PH_VALID_FROM,PH_VALID_TO,PH_DURATION_UNIT,IS_TE_TRUE,");
			sql.append("PH_TE_WAITING_TIME,PH_TE_DURATION,PH_TE_WORKING_TIME,");
			sql.append("IS_RH_TRUE,RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,");
			sql.append("RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,");
			sql.append("INITIAL_ACTIVITY_TID,INITIAL_ACTIVITY_DID,START_ACTIVITY_TID,START_ACTIVITY_DID,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,PACKAGE_TID,TOTAL_VERSION_NUM,DESC_EXPRESSION,PUBLISH_DATE, ");
			sql.append("IS_KEEP_TASKS,IS_INCLUDE_START,DEADLINE_ID ");
			sql.append("FROM " + getSchema()
					+ "WF_TMPL_PROCESS WHERE IS_TEMPLATE = 0 AND PH_PUBLICATION_STATUS = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setInt(1, 3);
			rset = stmt.executeQuery();
			while (rset.next())
			{
				ProcessTemplateVO process = (ProcessTemplateVO) getProcessTemplProxyFromResult(
						rset, conn);
				processTemplates.add(process);
			}
			return processTemplates;
		} catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal("Unable to get process templates for #" + user.getUserId(), e);
			throw new MFFoundationException("Unable to get process templates for #"
					+ user.getUserId());
		} finally
		{
			try
			{
				if (rset != null) rset.close();
				if (stmt != null) stmt.close();
			} catch (SQLException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	/**
	 * query process templates, the param filter is the condition for "where xxx"
	 * execute sql, please don't used "where" in the filter
	 * 
	 * @param user
	 * @param sessionId
	 * @param filter
	 * @param sortFilter appended after the filter as it is
	 * @param isModel
	 * @return the matching processes
	 * @throws MFFoundationException
	 */
	public List queryProcessTemplates(MFUser user, String sessionId, String filter,
			String sortFilter, boolean isModel, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get all process templates of different process name, filter is:"
					+ filter);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		List processTemplates = null;
		try
		{

			processTemplates = new ArrayList();
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_TID, PROCESS_DID,PROCESS_NAME,PROCESS_DESCRIPTION,");
			sql.append("IS_PH_TRUE,PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,");
			sql.append("PH_VALID_FROM,PH_VALID_TO,PH_DURATION_UNIT,IS_TE_TRUE,");
			sql.append("PH_TE_WAITING_TIME,PH_TE_DURATION,PH_TE_WORKING_TIME,");
			sql.append("IS_RH_TRUE,RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,");
			sql.append("RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,");
			sql.append("INITIAL_ACTIVITY_TID,INITIAL_ACTIVITY_DID,START_ACTIVITY_TID,START_ACTIVITY_DID,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,PACKAGE_TID, TOTAL_VERSION_NUM,DESC_EXPRESSION,PUBLISH_DATE, ");
			sql.append("IS_KEEP_TASKS,IS_INCLUDE_START,DEADLINE_ID ");
			sql.append("FROM " + getSchema() + "WF_TMPL_PROCESS ");

			//append the filter for query
			StringBuffer whereFilter = new StringBuffer();
            if (filter != null && filter.trim().length() != 0) {
            	whereFilter.append(" WHERE ");
				whereFilter.append(filter);
			}
            if(sortFilter != null && sortFilter.trim().length() != 0)
            {
            	whereFilter.append(sortFilter);
            }
			if (whereFilter != null) sql.append(whereFilter.toString());

			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			rset = stmt.executeQuery();
			while (rset.next())
			{
				ProcessTemplateVO process = (ProcessTemplateVO) getProcessTemplProxyFromResult(
						rset, conn);
				processTemplates.add(process);
			}
			return processTemplates;
		} catch (SQLException e)
		{
			if (log.isDebugEnabled()) e.printStackTrace();
			log.fatal("Unable to get lastest process for #" + user.getUserId(), e);
			throw new MFFoundationException("Unable to get latest process for #"
					+ user.getUserId());
		} finally
		{
			try
			{
				if (rset != null) rset.close();
				if (stmt != null) stmt.close();
			} catch (SQLException e1)
			{
				e1.printStackTrace();
			}
		}
	}

}

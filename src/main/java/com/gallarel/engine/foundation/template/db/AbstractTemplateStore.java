package com.gallarel.engine.foundation.template.db;

import com.gallarel.api.WFThreadContext;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.template.PublicationStatus;
import com.gallarel.api.template.process.ProcessTemplate;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ProcessTemplateVO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.extention.SpringContextHolder;
import com.gallarel.form.admin.process.service.ProcessService;

import form.MFORMCONTEXT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC lookups on the process, package and instance tables. Every method uses the caller's
 * connection and never closes it, and publication status 3 marks a published template throughout.
 */
public  class AbstractTemplateStore  {
    private static final Log log = LogFactory.getLog("MatrixLogic");
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * A blank or missing schema gives an empty prefix. Otherwise the name plus a dot is put in
     * front of every table name.
     */
    protected String getSchema() {
    	String schema =  MFSystemProperties.getInstance().getSchema();
    	if(schema != null && schema.trim().length() > 0){
    		return schema + ".";
    	}
    	return "";
    }
	

    /**
     * Returns the id of the newest published, non-template version of a process definition that is
     * usable now.
     */
    public String getLatestPTIDByPDID(String pdid, Connection conn)
            throws TemplateNotExist, MFFoundationException {

        if (log.isDebugEnabled())
            log.debug("get latest ProcessTempl for pdid#" + pdid);

        if (pdid == null)
            throw new MFFoundationException(
                    "pdid must not be null when get Process template");
        
        //check the current flow is biz flow or not ,if it is biz flow,then get the ptid by biztype and business id
        boolean isBizType = WFThreadContext.isBizType();
        if (log.isDebugEnabled())
        	log.debug("current flow is bizness flow" +
        			", the bizType is:"+WFThreadContext.getBizType()
        			+",the depId is:"+WFThreadContext.getDepId());
        // Business flows never reach the table query. The template id comes only from
        // ProcessService, keyed by biz type, department and pdid, and a null or blank result is an
        // error rather than a fallback.
        if(isBizType){
        	String bizType = WFThreadContext.getBizType();
        	String depId = WFThreadContext.getDepId();
        	ProcessService processService = (ProcessService) SpringContextHolder.getApplicationContext().getBean(ProcessService.class);
        	String ptid = processService.getBusinessPtid(bizType, depId, pdid);
        	if(ptid != null && ptid.trim().length() > 0){
        		return ptid;
        	}else{
        		throw new MFFoundationException("Unable to get latest process for #" + pdid + 
        				", bizType is:"+bizType + ",depId is:"+depId);
        	}
        }
        
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
        	StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_TID,PH_VALID_FROM,PH_VALID_TO,PUBLISH_DATE " +
					"FROM " + getSchema() +"WF_TMPL_PROCESS WHERE ");
			
			// With the group switch on, only versions whose country key is the user's org or the
			// org tree root are visible. The subquery repeats the filter so the maximum date comes
			// from the same visible set.
			if(MAppProperties.getInstance().isGroupEnable()){ //如果集团版开关打开
				sql.append(" PH_PUBLICATION_STATUS = 3 AND IS_TEMPLATE = 0 AND PROCESS_DID = ? AND (PH_COUNTRY_KEY = ? OR PH_COUNTRY_KEY=?) AND ");
				sql.append(" PUBLISH_DATE = (SELECT MAX(PUBLISH_DATE) FROM "+getSchema()+"WF_TMPL_PROCESS WHERE " +
						"PH_PUBLICATION_STATUS = 3 AND IS_TEMPLATE = 0 AND PROCESS_DID = ?  AND (PH_COUNTRY_KEY = ? OR PH_COUNTRY_KEY=?))");	
			}else{ //开关关闭就跟基础版的查询一致
				sql.append(" PH_PUBLICATION_STATUS = 3 AND IS_TEMPLATE = 0 AND PROCESS_DID = ? AND ");
				sql.append(" PUBLISH_DATE = (SELECT MAX(PUBLISH_DATE) FROM "+getSchema()+"WF_TMPL_PROCESS WHERE " +
						"PH_PUBLICATION_STATUS = 3 AND IS_TEMPLATE = 0 AND PROCESS_DID = ? )");	
			}

			stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            // The group switch is read again here, and it must give the same answer as the check
            // that built the SQL: the group query has six placeholders and the plain one has two.
            // Group order is pdid, user org, org root, once for the outer query and once for the
            // subquery.
            if(MAppProperties.getInstance().isGroupEnable()){ //如果集团版开关打开
            	//处理当前用户所在组织可见范围（比如：按统一标准部分发布）
            	String userOrgId = MFORMCONTEXT.getUser().getOrgId();//获取当前用户所在组织id
            	String orgRootId = MFSystemProperties.getInstance().getOrganizationTable().getDepParentIdDefault();//组织树根节点
            	stmt.setString(1, pdid);
            	stmt.setString(2, userOrgId);
            	stmt.setString(3, orgRootId);
            	stmt.setString(4, pdid);
            	stmt.setString(5, userOrgId);
            	stmt.setString(6, orgRootId);
            }else{
            	stmt.setString(1, pdid);
            	stmt.setString(2, pdid);
            }
            rset = stmt.executeQuery();
            
            String processtid = null;
            Date validFrom = null;
            Date validTo = null;
            Timestamp publishDate = null;
            
            // If several rows share the maximum publish date, the last row read wins. The validity
            // dates and publish date always come from that same row.
            while(rset.next()) {
            	processtid = rset.getString(1); 
            	validFrom = rset.getDate(2);
            	validTo = rset.getDate(3);
            	publishDate = rset.getTimestamp(4);
            }
            
            // A null id means the query matched no row, which is reported as TemplateNotExist, not
            // wrapped as a foundation error.
            if(processtid == null)
                throw new TemplateNotExist(" Template doesn't exist!");
            
            //如果业务专家设置了该模板有效期（表单有效开始/结束日期），如果当前不在有效期之内，则取此模板的前一个版本发布
            Date curDate = new Date(System.currentTimeMillis());
            // A version is skipped when the current time is outside its validity window. Either
            // date may be null, which leaves that side open. The replacement is the newest earlier
            // published version that has no validity dates at all.
            if((validFrom != null && validFrom.after(curDate)) || (validTo != null
            		&& validTo.before(curDate))){
            	processtid = getPTIDLessByPublishDate(pdid, publishDate, conn);
            }
            
            log.debug("get the latest process template, the ptid is:" + processtid);
            
            return processtid;
        } catch (SQLException e) {
            if (log.isDebugEnabled())
                e.printStackTrace();
            
            log.fatal("Unable to get lastest process for #" + pdid, e);
            throw new MFFoundationException(
                    "Unable to get latest process for #" + pdid);
        } finally {
            try {
                if (rset != null)
                    rset.close();
                if (stmt != null)
                    stmt.close(); 
            } catch (SQLException e) {
            	e.printStackTrace();
            }
        }
    }
    
//  如果当前已发布版本表单的有效开始/结束日期范围无效(业务专家设置的)，则得到此版本的前一个发布版本
    public String getPTIDLessByPublishDate(String pdid, Timestamp publishDate, Connection conn)
	    throws TemplateNotExist, MFFoundationException {
		
		if (log.isDebugEnabled())
	        log.debug("==get ProcessTempl for pdid#" + pdid + " and publishDate < " + publishDate);

		if (pdid == null)
			throw new MFFoundationException("pdid must not be null when get Process template");
		
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try{
			
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_TID FROM " + getSchema() + "WF_TMPL_PROCESS WHERE PH_PUBLICATION_STATUS = ? " +
					"AND PROCESS_DID = ? AND PUBLISH_DATE = ");
			// The subquery uses a strict "<" against the caller's publish date, so the current
			// version is never returned again. A null publish date matches no row and ends in
			// TemplateNotExist.
			sql.append(" ( SELECT MAX(PUBLISH_DATE) FROM " + getSchema() + "WF_TMPL_PROCESS WHERE PUBLISH_DATE < ? AND ");
			sql.append(" (PH_VALID_FROM IS NULL ) AND (PH_VALID_TO IS NULL ) AND PROCESS_DID = ? AND PH_PUBLICATION_STATUS = ? )");
			
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
	            sqlLog.debug(sql.toString());

			// Status 3 is bound as an int for both the outer query and the subquery.
			stmt.setInt(1, 3);
	        stmt.setString(2, pdid); 
	        stmt.setTimestamp(3, publishDate);
	        Date curDate = new java.sql.Date(System.currentTimeMillis());
	        stmt.setString(4, pdid);
	        stmt.setInt(5, 3);
	        
	        rset = stmt.executeQuery();
	        String ptid = null; 
	        while (rset.next()) {
	        	ptid = rset.getString(1);
	        }
	        if (ptid == null) {
	        	throw new TemplateNotExist(" Template doesn't exist!!");
	        }
			return ptid;
		}catch(SQLException e){
			log.fatal("Unable to get lastest process tid for #" + pdid, e);
	        throw new MFFoundationException(
	                "Unable to get latest process tid for #" + pdid);
		}finally{
			try{
				if (rset != null) {rset.close();}
	            if (stmt != null) {stmt.close();} 
			}catch(SQLException e){
				e.printStackTrace();
			}
			
		}
	}
    
    
    /**
     * True when at least one published version of the pdid exists, false when the count is zero.
     */
    public boolean isProcessTemplExist(String pdid, Connection conn)
    	throws MFFoundationException {
    	
    	if (log.isDebugEnabled())
    		log.debug("check ProcessTempl for pdid#" + pdid + " is exist or not");
    	PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
        	String sql = new StringBuilder("SELECT count(*)")
					.append(" FROM ").append(getSchema()).append("WF_TMPL_PROCESS WHERE PH_PUBLICATION_STATUS = ")
					.append("3").append(" AND ")
					.append(" PROCESS_DID = ? ").toString();
        	if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
        	
        	stmt = conn.prepareStatement(sql);
            stmt.setString(1, pdid);
            rset = stmt.executeQuery();
            // count(*) always returns exactly one row, so next() is not checked.
            rset.next();
            int row = rset.getInt(1);
            if(row < 1)
            	return false;
            	
        } catch (SQLException e) {
        	if (log.isDebugEnabled())
                e.printStackTrace();
        	
            log.fatal("Unable to check  lastest ProcessTempl for #" + pdid, e);
            throw new MFFoundationException(
                    "Unable to check latest ProcessTempl for #" + pdid);
        } finally {
            try {
            	if (rset != null)
                    rset.close();
                if (stmt != null)
                    stmt.close();  
            } catch (SQLException e) {
            	e.printStackTrace();
            }
        }
        return true;
    }
    
    public boolean isUnUsedPkgTmplByPtid(String pkgTid, Connection conn)
	throws MFFoundationException{
    	
	    if (log.isDebugEnabled()){
			log.debug("check all include process tmpl of current pkg not used in intance");
		}
		
		PreparedStatement stmt = null;
	    ResultSet rset = null;
	    PreparedStatement stmt2 = null;
	    ResultSet rset2 = null;
		try {
			
			String sql2 = new StringBuilder(" SELECT RH_PUB_STATUS FROM ")
						.append(getSchema()).append("WF_TMPL_PACKAGE WHERE PACKAGE_TID = ?").toString();
			stmt2 = conn.prepareStatement(sql2);
			if (sqlLog.isDebugEnabled()){
				sqlLog.debug(sql2.toString());
			}
			stmt2.setString(1, pkgTid);
			rset2 = stmt2.executeQuery();
			String status;
			// Any package row whose status string is not RELEASED makes the package count as
			// unused at once, before instances are checked. With no package row, the instance
			// count decides.
			while(rset2.next()){
				status = rset2.getString(1);
				if(!PublicationStatus.RELEASED.toString().equals(status)){
					return true;
				}
			}
			
			String sql = new StringBuilder("SELECT count(*)")
					.append(" FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE PACKAGE_TMPL_ID = ? ").toString();
			
			stmt = conn.prepareStatement(sql);
	        stmt.setString(1, pkgTid);
	        rset = stmt.executeQuery();
	        rset.next();
	        int row = rset.getInt(1);
	        // True only when no process instance refers to this package template id. Any instance
	        // gives false.
	        if(row < 1)
	            return true;
	        
		} catch (SQLException e) {
		    if (log.isDebugEnabled())
		        e.printStackTrace();
		 
		    log.fatal("Unable to check all include process tmpl of current pkg not used in intance", e);
		    throw new MFFoundationException(
		            "Unable to check all include process tmpl of current pkg not used in intance");
		} finally {
		    try {
		    	if (rset != null)
		            rset.close();
		        if (stmt != null)
		            stmt.close(); 
		        if(rset2 != null)
		        	rset2.close();
		        if(stmt2 != null)
		        	stmt2.close();
		    } catch (SQLException e) {
		    	e.printStackTrace();
		    }
		}
	    
		return false;
    }
    
    
    /**
     * True when no instance uses any published package version of this pdid. The status is bound
     * as the string "3" here.
     */
    public boolean isUnUsedPkgTmplOfPDID(String pdid, Connection conn)
    throws MFFoundationException{
    	
    	if (log.isDebugEnabled()){
			log.debug("check all include process tmpl of current pkg not used in intance");
		}
		
		PreparedStatement stmt = null;
        ResultSet rset = null;
		
		try {
			StringBuffer sqlBuffer = new StringBuffer();
			
			sqlBuffer.append("SELECT count(*)").append(" FROM ")
							.append(getSchema()).append("WF_INS_PROCESS WHERE PACKAGE_TMPL_ID IN ( ");
			sqlBuffer.append(" SELECT PACKAGE_TID FROM ").append(getSchema())
					.append("WF_TMPL_PACKAGE WHERE PACKAGE_DID =? AND RH_PUB_STATUS= ? ");
			sqlBuffer.append(" ) ");
			stmt = conn.prepareStatement(sqlBuffer.toString());
			stmt.setString(1, pdid);
	        stmt.setString(2, "3");
	        rset = stmt.executeQuery();
	        rset.next();
	        int row = rset.getInt(1);
	        if(row < 1)
	            return true;
	        
		} catch (SQLException e) {
		    e.printStackTrace();
		 
		    log.fatal("Unable to check all include process tmpl of current pkg not used in intance", e);
		    throw new MFFoundationException(
		            "Unable to check all include process tmpl of current pkg not used in intance");
		} finally {
		    try {
		    	if (rset != null)
		            rset.close();
		        if (stmt != null)
		            stmt.close(); 
		    } catch (SQLException e) {
		    	e.printStackTrace();
		    }
		}
	    
		return false;
    }
    
    /**
     * Same check as isUnUsedPkgTmplOfPDID, for several pdids in one query.
     */
    public boolean isUnUsedPkgTmplOfPDIDs(Set pdids, Connection conn)
    throws MFFoundationException{
    	
    	if (log.isDebugEnabled()){
			log.debug("check all include process tmpl of current pkg not used in intance");
		}
		
		PreparedStatement stmt = null;
        ResultSet rset = null;
		
		try {
			StringBuffer sqlBuffer = new StringBuffer();
			
			sqlBuffer.append("SELECT count(*)").append(" FROM ")
							.append(getSchema()).append("WF_INS_PROCESS WHERE PACKAGE_TMPL_ID IN ( ");
			sqlBuffer.append(" SELECT PACKAGE_TID FROM ").append(getSchema())
					.append("WF_TMPL_PACKAGE WHERE RH_PUB_STATUS= ? AND ( ");
			// One "PACKAGE_DID = ?" is added per set entry. The status takes parameter 1 and the
			// pdids follow from 2 in iterator order; for three pdids they bind to 2, 3 and 4.
			for(int i = 0;i<pdids.size();i++){
				if(i>0){
					sqlBuffer.append(" OR ");
				}
				sqlBuffer.append(" PACKAGE_DID =? ");
			}
			
			sqlBuffer.append(" ) ");
			stmt = conn.prepareStatement(sqlBuffer.toString());
			stmt.setInt(1, 3);
			int i =1;
			Iterator iter = pdids.iterator();
			while(iter.hasNext()){
				String pdid = (String)iter.next();
				i++;
				stmt.setString(i, pdid);
			}
	        rset = stmt.executeQuery();
	        rset.next();
	        int row = rset.getInt(1);
	        if(row < 1)
	            return true;
	        
		} catch (SQLException e) {
		    if (log.isDebugEnabled())
		        e.printStackTrace();
		 
		    log.fatal("Unable to check all include process tmpl of current pkg not used in intance", e);
		    throw new MFFoundationException(
		            "Unable to check all include process tmpl of current pkg not used in intance");
		} finally {
		    try {
		    	if (rset != null)
		            rset.close();
		        if (stmt != null)
		            stmt.close(); 
		    } catch (SQLException e) {
		    	e.printStackTrace();
		    }
		}
	    
		return false;
    }
    
    public ProcessTemplate getProcessTemplateById(String ptid, MFUser user, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled())
	        log.debug("get ProcessTempl for process tid#" + ptid);

		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			
			StringBuffer sql = new StringBuffer();
				
            sql.append("SELECT PROCESS_TID, PROCESS_DID,PROCESS_NAME,PH_DESCRIPTION,");
			sql.append("IS_PH_TRUE,PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,");
			sql.append("PH_VALID_FROM,PH_VALID_TO,PH_DURATION_UNIT,IS_TE_TRUE,");
			sql.append("PH_TE_WAITING_TIME,PH_TE_DURATION,PH_TE_WORKING_TIME,");
			sql.append("IS_RH_TRUE,RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,");
			sql.append("RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,");
			sql.append("INITIAL_ACTIVITY_TID,INITIAL_ACTIVITY_DID,START_ACTIVITY_TID,START_ACTIVITY_DID,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,PACKAGE_TID, TOTAL_VERSION_NUM,DESC_EXPRESSION,PUBLISH_DATE, "); 
			sql.append("IS_KEEP_TASKS,IS_INCLUDE_START,DEADLINE_ID ");
			sql.append("FROM ").append(getSchema()).append("WF_TMPL_PROCESS WHERE PROCESS_TID = ? ");
			
			stmt = conn.prepareStatement(sql.toString());
	        if (sqlLog.isDebugEnabled())
	            sqlLog.debug(sql.toString());
	
	        stmt.setString(1, ptid);
	        rset = stmt.executeQuery();
	        
	        ProcessTemplateVO process = null;
	        // Only the first matching row is read. The whole row goes to
	        // getProcessTemplProxyFromResult, so this select list must supply every column it
	        // reads.
	        if (rset.next()) {
				process = (ProcessTemplateVO) getProcessTemplProxyFromResult(rset, conn);
			}
			if(process == null)
			 	throw new TemplateNotExist("Unable to get process template for id#" + ptid 
			 								+ ", " +
			 								"the process template is not exist or has not permmision");
	
			
			// Runs only after the null check, so it never receives a missing template.
			getProcessReleInfo(process,conn);

			return (ProcessTemplate)process;
		
		} catch (SQLException e) {
            log.fatal("Unable to get process template for id#" + ptid, e);
            throw new MFFoundationException(
                    "Unable to get process template for id#" + ptid);
        } finally {
            try {
            	if (rset != null)
                    rset.close();
                if (stmt != null)
                    stmt.close();  
            } catch (SQLException e) {
            	e.printStackTrace();
            }
        }
	}
    
    


}

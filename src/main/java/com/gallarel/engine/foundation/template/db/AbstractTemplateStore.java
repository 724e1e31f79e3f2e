/*
 * Loads workflow template definitions from the WF_TMPL_* tables over JDBC and maps their rows into
 * the template object model. It also deletes packages together with all their dependent rows,
 * switches package check-out and publication state, and builds SQL criteria fragments for
 * participant checks. Each method that runs a statement takes its Connection from the caller and
 * never commits, rolls back or closes it, so the caller owns the transaction. A full load has two
 * stages. First a header query is mapped by getProcessTemplProxyFromResult,
 * getProcessTemplFromResult or getActivityByResultSet2. Then getProcessReleInfo, or the second
 * half of getActivityByResultSet2, calls the per-table loaders that fill the object's lists.
 * Shared state is limited to two static loggers and a few static int constants, and table names
 * get their schema prefix from getSchema on each call.
 */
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

import com.gallarel.form.api.MFormContext;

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
import java.util.ArrayList;
import java.util.List;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.participant.ParticipantType;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import java.util.Map;
import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.BasicCondition;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ace.ConditionType;
import com.gallarel.template.object.activity.ActivityType;
import com.gallarel.template.object.activity.BlockActivity;
import com.gallarel.template.object.activity.ComponentType;
import com.gallarel.template.object.activity.ExecutionType;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.activity.MultiActInsInfo;
import com.gallarel.template.object.activity.NoImplementation;
import com.gallarel.template.object.activity.PullTaskType;
import com.gallarel.template.object.activity.PushTaskType;
import com.gallarel.template.object.activity.Route;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.activity.TaskCreationType;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.activity.ToolType;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.JoinType;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.SplitType;
import com.gallarel.template.object.transition.TransitionRestriction;
import com.gallarel.template.object.util.BasicDuration;
import java.util.HashMap;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.ace.ValueFromType;
import com.gallarel.template.object.activity.ActivityAssignment;
import com.gallarel.template.object.resource.DeadLineType;
import com.gallarel.template.object.resource.DurationUnitType;
import com.gallarel.template.object.resource.DurationValueType;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.NotifyInfo;
import com.gallarel.template.object.resource.ReceipientType;
import com.gallarel.template.object.resource.TimeOutPolicy;
import com.gallarel.template.object.resource.TransactionType;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.application.ApplicationType;
import com.gallarel.template.object.application.BasicApplication;
import com.gallarel.template.object.resource.QueueType;
import com.gallarel.template.object.transition.BasicTransition;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionReference;
import com.gallarel.api.template.process.DurationUnit;
import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.ActualParameterType;
import com.gallarel.template.object.datafield.BasicType;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.datafield.DataType;
import com.gallarel.template.object.datafield.DeclaredType;
import com.gallarel.template.object.datafield.Type;
import com.gallarel.template.object.process.BasicProcessHeader;
import com.gallarel.template.object.util.BasicTimeEstimation;
import com.gallarel.template.object.PackageHeader;
import com.gallarel.template.object.Script;
import com.gallarel.template.object.datafield.SchemaElement;
import com.gallarel.template.object.datafield.SchemaType;
import com.gallarel.template.object.datafield.TypeDeclaration;
import com.gallarel.template.object.resource.OrienType;
import com.gallarel.template.object.resource.ProcessAdminInfo;
import com.gallarel.template.object.resource.Swimline;
import com.gallarel.engine.foundation.domain.ActivityTmplVO;
import com.gallarel.template.object.transition.Position;
import java.util.HashSet;
import com.gallarel.engine.foundation.domain.AuthItemInfo;
import com.gallarel.engine.foundation.domain.PkgTemplateKeyInfoVO;
import com.gallarel.engine.foundation.domain.ProcessCatalog;
import com.gallarel.template.object.WorkflowPackage;

public  class AbstractTemplateStore  {
    /**
     * Two named loggers shared by all instances. log receives progress and failure messages.
     * sqlLog receives statement text, and most statements are logged to it only after an
     * isDebugEnabled check, so SQL tracing can be switched on apart from the rest.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * Returns the configured schema followed by a dot so that callers can write getSchema() +
     * "WF_TMPL_PROCESS". For a schema "FLOW" that gives FLOW.WF_TMPL_PROCESS. A null or blank
     * schema gives an empty prefix, leaving table names unqualified. The value is read from
     * MFSystemProperties on every call, not cached.
     */
    protected String getSchema() {
    	String schema =  MFSystemProperties.getInstance().getSchema();
    	if(schema != null && schema.trim().length() > 0){
    		return schema + ".";
    	}
    	return "";
    }
	

    /**
     * Resolves a process definition id to the template id an instance should use. When the thread
     * context marks a business flow, ProcessService decides from the business type and department
     * id, and the database query is skipped. Otherwise the row with PH_PUBLICATION_STATUS 3,
     * IS_TEMPLATE 0 and the newest PUBLISH_DATE is chosen. If the current time falls outside that
     * row's valid-from/valid-to window, the method steps back to getPTIDLessByPublishDate. A null
     * pdid is rejected with MFFoundationException, and no matching row gives TemplateNotExist.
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
        if(isBizType){
        	String bizType = WFThreadContext.getBizType();
        	String depId = WFThreadContext.getDepId();
        	// The ProcessService bean is looked up from the Spring application context on each
        	// business-flow call, and this path never uses conn.
        	ProcessService processService = SpringContextHolder.getApplicationContext().getBean(ProcessService.class);
        	String ptid = processService.getBusinessPtid(bizType, depId, pdid);
        	// A null or blank ptid from the business lookup counts as failure. It throws
        	// MFFoundationException naming bizType and depId instead of falling through to the
        	// publish-date query.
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
			// The outer query and the MAX(PUBLISH_DATE) subquery carry the same filters, so the
			// row returned is the newest one within exactly the scope the outer WHERE allows. With
			// the group switch off, that scope is status 3, IS_TEMPLATE 0 and the given pdid.
			sql.append("SELECT PROCESS_TID,PH_VALID_FROM,PH_VALID_TO,PUBLISH_DATE " +
					"FROM " + getSchema() +"WF_TMPL_PROCESS WHERE ");
			
			// With the group edition switch on, both the outer query and the subquery also require
			// PH_COUNTRY_KEY to equal either the current user's organisation id or the
			// organisation root id. That adds four placeholders to the statement.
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

            // Bind order must follow the placeholders. With the group switch on, pdid, the user's
            // org id and the root id are bound twice in that order, six values in all, outer query
            // first and subquery second. Otherwise pdid alone is bound at positions one and two.
            // The switch is read both when building and when binding, so it must give the same
            // answer both times.
            if(MAppProperties.getInstance().isGroupEnable()){ //如果集团版开关打开
            	//处理当前用户所在组织可见范围（比如：按统一标准部分发布）
            	String userOrgId = MFormContext.getUser().getOrgId();//获取当前用户所在组织id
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
            
            // If several rows share the maximum publish date, the loop leaves the values of the
            // last row read. The order of tied rows is whatever the database returns.
            while(rset.next()) {
            	processtid = rset.getString(1); 
            	validFrom = rset.getDate(2);
            	validTo = rset.getDate(3);
            	publishDate = rset.getTimestamp(4);
            }
            
            // processtid is still null only when no row matched, and that case is reported as
            // TemplateNotExist rather than MFFoundationException.
            if(processtid == null)
                throw new TemplateNotExist(" Template doesn't exist!");
            
            //如果业务专家设置了该模板有效期（表单有效开始/结束日期），如果当前不在有效期之内，则取此模板的前一个版本发布
            Date curDate = new Date(System.currentTimeMillis());
            // Window check: if PH_VALID_FROM is later than now, or PH_VALID_TO is earlier than
            // now, this version is not in force and an earlier one is looked up by publish date. A
            // null bound on either side counts as open, so a row with both bounds null is always
            // accepted.
            if((validFrom != null && validFrom.after(curDate)) || (validTo != null
            		&& validTo.before(curDate))){
            	// The fallback throws TemplateNotExist when no earlier version qualifies. So a
            	// version outside its window with no usable predecessor gives no ptid at all.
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
		
		// Finds the version of pdid published most recently before publishDate among versions
		// whose PH_VALID_FROM and PH_VALID_TO are both null. Example: versions published at t1 <
		// t2 < t3, where t3 is out of its window. Called with t3's date, the subquery's maximum is
		// t2 if t2 has no window, or t1 if only t1 qualifies.
		if (log.isDebugEnabled())
	        log.debug("==get ProcessTempl for pdid#" + pdid + " and publishDate < " + publishDate);

		if (pdid == null)
			throw new MFFoundationException("pdid must not be null when get Process template");
		
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try{
			
			StringBuffer sql = new StringBuffer();
			// Placeholders are bound in SQL order: status, pdid, publishDate, pdid, status. The
			// subquery keeps only dates strictly before publishDate. A null publishDate compares
			// as unknown in SQL, so nothing matches and TemplateNotExist follows.
			sql.append("SELECT PROCESS_TID FROM " + getSchema() + "WF_TMPL_PROCESS WHERE PH_PUBLICATION_STATUS = ? " +
					"AND PROCESS_DID = ? AND PUBLISH_DATE = ");
			sql.append(" ( SELECT MAX(PUBLISH_DATE) FROM " + getSchema() + "WF_TMPL_PROCESS WHERE PUBLISH_DATE < ? AND ");
			sql.append(" (PH_VALID_FROM IS NULL ) AND (PH_VALID_TO IS NULL ) AND PROCESS_DID = ? AND PH_PUBLICATION_STATUS = ? )");
			
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
	            sqlLog.debug(sql.toString());

			stmt.setInt(1, PublicationStatus.RELEASED_TYPE);
	        stmt.setString(2, pdid); 
	        stmt.setTimestamp(3, publishDate);
	        stmt.setString(4, pdid);
	        stmt.setInt(5, PublicationStatus.RELEASED_TYPE);
	        
	        rset = stmt.executeQuery();
	        String ptid = null; 
	        // If several rows carry the same maximum date, ptid keeps the last one read.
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
     * Reports whether pdid has at least one WF_TMPL_PROCESS row with publication status 3,
     * counting template and non-template rows alike. A zero count returns false. Any other count
     * falls out of the try and returns true.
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
            // A COUNT(*) query always yields exactly one row, so this next() needs no check.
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
    
    /**
     * Decides whether a package version may be treated as unused. If any WF_TMPL_PACKAGE row for
     * the tid has a publication status other than the RELEASED string, the answer is true at once.
     * Otherwise WF_INS_PROCESS is counted for instances whose PACKAGE_TMPL_ID is the tid, and zero
     * instances also gives true. A released package with one or more instances gives false. A tid
     * with no package row skips the first check and is judged by the instance count alone.
     */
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
			// RH_PUB_STATUS is stored as text in this table, so it is compared with
			// PublicationStatus.RELEASED.toString(). A null status also differs from that string
			// and so returns true.
			while(rset2.next()){
				status = rset2.getString(1);
				if(!PublicationStatus.RELEASED.toString().equals(status)){
					return true;
				}
			}
			
			// Reached only when every package row read shows the RELEASED status, or when the tid
			// has no package row.
			String sql = new StringBuilder("SELECT count(*)")
					.append(" FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE PACKAGE_TMPL_ID = ? ").toString();
			
			stmt = conn.prepareStatement(sql);
	        stmt.setString(1, pkgTid);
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
		        if(rset2 != null)
		        	rset2.close();
		        if(stmt2 != null)
		        	stmt2.close();
		    } catch (SQLException e) {
		    	e.printStackTrace();
		    }
		}
	    
		// Reached only when the instance count is one or more.
		return false;
    }
    
    
    /**
     * True when no instance uses any published package version of this pdid. The status is bound
     * as the RELEASED status name here.
     */
    public boolean isUnUsedPkgTmplOfPDID(String pdid, Connection conn)
    throws MFFoundationException{
    	
    	if (log.isDebugEnabled()){
			log.debug("check all include process tmpl of current pkg not used in intance");
		}
		
		PreparedStatement stmt = null;
        ResultSet rset = null;
		
		try {
			// A single count of instances whose package tid is any released version of pdid, found
			// through the IN subquery on WF_TMPL_PACKAGE. Both placeholders are bound in SQL
			// order: pdid first, then the status string.
			StringBuffer sqlBuffer = new StringBuffer();
			
			sqlBuffer.append("SELECT count(*)").append(" FROM ")
							.append(getSchema()).append("WF_INS_PROCESS WHERE PACKAGE_TMPL_ID IN ( ");
			sqlBuffer.append(" SELECT PACKAGE_TID FROM ").append(getSchema())
					.append("WF_TMPL_PACKAGE WHERE PACKAGE_DID =? AND RH_PUB_STATUS= ? ");
			sqlBuffer.append(" ) ");
			stmt = conn.prepareStatement(sqlBuffer.toString());
			stmt.setString(1, pdid);
	        stmt.setString(2, PublicationStatus.RELEASED.toString());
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
     * Same check as isUnUsedPkgTmplOfPDID, but for a set of pdids. It returns true when no
     * instance uses a released package version of any of them. The set must hold Strings, since
     * each element is cast when bound.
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
			// One PACKAGE_DID placeholder is emitted per element, joined by OR inside the
			// parentheses. For a set of three, the clause after the status placeholder reads (
			// PACKAGE_DID =? OR PACKAGE_DID =? OR PACKAGE_DID =? ).
			for(int i = 0;i<pdids.size();i++){
				if(i>0){
					sqlBuffer.append(" OR ");
				}
				sqlBuffer.append(" PACKAGE_DID =? ");
			}
			
			sqlBuffer.append(" ) ) ");
			stmt = conn.prepareStatement(sqlBuffer.toString());
			stmt.setString(1, PublicationStatus.RELEASED.toString());
			// Position 1 holds the status, so the counter starts at 1 and is incremented before
			// each bind. The set's elements therefore land at positions 2, 3 and so on, in
			// iterator order. This loop and the one that built the SQL both walk the same set,
			// which keeps placeholder and value counts equal.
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
    
    /**
     * Loads one process template by its tid. It maps the header row first and then all related
     * data through getProcessReleInfo. A missing row raises TemplateNotExist, and SQL failures
     * become MFFoundationException.
     */
    public ProcessTemplate getProcessTemplateById(String ptid, MFUser user, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled())
	        log.debug("get ProcessTempl for process tid#" + ptid);

		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			
			StringBuffer sql = new StringBuffer();
				
            sql.append("SELECT PROCESS_TID, PROCESS_DID,PROCESS_NAME,PROCESS_DESCRIPTION,");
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
	        // getProcessTemplProxyFromResult reads the current row without moving the cursor, so
	        // next() must be called here first. Only the first matching row is mapped.
	        if (rset.next()) {
				process = (ProcessTemplateVO) getProcessTemplProxyFromResult(rset, conn);
			}
			// A TemplateNotExist thrown here is not a SQLException, so it reaches the caller as
			// is, and finally still closes the statement.
			if(process == null)
			 	throw new TemplateNotExist("Unable to get process template for id#" + ptid 
			 								+ ", " +
			 								"the process template is not exist or has not permmision");
	
			
			// The related lists, attributes, applications, deadline and user-defined values are
			// loaded on the same connection with further statements. The header row has already
			// been copied, so nothing more is read from rset.
			getProcessReleInfo(process,conn);

			return process;
		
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
    
    




    // Removes an unreleased workflow package and its dependent template rows by package tid.
    public void deletePackageByPtid(String pkgtid, Connection conn)
            throws MFFoundationException {

        // Every statement below binds the same tid, whether the column is PACKAGE_TID, PROCESS_TID
        // or PTID. The code thus treats a package's process rows as sharing the package tid, as
        // deletePackageByPdid also does with its PROCESS_TID IN (SELECT PACKAGE_TID ...)
        // subqueries. No commit or rollback is issued, so whether the deletions act as one unit
        // depends on the caller's transaction.
        if (log.isDebugEnabled())  {
            log.debug("delete un released pakcage by tid#" + pkgtid);
        }
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();

            // The package row goes first. Unlike deletePackageByPdid, the later statements here
            // match the tid directly and do not need this row to find their targets.
            sql.append(" DELETE FROM " + getSchema() + "WF_TMPL_PACKAGE WHERE PACKAGE_TID = ? ");
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt = conn.prepareStatement(sql.toString());

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            // Deadlines linked through WF_TMPL_PROCESS are deleted before the process rows below,
            // because the subquery finds them through those rows.
            String sqlStr = " DELETE FROM " + getSchema()
                    + "WF_TMPL_DEADLINE WHERE DEADLINE_ID IN (SELECT DEADLINE_ID FROM "
                    + getSchema()
                    + "WF_TMPL_PROCESS WHERE PROCESS_TID=?) ";
            // One PreparedStatement variable is reused for the whole sequence. The previous
            // statement is closed before each new prepare, and the finally block closes whichever
            // statement is open when the sequence ends or fails.
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();


            // Activity deadlines must go before WF_TMPL_ACTIVITY is emptied below, because the
            // subquery looks them up through the activity rows.
            sqlStr = " DELETE FROM " + getSchema()
                    + "WF_TMPL_DEADLINE WHERE DEADLINE_ID IN (SELECT DEADLINE_ID FROM "
                    + getSchema()
                    + "WF_TMPL_ACTIVITY WHERE PROCESS_TID=?) ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();


            // The process row is removed only after the process deadline above, because that
            // delete reached its DEADLINE_ID through this row.
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_PROCESS WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            // Transition rows are deleted by process tid here. Their points are reached below
            // through the activities' transition references, not through this table.
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_TRANSITION WHERE PROCESS_TID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
            // Transition points go first: the subquery reaches them through WF_TMPL_TRANSITIONREF
            // and WF_TMPL_ACTIVITY, which are emptied below.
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


            // Activities are deleted only after the three statements whose subqueries pass through
            // WF_TMPL_ACTIVITY: activity deadlines, transition points and transition references.
            // Running this earlier would make those subqueries find nothing and leave their rows
            // behind.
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
            // WF_TMPL_EXTRS is cleared twice, here by PACKAGE_TID and further down by PROCESS_TID,
            // so extended attributes keyed either way are removed.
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

            // User-defined extended values are keyed by a PTID column, which is bound with the
            // same tid.
            sqlStr = " DELETE FROM " + getSchema() + "WF_TMPL_UD_EX_VALUE WHERE PTID = ? ";
            stmt.close();
            stmt = conn.prepareStatement(sqlStr);

            stmt.setString(1, pkgtid);

            stmt.executeUpdate();
        } catch (SQLException e) {
            // Any SQL failure stops the sequence at that statement and is reported as
            // MFFoundationException. Statements that already ran are not undone here.
            e.printStackTrace();
            log.fatal("Unable to delete un released pakcage by tid#" + pkgtid, e);
            throw new MFFoundationException("Unable to delete un released pakcage by tid#" + pkgtid);
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }



    /**
	 * delete package by package did,cacade to all the element in the package, just delete the
	 * all realtion data
	 * 
	 * @param pkgdid the package's did
	 * @throws MFFoundationException
	 */
	public void deletePackageByPdid(String pkgdid, Connection conn) throws MFFoundationException {
		// Deletes every version of a package, found by its did, together with all dependent
		// template rows. Each statement finds its rows through a subquery on WF_TMPL_PACKAGE by
		// PACKAGE_DID, so the package rows must survive until the final statement. Rows reached
		// through other dependent rows (deadlines, transition points and references) are deleted
		// before the process and activity rows their subqueries pass through. As in
		// deletePackageByPtid, no commit or rollback happens here.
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
			// Process deadlines are found through WF_TMPL_PROCESS rows whose PROCESS_TID equals a
			// package tid of this did, so this statement must come before the process delete.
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
			// This subquery goes three levels deep: package, then activity, then transition
			// reference, then point. It must therefore run before the reference and activity
			// deletes that follow.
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
			// User-defined extended values are matched on PTID against the package tids of this
			// did, which is why they go before the package rows.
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
			
			// The package rows go last because every statement above finds its targets through
			// them. The StringBuffer sql is used only for this final statement.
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
		// Returns every process row with IS_TEMPLATE 0 whose publication status equals
		// PublicationStatus.RELEASED_TYPE. Each row is mapped to a ProcessTemplateVO with header
		// fields only. getProcessReleInfo is not called, so related lists such as data fields and
		// parameters stay empty. No matching rows gives an empty list.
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
			stmt.setInt(1, PublicationStatus.RELEASED_TYPE);
			rset = stmt.executeQuery();
			// The cursor is advanced here because getProcessTemplProxyFromResult maps only the
			// current row.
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
		// Runs the shared process SELECT with caller-supplied SQL text and binds no values. filter
		// is placed after WHERE when it is not blank. sortFilter is appended directly after it, so
		// it must start with its own space, as in " ORDER BY PROCESS_NAME". Rows are mapped
		// header-only, as in getProcessTemplates.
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
            // A null or blank filter leaves the statement without a WHERE, so every
            // WF_TMPL_PROCESS row is returned, template rows included.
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



    /**
     * Type code passed to getActualParameters to select parameters by PROCESS_TID. Any other
     * value, such as ACTIVITY, selects by ACTIVITY_TID.
     */
    private static int PROCESS = 2;

    /**
     * Fills a process whose header fields are already set with everything stored in other tables,
     * all keyed by its PTID. That covers extended attributes, data fields, input and output actual
     * parameters, administrators, escalation actions, notifications, swimlanes, the package's
     * applications, the deadline and user-defined values. In WF_TMPL_ACTION, WF_TMPL_NOTIFY and
     * WF_TMPL_SWIMLINE, the process-level rows are the ones whose activity or activity-set column
     * holds "0", which is why "0" is passed for those arguments.
     */
    private void getProcessReleInfo(WorkflowProcess process, Connection conn) throws SQLException {
        // 获取流程附加属性
        ExAttributesEle exEles = getTmplExAttrs(process.getPTID(), "0", conn);
        process.setExAttributesEle(exEles);
        // 获取流程数据字段属性
        getDataFields(process.getPTID(), process.getDataFields(), conn);
        // 获取流程参数属性 (1 = input, 2 = output)
        getActualParameters(process.getPTID(), PROCESS, ActualParameterType.IN_TYPE, process.getInputActualParamers(), conn);
        // Both calls read the same table and differ only in the IN_OUT_MODE value bound, so
        // results land in the separate input and output lists.
        getActualParameters(process.getPTID(), PROCESS, ActualParameterType.OUT_TYPE, process.getOutputActualParamers(), conn);
        // 获取流程管理员相关属性
        getProcessAdmins(process.getPTID(), process.getAdministrators(), conn);
        // 获取流程升级动作相关属性
        getEscalationActions(process.getPTID(), "0", process.getEscalationActions(), conn);
        // 获取流程通知相关属性
        getNotifyInfos(process.getPTID(), "0", process.getNotifyInfos(), conn);
        // 获取泳道信息
        getSwimlines(process.getPTID(), "0", process.getSwimlines(), conn);
        
        // 获取流程定义的软件
        List apps = this.getApplicationTmpls(process.getPackageTID(), conn);
        // Applications are keyed by the package tid, not the process tid, so every process of one
        // package receives the same set of applications.
        process.setApplications(apps);
        
        // 获取DeadLineInfo
        if (process.getDeadLineId() != null && process.getDeadLineId().trim().length() > 0) {
            // The deadline is loaded only for a non-blank DEADLINE_ID. A null or blank id leaves
            // the process's deadline info unset.
            DeadLineInfo deadLineInfo = this.getDeadLineInfo(process.getDeadLineId(), conn);
            process.setDeadLineInfo(deadLineInfo);
        }
        
        // user defined
        Map values = getUserDefinedExValueMap(process.getPTID(), process.getPTID(), "process", conn);
        
        // User-defined values for a process are stored with its ptid as both PTID and TID and with
        // type "process".
        process.setUserDefinedExValueMap(values);

    }

    /**
     * Loads one process template by tid through getProcessTemplFromResult, which reads every
     * header column regardless of the IS_*_TRUE flags. It then adds related data with
     * getProcessReleInfo. No row gives TemplateNotExist, and SQL errors become
     * MFFoundationException.
     */
    public WorkflowProcess getProcessTempl(String ptid, Connection conn)
            throws TemplateNotExist, MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get ProcessTempl for ptid#" + ptid);
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(
                    "SELECT PROCESS_TID, PROCESS_DID,PROCESS_NAME,PROCESS_DESCRIPTION,");
            sql.append(
                    "IS_PH_TRUE,PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,");
            sql.append(
                    "PH_VALID_FROM,PH_VALID_TO,PH_DURATION_UNIT,IS_TE_TRUE,");
            sql.append(
                    "PH_TE_WAITING_TIME,PH_TE_DURATION,PH_TE_WORKING_TIME,");
            sql.append(
                    "IS_RH_TRUE,RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,");
            sql.append(
                    "RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,");
            sql.append(
                    "INITIAL_ACTIVITY_TID,INITIAL_ACTIVITY_DID,START_ACTIVITY_TID,START_ACTIVITY_DID,INPUT_STRUCT_DID,");
            sql.append("OUTPUT_STRUCT_DID,PACKAGE_TID,TOTAL_VERSION_NUM,DESC_EXPRESSION,PUBLISH_DATE, ");
            sql.append("IS_KEEP_TASKS,IS_INCLUDE_START,DEADLINE_ID ");
            sql.append("FROM ").append(getSchema()).append(
                    "WF_TMPL_PROCESS WHERE PROCESS_TID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, ptid);
            rset = stmt.executeQuery();
            // getProcessTemplFromResult advances the cursor itself and returns null for an empty
            // result.
            WorkflowProcess process = getProcessTemplFromResult(rset, conn);

            if (process == null)
                throw new TemplateNotExist(
                        "Unable to find process for #"
                                + ptid
                                + ", the process doesnt' exist");

            // Related data is loaded only after the null check, so a missing process never reaches
            // getProcessReleInfo.
            getProcessReleInfo(process, conn);

            return process;
        } catch (SQLException e) {
            log.fatal("Unable to find process for #" + ptid, e);
            throw new MFFoundationException("Unable to find process for #"
                    + ptid);
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads the activity with did adid inside process ptid, with its implementation, parameters,
     * assignments, deadline, escalations, notifications, multi-instance settings and user-defined
     * values, all through getActivityByResultSet2. No matching row returns null rather than
     * throwing.
     */
    public Activity getActivityTempl(String ptid, String adid,
            Connection conn) throws TemplateNotExist, MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get activity for ptid#" + ptid + ",adid#" + adid);
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(
                    "SELECT PACKAGE_TID, PROCESS_TID, BLOCK_TID, BLOCK_DID, ACTIVITY_TID, ACTIVITY_DID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,");
            sql.append("LIMIT2, START_MODE, FINISH_MODE, PRIORITY,");
            sql.append(
                    "ICON, DOCUMENTATION, ACTIVITY_TYPE, IS_START,IS_START_BY_CREATOR,");
            sql.append(
                    "IS_END, ACTIVITY_REF_DID, BLOCK_INITIAL_DID,BLOCK_INITIAL_TID,");
            sql.append(
                    " TOOL_DID, ASSIST_DID,VIEW_DID, TOOL_DESCRIPTION,IMPLEMENTATION_TYPE, TOOL_TID, ");
            sql.append("TOOL_TYPE, SUBFLOW_DID, SUBFLOW_TID,SUBFLOW_NAME,");
            sql.append(
                    "SUBFLOW_EXECUTION, IS_SI_TRUE, SI_COST,");
            sql.append("SI_DUARATION, IS_TIMEESTIMATION_TURE,");
            sql.append(
                    "SI_INSTANTIATION, SI_WAITING_TIME, SI_WORKING_TIME,");
            sql.append(
                    "IS_TRANSITIONREF_TRUE, TRANSITIONREF_NAME, TRANSITIONREF_TYPE, ");
            sql.append("INPUT_STRUCT_DID, OUTPUT_STRUCT_DID, DESC_EXPRESSION, ");
            sql.append(" IS_KEEP_TASKS,ASSIGN_TYPE,PULL_TYPE,PUSH_TYPE, ");
            sql.append(
                    "IS_SIGNLE_ACT_INS,PROGRAM_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID, ");
            sql.append(
                    " PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE, ");
            sql.append(
                    " IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,AUTH_ITEM_ID,AUTH_ITEM_NAME,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ");
            sql.append(" FROM ").append(getSchema()).append("WF_TMPL_ACTIVITY WHERE PROCESS_TID=? AND  ACTIVITY_DID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, ptid);
            stmt.setString(2, adid);

            rset = stmt.executeQuery();
            Activity activity = getActivityByResultSet2(rset, conn);

            // Closing and nulling here lets the finally block see null on the success path and
            // skip a second close.
            if (rset != null) {
                rset.close();
            }
            rset = null;
            if (stmt != null) {
                stmt.close();
            }
            stmt = null;

            return activity;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get activity for ptid#" + ptid + ",adid#"
                    + adid, e);
            throw new MFFoundationException("Unable to get activity for ptid#"
                    + ptid + ",adid#" + adid);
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

    /**
     * Same load as the ptid/adid overload, but keyed by the activity's template id alone. Its
     * SELECT list must stay column-for-column identical to the other overload, because both feed
     * getActivityByResultSet2.
     */
    public Activity getActivityTempl(String atid, Connection conn)
            throws TemplateNotExist, MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get activity for atid#" + atid);
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(
                    "SELECT PACKAGE_TID, PROCESS_TID, BLOCK_TID,BLOCK_DID,ACTIVITY_TID, ACTIVITY_DID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,");
            sql.append("LIMIT2, START_MODE, FINISH_MODE, PRIORITY,");
            sql.append(
                    "ICON, DOCUMENTATION, ACTIVITY_TYPE, IS_START,IS_START_BY_CREATOR,");
            sql.append(
                    "IS_END, ACTIVITY_REF_DID, BLOCK_INITIAL_DID,BLOCK_INITIAL_TID,");
            sql.append(
                    " TOOL_DID, ASSIST_DID,VIEW_DID, TOOL_DESCRIPTION,IMPLEMENTATION_TYPE, TOOL_TID, ");
            sql.append("TOOL_TYPE, SUBFLOW_DID, SUBFLOW_TID,SUBFLOW_NAME,");
            sql.append(
                    "SUBFLOW_EXECUTION, IS_SI_TRUE, SI_COST,");
            sql.append("SI_DUARATION, IS_TIMEESTIMATION_TURE,");
            sql.append(
                    "SI_INSTANTIATION, SI_WAITING_TIME, SI_WORKING_TIME,");
            sql.append(
                    "IS_TRANSITIONREF_TRUE, TRANSITIONREF_NAME, TRANSITIONREF_TYPE, ");

            sql.append("INPUT_STRUCT_DID, OUTPUT_STRUCT_DID, DESC_EXPRESSION, ");
            sql.append(" IS_KEEP_TASKS,ASSIGN_TYPE,PULL_TYPE,PUSH_TYPE, ");
            sql.append(
                    "IS_SIGNLE_ACT_INS,PROGRAM_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID, ");
            sql.append(
                    " PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE, ");
            sql.append(
                    " IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,AUTH_ITEM_ID,AUTH_ITEM_NAME,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ");
            sql.append(" FROM ").append(getSchema()).append("WF_TMPL_ACTIVITY WHERE ACTIVITY_TID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            stmt.setString(1, atid);

            rset = stmt.executeQuery();

            Activity activity = getActivityByResultSet2(rset, conn);
            if (rset != null) {
                rset.close();
            }
            rset = null;
            if (stmt != null) {
                stmt.close();
            }
            stmt = null;
            return activity;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get activity for atid#" + atid, e);
            throw new MFFoundationException("Unable to get activity for atid#"
                    + atid);
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }

            } catch (SQLException e) {

                e.printStackTrace();
            }
        }
    }



	// Actual Parameter Type
	private static int ACTIVITY = 3;

	/**
	 * Flag value tested against the IS_PH_TRUE, IS_TE_TRUE, IS_RH_TRUE, IS_TRANSITIONREF_TRUE and
	 * IS_SCRIPT_TRUE columns. getInt returns 0 for SQL NULL, so a NULL flag fails the test.
	 */
	private static int TRUE = 1;

	/**
	 * Maps an activity result set whose columns follow the exact SELECT list of both
	 * getActivityTempl overloads, then loads everything attached to the activity. Phase one walks
	 * all rows and builds a new Activity per row, so with several rows only the last survives.
	 * Phase two runs only if a row was found, and all follow-up queries happen after rset is fully
	 * read. An empty result returns null. Changing the SELECT order in either caller requires the
	 * same change in the read order here.
	 */
	public Activity getActivityByResultSet2(ResultSet rset, Connection conn) throws NumberFormatException,
			SQLException, TemplateNotExist {
		Activity activity = null;
		String atid = null;
		// The loop ends only when next() returns false, so the cursor is exhausted before any
		// nested query runs.
		do {
			if (!rset.next()) {
				break;
			}

			// Column counter: each ++i read takes the next SELECT column, so reads must stay in
			// SELECT order, 71 columns in all.
			int i = 0;
			String pkgtid = rset.getString(++i);
			String ptid = rset.getString(++i);
			String btid = rset.getString(++i);
			String bdid = rset.getString(++i);
			atid = rset.getString(++i);
			String adid = rset.getString(++i);
			String name = rset.getString(++i);
			String desc = rset.getString(++i);
			String limit = rset.getString(++i);
			int startMode = rset.getInt(++i);
			int finishMode = rset.getInt(++i);
			int priority = rset.getInt(++i);
			String icon = rset.getString(++i);
			String doc = rset.getString(++i);
			int activityType = rset.getInt(++i);
			int isStart = rset.getInt(++i);
			int isStartByCreator = rset.getInt(++i);
			int isEnd = rset.getInt(++i);
			// implementation
			String activitySetRefId = rset.getString(++i);
			String blockInitialDID = rset.getString(++i);
			String blockInitialTID = rset.getString(++i);
			String toolDID = rset.getString(++i);
			String assistDID = rset.getString(++i);
			String viewDID = rset.getString(++i);
			String toolDesc = rset.getString(++i);
			int implementationType = rset.getInt(++i);
			String tooltid = rset.getString(++i);
			int toolType = rset.getInt(++i);
			String subFlowDID = rset.getString(++i);
			String subFlowTID = rset.getString(++i);
			String subFlowName = rset.getString(++i);
			int subFlowExecution = rset.getInt(++i);

			// columns read but not used
			rset.getInt(++i);
			// These reads only step i over columns 33 to 39, IS_SI_TRUE through SI_WORKING_TIME,
			// so the next read lands on IS_TRANSITIONREF_TRUE at column 40.
			rset.getString(++i);
			rset.getString(++i);
			rset.getInt(++i);
			rset.getInt(++i);
			rset.getString(++i);
			rset.getString(++i);
			int isTransitionRefTrue = rset.getInt(++i);
			String transitionRefName = rset.getString(++i);
			int transitionRefType = rset.getInt(++i);
			String inputStructDID = rset.getString(++i);
			String outputStructDID = rset.getString(++i);
			String descXpression = rset.getString(++i);
			int isKeepTasks = rset.getInt(++i);
			int assignType = rset.getInt(++i);
			int pullType = rset.getInt(++i);
			int pushType = rset.getInt(++i);
			int isSingleActIns = rset.getInt(++i);
			// This value comes from the PROGRAM_TYPE column and becomes the activity's
			// ComponentType.
			int componentType = rset.getInt(++i);
			int isUserDefined =rset.getInt(++i);
			String deadLineId=rset.getString(++i);
			String preConditionValue=rset.getString(++i);
			int preConditionType=rset.getInt(++i);
			String postConditionValue=rset.getString(++i);
			int postConditionType=rset.getInt(++i);
			String terminateConditionValue=rset.getString(++i);
			int terminateConditionType=rset.getInt(++i);
			int isSubstitue=rset.getInt(++i);
			int isTransfer=rset.getInt(++i);
			int isJump=rset.getInt(++i);
			int isAssist=rset.getInt(++i);
			int isView=rset.getInt(++i);
			int isWithdraw=rset.getInt(++i);
			int isGoback=rset.getInt(++i);
			String authItemId=rset.getString(++i);
			String authItemName=rset.getString(++i);
			int isProcessPass=rset.getInt(++i);
			int isArchiveFlag=rset.getInt(++i);
			int isReadOnly=rset.getInt(++i);

			// Fields are copied in no required order. Stored type codes are converted through each
			// enum's valueToType.
			activity = new Activity(adid, name);
			activity.setComponentType(ComponentType.valueToType(componentType));
			activity.setATID(atid);
			activity.setActivityType(ActivityType.valueToType(activityType));
			activity.setPKGTID(pkgtid);
			activity.setBTID(btid);
			activity.setBDID(bdid);
			activity.setPTID(ptid);
			activity.setDescription(desc);
			activity.setDocumentation(doc);
			activity.setAuthItemId(authItemId);
			activity.setAuthItemName(authItemName);
			if (isStart == 1) {
				activity.setStartFlag(true);
			} else {
				activity.setStartFlag(false);
			}
			if (isStartByCreator == 1) {
				activity.setStartByCreatorFlag(true);
			} else {
				activity.setStartByCreatorFlag(false);
			}
			if (isEnd == 1) {
				activity.setEndFlag(true);
			} else {
				activity.setEndFlag(false);
			}
			activity.setFinishMode(AutomationMode.valueToType(finishMode));
			activity.setIcon(icon);
			activity.setImplementationType(ImplementationType.valueToType(implementationType));
			activity.setInputStructDID(inputStructDID);
			// LIMIT2 is parsed into a BasicDuration only when it holds non-blank text. Otherwise
			// the activity keeps no limit.
			if (limit != null && limit.trim().length() > 0) {
				activity.setLimit(new BasicDuration(limit));
			}
			activity.setOutputStructDID(outputStructDID);
			activity.setPriority(priority);
			activity.setStartMode(AutomationMode.valueToType(startMode));
			activity.setDescXpression(descXpression);
			// TRANSITIONRESTRICTION
			if (isTransitionRefTrue == TRUE) {
				// TRANSITIONREF_NAME decides which restriction gets the TRANSITIONREF_TYPE code:
				// "Join" builds a Join and "Split" builds a Split. Any other name leaves the
				// restriction empty.
				TransitionRestriction restriction = new TransitionRestriction();

				if ("Join".equals(transitionRefName)) {
					JoinType joinType = JoinType.valueToType(transitionRefType);
					Join join = new Join();
					join.setType(joinType);
					restriction.setJoin(join);
				}

				if ("Split".equals(transitionRefName)) {
					SplitType splitType = SplitType.valueToType(transitionRefType);
					Split split = new Split();
					split.setType(splitType);
					restriction.setSplit(split);
				}
				activity.setTransitionRestriction(restriction);
			}
			// IMPLEMENTATIONRELATED
			if (activityType == ActivityType.ROUTE_TYPE) {
				activity.setRoute(new Route());
			}
			// For a block activity, ACTIVITY_REF_DID names the referenced activity set, and the
			// block's first activity comes from BLOCK_INITIAL_DID and BLOCK_INITIAL_TID.
			if (activityType == ActivityType.BLOCKACTIVITY_TYPE) {
				BlockActivity block = new BlockActivity(activitySetRefId);
				block.setInitialActivityDID(blockInitialDID);
				block.setInitialActivityTID(blockInitialTID);
				activity.setBlockActivity(block);
			}
			// An implementation activity gets one of three implementations chosen by
			// IMPLEMENTATION_TYPE. A code matching none of them leaves the implementation unset.
			// Only the tool case also records the assist and view application dids.
			if (activityType == ActivityType.IMPLEMENTATION_TYPE) {
				if (implementationType == ImplementationType.TOOL_TYPE) {
					Tool tool = new Tool(toolDID);
					// A TOOL_TYPE of 0, which getInt also returns for NULL, leaves the tool type
					// unset.
					if (toolType != 0) {
						tool.setToolType(ToolType.valueToType(toolType));
					}
					tool.setDescription(toolDesc);
					tool.setTID(tooltid);
					activity.setImplementation(tool);
					activity.setAssistAppDID(assistDID);
					activity.setViewAppDID(viewDID);

				}
				if (implementationType == ImplementationType.NO_TYPE) {
					NoImplementation no = new NoImplementation();
					activity.setImplementation(no);
				}
				if (implementationType == ImplementationType.SUBFLOW_TYPE) {
					SubFlow subFlow = new SubFlow(subFlowDID);
					// The subflow's TID and name are set only when non-empty, and an execution
					// code of 0 leaves its execution type unset.
					if (!CommonUtil.isNullOrEmpty(subFlowTID)) {
						subFlow.setTID(subFlowTID);
					}
					if (!CommonUtil.isNullOrEmpty(subFlowName)) {
						subFlow.setName(subFlowName);
					}
					if (subFlowExecution != 0) {
						subFlow.setExecution(ExecutionType.valueToType(subFlowExecution));
					}
					activity.setImplementation(subFlow);
				}
			}

			// The remaining flags are mapped with == 1, so any other stored value, including NULL
			// read as 0, gives false.
			activity.setKeepTasksFlag(isKeepTasks == 1);
			activity.setTaskCreationType(TaskCreationType.valueToType(assignType));
			activity.setPullTaskType(PullTaskType.valueToType(pullType));
			activity.setPushTaskType(PushTaskType.valueToType(pushType));
			activity.setSingleAvailableActInsFlag(isSingleActIns == 1);
			activity.setUserDefinedFlag(isUserDefined==1);
			activity.setDeadLineId(deadLineId);
			// Each condition is created only when its type code is non-zero. A zero type drops the
			// stored expression even if text is present.
			if (preConditionType!=0) {
				Condition preCondition=new BasicCondition();
				preCondition.setValue(preConditionValue);
				preCondition.setType(ConditionType.valueToType(preConditionType));
				activity.setPreCondition(preCondition);
			}
			if (postConditionType!=0) {
				Condition postCondition=new BasicCondition();
				postCondition.setValue(postConditionValue);
				postCondition.setType(ConditionType.valueToType(postConditionType));
				activity.setPostCondition(postCondition);
			}
			if (terminateConditionType!=0) {
				Condition terminateCondition=new BasicCondition();
				terminateCondition.setValue(terminateConditionValue);
				terminateCondition.setType(ConditionType.valueToType(terminateConditionType));
				activity.setTerminateMultiCondition(terminateCondition);
			}
			activity.setSubstituteEnable(isSubstitue == 1);
			activity.setTransferEnable(isTransfer == 1);
			activity.setWithdrawEnable(isWithdraw == 1);
			activity.setGobackEnable(isGoback == 1);
			activity.setAssistEnable(isAssist == 1);
			activity.setViewEnable(isView == 1);
			activity.setJumpEnable(isJump==1);
			activity.setArchiveFlag(isArchiveFlag == 1);
			activity.setProcessPass(isProcessPass == 1);
			activity.setReadOnly(isReadOnly == 1);

		} while (true);

		// Phase two: every follow-up query runs after the cursor loop and uses the activity built
		// from the last row.
		if (activity != null) {
			TransitionRestriction restriction = activity.getTransitionRestriction();
			// For a split, the outgoing transition references are appended to the split's own list
			// by getTransitionRefs, in descending RF_PRIORITY order.
			if (restriction.getSplit() != null) {
				Split split = restriction.getSplit();
				List lst = split.getTransitionReferences();
				getTransitionRefs(activity.getATID(), lst, conn);
				restriction.setSplit(split);
			}
			activity.setTransitionRestriction(restriction);
			// get ActualParameters
			int activityType = activity.getActivityType().getValue();

			// Block, tool and subflow objects each carry their own input and output lists. Their
			// parameters are loaded by ACTIVITY_TID with ACTIVITY as the type code, keyed by the
			// local atid from the last row.
			if (activityType == ActivityType.BLOCKACTIVITY_TYPE) {
				BlockActivity block = activity.getBlockActivity();

				// input param
				List list = block.getInputActualParamers();
				getActualParameters(atid, ACTIVITY, ActualParameterType.IN_TYPE, list, conn);

				// output param
				list = block.getOutputActualParamers();
				getActualParameters(atid, ACTIVITY, ActualParameterType.OUT_TYPE, list, conn);
				activity.setBlockActivity(block);
			}
			if (activityType == ActivityType.IMPLEMENTATION_TYPE) {
				int implementationType = activity.getImplementationType().getValue();
				if (implementationType == ImplementationType.TOOL_TYPE) {
					Tool tool = (Tool) activity.getImplementation();

					// input param
					List list = tool.getInputActualParamers();
					getActualParameters(atid, ACTIVITY, ActualParameterType.IN_TYPE, list, conn);

					// output param
					list = tool.getOutputActualParamers();
					getActualParameters(atid, ACTIVITY, ActualParameterType.OUT_TYPE, list, conn);
					activity.setImplementation(tool);
				}
				if (implementationType == ImplementationType.SUBFLOW_TYPE) {
					SubFlow subFlow = (SubFlow) activity.getImplementation();

					List list = subFlow.getInputActualParamers();
					getActualParameters(atid, ACTIVITY, ActualParameterType.IN_TYPE, list, conn);

					list = subFlow.getOutputActualParamers();
					getActualParameters(atid, ACTIVITY, ActualParameterType.OUT_TYPE, list, conn);
					activity.setImplementation(subFlow);
				}

			}

			// get ExAttributesEle
			ExAttributesEle exEles = getTmplExAttrs("0", activity.getATID(), conn);
			// getTmplExAttrs received "0" as its ptid, which switches it to the ACTIVITY_TID
			// filter, so these are the activity's own extended attributes.
			activity.setExAttributesEle(exEles);
			// get ActAssignments
			getActAssignments(activity, conn);

			// get deadline
			if (activity.getDeadLineId() != null && activity.getDeadLineId().trim().length() > 0) {
				DeadLineInfo deadLineInfo = getDeadLineInfo(activity.getDeadLineId(), conn);
				activity.setDeadLineInfo(deadLineInfo);
			}
			// get Escalations

			List actions = activity.getEscalationActions();
			// Activity-level escalations and notifications are the rows whose PROCESS_TID holds
			// "0" and whose ACTIVITY_TID is this activity's tid.
			getEscalationActions("0", activity.getATID(), actions, conn);

			// get NotifyInfo
			getNotifyInfos("0", activity.getATID(), activity.getNotifyInfos(), conn);
			// Multi-instance settings must match the package, process and activity tids together.
			getActMultiInsInfos(activity.getMultiInsInfos(), conn, activity.getPKGTID(), activity.getPTID(), activity.getATID());

			// User-defined values for an activity are keyed by its process tid, its own tid and
			// the type "activity".
			Map values=getUserDefinedExValueMap(activity.getPTID(),activity.getATID(),"activity",conn);
			activity.setUserDefinedExValueMap(values);

		}

		return activity;
	}
	
	 
	/**
	 * Returns the user-defined key/value pairs stored for one template element, selected by ptid,
	 * element tid and a type string such as "process" or "activity". An empty result gives an
	 * empty map.
	 */
	public Map getUserDefinedExValueMap(String ptid,String tid,String type,Connection conn)throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT KEY2,VALUE ");
			sql.append("FROM "+getSchema() + "WF_TMPL_UD_EX_VALUE WHERE PTID = ? AND TID = ? AND TYPE = ?");
			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ptid);
			stmt.setString(2, tid);	
			stmt.setString(3, type);	
			rset = stmt.executeQuery();
			Map map=new HashMap();  
			while (rset.next()) {
				String key=rset.getString(1);  
				String value= rset.getString(2);  
				// Rows with a null VALUE are skipped. For a repeated KEY2 the last row read wins,
				// because HashMap.put replaces the earlier value.
				if (value!=null) map.put(key, value);  
			}
			return map;

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activities id map", e);
			// The caught exception is logged above, and a new SQLException with a fixed message is
			// thrown in its place.
			throw new SQLException("Unable to get activities id map");
		} finally {
			try {
				if (rset != null)
					rset.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}
	} 

	/**
	 * Appends one MultiActInsInfo per WF_TMPL_ACT_MULTI_INS row that matches all three tids,
	 * keeping each row's variable id and token.
	 */
	private void getActMultiInsInfos(List infos, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		log.debug("try to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (infos == null)
				infos = new ArrayList();
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT VARIABLE_ID, TOKEN ");
			sql.append(" FROM " + getSchema() + "WF_TMPL_ACT_MULTI_INS WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITY_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, atid);
			rs = stmt.executeQuery();
			MultiActInsInfo info = null;
			while (rs.next()) {
				String variableId = rs.getString(1);
				String token = rs.getString(2);
				info = new MultiActInsInfo();
				info.setVariableId(variableId);
				info.setToken(token);
				infos.add(info);
			}

		} catch (SQLException e) {
			log.fatal("Unable to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid, e);
			throw new SQLException("Unable to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}
	}


	 /***********************************************************************
	  * Retrieve the extended attributes of a template process or activity.
	  *@input ptid:template process id; used as the filter when it is set and not "0"
	  *@input atid:template activity id; used as the filter otherwise
	  *@input conn:Connection
	  ***********************************************************************/
	  public ExAttributesEle getTmplExAttrs(String ptid,String atid,Connection conn) throws SQLException
	  {
		  PreparedStatement stmt = null;		
	      ResultSet rset = null;
	      ExAttributesEle exAttributes = new ExAttributesEle();
	      try{
			 String filter = null;
			 // A null, empty or "0" ptid selects by ACTIVITY_TID using atid. Any other ptid
			 // selects by PROCESS_TID, and atid is then ignored. Example: ("P1", "0") filters
			 // PROCESS_TID = P1, while ("0", "A1") filters ACTIVITY_TID = A1. The same test is
			 // repeated when binding, so the two tests must stay in step.
			 if(CommonUtil.isNullOrEmpty(ptid) || "0".equals(ptid))
			 {
				 filter = "ACTIVITY_TID = ? ";
			 }
			 else
			 {
				 filter = "PROCESS_TID = ? ";
			 }
			 StringBuffer sql = new StringBuffer();
			 sql.append("SELECT ");
			 sql.append("EXATTRANAME,EXATTRBNAME,EXATTRCNAME,EXATTRDNAME,EXATTRENAME,EXATTRFNAME,EXATTRGNAME,EXATTRHNAME,");
			 sql.append("EXATTRAMAPPING,EXATTRBMAPPING,EXATTRCMAPPING,EXATTRDMAPPING,EXATTREMAPPING,EXATTRFMAPPING,EXATTRGMAPPING,EXATTRHMAPPING,");
			 sql.append("EXATTRADFVALUE,EXATTRBDFVALUE,EXATTRCDFVALUE,EXATTRDDFVALUE,EXATTREDFVALUE,EXATTRFDFVALUE,EXATTRGDFVALUE,EXATTRHDFVALUE ");
			 sql.append(" FROM ")
				.append(getSchema())
				.append("WF_TMPL_EXTRS WHERE ")
				.append(filter);
			 if(sqlLog.isDebugEnabled())
			   {
				  sqlLog.debug(sql.toString());
			   }
			 stmt = conn.prepareStatement(sql.toString());
			 if(CommonUtil.isNullOrEmpty(ptid) || "0".equals(ptid))
			 {
			    stmt.setString(1,atid);
			 }
			 else
			 {
				 stmt.setString(1,ptid);
			 }
		
			 rset = stmt.executeQuery();
			 // The 24 columns map to names, mappings and default values for slots A to H. Every
			 // row overwrites the same object, so with several rows the last one wins. With no
			 // rows, an empty ExAttributesEle is returned rather than null.
			 while(rset.next())
			 {
				 int i = 0;
				 String exAttrAName = rset.getString(++i);
				 String exAttrBName = rset.getString(++i);
				 String exAttrCName = rset.getString(++i);
				 String exAttrDName = rset.getString(++i);
				 String exAttrEName = rset.getString(++i);
				 String exAttrFName = rset.getString(++i);
				 String exAttrGName = rset.getString(++i);
				 String exAttrHName = rset.getString(++i);
				 String exAttrAMapping = rset.getString(++i);
				 String exAttrBMapping = rset.getString(++i);
				 String exAttrCMapping = rset.getString(++i);
				 String exAttrDMapping = rset.getString(++i);
				 String exAttrEMapping = rset.getString(++i);
				 String exAttrFMapping = rset.getString(++i);
				 String exAttrGMapping = rset.getString(++i);
				 String exAttrHMapping = rset.getString(++i);
				 String exAttrADFValue = rset.getString(++i);
				 String exAttrBDFValue = rset.getString(++i);
				 String exAttrCDFValue = rset.getString(++i);
				 String exAttrDDFValue = rset.getString(++i);
				 String exAttrEDFValue = rset.getString(++i);
				 String exAttrFDFValue = rset.getString(++i);
				 String exAttrGDFValue = rset.getString(++i);
				 String exAttrHDFValue = rset.getString(++i);
				 exAttributes.setExAttrAName(exAttrAName);
				 exAttributes.setExAttrBName(exAttrBName);
				 exAttributes.setExAttrCName(exAttrCName);
				 exAttributes.setExAttrDName(exAttrDName);
				 exAttributes.setExAttrEName(exAttrEName);
				 exAttributes.setExAttrFName(exAttrFName);
				 exAttributes.setExAttrGName(exAttrGName);
				 exAttributes.setExAttrHName(exAttrHName);
				 exAttributes.setExAttrAMapping(exAttrAMapping);
				 exAttributes.setExAttrBMapping(exAttrBMapping);
				 exAttributes.setExAttrCMapping(exAttrCMapping);
				 exAttributes.setExAttrDMapping(exAttrDMapping);
				 exAttributes.setExAttrEMapping(exAttrEMapping);
				 exAttributes.setExAttrFMapping(exAttrFMapping);
				 exAttributes.setExAttrGMapping(exAttrGMapping);
				 exAttributes.setExAttrHMapping(exAttrHMapping);
				 exAttributes.setExAttrADefaultValue(exAttrADFValue);
				 exAttributes.setExAttrBDefaultValue(exAttrBDFValue);
				 exAttributes.setExAttrCDefaultValue(exAttrCDFValue);
				 exAttributes.setExAttrDDefaultValue(exAttrDDFValue);
				 exAttributes.setExAttrEDefaultValue(exAttrEDFValue);
				 exAttributes.setExAttrFDefaultValue(exAttrFDFValue);
				 exAttributes.setExAttrGDefaultValue(exAttrGDFValue);
				 exAttributes.setExAttrHDefaultValue(exAttrHDFValue);
			 }	
			 return exAttributes;
		  }
		 catch(SQLException e){
			e.printStackTrace();
			log.fatal("Unable to get the tmplate exattributes,ptid:" + ptid + ",atid:" + atid,e);
			throw new SQLException("Unable to get the tmplate exattributes,ptid:" + ptid + ",atid:" + atid);
		 }
		 finally{
		        try{if(rset!= null) rset.close();}catch(Exception e){}
		        try{if(stmt != null) stmt.close();}catch(Exception e){}
		 }	  
	 }

	/*****************************************************************************************************
	   * DB Operation Function
	   *******************************************************************************************************
	   *Load the assignments of an activity and set them on the activity
	   *@input activity:activity whose template id (ATID) selects the assignments
	   *@input conn:Connection
	   ******************************************************************************************************/
	    private void getActAssignments(Activity activity, Connection conn) throws SQLException
	    {

	    	log.debug("try to get activity assignments for atid#"+activity.getATID());
			
			PreparedStatement stmt = null;		
			ResultSet rs = null;

			try
			{
				StringBuffer sql = new StringBuffer();	
				sql.append("SELECT NAME, IS_INCLUDE, COMPONENT_ID, CONDITION2, CONDITION_TYPE, ACT_ASSIGN_VALUE,  ");
				sql.append("ACT_ASSIGN_ID, ASSIGN_TYPE, IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE,INCLUDE_SUBDEPS ");
				sql.append(" FROM ")
					.append(getSchema())
					.append("WF_TMPL_ACT_ASSIGNMENT WHERE ACTIVITY_TID = ? ");
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
				   {
					  sqlLog.debug(sql.toString());
				   }
				stmt.setString(1,activity.getATID());
				
				rs = stmt.executeQuery();
				List assignments = new ArrayList();
				ActivityAssignment assignment = null;
				// Each row becomes one ActivityAssignment. IS_INCLUDE, IS_SET_ROLE, IS_SET_DEP and
				// INCLUDE_SUBDEPS are compared with 1, and the role and department sources are
				// converted through ValueFromType.
				while (rs.next())
				{
					int i = 0;
				    String name = rs.getString(++i);
				    int isInclude = rs.getInt(++i);
				    String componentId = rs.getString(++i);
				    String conditionValue = rs.getString(++i);
				    int conditionType = rs.getInt(++i);
				    String actAssignValue = rs.getString(++i);
				    String actAssignId = rs.getString(++i);
				    int assignType = rs.getInt(++i);
				    int isSetRole = rs.getInt(++i);
				    int roleType = rs.getInt(++i);
				    String roleValue = rs.getString(++i);
				    int isSetDep = rs.getInt(++i);
				    int depType = rs.getInt(++i);
				    String depValue = rs.getString(++i);
				    int includeSubDeps = rs.getInt(++i);

				    assignment = new ActivityAssignment();
				    assignment.setName(name);
					assignment.setInclude(isInclude == 1);
					assignment.setComponentId(componentId);
					if(conditionType != 0 && conditionValue != null)//有condition, 设置ACE
					{
						Condition condition = new BasicCondition();
						condition.setValue(conditionValue);
						condition.setType(ConditionType.valueToType(conditionType));
						assignment.setCondition(condition);
					}
					assignment.setActAssignId(actAssignId);
					assignment.setActAssignValue(actAssignValue);
					assignment.setAssignWorkerType(AssignTaskType.valueToType(assignType));
					assignment.setSelectRole(isSetRole == 1);
					assignment.setRoleFromType(ValueFromType.valueToType(roleType));
					assignment.setRoleValue(roleValue);
					assignment.setSelectDep(isSetDep == 1);
					assignment.setDepFromType(ValueFromType.valueToType(depType));
					assignment.setDepValue(depValue);
					assignment.setIncludeSubDep(includeSubDeps == 1);
					assignments.add(assignment);
				}		/*end of while*/
				// The collected list replaces the activity's assignments through setAssignWorkers,
				// so an activity with no rows receives an empty list.
				activity.setAssignWorkers(assignments);
			}
			catch(SQLException e)
			{
				log.fatal("Unable to get activity assignments for atid#"+activity.getATID(),e);
				throw new SQLException("Unable to get activity assignments for atid#"+activity.getATID());
			}
			finally
			{
				try{if(rs!= null) rs.close();}catch(Exception e){}
				try{if(stmt != null) stmt.close();}catch(Exception e){}
			}
	    }

	    /**
	     * Appends escalation actions for a process or an activity, selected by both PROCESS_TID
	     * and ACTIVITY_TID. Callers pass "0" for whichever side does not apply.
	     */
	    private void getEscalationActions(String ptid,String atid,List actions,Connection conn)
		throws SQLException
		{
			log.debug("try to get actions for ptid is: " + ptid + " atid is: " + atid);
			
			PreparedStatement stmt = null;		
			ResultSet rs = null;
			try
			{
				StringBuffer sql = new StringBuffer();	
				sql.append("SELECT ID, NAME, EVENT_TYPE, RELE_ACTION_ID, PRECONDITION, PRECONDITION_TYPE, DEADLINE_ID, TRANSACTION_TYPE ");
				sql.append(" FROM ")
					.append(getSchema())
					.append("WF_TMPL_ACTION WHERE PROCESS_TID = ? AND ACTIVITY_TID = ? ");
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
				   {
					  sqlLog.debug(sql.toString());
				   }
				stmt.setString(1,ptid);
				stmt.setString(2,atid);
				rs = stmt.executeQuery();
				EscalationAction action = null;
				while(rs.next())
				{
					String id = rs.getString(1);
					String name = rs.getString(2);
                    int eventType = rs.getInt(3);
                    String actionId = rs.getString(4);
					String preConditionValue = rs.getString(5);
					int conditionType = rs.getInt(6);
					String deadLineId = rs.getString(7);
					int transactionType = rs.getInt(8);

					action = new EscalationAction(id, name);
					action.setEventType(EventType.valueToType(eventType));
					action.setActionId(actionId);

					// A precondition is attached only when its text is non-blank and its type code
					// is non-zero.
					if(preConditionValue != null && preConditionValue.trim().length() > 0 && conditionType != 0)
					{
						Condition condition = new BasicCondition();
						condition.setValue(preConditionValue);
						condition.setType(ConditionType.valueToType(conditionType));
						action.setPreCondition(condition);
					}

					action.setTransactionType(TransactionType.valueToType(transactionType));

					// A non-blank DEADLINE_ID triggers a nested getDeadLineInfo query on the same
					// connection while this result set is still open.
					if(deadLineId != null && deadLineId.trim().length() > 0)
					{
						DeadLineInfo info = getDeadLineInfo(deadLineId, conn);
						action.setDeadLineInfo(info);
					}

					actions.add(action);
				}

			}
			catch(SQLException e)
			{
				log.fatal("Unable to get actions for ptid is: " + ptid  + " atid is: " + atid,e);
				throw new SQLException("Unable to get actions for ptid is: " + ptid  + " atid is: " + atid);
			}
			finally
			{
				try{if(rs!= null) rs.close();}catch(Exception e){}
				try{if(stmt != null) stmt.close();}catch(Exception e){}
			}
		}


	    /**
	     * Appends notification settings for a process or an activity, selected the same way as
	     * escalation actions. The channel flags IS_EMAIL, IS_SMS, IS_RTX and IS_MESSAGE are
	     * compared with 1.
	     */
	    private void getNotifyInfos(String ptid, String atid, List infos, Connection conn)
		throws SQLException
		{
						
			log.debug("try to get notify infos for ptid is: " + ptid + " atid is: " + atid);
			
			PreparedStatement stmt = null;		
			ResultSet rs = null;
			try
			{
				StringBuffer sql = new StringBuffer();	
				sql.append("SELECT ID, NAME, EVENT_TYPE, PRECONDITION, PRECONDITION_TYPE, RECEIPT_TYPE ");
			    sql.append(", IS_EMAIL, IS_SMS, IS_RTX, IS_MESSAGE, SUBJECT, CONTENT, ACT_ID, DEADLINE_ID");
				sql.append(" FROM ")
					.append(getSchema())
					.append("WF_TMPL_NOTIFY WHERE PROCESS_TID = ? AND ACTIVITY_TID = ? ");
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
				   {
					  sqlLog.debug(sql.toString());
				    }
				stmt.setString(1,ptid);
				stmt.setString(2,atid);
				rs = stmt.executeQuery();
				NotifyInfo info = null;
				while(rs.next())
				{
					int i = 0;
				    String id = rs.getString(++i);
					String name = rs.getString(++i);
					int eventType = rs.getInt(++i);
                    String preCondition = rs.getString(++i);
					int conditionType = rs.getInt(++i);
                    int receiptType = rs.getInt(++i);
					int isEmail = rs.getInt(++i);
					int isSMS = rs.getInt(++i);
					int isRTX = rs.getInt(++i);
					int isMsg = rs.getInt(++i);
					String subject = rs.getString(++i);
                    String content = rs.getString(++i);
					String actId = rs.getString(++i);
					String deadLineId = rs.getString(++i);

					info = new NotifyInfo(id, name);
					info.setEventType(EventType.valueToType(eventType));
					// Unlike escalation actions, the precondition text and type are stored as
					// read, even when the text is empty or the type is zero.
					info.setPreCondition(preCondition);
					info.setPreConditionType(ConditionType.valueToType(conditionType));
                	info.setReceipientType(ReceipientType.valueToType(receiptType));
                	info.setIsEmailNotification(isEmail == 1);
                	info.setIsSMSNotification(isSMS == 1);
                	info.setIsMessageNotification(isMsg == 1);
                	info.setIsRTXNotification(isRTX == 1);
					info.setSubject(subject);
					info.setContent(content);
					info.setActId(actId);
					// The deadline is loaded with a nested query only for a non-blank id.
					// Otherwise the notification has no deadline info.
					if(deadLineId != null && deadLineId.trim().length() > 0)
					{
						DeadLineInfo deadLine = getDeadLineInfo(deadLineId, conn);
						info.setDeadLineInfo(deadLine);
					}
					infos.add(info);
				}

			}
			catch(SQLException e)
			{
				log.fatal("Unable to get notify infos for ptid is: " + ptid  + " atid is: " + atid,e);
				throw new SQLException("Unable to get notify infos for ptid is: " + ptid  + " atid is: " + atid);
			}
			finally
			{
				try{if(rs!= null) rs.close();}catch(Exception e){}
				try{if(stmt != null) stmt.close();}catch(Exception e){}
			}
		}


		// 获取多实例配置
	    private void getActMultiInsInfos(String ptid, String atid, List infos, Connection conn)
		throws SQLException
		{
						
			// Appends multi-instance settings selected by process and activity tid only, without
			// the package tid that the five-argument overload also requires.
			log.debug("try to get multi act inses for ptid is: " + ptid + " atid is: " + atid);
			
			PreparedStatement stmt = null;		
			ResultSet rs = null;
			try
			{
				StringBuffer sql = new StringBuffer();	
				sql.append("SELECT VARIABLE_ID, TOKEN ");
				sql.append(" FROM ")
					.append(getSchema())
					.append("WF_TMPL_ACT_MULTI_INS WHERE PROCESS_TID = ? AND ACTIVITY_TID = ? ");
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
				   {
					  sqlLog.debug(sql.toString());
				    }
				stmt.setString(1,ptid);
				stmt.setString(2,atid);
				rs = stmt.executeQuery();
				MultiActInsInfo info = null;
				while(rs.next())
				{
					String variableId = rs.getString(1);
					String token = rs.getString(2);

					info = new MultiActInsInfo();
					info.setVariableId(variableId);
					info.setToken(token);
					infos.add(info);
				}

			}
			catch(SQLException e)
			{
				log.fatal("Unable to get multi act inses for ptid is: " + ptid  + " atid is: " + atid,e);
				throw new SQLException("Unable to get multi act inses for ptid is: " + ptid  + " atid is: " + atid);
			}
			finally
			{
				try{if(rs!= null) rs.close();}catch(Exception e){}
				try{if(stmt != null) stmt.close();}catch(Exception e){}
			}
		}

	    /**
	     * Loads one deadline definition by its id, reading the first nine SELECT columns in order.
	     * With no matching row the result is null, so callers may store a null deadline.
	     */
	    private DeadLineInfo getDeadLineInfo(String deadlineTid,Connection conn) throws SQLException
		{
	        log.debug("try to get deadline of deadlineTid#"+deadlineTid);
			
			PreparedStatement stmt = null;		
			ResultSet rs = null;
			try
			{
				StringBuffer sql = new StringBuffer();	
				sql.append("SELECT IS_SET_DEADLINE, IS_SET_CALENDAR, CALENDAR_ID, VALUE_TYPE, DURATION_VALUE, UNIT_TYPE,");			        
				sql.append("POLICY_VALUE, DEADLINE_TYPE, VARIABLE_ID, DEADLINE_TYPE, VARIABLE_ID ");
				sql.append(" FROM ")
					.append(getSchema())
					.append("WF_TMPL_DEADLINE WHERE DEADLINE_ID = ? ");
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
				   {
					  sqlLog.debug(sql.toString());
					}
				stmt.setString(1,deadlineTid);

				rs = stmt.executeQuery();
				DeadLineInfo info = null;
				// Each row builds a fresh DeadLineInfo, so with several rows for one id the last
				// one is returned.
				while(rs.next())
				{
				  int i = 0;
				   int isSetDeadLine = rs.getInt(++i);
				   int isSetCalendar = rs.getInt(++i);
				   String calendarId = rs.getString(++i);
				   int valueType = rs.getInt(++i);
				   String durationValue = rs.getString(++i);
				   int unitType = rs.getInt(++i);

				   int policyValue = rs.getInt(++i);
				   int deadLineType = rs.getInt(++i);
				   String variableId = rs.getString(++i);
	
					info = new DeadLineInfo();
					info.setCalendarId(calendarId);
					info.setValueType(DurationValueType.valueToType(valueType));
					info.setIsSetCalendar(isSetCalendar == 1);
					info.setIsSetDeadLine(isSetDeadLine == 1);
					info.setDurationValue(durationValue);
					info.setUnitType(DurationUnitType.valueToType(unitType));
				   info.setTimeoutPolicy(TimeOutPolicy.valueToType(policyValue));
					info.setDeadLineType(DeadLineType.valueToType(deadLineType));
					info.setVariableId(variableId);
				}
				return info;
			}
			catch(SQLException e)
			{
				log.fatal("Unable to get deadline of deadlineTid#"+deadlineTid,e);
				throw new SQLException("Unable to get deadline of deadlineTid#"+deadlineTid);
			}
			finally
			{
				try{if(rs!= null) rs.close();}catch(Exception e){}
				try{if(stmt != null) stmt.close();}catch(Exception e){}
			}
		}
	    
	   


	/**
	 * 通过applicationTID获取应用
	 * @param apptid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Application getApplicationTmpl(String apptid, Connection conn) 
	throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get application for #" + apptid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		Application app = null;

		// Loads one application by tid. No row gives TemplateNotExist, which is not a SQLException
		// and escapes the catch unchanged. The statement and result set are closed before the
		// normal return.
		try {
            String sqlbuf = new StringBuilder(
                    "SELECT APPLICATION_DID, APPLICATION_NAME,"
                            + "APPLICATION_DESCRIPTION, TYPE,"
                            + "	LOCATION, INPUT_STRUCT_DID,"
                            + "OUTPUT_STRUCT_DID,PACKAGE_TID,"
                            + "JMS_TYPE,CONNECTION_FACTORY,JNDI,"
                            + "MSG_SERVER,FORM_NAME FROM ").append(getSchema()).append("WF_TMPL_APPLICATION WHERE APPLICATION_TID = ? ").toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			stmt.setString(1, apptid);

			rset = stmt.executeQuery();

			while (rset.next()) {
				String appdid = rset.getString(1);
				String appName = rset.getString(2);
				String appDesc = rset.getString(3);
				int type = rset.getInt(4);
				String location = rset.getString(5);
				String inputStructId = rset.getString(6);
				String outputStructId = rset.getString(7);
				String pkgtid = rset.getString(8);
				int queueType=rset.getInt(9);
				String connectionFactory=rset.getString(10);
				String connectionJndi=rset.getString(11);
				String msgServer=rset.getString(12);
				String formName=rset.getString(13);

				app = new BasicApplication(appdid, appName);
				app.setTID(apptid);
				app.setDescription(appDesc);
				app.setApplicationType(ApplicationType.valueToType(type));
				app.setInputStructDID(inputStructId);
				app.setOutputStructDID(outputStructId);
				app.setLocation(location);
				app.setPkgTID(pkgtid);
				// A JMS_TYPE of 0, which getInt also returns for NULL, leaves the queue type
				// unset.
				if(queueType!=0){
				app.setQueueType(QueueType.valueToType(queueType));
				}
				app.setConnectionFactoryName(connectionFactory);
				app.setQueueJndi(connectionJndi);
				app.setMsgServer(msgServer);
				app.setFormName(formName);
			}

			if (app == null) {
				throw new TemplateNotExist("Application template can not been found");
			}
			
			if (rset != null) {
				rset.close();
			}
			rset =null;
			
			if (stmt != null) {
				stmt.close();
			}
			stmt =null;
			


		}
		catch (SQLException e) {
			log.fatal("Unable to get application for #" + apptid, e);

			throw new MFFoundationException("Unable to get application for #" + apptid);
		} finally {
			try{
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}catch(SQLException e1){
				e1.printStackTrace();
			}		
			
		}
		return app;

	}
	/**
	 * 通过pkgTID查询应用
	 * @param pkgTid
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public List getApplicationTmpls(String pkgTid, Connection conn) throws SQLException {
		// Returns every application of a package, mapped like getApplicationTmpl but with each tid
		// read from column 1. A package without applications gives an empty list, not an
		// exception.
		if (log.isDebugEnabled()) {
			log.debug("get application for pkg#" + pkgTid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		List apps = new ArrayList();
		Application app = null;

		try {
            String sqlbuf = new StringBuilder(
                    "SELECT APPLICATION_TID, APPLICATION_DID, APPLICATION_NAME,"
                            + "APPLICATION_DESCRIPTION, TYPE,"
                            + "	LOCATION, INPUT_STRUCT_DID,"
                            + "OUTPUT_STRUCT_DID,PACKAGE_TID,"
                            + "JMS_TYPE,CONNECTION_FACTORY,JNDI,"
                            + "MSG_SERVER,FORM_NAME FROM ").append(getSchema()).append("WF_TMPL_APPLICATION WHERE PACKAGE_TID = ? ").toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			stmt.setString(1, pkgTid);

			rset = stmt.executeQuery();

			// Column numbers here are one higher than in getApplicationTmpl because
			// APPLICATION_TID comes first in this SELECT.
			while (rset.next()) {
				String apptid = rset.getString(1);
				String appdid = rset.getString(2);
				String appName = rset.getString(3);
				String appDesc = rset.getString(4);
				int type = rset.getInt(5);
				String location = rset.getString(6);
				String inputStructId = rset.getString(7);
				String outputStructId = rset.getString(8);
				String pkgtid = rset.getString(9);
				int queueType=rset.getInt(10);
				String connectionFactory=rset.getString(11);
				String connectionJndi=rset.getString(12);
				String msgServer=rset.getString(13);
				String formName=rset.getString(14);

				app = new BasicApplication(appdid, appName);
				app.setTID(apptid);
				app.setDescription(appDesc);
				app.setApplicationType(ApplicationType.valueToType(type));
				app.setInputStructDID(inputStructId);
				app.setOutputStructDID(outputStructId);
				app.setLocation(location);
				app.setPkgTID(pkgtid);
				if(queueType!=0){
				app.setQueueType(QueueType.valueToType(queueType));
				}
				app.setConnectionFactoryName(connectionFactory);
				app.setQueueJndi(connectionJndi);
				app.setMsgServer(msgServer);
				app.setFormName(formName);

				apps.add(app);
			}




		}
		catch (SQLException e) {
			log.fatal("Unable to get application for pkg#" + pkgTid, e);

			throw new SQLException("Unable to get application for pkg#" + pkgTid);
		} finally {
			try{
			if (rset != null) {
				rset.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			}catch(SQLException e1){
				e1.printStackTrace();
			}
		}
		return apps;

	}
	/**
	 * 通过transitionTID获取对应的TRANSITION
	 * @param transitionTID
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Transition getTransitionTmpl(String transitionTID, Connection conn) 
	throws TemplateNotExist, MFFoundationException {
		// Loads one transition by tid, with its condition, go-back and original-PF flags,
		// calendar, route, force and read-only settings. A condition object is attached
		// unconditionally, even for a zero CONDITION_TYPE. No row gives TemplateNotExist.
		if (log.isDebugEnabled()) {
			log.debug("get Transition for #" + transitionTID);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		Transition transition = null;
		try {
            String sqlbuf = new StringBuilder(
                    "SELECT TRANSITION_NAME,CONDITION_TYPE, CONDITION_XPRESSION,"
                            + " FROM_DID,FROM_TID, TO_DID, TO_TID, TRANSITION_DID,PROCESS_TID "
                            + ",IS_GOBACK,IS_ORIGINAL_PF,IS_SET_CALENDAR"
                            + ",BUSINESS_CALENDAR,ROUTE_TYPE,FORCE_TYPE,IS_READONLY FROM ").append(getSchema()).append("WF_TMPL_TRANSITION WHERE TRANSITION_TID = ? ").toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			stmt.setString(1, transitionTID);

			rset = stmt.executeQuery();

			// With several rows for one tid, the last row read is kept.
			while (rset.next()) {
				String transitionName = rset.getString(1);
				int conditionType = rset.getInt(2);
				String xpressionValue = rset.getString(3);
				String fromDID = rset.getString(4);
				String fromTID = rset.getString(5);
				String toDID = rset.getString(6);
				String toTID = rset.getString(7);
				String transitionDID = rset.getString(8);
				String processTid=rset.getString(9);
				int isGoBack=rset.getInt(10);
				int isOriginalPF=rset.getInt(11);
				
				int isSetCalendar = rset.getInt(12);
				String calendar = rset.getString(13);
				int routeType=rset.getInt(14);
				int forceType=rset.getInt(15);
				int isReadOnly=rset.getInt(16);
			

				transition = new BasicTransition(transitionDID, transitionName, fromDID, toDID);
				transition.setTID(transitionTID);
				Condition condition = new BasicCondition();
				condition.setType(ConditionType.valueToType(conditionType));
				condition.setValue(xpressionValue);
				transition.setFromTID(fromTID);
				transition.setToTID(toTID);
				transition.setCondition(condition);
				transition.setProcessTid(processTid);
				transition.setGoBackFlag((isGoBack==1));
				transition.setOriginalPF((isOriginalPF==1));
				
				transition.setIsCalendarFlag(isSetCalendar == 1);
				transition.setCalendar(calendar);
				
				transition.setRouteType(routeType);
				transition.setForceType(forceType);
				transition.setIsReadOnly(isReadOnly);
			}

			if (transition == null) {
				throw new TemplateNotExist("Transition template can not been found");
			}


		}
		catch (SQLException e) {
			log.fatal("Unable to get transition for #" + transitionTID, e);

			throw new MFFoundationException("Unable to get  transition for #" + transitionTID);
		} finally {
			try{
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				}catch(SQLException e1){
					e1.printStackTrace();
				}		
			
		}
		return transition;

	}
	
	
	/**
	 * 通过ptid,bdid,tdid获取TRANSITION
	 * @param ptid
	 * @param bdid
	 * @param tdid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Transition getTransitionTmpl(String ptid, String bdid, String tdid, Connection conn) 
			throws TemplateNotExist, MFFoundationException {
				if (log.isDebugEnabled()) {
					log.debug("get Transition for ptid#" + ptid + ",bdid#" + bdid+",tdid#"+tdid);
				}
				// A null or blank bdid becomes "0", so the query then matches rows whose
				// ACTIVITY_SET_DID is "0". Placeholders are bound as ptid, bdid, tdid.
				if(bdid==null||bdid.trim().length()==0){
					bdid="0";
				}
		
				PreparedStatement stmt = null;
				ResultSet rset = null;
				Transition transition = null;
				try {
					StringBuffer sqlbuf = new StringBuffer();
					sqlbuf.append("SELECT TRANSITION_NAME,");
					sqlbuf.append("CONDITION_TYPE, CONDITION_XPRESSION,"
									+ " FROM_DID,");
					sqlbuf.append("FROM_TID, TO_DID, TO_TID, TRANSITION_DID,PROCESS_TID "
									+ ",IS_GOBACK,");
					sqlbuf.append(new StringBuilder(
                        "IS_ORIGINAL_PF,TRANSITION_TID"
                                + ",BUSINESS_CALENDAR,ROUTE_TYPE,FORCE_TYPE,IS_READONLY FROM ")
                                .append(getSchema()).append("WF_TMPL_TRANSITION ")
                                .toString());
		
					// Rows arrive in descending RF_PRIORITY and the loop keeps the last, so when
					// several rows match, the one with the lowest priority value is returned. For
					// priorities 5 and 1, the row with 1 wins. No row returns null instead of
					// throwing.
					sqlbuf.append(" WHERE PROCESS_TID = ? AND ACTIVITY_SET_DID=? AND TRANSITION_DID=?  ORDER BY RF_PRIORITY DESC");
		
					if (sqlLog.isDebugEnabled()) {
						sqlLog.debug(sqlbuf.toString());
					}
					stmt = conn.prepareStatement(sqlbuf.toString());
		
					stmt.setString(1, ptid);
					stmt.setString(2,bdid);
					stmt.setString(3,tdid);
					rset = stmt.executeQuery();
					

					while (rset.next()) {
						String transitionName = rset.getString(1);
						int conditionType = rset.getInt(2);
						String xpressionValue = rset.getString(3);
						String fromDID = rset.getString(4);
						String fromTID = rset.getString(5);
						String toDID = rset.getString(6);
						String toTID = rset.getString(7);
						String transitionDID = rset.getString(8);
						String processTid=rset.getString(9);
						int isGoBack=rset.getInt(10);
						int isOriginalPF=rset.getInt(11);
						
						// Column 12 here is TRANSITION_TID, which becomes the transition's TID,
						// and tdid is also stored as its id. IS_SET_CALENDAR is not selected, so
						// the calendar flag keeps its default.
						String ttid = rset.getString(12);
						String calendar = rset.getString(13);
						int routeType=rset.getInt(14);
						int forceType=rset.getInt(15);
						int isReadOnly=rset.getInt(16);
					
		
						transition = new BasicTransition(transitionDID, transitionName, fromDID, toDID);
						transition.setTID(ttid);
						transition.setId(tdid);
						Condition condition = new BasicCondition();
						condition.setType(ConditionType.valueToType(conditionType));
						condition.setValue(xpressionValue);
						transition.setFromTID(fromTID);
						transition.setToTID(toTID);
						transition.setCondition(condition);
						transition.setProcessTid(processTid);
						transition.setGoBackFlag((isGoBack==1));
						transition.setOriginalPF((isOriginalPF==1));
						
						transition.setCalendar(calendar);
						
						transition.setRouteType(routeType);
						transition.setForceType(forceType);
						transition.setIsReadOnly(isReadOnly);
					}
		
		
				}
				catch (SQLException e) {
					log.fatal("Unable to get Transition for ptid#" + ptid + ",bdid#" + bdid+",tdid#"+tdid, e);
		
					throw new MFFoundationException("Unable to get Transition for ptid#" + ptid + ",bdid#" + bdid+",tdid#"+tdid);
				} finally {
					try{
					if (rset != null) {
						rset.close();
					}
					if (stmt != null) {
						stmt.close();
					}
					}catch(SQLException e1){
						e1.printStackTrace();
					}
				}
				return transition;
		
			}
	
	
	
	
	
	
	
	
	/**
	 * 通过fromId获取该节点的所有真实的TRANSITION
	 * @param fromActDID
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public List getTransitionTmplByFromId(String ptid,String fromActDID, Connection conn) 
	throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get Transition template by from ptid#"+ptid+", act did#" + fromActDID);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		Transition transition = null;
		List transitions = null;

		try {
            // IS_DL = 0 limits this to the transitions that getDeadLineTmplByFromId does not read,
            // since that method asks for IS_DL = 1. The returned list is in descending RF_PRIORITY
            // order, highest first.
            String sqlbuf = new StringBuilder(
                    "SELECT TRANSITION_NAME,CONDITION_TYPE, CONDITION_XPRESSION,"
                            + " FROM_DID,TO_DID, TO_TID,"
                            + " TRANSITION_DID,TRANSITION_TID,PROCESS_TID,IS_GOBACK,IS_ORIGINAL_PF,IS_SET_CALENDAR"
                            + ",BUSINESS_CALENDAR,ROUTE_TYPE,FORCE_TYPE,CONDITION_DESCRIPTION,IS_READONLY "
                            + " FROM ").append(getSchema())
                    .append("WF_TMPL_TRANSITION WHERE FROM_DID = ? and IS_DL = 0 AND PROCESS_TID=? ORDER BY RF_PRIORITY DESC").toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			// The from did is trimmed before binding, so surrounding spaces in the argument do not
			// prevent a match. ptid is the second placeholder.
			stmt.setString(1, fromActDID.trim());
			stmt.setString(2,ptid);

			rset = stmt.executeQuery();
			transitions = new ArrayList();

			while (rset.next()) {
				String transitionName = rset.getString(1);
				int conditionType = rset.getInt(2);
				String xpressionValue = rset.getString(3);
				String fromDID = rset.getString(4);
				String toDID = rset.getString(5);
				String toTID = rset.getString(6);
				String transitionDID = rset.getString(7);
				String transitionTID = rset.getString(8);
				String proctid = rset.getString(9);
				int isGoBack=rset.getInt(10);
				int isOriginalPF=rset.getInt(11);
				int isSetCalendar = rset.getInt(12);
				String calendar = rset.getString(13);
				int routeType=rset.getInt(14);
				int forceType=rset.getInt(15);
				String desc=rset.getString(16);
				int isReadOnly=rset.getInt(17);
				
				transition = new BasicTransition(transitionDID, transitionName, fromDID, toDID);
				transition.setTID(transitionTID);
				Condition condition = new BasicCondition();
				condition.setType(ConditionType.valueToType(conditionType));
				condition.setValue(xpressionValue);
				transition.setFromTID(fromActDID);
				transition.setToTID(toTID);
				transition.setCondition(condition);
				transition.setProcessTid(proctid);
				transition.setGoBackFlag((isGoBack==1));
				transition.setOriginalPF((isOriginalPF==1));
				transition.setIsCalendarFlag(isSetCalendar == 1);
				transition.setCalendar(calendar);
				transition.setRouteType(routeType);
				transition.setForceType(forceType);
				transition.setDescription(desc);
				transition.setIsReadOnly(isReadOnly);
				transitions.add(transition);
			}

			// transition holds the last row built, so it is null exactly when the result was
			// empty, and that raises TemplateNotExist.
			if (transition == null) {
				throw new TemplateNotExist("Transition can not been found");
			}


		}
		catch (SQLException e) {
			log.fatal("Unable to get transition for from act did #" + fromActDID, e);

			throw new MFFoundationException("Unable to get  transition for from act did #" + fromActDID);
		} finally {
			try{
			if (rset != null) {
				rset.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			}catch(SQLException e1){
				e1.printStackTrace();
			}
		}
		return transitions;

	}
	/**
	 * 获取某一节点的虚拟TRANSITION
	 * @param fromActTID
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Transition getDeadLineTmplByFromId(String fromActTID,Connection conn)
	throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get DeadLine template by from act tid#" + fromActTID);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		Transition transition = null;
		try {
            // Reads the transition flagged IS_DL = 1 that leaves the activity with this tid. It
            // carries only the name and endpoints, with no condition. With several rows the last
            // wins, and none gives TemplateNotExist.
            String sqlbuf = new StringBuilder(
                    "SELECT TRANSITION_NAME,FROM_DID,TO_DID, TO_TID,"
                            + " TRANSITION_DID,TRANSITION_TID FROM ").append(getSchema()).append("WF_TMPL_TRANSITION WHERE FROM_TID = ? and IS_DL = 1").toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			stmt.setString(1, fromActTID);

			rset = stmt.executeQuery();

			while (rset.next()) {
				String transitionName = rset.getString(1);
				String fromDID = rset.getString(2);
				String toDID = rset.getString(3);
				String toTID = rset.getString(4);
				String transitionDID = rset.getString(5);
				String transitionTID = rset.getString(6);

				transition = new BasicTransition(transitionDID, transitionName, fromDID, toDID);
				transition.setTID(transitionTID);
				transition.setFromTID(fromActTID);
				transition.setToTID(toTID);
			}

			if (transition == null) {
				throw new TemplateNotExist("DeadLine can not been found");
			}


		}
		catch (SQLException e) {
			log.fatal("Unable to get DeadLine for from act tid #" + fromActTID, e);

			throw new MFFoundationException("Unable to get  DeadLine for from act tid #" + fromActTID);
		} finally {
			try{
			if (rset != null) {
				rset.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			}catch(SQLException e1){
				e1.printStackTrace();
			}
		}
		return transition;

	}
	/**
	 * 通过节点tid获取该节点的所有对于TRANSITION
	 * @param atid
	 * @param trRefs
	 * @param conn
	 * @throws SQLException
	 */
	private void getTransitionRefs(String atid, List trRefs, Connection conn) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("get TransitionsRefs for activity#" + atid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
            // References are appended to trRefs in descending RF_PRIORITY order, each carrying its
            // transition did and tid.
            String sqlbuf = new StringBuilder(
                    "SELECT TRANSITION_TID, TRANSITION_DID FROM ").append(getSchema())
                    .append("WF_TMPL_TRANSITIONREF WHERE ACTIVITY_TID = ? ORDER BY RF_PRIORITY DESC ")
                    .toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			stmt.setString(1, atid);

			rset = stmt.executeQuery();

			TransitionReference transitionReference = null;
			while (rset.next()) {
				String transitionTID = rset.getString(1);
				String transitionDID = rset.getString(2);

				transitionReference = new TransitionReference(transitionDID);
				transitionReference.setTID(transitionTID);

				trRefs.add(transitionReference);
			}


		}
		catch (SQLException e) {
			log.fatal("Unable to get TransitionReference for #" + atid, e);

			throw new SQLException("Unable to get  TransitionReference for #" + atid);
		} finally {
			try{
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				}catch(SQLException e1){
					e1.printStackTrace();
				}
		}

	}

	
	/**
	 * Maps the current row of the shared 36-column process SELECT to a ProcessTemplateVO without
	 * advancing the cursor, so the caller must call next() first. Optional sections are read only
	 * when their flag column equals TRUE. Otherwise i jumps past them so that later reads stay on
	 * the right columns. Related tables are not queried.
	 */
	public ProcessTemplate getProcessTemplProxyFromResult(ResultSet rset,Connection conn) throws SQLException {
		if(log.isDebugEnabled()){
			log.debug("get Process Templ Proxy From Result");
		}
		ProcessTemplateVO process = null;
		BasicProcessHeader pHeader = null;
		try {
				int i = 0;
				i++;String processtid = rset.getString(i);
				i++;String processdid = rset.getString(i);
				i++;String processName = rset.getString(i);
				i++;String processDesc = rset.getString(i);
				
				//process header
				Date phCreated = null;
				String phDesc = null;
				String phLimit = null;
				int phPriority = 0;
				Date phValidFrom = null;
				Date phValidTo = null;
				// IS_PH_TRUE at column 5 guards columns 6 to 11. When it is not 1, skipping six
				// moves i from 5 to 11, so the next read is PH_DURATION_UNIT at column 12.
				i++;int isPHTrue=rset.getInt(i);
				if(isPHTrue == TRUE) {
					i++;phCreated = rset.getTimestamp(i);
					i++;phDesc = rset.getString(i);
					i++;phLimit=rset.getString(i);
					i++;phPriority = rset.getInt(i);
					i++;phValidFrom = rset.getTimestamp(i);
					i++;phValidTo = rset.getTimestamp(i);
				} else {
					i+=6;
				}
				
				i++;int durationUnit = rset.getInt(i);
				
				//Time estimation
				i++;int isTETrue = rset.getInt(i);
				String phWaitingTime = null;
				String phDuration = null;
				String phWorkingTime = null;
				if(isTETrue == TRUE) {
					i++;phWaitingTime = rset.getString(i);
					i++;phDuration = rset.getString(i);
					i++;phWorkingTime = rset.getString(i);
				} else {
					// Skipping three moves i from 13 to 16, so IS_RH_TRUE is read at column 17.
					i+=3;
				}
				// Redefinable header
				String rhAuthor=null;
				String rhCodePage=null;
				String rhCountryKey=null;
				String rhResponsibles=null;
				int	  rhPubStatus=0;
				String rhVersion=null;
				i++;int isRHTrue = rset.getInt(i);
				if(isRHTrue == TRUE) {
					i++;rhAuthor= rset.getString(i);
					i++;rhCodePage=rset.getString(i);
					i++;rhCountryKey=rset.getString(i);
					i++;rhResponsibles=rset.getString(i);
					i++;rhPubStatus=rset.getInt(i);
					i++;rhVersion=rset.getString(i);
				} else {
					// Skipping six moves i from 17 to 23, so INITIAL_ACTIVITY_TID is read at
					// column 24. In the branch above, PH_COUNTRY_KEY at column 20 fills the
					// country key.
					i+=6;
				}

				i++;String initialActTID= rset.getString(i);
				i++;String initialActDID= rset.getString(i);
				i++;String startActTID= rset.getString(i);
				i++;String startActDID= rset.getString(i);
				i++;String inputStructDID= rset.getString(i);
				i++;String outputStructDID= rset.getString(i);
				i++;String pkgtid=rset.getString(i);
				
				i++;int curVersion = rset.getInt(i);
				i++;String descXpression = rset.getString(i);
				i++;Timestamp publishDate = rset.getTimestamp(i);
				
				i++;int isKeepWIs = rset.getInt(i);
				i++;int isIncludeStart = rset.getInt(i);
				i++;String deadLineId = rset.getString(i);
				// The process header exists only when IS_PH_TRUE is 1, otherwise the process keeps
				// a null header. The duration unit is attached only when non-zero. The time
				// estimation is attached only when IS_TE_TRUE is 1, and each of its durations is
				// parsed only from non-blank text.
				if( isPHTrue == TRUE) {
					pHeader = new BasicProcessHeader();				
					pHeader.setCreated( phCreated );
					pHeader.setDescription( phDesc );
				
					if( (phLimit != null) && (phLimit.trim().length() > 0)) {
						pHeader.setLimit( new BasicDuration( phLimit ) );
					}
					pHeader.setPriority( phPriority );
					pHeader.setValidFrom(phValidFrom );
					pHeader.setValidTo( phValidTo );
					if( durationUnit!= 0) {
						pHeader.setDurationUnit( new DurationUnit( durationUnit ));
					}
				
					BasicTimeEstimation te = null;
					//set Time estimation
					if( isTETrue == TRUE) {
						te = new BasicTimeEstimation();
						if( (phWaitingTime != null) && (phWaitingTime.trim().length() > 0)) {
							te.setWaitingTime( new BasicDuration( phWaitingTime ));
						}
						if( (phWorkingTime != null) && (phWorkingTime.trim().length() > 0)) {
							te.setWorkingTime( new BasicDuration( phWorkingTime ));
						}
						if( (phDuration != null) && (phDuration.trim().length() > 0)) {
							te.setDuration( new BasicDuration( phDuration ));
						}
					
						pHeader.setTimeEstimation( te );
					}
				}
				//set redefinable header
				BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
				// A redefinable header is attached in every case. When IS_RH_TRUE is not 1 its
				// fields are left unset, and a zero publication status also leaves that field
				// unset.
				if(isRHTrue == TRUE) {
					redefinableHeader.setAuthor( rhAuthor );
					redefinableHeader.setCodepage( rhCodePage );
					redefinableHeader.setCountrykey( rhCountryKey );
					redefinableHeader.setResponsible( rhResponsibles );
					if( rhPubStatus != 0) {
						redefinableHeader.setPublicationStatus( new PublicationStatus( rhPubStatus ));
					}
					redefinableHeader.setVersion( rhVersion );
				}
				
				//set process definition
				process = new ProcessTemplateVO(processdid, processName);
				process.setProcessHeader(pHeader);
				process.setPTID(processtid);
				process.setDescription(processDesc);
				process.setRedefinableHeader(redefinableHeader);
				process.setInitialActivityTID(initialActTID);
				process.setInitialActivityDID(initialActDID);
				process.setStartActivityTID(startActTID);
				process.setStartActivityDID(startActDID);
				process.setInputStructDID(inputStructDID);
				process.setOutputStructDID(outputStructDID);
				process.setPackageTID(pkgtid);
				// TOTAL_VERSION_NUM becomes the publish version here. getProcessTemplFromResult
				// reads the same column but does not apply it.
				process.setPublishVersion(curVersion);
				process.setDescXpression(descXpression);
				process.setPublishDate(publishDate);
				process.setKeepWIsAfterComplete(isKeepWIs == 1);
				process.setIncludeStartNode(isIncludeStart == 1);
				process.setDeadLineId(deadLineId);
		}
		catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get process from ResulSet", e);
			throw new SQLException("Unable to get process from ResultSet");
		}
		return process;
	}
	
	
	/**
	 * Walks every row itself, maps each one, and returns the last mapped process, or null for an
	 * empty result. Unlike getProcessTemplProxyFromResult it reads all 36 columns unconditionally,
	 * so no index skipping is needed. The IS_*_TRUE flags still decide which headers are attached.
	 */
	private ProcessTemplateVO getProcessTemplFromResult(ResultSet rset,Connection conn) throws SQLException {
		if(log.isDebugEnabled()){
			log.debug("get Process Templ From Result");
		}
		ProcessTemplateVO process = null;
		BasicProcessHeader pHeader = null;
		try {
			while (rset.next()) {
				// The header is reset for each row, so a row without IS_PH_TRUE does not keep the
				// previous row's header.
				pHeader = null;
				int i = 0;
				i++;String processtid = rset.getString(i);
				i++;String processdid = rset.getString(i);
				i++;String processName = rset.getString(i);
				i++;String processDesc = rset.getString(i);
				
				//process header
				Date phCreated = null;
				String phDesc = null;
				String phLimit = null;
				int phPriority = 0;
				Date phValidFrom = null;
				Date phValidTo = null;
				i++;int isPHTrue=rset.getInt(i);
				i++;phCreated = rset.getTimestamp(i);
				i++;phDesc = rset.getString(i);
				i++;phLimit=rset.getString(i);
				i++;phPriority = rset.getInt(i);
				i++;phValidFrom = rset.getTimestamp(i);
				i++;phValidTo = rset.getTimestamp(i);
				
				i++;int durationUnit = rset.getInt(i);
				
				//Time estimation
				i++;int isTETrue = rset.getInt(i);
				String phWaitingTime = null;
				String phDuration = null;
				String phWorkingTime = null;
				i++;phWaitingTime = rset.getString(i);
				i++;phDuration = rset.getString(i);
				i++;phWorkingTime = rset.getString(i);
				
				// Redefinable header
				String rhAuthor=null;
				String rhCodePage=null;
				String rhCountryKey=null;
				String rhResponsibles=null;
				int	  rhPubStatus=0;
				String rhVersion=null;
				i++;int isRHTrue = rset.getInt(i);
				i++;rhAuthor= rset.getString(i);
				i++;rhCodePage=rset.getString(i);
				i++;rhCountryKey=rset.getString(i);
				i++;rhResponsibles=rset.getString(i);
				i++;rhPubStatus=rset.getInt(i);
				i++;rhVersion=rset.getString(i);
					
				i++;String initialActTID= rset.getString(i);
				i++;String initialActDID= rset.getString(i);
				i++;String startActTID= rset.getString(i);
				i++;String startActDID= rset.getString(i);
				i++;String inputStructDID= rset.getString(i);
				i++;String outputStructDID= rset.getString(i);
				i++;String pkgtid=rset.getString(i);
				
				// publish version column is read but not applied here
				i++;rset.getInt(i);
				i++;String descXpression = rset.getString(i);
				i++;Timestamp publishDate = rset.getTimestamp(i);
				
				i++;int isKeepWIs = rset.getInt(i);
				i++;int isIncludeStart = rset.getInt(i);
				i++;String deadLineId = rset.getString(i);
				if( isPHTrue == TRUE) {
					pHeader = new BasicProcessHeader();				
					pHeader.setCreated( phCreated );
					pHeader.setDescription( phDesc );
				
					if( (phLimit != null) && (phLimit.trim().length() > 0)) {
						pHeader.setLimit( new BasicDuration( phLimit ) );
					}
					pHeader.setPriority( phPriority );
					pHeader.setValidFrom(phValidFrom );
					pHeader.setValidTo( phValidTo );
					// Here the duration unit is attached whenever the header exists, including a
					// unit of zero.
					pHeader.setDurationUnit( new DurationUnit( durationUnit ));
				
					BasicTimeEstimation te = null;
					//set Time estimation
					if( isTETrue == TRUE) {
						te = new BasicTimeEstimation();
						if( (phWaitingTime != null) && (phWaitingTime.trim().length() > 0)) {
							te.setWaitingTime( new BasicDuration( phWaitingTime ));
						}
						if( (phWorkingTime != null) && (phWorkingTime.trim().length() > 0)) {
							te.setWorkingTime( new BasicDuration( phWorkingTime ));
						}
						if( (phDuration != null) && (phDuration.trim().length() > 0)) {
							te.setDuration( new BasicDuration( phDuration ));
						}
					
						pHeader.setTimeEstimation( te );
					}
				}
				//set redefinable header
				BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
				if(isRHTrue == TRUE) {
					redefinableHeader.setAuthor( rhAuthor );
					redefinableHeader.setCodepage( rhCodePage );
					redefinableHeader.setCountrykey( rhCountryKey );
					redefinableHeader.setResponsible( rhResponsibles );
					if( rhPubStatus != 0) {
						redefinableHeader.setPublicationStatus( new PublicationStatus( rhPubStatus ));
					}
					redefinableHeader.setVersion( rhVersion );
				}
				
				//set process definition
				process = new ProcessTemplateVO(processdid, processName);
				process.setPackageDID(processdid);
				process.setProcessHeader(pHeader);
				process.setPTID(processtid);
				process.setDescription(processDesc);
				process.setRedefinableHeader(redefinableHeader);
				process.setInitialActivityTID(initialActTID);
				process.setInitialActivityDID(initialActDID);
				process.setStartActivityTID(startActTID);
				process.setStartActivityDID(startActDID);
				process.setInputStructDID(inputStructDID);
				process.setOutputStructDID(outputStructDID);
				process.setPackageTID(pkgtid);
				process.setDescXpression(descXpression);
				process.setPublishDate(publishDate);
				process.setKeepWIsAfterComplete(isKeepWIs == 1);
				process.setIncludeStartNode(isIncludeStart == 1);
				process.setDeadLineId(deadLineId);
			}
		}
		catch (SQLException e) {
			log.fatal("Unable to get process from ResulSet", e);
			throw new SQLException("Unable to get process from ResultSet");
		}
		return process;
	}

	
	/**
	 * get Data Fields from wf_tmpl_data_field
	 * @param ptid
	 * @param dataFields
	 * @param conn
	 * @throws SQLException
	 */
	private void getDataFields(String ptid, List dataFields,Connection conn) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("get datafields for process#" + ptid);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuilder sql =new StringBuilder("SELECT DF_DID,MEMBER_NAME,DESCRIPTION,KIND,BASIC_TYPE,DECLARE_TYPE_DID,ARRAY_SIZE,DEFAULT_VALUE FROM ")
								.append(getSchema()).append("WF_TMPL_DATA_FIELD ")
								.append("WHERE PROCESS_TID = ? " );
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ptid);
			rset = stmt.executeQuery();
			DataField dataField = null;
			// Each row becomes a DataField appended to dataFields. KIND decides which type column
			// matters: BASIC_TYPE is read only for the basic kind, and DECLARE_TYPE_DID only for
			// the declared kind. Any other kind leaves the Type inside the DataType null.
			while (rset.next()) {
				String dfdid=rset.getString(1);
				String memberName = rset.getString(2);
				String desc=rset.getString(3);
				int kind = rset.getInt(4); //1 BasicType &2 DeclaredType
				int  basicType=0;
				if( kind == DataType.BASIC_TYPE) {
					basicType= rset.getInt(5);
				}
				String declaredId = null;
				if( kind == DataType.DECLARE_TYPE) {
					declaredId = rset.getString(6);
				}
				int arraySize = rset.getInt(7);
				String initialValue = rset.getString(8);//default value for dataField
				//set DataType
				dataField= new DataField(dfdid,memberName, new DataType(kind));
				Type dataType= null;
				if( kind == DataType.BASIC_TYPE) {
					dataType = BasicType.valueToType(basicType);
				}
				if( kind ==DataType.DECLARE_TYPE) {
					dataType = new DeclaredType(declaredId);
				}
				dataField.setDataType( new DataType( dataType ));
				dataField.setLength( arraySize );
				dataField.setDescription(desc);
				dataField.setInitialValue(initialValue);
				
				dataFields.add(dataField);
			}
		
			// Closing and nulling here lets the finally block skip its close on the success path.
			if (rset != null)
				rset.close();
			rset = null;
			if (stmt != null)
				stmt.close();
			stmt = null;
		} catch (SQLException e) {
			log.fatal("Unable to find data fields for #" + ptid, e);
			throw new SQLException("Unable to find data fields for #"+ ptid);
		}finally{
			try{if (rset != null) rset.close();
				if (stmt != null) stmt.close();
			}
			catch (SQLException e1)   {
				e1.printStackTrace();
			}		
		}
	}//end getDataFields()
	
	
	/**
	 * Get actual parameters from wf_tmpl_actual_parameter
	 * @param tid
	 * @param type
	 * @param mode
	 * @param parameterHash
	 * @param conn
	 * @throws SQLException
	 */
	private void getActualParameters(String tid, int type,int mode, List parameterHash, Connection conn) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("get actualparameters for #" + tid);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			//if type = process, look for parameters of this process
			String sql = null;
			// type picks the key column: PROCESS selects rows by PROCESS_TID, and any other value
			// by ACTIVITY_TID. mode is bound to IN_OUT_MODE and also becomes each parameter's
			// ActualParameterType.
			if( type == PROCESS) {
				sql = new StringBuilder("SELECT MEMEBER_NAME,DF_DID,DF_VALUE FROM ")
											.append(getSchema())
											.append("WF_TMPL_ACTUAL_PARAMETER ")
											.append("WHERE PROCESS_TID = ? AND IN_OUT_MODE = ? ").toString();
			} else { // if type = activity
				sql = new StringBuilder("SELECT MEMEBER_NAME,DF_DID,DF_VALUE FROM ")
										.append(getSchema())
										.append("WF_TMPL_ACTUAL_PARAMETER ")
										.append("WHERE ACTIVITY_TID = ? AND IN_OUT_MODE = ? ").toString();
			}
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, tid);
			stmt.setInt(2,mode);
			rset = stmt.executeQuery();
			ActualParameter actualParameter = null;
			while (rset.next()) {
				String structDID = rset.getString(1);
				String dfDID = rset.getString(2);
				String defaultValue = rset.getString(3);
				//set actualParameter
				actualParameter = new ActualParameter( structDID, dfDID, ActualParameterType.valueToType( mode ));
				// The first column goes in as the parameter's struct did and the second as its
				// data-field did, and DF_VALUE becomes its default value. Rows are appended to
				// parameterHash in database order.
				actualParameter.setDefaultValue(defaultValue);
				parameterHash.add(actualParameter);
			}
		
			if (rset != null)
				rset.close();
			rset = null;
			if (stmt != null)
				stmt.close();
			stmt = null;
		} catch (SQLException e) {
			log.fatal("Unable to find Struct members for #" + tid  + " type:"+type, e);
			throw new SQLException("Unable to find Struct members for #"+ tid +" type:"+type);
		}finally{
			try{if (rset != null) rset.close();
				if (stmt != null) stmt.close();
			}
			catch (SQLException e1)   {
				e1.printStackTrace();
			}		
		}
	}


	
	/**
	 * value is 1
	 */

	/**
	 * Loads the package with the given template id, together with its
	 * data structures and participants.
	 *
	 * @param pkgtid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public com.gallarel.template.object.Package getPackage(String pkgtid, Connection conn)
	throws TemplateNotExist, MFFoundationException {

		// Loads the package row for pkgtid and builds the Package with its optional header, script
		// and redefinable header. It then fills the package's type declarations and participant
		// maps. No package row gives TemplateNotExist. A package with no WF_TMPL_DATA_STRUCT rows
		// also ends in TemplateNotExist, because getDataStructs throws it and it passes through
		// unchanged. SQL failures become MFFoundationException.
		if (log.isDebugEnabled())
			log.debug(
					new StringBuilder(" get Package been called, pkgtid is: ")
							.append(pkgtid)
							.toString());

		java.sql.PreparedStatement stmt = null;

	
		java.sql.ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(
					"SELECT PACKAGE_NAME\t, PACKAGE_DID, PACKAGE_DESCRIPTION,");
			sql.append(
					"IS_PH_TRUE, PH_XPDL_VERSION, PH_VENDOR, PH_CREATED, PH_DESCRIPTION, PH_DOCUMENTATION,");
			sql.append(
					"PH_PRIORITY_UNIT, PH_COST_UNIT, IS_RH_TRUE, RH_AUTHOR, RH_VERSION, RH_CODE_PAGE,");
			sql.append(
					"RH_COUNTRY_KEY, RH_PUB_STATUS, RH_RESPONSIBLES, CONFORMANCE_CLASS, IS_SCRIPT_TRUE, SCRIPT_TYPE,");
			sql.append("SCRIPT_VERSION, SCRIPT_GRAMMAR,STATUS ");
			sql.append(
					new StringBuilder("FROM ").append(this.getSchema()).append("WF_TMPL_PACKAGE  ")
							.append("WHERE PACKAGE_TID = ? ")
							.toString());

			stmt = conn.prepareStatement(sql.toString());

			if (AbstractTemplateStore.sqlLog.isDebugEnabled())
				AbstractTemplateStore.sqlLog.debug(sql.toString());

		
			stmt.setString(1, pkgtid);
			rset = stmt.executeQuery();

			com.gallarel.template.object.Package pkg = null;

			while (rset.next()) {
				// Here i starts at 1 and uses postfix i++, so each read takes the current column
				// and then advances. The reads must cover the 24-column SELECT in order.
				int i = 1;

				String pkgName = rset.getString(i++);
				String pkgdid = rset.getString(i++);
				String pkgDesc = rset.getString(i++);

				int isPHTrue = rset.getInt(i++);
				String phXpdlVersion = rset.getString(i++);
				String phVendor = rset.getString(i++);
				Date phCreated = rset.getTimestamp(i++);
				String phDesc = rset.getString(i++);
				String phDoc = rset.getString(i++);
				String phPriorityUnit = rset.getString(i++);
				String phCostUnit = rset.getString(i++);

				int isRHTrue = rset.getInt(i++);
				String rhAuthor = rset.getString(i++);
				String rhVersion = rset.getString(i++);
				String rhCodePage = rset.getString(i++);
				String rhCountryKey = rset.getString(i++);
				String rhPubStatus = rset.getString(i++);
				String rhResponsibles = rset.getString(i++);

				// conformance class column is read but not used
				rset.getString(i++);

				int isScriptTrue = rset.getInt(i++);
				String scriptType = rset.getString(i++);
				String scriptVersion = rset.getString(i++);
				String scriptGrammar = rset.getString(i++);
				
				int status=rset.getInt(i++);

				// PackageHeader
				PackageHeader pkgHeader = null;
				// The header is built only when IS_PH_TRUE is 1. A null created date or XPDL
				// version leaves the header's own value untouched.
				if (isPHTrue == TRUE) {
					pkgHeader = new PackageHeader();
					pkgHeader.setCostUnit(phCostUnit);
					if (phCreated != null)
						pkgHeader.setCreated(phCreated);
					pkgHeader.setDescription(phDesc);
					pkgHeader.setDocumentation(phDoc);
					pkgHeader.setPriorityUnit(phPriorityUnit);
					pkgHeader.setVendor(phVendor);
					if (phXpdlVersion != null)
						pkgHeader.setXPDLVersion(phXpdlVersion);

				}// end header

				// Script
				Script script = null;
				// A script object is attached only when IS_SCRIPT_TRUE is 1. Otherwise the package
				// is built with a null script.
				if (isScriptTrue == TRUE) {
					script = new Script();
					script.setGrammar(scriptGrammar);
					script.setType(scriptType);
					script.setVersion(scriptVersion);

				}// end script obj

				pkg = new com.gallarel.template.object.Package(pkgdid, pkgName, pkgHeader, script);
				pkg.setDescription(pkgDesc);
				pkg.setPkgTID(pkgtid);
				// Redefinable header
				if (isRHTrue == TRUE) {
					BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
					redefinableHeader.setAuthor(rhAuthor);
					redefinableHeader.setCodepage(rhCodePage);
					redefinableHeader.setCountrykey(rhCountryKey);
					// RH_PUB_STATUS is stored as text in this table and is turned back into a
					// PublicationStatus with stringToType.
					redefinableHeader.setPublicationStatus(PublicationStatus
							.stringToType(rhPubStatus));
					redefinableHeader.setResponsible(rhResponsibles);
					redefinableHeader.setVersion(rhVersion);
					pkg.setRedefinableHeader(redefinableHeader);
				}
				pkg.setStatus(status);

			}// end rs

			// With several rows, the loop keeps the last package built. With none, pkg stays null.
			if (pkg == null)
				throw new TemplateNotExist("Package can not been found");

			// Type declarations are loaded before participants, into the map the package exposes
			// through getTypeDeclarations.
			this.getDataStructs(pkgtid, pkg.getTypeDeclarations(),conn);
			this.getParticipants(pkgtid, pkg,conn);

			return pkg;
		}catch (java.sql.SQLException e) {
			log.fatal("Unable to download template for #"+pkgtid, e);
			throw new MFFoundationException(
					"Unable to download template for #"+pkgtid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

	}// end method

	/**
	 * Sorts each participant row of the package into one of three maps by TYPE: humans, roles or
	 * organisational units, keyed by participant did. Rows of any other type are ignored, and a
	 * repeated did replaces the earlier name.
	 */
	private void getParticipants(String pkgtid, com.gallarel.template.object.Package pkg,Connection conn) throws java.sql.SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.debug("get participants ");		
			// create sql
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PARTICIPANT_DID, NAME, TYPE" + " FROM ").append(this
					.getSchema());

			sql.append("WF_TMPL_PARTICIPANT ");
			sql.append(" WHERE PACKAGE_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			// set parameter into prepare statement
			stmt.setString(1, pkgtid);		
			// execute the sql
			rs = stmt.executeQuery();
		
			String id = null;
			String name = null;
			int type = 0;			
			while (rs.next()) {
				id = rs.getString(1);
				name = rs.getString(2);
				type= rs.getInt(3);
				if(type==ParticipantType.HUMAN_TYPE){
					pkg.getHumans().put(id, name);		
				}
				if(type==ParticipantType.ROLE_TYPE){
					pkg.getRoles().put(id, name);	
				}
				if(type==ParticipantType.ORGANIZATIONAL_UNIT_TYPE){
					pkg.getOrganizations().put(id, name);	
				}
			}
			

			rs.close();
			stmt.close();
		} catch (java.sql.SQLException e) {
			log.fatal(new StringBuilder("Unable to create new participants of pkg#").append(pkgtid).toString(), e);
			e.printStackTrace();
			throw new java.sql.SQLException("Unable to create new participants of pkg#"+pkgtid);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
			}

		} 
	}
	
	/**
	 * Puts a TypeDeclaration for each data structure of the package into dataStrutMap, keyed by
	 * struct did. It then loads members for every entry in the map, so entries the caller put
	 * there beforehand are loaded as well. A package with no struct rows raises TemplateNotExist
	 * after the member pass.
	 */
	public void getDataStructs(
			String pkgtid, 
			HashMap dataStrutMap,
			Connection conn)throws TemplateNotExist, java.sql.SQLException {
		
				
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rset = null;
		try {

		
			String sql = new StringBuilder(
					"SELECT STRUCT_DID, STRUCT_NAME, DESCRIPTION ")
			.append("FROM ").append(this.getSchema())
			.append("WF_TMPL_DATA_STRUCT ")
			.append("WHERE PACKAGE_TID = ? ")
			.toString();

			if (AbstractTemplateStore.sqlLog.isDebugEnabled())
				AbstractTemplateStore.sqlLog.debug(sql.toString());

			stmt = conn.prepareStatement(sql);

	
			stmt.setString(1, pkgtid);
			rset = stmt.executeQuery();

			TypeDeclaration typeDeclaration = null;
			SchemaType schemaType = null;
			while (rset.next()) {
				String structdid = rset.getString(1);
				String structName = rset.getString(2);
				String structDesc = rset.getString(3);
				
				schemaType = new SchemaType();
				schemaType.setSchemaName(structName);
				schemaType.setDescription(structDesc);

				typeDeclaration = new TypeDeclaration(structdid,
						structName, schemaType);
				// A repeated struct did replaces the earlier declaration in the map.
				dataStrutMap.put(structdid, typeDeclaration);
			}
			
			if (dataStrutMap != null) {

				Iterator iter = dataStrutMap.keySet().iterator();
				while (iter.hasNext()) {
					String id = (String) iter.next();
					TypeDeclaration type = (TypeDeclaration) dataStrutMap.get(id);
					// Now load the members
					this.getDataStructMembers(pkgtid, id,
							((SchemaType) type.getType()).getSchemaElements(),conn);

				}

			}

			if (typeDeclaration == null)
				throw new TemplateNotExist(
						"TypeDeclaration can not been found");
		
			
		}catch (java.sql.SQLException e) {
			log.fatal("Unable to find dataStructs for #"+pkgtid, e);
			throw new java.sql.SQLException("Unable to find dataStructs for #"+pkgtid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		
	}// end method

	/**
	 * Appends the swimlanes stored for a process and an activity set, each with its orientation,
	 * position and size. The process loader passes "0" as the set did.
	 */
	public void getSwimlines(String ptid, String actSetDid, List swimlines,Connection conn) throws java.sql.SQLException {
		log.debug(new StringBuilder("try to get swimlines for ptid is: ").append(ptid).append(" actSetDid is: ").append(actSetDid).toString());
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {					
			// create sql
			StringBuffer sql = new StringBuffer();
			sql.append(
					"SELECT ID, NAME, DESC2, ORIEN_TYPE, X_VALUE, Y_VALUE, WIDTH_VALUE, HEIGHT_VALUE ");		
			sql.append(new StringBuilder(" FROM ")
			.append(this.getSchema()).append("WF_TMPL_SWIMLINE WHERE PROCESS_TID = ? AND ACTIVITYSET_DID = ? ").toString());
		
			stmt = conn.prepareStatement(sql.toString());
		
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, ptid);
			stmt.setString(2, actSetDid);
			rs = stmt.executeQuery();
			String id, name, desc;
			int xValue, yValue, widthValue, heightValue, orienType;
			Swimline swimline=null;
			while (rs.next()) {
				int i = 1;
				id = rs.getString(i++);
				name = rs.getString(i++);
				desc = rs.getString(i++);
				orienType = rs.getInt(i++);				
				xValue = rs.getInt(i++);
				yValue = rs.getInt(i++);
				widthValue = rs.getInt(i++);
				heightValue = rs.getInt(i++);	
				swimline=new Swimline(id, name);
				swimline.setDescription(desc);
				swimline.setOrienType(OrienType.valueToType(orienType));
				swimline.setX(xValue);
				swimline.setY(yValue);
				swimline.setWidth(widthValue);
				swimline.setHeight(heightValue);
				swimlines.add(swimline);
				
			}					
		} catch (java.sql.SQLException e) {
			log.fatal(new StringBuilder("Unable to get swimlines for ptid is: ").append(ptid).append(" actSetDid is: ").append(actSetDid).toString(), e);
			throw new java.sql.SQLException("Unable to get swimlines for ptid is: "+ptid +" actSetDid is: "+actSetDid);
		} finally {
			
			try {
			
				if (rs != null) 
					rs.close();
			} catch (Exception ex) {					
			}
			try {
				if(stmt!=null)
					stmt.close();
			} catch (Exception ex) {
				
			}
						
		}

	}
	
	//--------------------------------------------------------------------------
	// get admin
	//--------------------------------------------------------------------------
	private void getProcessAdmins(String ptid, List administrators,Connection conn) throws java.sql.SQLException {
		// Appends one ProcessAdminInfo per WF_TMPL_PROCESS_ADMIN row of the process. IS_SET_ROLE
		// and IS_SET_DEP are compared with 1, and the user, role and department sources are each
		// converted through ValueFromType.
		log.debug(new StringBuilder("try to get process admins for ptid is: ").append(ptid).toString());
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
				
		try {	
			log.debug(new StringBuilder("get ace of ptid is: ").append(ptid).toString());
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT NAME, ASSIGN_TYPE, USER_TYPE, USER_VALUE, IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE ");						
			sql
			.append(new StringBuilder(" FROM ")
					.append(this.getSchema())
					.append("WF_TMPL_PROCESS_ADMIN WHERE PROCESS_TID = ?  ")
					.toString());
		
			stmt = conn.prepareStatement(sql.toString());
		
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, ptid);
			rs = stmt.executeQuery();
			String name, userValue, roleValue;
			int isRole, assignType, userType, roleType, dep, depType;
			String depValue;
			ProcessAdminInfo adminInfo=null;			
			while (rs.next()) {
				int i = 1;
				name = rs.getString(i++);
				assignType=rs.getInt(i++);
				userType=rs.getInt(i++);
				userValue=rs.getString(i++);
				isRole=rs.getInt(i++);
				roleType=rs.getInt(i++);
				roleValue=rs.getString(i++);
				dep=rs.getInt(i++);
				depType=rs.getInt(i++);
				depValue=rs.getString(i++);
				adminInfo=new ProcessAdminInfo();
				adminInfo.setName(name);
				adminInfo.setType(AssignTaskType.valueToType(assignType));
				adminInfo.setUserType(ValueFromType.valueToType(userType));
				adminInfo.setUserValue(userValue);
				adminInfo.setRoleFlag(isRole==1);
				adminInfo.setRoleType(ValueFromType.valueToType(roleType));
				adminInfo.setRoleValue(roleValue);
				adminInfo.setDepFlag(dep==1);
				adminInfo.setDepType(ValueFromType.valueToType(depType));
				adminInfo.setDepValue(depValue);
				administrators.add(adminInfo);						
			}			
		} catch (java.sql.SQLException e) {
			log.fatal(new StringBuilder("Unable to get process admins for ptid is: ").append(ptid).toString(), e);
			throw new java.sql.SQLException("Unable to get  process admins for ptid is: "+ptid);
		} finally {
			
			try {
			
				if (rs != null) 
					rs.close();
			} catch (Exception ex) {					
			}
			try {
				if(stmt!=null)
					stmt.close();
			} catch (Exception ex) {
				
			}
						
		}

	}
	
	// get pkg ids of same pkg did
	public List getPkgTIDsOfSamePDID(String pdid,Connection conn) throws java.sql.SQLException {
		
		log.debug(new StringBuilder("try to get process template ids of same pkg did: ").append(pdid).toString());
				
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		
		try {					
			// create sql
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT PACKAGE_TID  ");			
			sql
			.append(new StringBuilder(" FROM ")
					.append(this.getSchema())
					.append("WF_TMPL_PACKAGE WHERE PACKAGE_DID = ?  ")
					.toString());
		
			stmt = conn.prepareStatement(sql.toString());
		
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pdid);
				
			rs = stmt.executeQuery();
										
			// All package tids that share this did are returned in database order. An unknown did
			// gives an empty list.
			List pkgTids=new ArrayList();
			
			
			while (rs.next()) {
				String pkgTid=rs.getString(1);
				pkgTids.add(pkgTid);					
			}	
			
			
			
			return pkgTids;			
		} catch (java.sql.SQLException e) {
			log.fatal(new StringBuilder("Unable to get process template ids of same pkg did: ").append(pdid).toString(), e);
			throw new java.sql.SQLException("Unable to get process template ids of same pkg did: "+pdid);
		} finally {
			
			try {
			
				if (rs != null) 
					rs.close();
			} catch (Exception ex) {					
			}
			try {
				if(stmt!=null)
					stmt.close();
			} catch (Exception ex) {
				
			}
						
		}

	}

	/**
	 * Appends the members of one data structure of a package to memberList. Each member is a
	 * SchemaElement built from its kind, basic type, description and array size, with the
	 * declared-type did set separately. Unlike getDataFields, BASIC_TYPE is converted whatever the
	 * kind.
	 */
	public void getDataStructMembers(
			String pkgtid,
			String structdid,
			List memberList,
			Connection conn) throws java.sql.SQLException {

		if (log.isDebugEnabled())
			log.debug(new StringBuilder(
					" getDataStructMembers been called, pkgtid is: ").append(
					pkgtid).append(", structdid is: ").append(structdid)
					.toString());
		
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rset = null;

		try {
			
			String sql = new StringBuilder(
					"SELECT MEMBER_NAME, DESCRIPTION, KIND,").append(
					"BASIC_TYPE,ARRAY_SIZE, DECLARE_TYPE_DID FROM ").append(
							this.getSchema()).append(
							"WF_TMPL_STRUCT_MEMBER ").append(
							"WHERE PACKAGE_TID = ? AND STRUCT_DID = ? ")
					.toString();

			stmt = conn.prepareStatement(sql);

			if (AbstractTemplateStore.sqlLog.isDebugEnabled())
				AbstractTemplateStore.sqlLog.debug(sql.toString());
		
			stmt.setString(1,pkgtid);
			stmt.setString(2,structdid);

			rset = stmt.executeQuery();

			SchemaElement schemaElement = null;
			while (rset.next()) {
				int i = 1;
				String memberName = rset.getString(i++);
				String desc = rset.getString(i++);
				int kind = rset.getInt(i++);
				int basicType = rset.getInt(i++);
				int arraySize = rset.getInt(i++);
				String declareDID = rset.getString(i++);

				schemaElement = new SchemaElement(memberName, DataType
						.valueToType(kind), BasicType.valueToType(basicType),
						desc, arraySize);

				schemaElement.setDeclareId(declareDID);

				// Add the item of the members
				memberList.add(schemaElement);
			}
			if (rset != null)
				rset.close();
			rset = null;
	
			if (stmt != null)
				stmt.close();
			stmt = null;
			
		} catch (java.sql.SQLException e) {
			log.fatal("Unable to find Struct members for #"+structdid, e);
			throw new java.sql.SQLException("Unable to find Struct members for #"+structdid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

	}// end getDataStructMembers
	
	
	/**
	 * Builds a WHERE fragment matching a user, any of the user's departments, any of the user's
	 * roles, or a department and role pair together. Only placeholders are emitted, and the caller
	 * binds values in the order they appear. Example with two departments and one role: seven
	 * values bound as userId, dep1, dep2, role1, dep1, dep2, role1.
	 */
	public String generateCriteria(String userId, List depIds, List titles, int type) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("generate criteria for check ACE ");
		}
		StringBuffer sql=new StringBuffer();			
		sql.append(" (USER_ID = ? AND AssignWorkerType <> 8 ) ");
		
		StringBuffer groupCriteria=new StringBuffer();	
		for(int i=0;i<depIds.size();i++){
			if(groupCriteria.length()>0)
				groupCriteria.append(" OR ");		
			groupCriteria.append(" ( DEP_ID = ? AND (AssignWorkerType = 8 AND IS_SET_ROLE=0) ) ");
		}
			
		StringBuffer titleCriteria=new StringBuffer();
		for(int i=0;i<titles.size();i++){
			if(titleCriteria.length()>0)
				titleCriteria.append(" OR ");
			titleCriteria.append(" ( ROLE_ID = ? AND (AssignWorkerType = 8 AND IS_SET_DEP=0) ) ");			
		}
		
		StringBuffer jobCriteria=new StringBuffer();		
		// The combined term is built only when both lists are non-empty, and its IN lists repeat
		// every department and role placeholder.
		if(depIds.size()>0&&titles.size()>0){			
			jobCriteria.append(" ( (AssignWorkerType = 8 AND IS_SET_DEP=1 AND IS_SET_ROLE=1) ");
			jobCriteria.append(" AND DEP_ID IN ( ");
			for(int i=0;i<depIds.size();i++){
				if(i>0)
					jobCriteria.append(",");
				jobCriteria.append("?");				
			}
			jobCriteria.append(" ) ");
			
			jobCriteria.append(" AND ROLE_ID IN ( ");
			for(int i=0;i<titles.size();i++){
				if(i>0)
					jobCriteria.append(",");
				jobCriteria.append("?");				
			}
			jobCriteria.append(" ) ) ");
		}
		// Empty lists add nothing, so with no departments and no roles the fragment is just the
		// user term.
		if(depIds.size()>0){
			sql.append(" OR ( ");			
			sql.append(groupCriteria.toString());
			sql.append(" ) ");			
		}
		
		if(titles.size()>0){
			sql.append(" OR ( ");			
			sql.append(titleCriteria.toString());
			sql.append(" ) ");			
		}
			
		if(depIds.size()>0&&titles.size()>0){
			sql.append(" OR ");
			sql.append(jobCriteria);
		}
		
		return sql.toString();
	}		



	/**
	 * Loads all transitions of a process, together with their points,
	 * into the given map keyed by transition tid.
	 *
	 * @param ptid -
	 *            the process's tid
	 * @param transitions -
	 *            map that receives the transitions
	 * @param conn -
	 *            database connection
	 */
	public void getProcessTransitions(String ptid, HashMap transitions,
			Connection conn) throws MFFoundationException
	{
		// Loads every transition of the process into the map keyed by transition tid, with
		// condition, endpoints and the go-back and original-PF flags. It then fills each
		// transition's point list. Points are loaded in a second pass after the result-set loop,
		// one query per transition.
		log.debug("get Transitions for process#" + ptid);
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			// tid
			String transitionTID;
			// name
			String transitionName;
			// type
			int conditionType;
			// xpression
			String xpressionValue;
			// from
			String fromDID;
			String fromTID;
			// to
			String toDID;
			// to
			String toTID;

			String transitionDID;

			String sql ="SELECT TRANSITION_TID, TRANSITION_NAME,CONDITION_TYPE, CONDITION_XPRESSION, FROM_DID,FROM_TID, TO_DID, TO_TID, TRANSITION_DID ,IS_GOBACK,IS_ORIGINAL_PF FROM " + getSchema()
                +"WF_TMPL_TRANSITION WHERE PROCESS_TID = ? ";
			stmt = conn.prepareStatement(sql);
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, ptid);
			rset = stmt.executeQuery();
			Transition transition=null;

			int  isGoBack;
			int isOriginalPF;
			while (rset.next()) {
				int i=0;
				 transitionTID=rset.getString(++i);
				 transitionName=rset.getString(++i);
				 conditionType=rset.getInt(++i);
				 xpressionValue=rset.getString(++i);
				 fromDID=rset.getString(++i);
				 fromTID=rset.getString(++i);
				toDID=rset.getString(++i);
				 toTID=rset.getString(++i);
				 transitionDID=rset.getString(++i);
				 isGoBack = rset.getInt(++i);
				 isOriginalPF=rset.getInt(++i);

				transition =new BasicTransition(transitionDID,
						transitionName,fromDID,toDID);
				Condition condition=new BasicCondition();
				condition.setType(ConditionType.valueToType(conditionType));
				condition.setValue(xpressionValue);
				transition.setCondition(condition);
				transition.setTID(transitionTID);
				transition.setFromTID(fromTID);
				transition.setToTID(toTID);
				transition.setGoBackFlag(isGoBack==1);
				transition.setOriginalPF(isOriginalPF==1);

				transitions.put(transitionTID, transition);
			}
			// The second pass walks the whole map, including any entries the caller put in before
			// the call.
			if(transitions!=null){
				Iterator iter = transitions.keySet().iterator();
				while (iter.hasNext()) {
					String id = (String) iter.next();
					transition =  (Transition)transitions.get(id);
					getTransitionPoints(transition.getTID(), transition.getPoints(),conn);
				}
			}
		} catch (SQLException e) {
			log.fatal("Unable to get transitions for #" + ptid, e);
			throw new MFFoundationException(
					"Unable to get  transitions for #" + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}



	/**
	 * Adds all points of a transition to the given list, in point order.
	 *
	 * @param transitionId
	 * @param positions
	 * @param conn
	 *
	 * @throws SQLException
	 */
	private void getTransitionPoints(String transitionId,
			 List positions,Connection conn) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			// xpos
			int xpos;
			// ypos
			int ypos;
			log.debug("get points of transition, transitionId is: "
					+ transitionId);
			// Points come back in ascending POINT_ORDER and are appended in that order, so the
			// list follows POINT_ORDER.
			stmt = conn.prepareStatement("SELECT XPOS,YPOS " + " FROM "
					+ getSchema()  + "WF_TMPL_TRANSITON_POINTS "
					+ "WHERE TRANSITION_TID = ? ORDER BY POINT_ORDER ASC");

			stmt.setString(1, transitionId);
			rset = stmt.executeQuery();
			Position position = null;
			while (rset.next()) {
				xpos = rset.getInt(1);
				ypos = rset.getInt(2);
				position=new Position(xpos,ypos);
				positions.add(position);
			}

		} catch (SQLException e) {
			log.fatal("Unable to get points of transition", e);
			throw new SQLException(
					"Unable to get points of transition");
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Loads all transitions of an activity set of a process into the given
	 * map keyed by transition did.
	 *
	 * @param ptid -
	 *            the process's tid
	 * @param activitySetDID -
	 *            the activity set's did
	 * @param transitions -
	 *            map that receives the transitions
	 * @param conn -
	 *            database connection
	 */
	public void getActivitySetTransitions(String ptid,String activitySetDID, HashMap transitions,
			Connection conn) throws MFFoundationException
	{
		// Loads the transitions of one activity set of a process into the map keyed by transition
		// did, so a repeated did keeps the last row. Only the name, the endpoints by did and the
		// condition are set. Tids, points and flags are not loaded.
		log.debug("get Transitions for activitySet#" + ptid+"activitySetDID is: "+activitySetDID);
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			// tid
			String transitionTID;
			// name
			String transitionName;
			// type
			int conditionType;
			// xpression
			String xpressionValue;
			// from
			String fromDID;
			String fromTID;
			// to
			String toDID;
			// to
			String toTID;

			String transitionDID;

			String sql ="SELECT TRANSITION_TID, TRANSITION_NAME,CONDITION_TYPE, CONDITION_XPRESSION, FROM_DID,FROM_TID, TO_DID, TO_TID, TRANSITION_DID FROM " + getSchema()
	                +"WF_TMPL_TRANSITION WHERE PROCESS_TID = ? AND ACTIVITY_SET_DID = ? ";
			stmt = conn.prepareStatement(sql);
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, ptid);
			stmt.setString(2, activitySetDID);
			rset = stmt.executeQuery();
			Transition transition=null;


			while (rset.next()) {
				int i=0;
				 transitionTID=rset.getString(++i);
				 transitionName=rset.getString(++i);
				 conditionType=rset.getInt(++i);
				 xpressionValue=rset.getString(++i);
				 fromDID=rset.getString(++i);
				 fromTID=rset.getString(++i);
				toDID=rset.getString(++i);
				 toTID=rset.getString(++i);
				 transitionDID=rset.getString(++i);

				transition =new BasicTransition(transitionDID,
						transitionName,fromDID,toDID);
				Condition condition=new BasicCondition();
				condition.setType(ConditionType.valueToType(conditionType));
				condition.setValue(xpressionValue);

				transition.setCondition(condition);
				transitions.put(transitionDID, transition);
			}
		} catch (SQLException e) {
			log.fatal("Unable to get transitions for #" + ptid + " activitySetDID is: "+activitySetDID, e);
			throw new MFFoundationException(
					"Unable to get  transitions for # activitySetDID is: "+activitySetDID + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets all activity related with the process
	 *
	 * @param tid -
	 *            this is block's tid if inside type is 2
	 * @param insideType -
	 *            if inside type is 2 , this activity is belong to block ,if
	 *            inside type is 1 , this activity is belong to Process
	 * @param isSubflow -
	 *            is subflow or not
	 * @param conn -
	 *            db connection
	 *
	 */
	public void getActivityTmpls(String tid, int insideType,
			boolean isSubflow, HashMap activityTmplMap, Connection conn)
			throws MFFoundationException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			// activity TID and DID
			String atid;
			String adid;
			// insideType
			String filter = null;
			// insideType 1 selects activities placed directly in the process. Any other value
			// selects the activities inside the block whose tid is given. tid is bound to
			// whichever column the filter names.
			if (insideType == 1) {
				filter = "PROCESS_TID = ? AND INSIDE_TYPE=1";

			} else {
				filter = "BLOCK_TID = ? AND INSIDE_TYPE=2";

			}
			// activity name
			String actName;
			// activity icon
			String icon;
			// activity xpos
			int xpos;
			// activity ypos
			int ypos;
			// activity type
			int activityType;
			// activity impleType
			int implementationType;
			// activity route type
			int routeType;
			// activity  split type
		    int splitType;



			String sql1 = "SELECT ACTIVITY_TID,ACTIVITY_DID, ACTIVITY_NAME, ICON, XPOS, YPOS,ACTIVITY_TYPE,IMPLEMENTATION_TYPE,ROUTE_TYPE,TRANSITIONREF_TYPE  FROM "
					+ getSchema()+  "WF_TMPL_ACTIVITY WHERE "
					+ filter;
			stmt = conn.prepareStatement(sql1);
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql1.toString());
			}
			stmt.setString(1, tid);

			rset = stmt.executeQuery();
			ActivityTmplVO activityTmpl=null;

			while (rset.next()) {
				int i=0;
				 atid=rset.getString(++i);
				 adid=rset.getString(++i);
				 actName=rset.getString(++i);
				 icon=rset.getString(++i);
				 xpos=rset.getInt(++i);
				 ypos=rset.getInt(++i);
				 activityType=rset.getInt(++i);
				 implementationType=rset.getInt(++i);
				 routeType=rset.getInt(++i);
				 // The split type is taken from TRANSITIONREF_TYPE. The map is keyed by activity
				 // tid, so a repeated tid replaces the earlier entry.
				 splitType=rset.getInt(++i);
				activityTmpl=new ActivityTmplVO();
				activityTmpl.setAtid(atid);
				activityTmpl.setAdid(adid);
				activityTmpl.setName(actName);
				activityTmpl.setIcon(icon);
				activityTmpl.setXPOS(xpos);
				activityTmpl.setYPOS(ypos);
				activityTmpl.setActivityType(activityType);
				activityTmpl.setImplementationType(implementationType);
				activityTmpl.setRouteType(routeType);
				activityTmpl.setSplitType(splitType);
				activityTmplMap.put(atid,activityTmpl);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activity instances for #" + tid
					+ " type is: " + insideType, e);
			throw new MFFoundationException(
					"Unable to get activity instances for #" + tid
							+ " type is: " + insideType);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Get all activity templates of process.
	 *
	 * @param ptid
	 * @param conn
	 * @return	List
	 * @throws MFFoundationException
	 */
	public List getActivityTmplsOfProcess(String ptid,Connection conn) throws MFFoundationException
	{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			// activity TID and DID
			String atid;
			String adid;

			// activity name
			String actName;
			String desc;
			// activity icon
			String icon;
			// activity xpos
			int xpos;
			// activity ypos
			int ypos;
			// activity type
			int activityType;
			// activity impleType
			int implementationType;
			// activity route type
			int routeType;

			// Returns the activities of one process version in ascending activity did order, each
			// with its layout position and its activity, implementation and route type codes.
			String sql1 = "SELECT ACTIVITY_DID, ACTIVITY_TID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,ICON, XPOS, YPOS,ACTIVITY_TYPE,IMPLEMENTATION_TYPE,ROUTE_TYPE,SI_DUARATION  FROM "
					+ getSchema()+  "WF_TMPL_ACTIVITY WHERE PROCESS_TID = ? ORDER BY ACTIVITY_DID ASC ";
			stmt = conn.prepareStatement(sql1);
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql1.toString());
			}
			stmt.setString(1, ptid);
			rset = stmt.executeQuery();
			List activities = new ArrayList();
			ActivityTmplVO activityTmpl=null;

			while (rset.next()) {
				int i=0;
				 adid=rset.getString(++i);
				 atid=rset.getString(++i);
				 actName=rset.getString(++i);
				 desc=rset.getString(++i);
				 icon=rset.getString(++i);
				 xpos=rset.getInt(++i);
				 ypos=rset.getInt(++i);
				 activityType=rset.getInt(++i);
				 implementationType=rset.getInt(++i);
				 routeType=rset.getInt(++i);
				activityTmpl=new ActivityTmplVO();
				activityTmpl.setAdid(adid);
				activityTmpl.setAtid(atid);

				activityTmpl.setName(actName);
				activityTmpl.setDescription(desc);
				activityTmpl.setIcon(icon);
				activityTmpl.setXPOS(xpos);
				activityTmpl.setYPOS(ypos);
				activityTmpl.setActivityType(activityType);
				activityTmpl.setImplementationType(implementationType);
				activityTmpl.setRouteType(routeType);

				activities.add(activityTmpl);
			}
			return activities;
		}catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activity templates for #" + ptid, e);
			throw new MFFoundationException(
					"Unable to get activity templates for #" + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Get all activity templates of process definition(union of all version of one process)
	 * @param pdid
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public List getActivityTmplsOfPDID(String pdid,Connection conn) throws MFFoundationException
	{
		// Merges the activities of every process version of pdid with publication status 3 into
		// one list, one entry per activity did. Rows come newest publish date first, so the first
		// row seen for a did is kept and older copies are skipped. Example: a did present in
		// versions published at t1 and a later t2 keeps the t2 row.
		PreparedStatement stmt = null;
		ResultSet rset = null;
		int k;
		try{
			StringBuffer sql=new StringBuffer();
			sql.append("SELECT ACTIVITY_DID,ACTIVITY_TID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,ICON, XPOS, YPOS,ACTIVITY_TYPE,IMPLEMENTATION_TYPE,ROUTE_TYPE  ");
			sql.append(" FROM "
					+ getSchema()+  "WF_TMPL_ACTIVITY a , "+getSchema()+ "WF_TMPL_PROCESS p " +
					"WHERE a.process_tid=p.process_tid and  a.PROCESS_TID IN ");
			// With the group switch on, the set of versions is also limited to PH_COUNTRY_KEY
			// equal to the user's organisation or the organisation root, as in
			// getLatestPTIDByPDID. Three values are then bound instead of one.
			if(MAppProperties.getInstance().isGroupEnable()){
				sql.append(" ( SELECT PROCESS_TID FROM "
                         + getSchema()+  "WF_TMPL_PROCESS WHERE PH_PUBLICATION_STATUS = 3 AND PROCESS_DID = ? AND (PH_COUNTRY_KEY = ? OR PH_COUNTRY_KEY=?)) ORDER BY p.publish_date DESC ");
			}else{
				sql.append(" ( SELECT PROCESS_TID FROM "
                         + getSchema()+  "WF_TMPL_PROCESS WHERE PH_PUBLICATION_STATUS = 3 AND PROCESS_DID = ?) ORDER BY p.publish_date DESC ");
			}
			log.debug("Executing SQL statement: "+sql.toString());
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}

			//获取当前用户的组织信息
			if(MAppProperties.getInstance().isGroupEnable()){
				String userOrgId = MFormContext.getUser().getOrgId();
			    String orgRootId = MFSystemProperties.getInstance().getOrganizationTable().getDepParentIdDefault();
			    stmt.setString(1, pdid);
			    stmt.setString(2, userOrgId);
			    stmt.setString(3, orgRootId);
			}else{
				stmt.setString(1, pdid);
			}

			rset = stmt.executeQuery();
			Set adids = new HashSet();
			List activities = new ArrayList();
			ActivityTmplVO activityTmpl = null;
			while (rset.next()) {
				k = 0;
				String adid = rset.getString(++k);
				String atid = rset.getString(++k);
				String actName = rset.getString(++k);
				String desc = rset.getString(++k);
				String icon = rset.getString(++k);
				int xpos = rset.getInt(++k);
				int ypos = rset.getInt(++k);
				int activityType = rset.getInt(++k);
				int implementationType = rset.getInt(++k);
				int routeType = rset.getInt(++k);

				// Rows whose ACTIVITY_TID starts with "c_" are left out entirely and their did is
				// not recorded. A later row with the same did can therefore still be taken.
				if (adids.contains(adid) || atid.startsWith("c_")) {
					continue;
				}
				adids.add(adid);

				activityTmpl = new ActivityTmplVO();
				activityTmpl.setAdid(adid);
				activityTmpl.setAtid(atid);

				activityTmpl.setName(actName);
				activityTmpl.setDescription(desc);
				activityTmpl.setIcon(icon);
				activityTmpl.setXPOS(xpos);
				activityTmpl.setYPOS(ypos);
				activityTmpl.setActivityType(activityType);
				activityTmpl.setImplementationType(implementationType);
				activityTmpl.setRouteType(routeType);

				activities.add(activityTmpl);
			}

			return activities;
		}catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activity templates for #" + pdid, e);
			throw new MFFoundationException(
					"Unable to get activity templates for #" + pdid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * @param rsSize
	 * @return
	 * @throws SQLException
	 */
	public int getEntityTotalSize(ResultSet rsSize) throws SQLException {
		// Reads column 1 of the first row of the given result set. The cursor is advanced here, so
		// the caller must not call next() first.
		rsSize.next();
		int maxNumber=rsSize.getInt(1);
		return maxNumber;
	}

	/**
	 * @param groups
	 * @return
	 */
	public String generateGroupCriteria(List groups) throws MFFoundationException
	{
		if (log.isDebugEnabled()) {
			log.debug("generate groups and roles criteria for check ACE ");
		}
		// Emits one placeholder term per group, joined by OR, and wraps them in parentheses only
		// when there are two or more. One group gives ( VALUE = ? AND PARTICIPANT_TYPE = 4 ), two
		// groups give ( (...) OR (...) ), and an empty list gives an empty string.
		StringBuffer sql=new StringBuffer();
		StringBuffer groupCriteria =new StringBuffer();
		if(groups.size()>0){
			for(int i=0;i<groups.size();i++){
				if(groupCriteria.length()>0){
					groupCriteria.append(" OR ");
				}
				//group role

				groupCriteria.append(" ( VALUE = ? AND PARTICIPANT_TYPE = 4 ) ");
			}

		}
		if(groups.size()==1){
			sql.append(groupCriteria.toString());
		}
		if(groups.size()>1){
			sql.append(" ( ");
			sql.append(groupCriteria.toString());
			sql.append(" ) ");
		}

		return sql.toString();
	}

	/**
	 * Releases a package held by userId by setting STATUS to 1 and overwriting PACKAGE_OWNER. This
	 * happens only on a row whose owner is still userId.
	 */
	public void releasePackageModel(String userId,String pkgTid,Connection conn) throws MFFoundationException{
		if(log.isDebugEnabled()){
			log.debug("release the package model by userID#" + userId +", pkgTid is: "+pkgTid);
		}

		PreparedStatement stmt = null;
		try{
			StringBuffer sql=new StringBuffer();
			sql.append(" UPDATE " + getSchema()+  "WF_TMPL_PACKAGE SET STATUS=1, PACKAGE_OWNER = ? WHERE PACKAGE_TID=? AND PACKAGE_OWNER=? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}

			int i=0;

			stmt.setString(++i, "");
			stmt.setString(++i, pkgTid);
			stmt.setString(++i, userId);

			int rows = 0;
			rows = stmt.executeUpdate();
			// Zero updated rows means no row with this tid has this owner, and that raises
			// MFFoundationException. That exception is not a SQLException, so it leaves the method
			// unchanged.
			if(rows<=0){
				throw new MFFoundationException("current user can not release the Package :" + pkgTid);
			}
		}catch(SQLException e)
		{
			e.printStackTrace();
			log.fatal("release the package model",e);
			throw new MFFoundationException("release the package model");
		}
		finally
		{
			try{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	//完全取消提交的模板
	public void cancelPublishedPackageModel(String userId, String pkgTid, Connection conn) throws MFFoundationException {
		// Puts a package back under revision. First the package row gets the status string
		// "UNDER_REVISION", STATUS 1 and userId as owner. Then the process rows of that package
		// get the numeric PublicationStatus.UNDER_REVISION_TYPE. The package table stores the
		// status as text and the process table as a number, which is why the two updates bind
		// different forms. No row count is checked, so an unknown tid changes nothing and raises
		// no error.
		if (log.isDebugEnabled()) {
			log.debug("cancel the published package model pkgTid is: " + pkgTid);
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();

			//1、修改包状态
			sql.append(" UPDATE " + getSchema() + "WF_TMPL_PACKAGE SET RH_PUB_STATUS=?, STATUS=?,PACKAGE_OWNER=? WHERE PACKAGE_TID=? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			int i = 0;
			stmt.setString(++i, "UNDER_REVISION");
			stmt.setInt(++i, 1);
		    stmt.setString(++i, userId);
			stmt.setString(++i, pkgTid);

			stmt.executeUpdate();
			stmt.close();

			//2、修改流程状态
			sql = new StringBuffer();
			// This update keys on PACKAGE_TID in WF_TMPL_PROCESS, so all process rows stored under
			// this package are changed together.
			sql.append(" UPDATE " + getSchema() + "WF_TMPL_PROCESS SET PH_PUBLICATION_STATUS=? WHERE PACKAGE_TID=? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setInt(1, PublicationStatus.UNDER_REVISION_TYPE);
			stmt.setString(2, pkgTid);
			stmt.executeUpdate();

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("cancel the published package model error ", e);
			throw new MFFoundationException("cancel the published package model error");
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

/**
 * Data-access methods that check packages out and release them, build
 * participant criteria, and query packages, process catalogs and
 * authorization items from the database.
 */

    public void checkOutPkgModel(String userId,
                                 String pkgTid,
                                 Connection conn)
            throws MFFoundationException {
        // Checks out a package for userId by setting STATUS to 2 and the owner to userId. The
        // WHERE clause succeeds only when STATUS is 1, or when STATUS is 2 and userId is already
        // the owner. A repeat checkout by the same user updates the row again, while a checkout by
        // anyone else updates nothing and raises MFFoundationException.
        if (log.isDebugEnabled()) {
            log.debug("check out the package model by userID#" + userId +
                      ", pkgTid is: " + pkgTid);
        }
        PreparedStatement stmt = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE "+this.getSchema()+"WF_TMPL_PACKAGE SET STATUS=2, PACKAGE_OWNER = ? WHERE PACKAGE_TID=? AND (STATUS = 1 OR (STATUS = 2 AND PACKAGE_OWNER = ?))");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            int i = 0;

            stmt.setString(++i,
                           userId);
            stmt.setString(++i,
                           pkgTid);
            stmt.setString(++i,
                           userId);

            int rows = stmt.executeUpdate();

            if (rows <= 0) {
                throw new MFFoundationException(
                        "current user can not checkout the Package :" +
                        pkgTid);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("check out the organization model",
                      e);
            throw new MFFoundationException("check out the organization model");

        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void changePkgToReleased(String userId,
                                    String pkgTid,
                                    Connection conn)
            throws MFFoundationException {
        // Sets a package's RH_PUB_STATUS to the RELEASED string without checking ownership or
        // STATUS. Zero updated rows, meaning an unknown tid, raises MFFoundationException.
        if (log.isDebugEnabled()) {
            log.debug("change the package model to released by userID#" +
                      userId + ", pkgTid is: " + pkgTid);
        }
        PreparedStatement stmt = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE "+this.getSchema()+"WF_TMPL_PACKAGE SET RH_PUB_STATUS = ? WHERE PACKAGE_TID=? ");

            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            int i = 0;

            stmt.setString(++i,
                           PublicationStatus.RELEASED.toString());
            stmt.setString(++i,
                           pkgTid);

            int rows = stmt.executeUpdate();

            if (rows <= 0) {
                throw new MFFoundationException(
                        "current user can not release the Package :" +
                        pkgTid);
            }

        } catch (SQLException e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.fatal("change the package model to released ",
                      e);
            throw new MFFoundationException(
                    "change the package model to released ");
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same shape as generateGroupCriteria, with one PARTICIPANT_TYPE 3 term per role title. A
     * single title is not wrapped, two or more are parenthesised, and none gives an empty string.
     */
    public String generateRoleCriteria(List titles) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("generate groups and roles criteria for check ACE ");
        }
        StringBuffer sql = new StringBuffer();

        StringBuffer titleCriteria = new StringBuffer();
        for (int i = 0; i < titles.size(); i++) {
            if (titleCriteria.length() > 0) {
                titleCriteria.append(" OR ");
            }
            titleCriteria.append(" ( VALUE = ? AND PARTICIPANT_TYPE = 3 ) ");
        }
        if (titles.size() == 1) {
            sql.append(titleCriteria.toString());
        }
        if (titles.size() > 1) {
            sql.append(" ( ");
            sql.append(titleCriteria.toString());
            sql.append(" ) ");
        }
        return sql.toString();
    }

    /**
     * Returns a fixed single-placeholder term with PARTICIPANT_TYPE 5. The caller binds userId to
     * that placeholder.
     */
    public String generateUserCriteria(String userId) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("generate user criteria for check ACE ");
        }
        StringBuffer sql = new StringBuffer();

        sql.append(" (VALUE = ? AND PARTICIPANT_TYPE = 5 ) ");

        return sql.toString();
    }

    public List getAvailablePackages(MFUser user,
                                     Connection conn) throws MFFoundationException {
        // Lists every package whose RH_PUB_STATUS is RELEASED, with header summary fields. Rows
        // are ordered by author and name, with the highest tid first within each pair.
        log.debug("get all available package list");
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {

            List pkgTemplates = new ArrayList();
            StringBuffer sql = new StringBuffer();
            sql.append(
                    "SELECT PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME, RH_AUTHOR,RH_VERSION,RH_PUB_STATUS, PACKAGE_OWNER, PKG_SUBMIT_TIME,PKG_SUBMIT_ID,IS_TEMPLATE ");
            // The publication status is written into the SQL as the literal 'RELEASED', so nothing
            // is bound before executing.
            sql.append(" FROM "+this.getSchema()+"WF_TMPL_PACKAGE  WHERE RH_PUB_STATUS = 'RELEASED' ");
            sql.append(" ORDER BY RH_AUTHOR, PACKAGE_NAME, PACKAGE_TID DESC");
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt = conn.prepareStatement(sql.toString());
            rset = stmt.executeQuery();
            WorkflowPackage pkg = null;
            while (rset.next()) {

                String pkgTID = rset.getString(1);
                String pkgDID = rset.getString(2);

                String name = rset.getString(3);

                String author = rset.getString(4);

                String version = rset.getString(5);

                String status = rset.getString(6);

                String owner = rset.getString(7);

                Timestamp submitTime = rset.getTimestamp(8);

                String submitId = rset.getString(9);

                int isTemplate = rset.getInt(10);

                PackageHeader header = new PackageHeader();
                BasicRedefinableHeader rh = new BasicRedefinableHeader();
                rh.setPublicationStatus(PublicationStatus.stringToType(status));
                rh.setVersion(version);
                rh.setAuthor(author);
                pkg = new WorkflowPackage(pkgDID, name, header, null);
                pkg.setPkgTID(pkgTID);
                // An owner equal to "_MF_" is not copied, which leaves the package's owner unset.
                if (!"_MF_".equals(owner)) {
                    pkg.setOwner(owner);
                }
                pkg.setSubmitTime(submitTime);
                pkg.setSubmitUserId(submitId);
                pkg.setRedefinableHeader(rh);
                // IS_TEMPLATE 1 sets the package's business-template flag, and any other value
                // clears it.
                pkg.setIsBusinessTmplFlag(isTemplate == 1 ? true : false);

                pkgTemplates.add(pkg);
            }
            return pkgTemplates;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get process template names",
                      e);
            throw new MFFoundationException("Unable to get process template names");
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    public List getAvailableBusinessPackages(MFUser user,
                                             Connection conn) throws MFFoundationException {
        // Lists released packages with IS_TEMPLATE 1, mapped like getAvailablePackages except that
        // the business-template flag is not set. Here the status is bound as
        // PublicationStatus.RELEASED.toString().
        log.debug("get all available business package list");
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {

            List pkgTemplates = new ArrayList();
            StringBuffer sql = new StringBuffer();
            sql.append(
                    "SELECT PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME, RH_AUTHOR,RH_VERSION,RH_PUB_STATUS, PACKAGE_OWNER, PKG_SUBMIT_TIME,PKG_SUBMIT_ID ");
            sql.append(" FROM "+this.getSchema()+"WF_TMPL_PACKAGE ");
            sql.append(" WHERE IS_TEMPLATE = 1  AND RH_PUB_STATUS = ? ");
            sql.append(" ORDER BY RH_AUTHOR, PACKAGE_NAME, PACKAGE_TID DESC");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1,
                           PublicationStatus.RELEASED.toString());

            rset = stmt.executeQuery();
            WorkflowPackage pkg = null;
            while (rset.next()) {

                String pkgTID = rset.getString(1);
                String pkgDID = rset.getString(2);

                String name = rset.getString(3);

                String author = rset.getString(4);

                String version = rset.getString(5);

                String status = rset.getString(6);

                String owner = rset.getString(7);

                Timestamp submitTime = rset.getTimestamp(8);

                String submitId = rset.getString(9);
                PackageHeader header = new PackageHeader();
                BasicRedefinableHeader rh = new BasicRedefinableHeader();
                rh.setPublicationStatus(PublicationStatus.stringToType(status));
                rh.setVersion(version);
                rh.setAuthor(author);
                pkg = new WorkflowPackage(pkgDID, name, header, null);
                pkg.setPkgTID(pkgTID);
                if (!"_MF_".equals(owner)) {
                    pkg.setOwner(owner);
                }
                pkg.setSubmitTime(submitTime);
                pkg.setSubmitUserId(submitId);
                pkg.setRedefinableHeader(rh);

                pkgTemplates.add(pkg);
            }
            return pkgTemplates;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get process template names",
                      e);
            throw new MFFoundationException("Unable to get process template names");
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    public List queryPackages(MFUser user,
                              String filter,
                              String orderFilter,
                              boolean isModel,
                              Connection conn) throws MFFoundationException {
        // Lists packages as PkgTemplateKeyInfoVO rows. filter is appended after WHERE when it is
        // not blank. orderFilter is appended directly, so it must start with a space. A blank
        // orderFilter falls back to author, name and descending tid order. Both strings become
        // part of the statement text and nothing is bound.
        log.debug("query package list by filter:" + filter +
                  ", and order filter:" + orderFilter);
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {

            List pkgTemplates = new ArrayList();
            StringBuffer sql = new StringBuffer();
            sql.append(
                    "SELECT PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME, PACKAGE_DESCRIPTION,");
            sql.append(" RH_AUTHOR,RH_VERSION,RH_PUB_STATUS, STATUS, PACKAGE_OWNER, PKG_SUBMIT_TIME,PKG_SUBMIT_ID,PH_CREATED,RH_COUNTRY_KEY,RH_RESPONSIBLES,RH_CODE_PAGE ");
            sql.append(" FROM "+this.getSchema()+"WF_TMPL_PACKAGE ");

            if (filter != null && filter.trim().length() > 0) {
                sql.append(" WHERE ");
                sql.append(filter);
            }

            if (orderFilter != null && orderFilter.trim().length() > 0) {
                sql.append(orderFilter);
            } else {
                sql.append(" ORDER BY RH_AUTHOR, PACKAGE_NAME, PACKAGE_TID DESC");
            }

            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            stmt = conn.prepareStatement(sql.toString());

            rset = stmt.executeQuery();
            PkgTemplateKeyInfoVO pkg = null;
            while (rset.next()) {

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
                // Columns 13 to 15 are stored on the VO under other names: RH_COUNTRY_KEY becomes
                // the org id, RH_RESPONSIBLES the business id and RH_CODE_PAGE the template id.
                String orgId = rset.getString(13);
                String businessId = rset.getString(14);
                String templId = rset.getString(15);
                pkg = new PkgTemplateKeyInfoVO();
                pkg.setPkgTid(pkgTID);
                pkg.setPkgDid(pkgDID);
                pkg.setDesc(description);
                pkg.setPkgName(name);
                pkg.setAuthor(author);
                pkg.setOwner(owner);
                pkg.setSubmitTime(submitTime);
                pkg.setSubmitor(submitId);
                pkg.setPublicationStatus(PublicationStatus.stringToType(pstatus));
                pkg.setStatus(status);
                pkg.setVersion(version);
                pkg.setCreatedTime(createdTime);

                pkg.setOrgId(orgId);
                pkg.setBusinessId(businessId);
                pkg.setTemplId(templId);
                pkgTemplates.add(pkg);
            }

            return pkgTemplates;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get process template names",
                      e);
            throw new MFFoundationException("Unable to get process template names");
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Static participant criteria: the user term first, then the group terms, then the role terms.
     * Each group of terms is added with OR and parenthesised when it has two or more entries.
     * Placeholders appear in the order user, each group, each title, so a user with two groups and
     * one title needs four values in that order.
     */
    public static String generateTmplCriteria(String userId,
                                              List groups,
                                              List titles)
            throws MFFoundationException {

        StringBuffer sql = new StringBuffer();

        sql.append(" (VALUE = ? AND PARTICIPANT_TYPE = 5 ) ");

        StringBuffer groupCriteria = new StringBuffer();
        for (int i = 0; i < groups.size(); i++) {
            if (groupCriteria.length() > 0) {
                groupCriteria.append(" OR ");
            }
            groupCriteria.append(" ( VALUE = ? AND PARTICIPANT_TYPE = 4 ) ");
        }

        StringBuffer titleCriteria = new StringBuffer();
        for (int i = 0; i < titles.size(); i++) {
            if (titleCriteria.length() > 0) {
                titleCriteria.append(" OR ");
            }
            titleCriteria.append(" ( VALUE = ? AND PARTICIPANT_TYPE = 3 ) ");
        }

        if (groups.size() == 1) {
            sql.append(" OR ");
            sql.append(groupCriteria.toString());
        }
        if (groups.size() > 1) {
            sql.append(" OR ( ");
            sql.append(groupCriteria.toString());
            sql.append(" ) ");
        }

        if (titles.size() == 1) {
            sql.append(" OR ");
            sql.append(titleCriteria.toString());
        }
        if (titles.size() > 1) {
            sql.append(" OR ( ");
            sql.append(titleCriteria.toString());
            sql.append(" ) ");
        }

        return sql.toString();
    }

    /**
     * Lists process catalog tree nodes. filter follows WHERE when not empty. Unlike the other
     * query methods, a single space is inserted before orderFilter, so it may begin with ORDER BY
     * directly.
     */
    public List queryProcessCatalogs(String filter,
                                     String orderFilter,
                                     Connection conn) {
        if (log.isDebugEnabled()) {
            log.debug("query prcess catalog by filter:" + filter +
                      ", and order filter:" + orderFilter);
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(
                    " SELECT M_ID,M_NAME,M_DESC,M_TYPE,M_INDEX,M_PROCESS_ID,M_PARENT_ID,M_IS_PUBLIC ");
            sql.append(" FROM "+this.getSchema()+"WF_TMPL_PROCESS_TREE ");
            if (!CommonUtil.isNullOrEmpty(filter)) {
                sql.append(" WHERE ");
                sql.append(filter);
            }
            if (!CommonUtil.isNullOrEmpty(orderFilter)) {
                sql.append(" ");
                sql.append(orderFilter);
            }
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt = conn.prepareStatement(sql.toString());

            rs = stmt.executeQuery();
            List catalogs = new ArrayList();
            while (rs.next()) {
                ProcessCatalog catalog = new ProcessCatalog();
                int i = 0;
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
                catalog.setPublic(isPublic == 1);
                catalogs.add(catalog);
            }
            return catalogs;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to query prcess catalog by filter:" + filter +
                      ", and order filter:" + orderFilter,
                      e);
            throw new MFFoundationException("Unable to query prcess catalog by filter:" +
                                            filter + ", and order filter:" +
                                            orderFilter);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private static int FALSE = 0;
    private static int PACKAGE = 1;

    /**
     * Returns the security groups whose C_AREA equals type and whose C_STATUS is 1, each as an
     * AuthItemInfo with id and name. Any exception, not only SQLException, is logged and turned
     * into MFFoundationException.
     */
    public List getAuthItems(int type,
                             Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("try to get authorization list");
        }
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            String sql = " SELECT C_UUID,C_GROUP_NAME FROM  "+this.getSchema()+"MO_FLOW_SECURITY_GROUP " +
                    "WHERE C_AREA=? AND C_STATUS=1";
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setInt(1,
                        type);
            rset = stmt.executeQuery();
            List auths = new ArrayList();
            AuthItemInfo info = null;
            while (rset.next()) {
                info = new AuthItemInfo();
                info.setId(rset.getString(1));
                info.setName(rset.getString(2));
                auths.add(info);
            }
            return auths;
        } catch (SQLException e) {
            log.fatal("Unable to get authorization list",
                      e);
            throw new MFFoundationException("Unable to get authorization list");
        } catch (Exception ee) {
            log.fatal("Unable to get authorization list",
                      ee);
            throw new MFFoundationException("Unable to get authorization list");
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

/*
 * Serves the mobile task list by asking the session's MFExecutionService for tasks joined to
 * business rows and turning one page of them into JSON text. queryTasksJson drives the flow: it
 * calls queryTasks for a Page and collects the plate and starter ids of its tasks. It then looks
 * up form ids and mobile-form flags with one HQL query in getTemplateInfos and resolves starter
 * names through the identity service. Finally it writes each task with the BizTaskVO form of
 * convertTaskToJson. Both queries use the model from QueryBizHelper, and the only shared state is
 * one date formatter.
 */
package com.gallarel.client.foundation.mobile.task.service;

import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.api.util.Page;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.commonservice.process.humantask.HumanTaskMgr;
import com.gallarel.form.api.MFormContext;
import com.gallarel.office.flow.BizTaskVO;

import commonj.sdo.DataObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class TaskServiceImpl implements TaskService {
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe; because this instance lives in
     * a Spring service bean, every format call works on a clone instead.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

    @Override
    public int countReadyTask(MFExecutionService executionService){
    	// With no execution service there is nothing to query, so the count is zero rather than an
    	// exception.
    	if(executionService == null) {
    		return 0;
    	}
    	
        QueryBizHelper helper = new QueryBizHelper();
        QueryBizTaskModel model = helper.getBizTaskModel();
        // Counts rows whose STATUS is 1 or 2 and whose EXATTRIBUTEE is anything but '1' (null
        // included), joined to business rows with c_type 3 and a sub type that is null or neither
        // 1 nor 2; a row with C_SUB_TYPE 4 counts, one with 2 does not.
        String queryString =" (STATUS =1 OR STATUS = 2) AND (EXATTRIBUTEE!='1' or EXATTRIBUTEE is null) and " +
                "(  bo.c_type=3 and (bo.c_sub_type is null or (bo.C_SUB_TYPE <> 1 and bo.C_SUB_TYPE<>2)) )";
        int result = executionService.queryBizTaskCount(model,queryString);
        return result;
    }

    /**
     * The four arguments go to queryBizTasks unchanged; any exception, including a
     * NullPointerException when the session holds no ExecutionService, is printed and becomes a
     * null return, which queryTasksJson renders as [].
     */
    public Page queryTasks(String accessPolicy, String orderField, int startNum, int pagesize) {
        HumanTaskMgr humanTaskMgr = (HumanTaskMgr) MFormContext.getService("HumanTaskMgr");
        try {
            QueryBizHelper helper = new QueryBizHelper();
            MFExecutionService executionService = (MFExecutionService) MFormContext.getSessionAttribute("ExecutionService");
            return executionService.queryBizTasks(helper.getBizTaskModel(),accessPolicy, orderField, startNum, pagesize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns mBizId to formUuid and fills the caller's isCustomMap with mBizId to mobileform for
     * the same rows. For ids a and b the query reads from ...DocTemplateBO where ( (mBizId='a') or
     * (mBizId='b')); for an empty set no where clause is added, so every DocTemplateBO row is
     * loaded.
     */
    private HashMap getTemplateInfos(Set ids, Map isCustomMap) {
    	StringBuffer hql = new StringBuffer();
    	hql.append("from office.document.common.DocTemplateBO ");
    	
    	// isFirst puts " or " between conditions but not before the first one.
    	boolean isFirst = true;
    	if (ids.size() > 0) {
    		hql.append("where (");
    	}
    	
    	for (Iterator iter = ids.iterator(); iter.hasNext();) {
			String id = (String) iter.next();
			if (!isFirst) {
				hql.append(" or ");
			}
			hql.append(" (");
			hql.append("mBizId='");
			// 转义单引号，避免拼接HQL时被注入
			hql.append(String.valueOf(id).replace("\\", "\\\\").replace("'", "''") + "')");
			isFirst = false;
		}

    	if (ids.size() > 0) {
    		hql.append(")");
    	}
    	
    	DataService ds = (DataService) MFormContext.getService("DataService");
    	List list = ds.queryList(hql.toString(), null);
    	HashMap idMap = new HashMap();
    	// If two templates share an mBizId, the later row overwrites the earlier one in both maps.
    	for (Iterator iter1 = list.iterator(); iter1.hasNext();) {
    		DataObject template = (DataObject) iter1.next();
			String id = template.getString("mBizId");
			String fdid = template.getString("formUuid");
			String mobileform = template.getString("mobileform");
			idMap.put(id, fdid);
			isCustomMap.put(id, mobileform);
		}
    	
    	return idMap;
    }

    /** {@inheritDoc} */
	public String queryTasksJson(String accessPolicy, String orderField, int startNum, int pagesize) {
        // The text is the task array followed by two page fields with no enclosing braces, for
        // example [{...},{...}], "totalPageNum":3, "curPageNum":1 for two tasks on page 1 of 3; a
        // null page gives just [].
        StringBuffer result = new StringBuffer();
        result.append("[");
        Page page = this.queryTasks(accessPolicy, orderField, startNum, pagesize);

        if (page != null) {
            List dataList = page.getDataList();
            // A set keeps each template id once, so getTemplateInfos builds one condition per
            // template; starter ids go in a list and may repeat.
            Set tempIds = new HashSet();
            List starterIds = new ArrayList();
            // Elements are cast to BizTaskVO, the class the query model names as bizCls.
            for(Iterator iter2 = dataList.iterator(); iter2.hasNext();){
            	BizTaskVO task = (BizTaskVO) iter2.next();
            	String tempId = task.getPlateId(); //获取模板id，用于到DocTemplateBO查询表单信息
            	String starterId = task.getStarterId(); //获取起草人
            	tempIds.add(tempId);
            	starterIds.add(starterId);
            }
            Map isCustomMap = new HashMap();
            // Both maps come back keyed by plate id and are read per task by convertTaskToJson.
            Map formIdMap = getTemplateInfos(tempIds, isCustomMap);
            MFExecutionService executionService = (MFExecutionService) MFormContext.getSessionAttribute("ExecutionService");
            // Resolves all starter names in one call; the map is keyed by user id and read per
            // task as starterName.
            Map starterMap = executionService.getIdentityService().getUserIdAndNameMap(starterIds);
            for (Iterator it = dataList.iterator(); it.hasNext();) {
                BizTaskVO task = (BizTaskVO)it.next();
				if (task!=null){
					// The buffer starts as "[" with length 1, so a comma goes before every object
					// except the first.
					if (result.length() > 1) {
						result.append(",");
					}
					result.append(convertTaskToJson(task, isCustomMap, formIdMap, starterMap));
				}
            }
            result.append("], \"totalPageNum\":"+page.getTotalPageNumber()+", \"curPageNum\":"+page.getCurrentPageNumber());
        } else {
            result.append("]");
        }
        return result.toString();
    }

    /**
     * Writes a task held as an SDO DataObject, reading each property by name; only the name and
     * description fields are escaped, while taskType, assignType, priority, status and isGoBack
     * are written unquoted.
     */
    private String convertTaskToJson(DataObject task) {
        StringBuffer result = new StringBuffer();
        result.append("{");
        result.append("\"taskId\":\"");
        result.append(task.getString("taskId"));
        result.append("\"");
        result.append(",\"aiid\":\"");
        result.append(task.getString("aiid"));
        result.append("\"");
        result.append(",\"adid\":\"");
        result.append(task.getString("adid"));
        result.append("\"");
        result.append(",\"adid\":\"");
        result.append(task.getString("atid"));
        result.append("\"");
        result.append(",\"pdid\":\"");
        result.append(task.getString("pdid"));
        result.append("\"");
        result.append(",\"piid\":\"");
        result.append(task.getString("piid"));
        result.append("\"");
        result.append(",\"ptid\":\"");
        result.append(task.getString("ptid"));
        result.append("\"");
        result.append(",\"processName\":\"");
        result.append(CommonUtil.escapeJson(task.getString("processName")));
        result.append("\"");
        result.append(",\"biid\":\"");
        result.append(task.getString("biid"));
        result.append("\"");
        result.append(",\"blockName\":\"");
        result.append(CommonUtil.escapeJson(task.getString("blockName")));
        result.append("\"");
        result.append(",\"activityName\":\"");
        result.append(CommonUtil.escapeJson(task.getString("activityName")));
        result.append("\"");
        result.append(",\"desc\":\"");
        result.append(CommonUtil.escapeJson(task.getString("desc")));
        result.append("\"");
        result.append(",\"taskType\":");
        result.append(task.getInt("taskType"));
        result.append(",\"assignType\":");
        result.append(task.getInt("assignType"));
        result.append(",\"priority\":");
        result.append(task.getInt("priority"));
        result.append(",\"starterId\":\"");
        result.append(task.getString("starterId"));
        result.append("\"");
        result.append(",\"targetUserId\":\"");
        result.append(task.getString("starterId"));
        result.append("\"");
        result.append(",\"targetUserName\":\"");
        result.append(CommonUtil.escapeJson(task.getString("targetUserName")));
        result.append("\"");
        result.append(",\"owner\":\"");
        result.append(task.getString("owner"));
        result.append("\"");
        result.append(",\"starterName\":\"");
        result.append(CommonUtil.escapeJson(task.getString("starterName")));
        result.append("\"");
        // Optional properties are checked with get() and left out entirely when null, so no
        // completeType key appears for a task without one.
        if (task.get("completeType")!= null){
	        result.append(",\"completeType\":");
	        result.append(task.getInt("completeType"));
        }
        if (task.get("startedDate")!= null){
	        result.append(",\"startedDate\":\"");
	        result.append(((SimpleDateFormat) dateTimeFormat.clone()).format(task.getDate("startedDate")));
	        result.append("\"");
        }
        if (task.get("receivedDate")!= null){
	        result.append(",\"receivedDate\":\"");
	        result.append(((SimpleDateFormat) dateTimeFormat.clone()).format(task.getDate("receivedDate")));
	        result.append("\"");
        }
        if (task.get("expiredDate")!= null){
	        result.append(",\"expiredDate\":\"");
	        result.append(((SimpleDateFormat) dateTimeFormat.clone()).format(task.getDate("expiredDate")));
	        result.append("\"");
        }

        if (task.get("lastModifiedDate")!= null){
	        result.append(",\"lastModifiedDate\":\"");
	        result.append(((SimpleDateFormat) dateTimeFormat.clone()).format(task.getDate("lastModifiedDate")));
	        result.append("\"");
        }
        
        result.append(",\"status\":");
        result.append(task.getInt("status"));
        
        result.append(",\"exeURL\":\"");
        result.append(task.getString("exeURL"));
        result.append("\"");
        
        result.append(",\"assistURL\":\"");
        result.append(task.getString("assistURL"));
        result.append("\"");
        
        result.append(",\"viewURL\":\"");
        result.append(task.getString("viewURL"));
        result.append("\"");
        
        result.append(",\"isGoBack\":");
        result.append(task.getBoolean("isGoBack"));
        
        result.append(",\"exAttributeA\":\"");
        result.append(task.getString("exAttributeA"));
        result.append("\"");
        
        result.append(",\"exAttributeB\":\"");
        result.append(task.getString("exAttributeB"));
        result.append("\"");
        
        result.append(",\"exAttributeC\":\"");
        result.append(task.getString("exAttributeC"));
        result.append("\"");
        
        result.append(",\"exAttributeD\":\"");
        result.append(task.getString("exAttributeD"));
        result.append("\"");
        
        result.append(",\"exAttributeE\":\"");
        result.append(task.getString("exAttributeE"));
        result.append("\"");
        
        result.append("}");
        return result.toString();
    }
    

    /**
     * Writes one task as a JSON object. Text values are escaped; a missing map entry or
     * a null property appears as "null" inside quotes.
     */
    private String convertTaskToJson(BizTaskVO task, Map isCustomMap, Map fromIdMap, Map starterMap) {
        StringBuffer result = new StringBuffer();
        result.append("{");
        result.append("\"taskId\":\"");
        result.append(task.getTaskId());
        result.append("\"");
        result.append(",\"aiid\":\"");
        result.append(task.getAiid());
        result.append("\"");
        result.append(",\"fdid\":\"");
        // fromIdMap and isCustomMap are keyed by plate id, matching the mBizId values
        // getTemplateInfos stored.
        result.append(fromIdMap.get(task.getPlateId()));
        result.append("\"");
        
        result.append(",\"isCustom\":\"");
        result.append(isCustomMap.get(task.getPlateId()));
        result.append("\"");
        
        result.append(",\"platId\":\"");
        result.append(task.getPlateId());
        result.append("\"");
        result.append(",\"adid\":\"");
        result.append(task.getAdid());
        result.append("\"");
        result.append(",\"atid\":\"");
        result.append(task.getAtid());
        result.append("\"");
        result.append(",\"pdid\":\"");
        result.append(task.getPdid());
        result.append("\"");
        result.append(",\"piid\":\"");
        result.append(task.getPiid());
        result.append("\"");
        result.append(",\"ptid\":\"");
        result.append(task.getPtid());
        result.append("\"");
        result.append(",\"processName\":\"");
        result.append(CommonUtil.escapeJson(task.getProcessName()));
        result.append("\"");
        result.append(",\"activityName\":\"");
        result.append(CommonUtil.escapeJson(task.getActivityName()));
        result.append("\"");
        result.append(",\"desc\":\"");
        // desc carries the business title, not a separate description.
        result.append(CommonUtil.escapeJson(task.getTitle()));
        result.append("\"");
        // Unlike priority and status, taskType and assignType values are quoted and reach the
        // client as strings; getTaskType() and getAssignType() are dereferenced, so neither may
        // return null.
        result.append(",\"taskType\":\"");
        result.append(task.getTaskType().getValue());
        result.append("\"");
        result.append(",\"assignType\":\"");
        result.append(task.getAssignType().getValue());
        result.append("\",\"priority\":");
        result.append(task.getPriority());
        result.append(",\"starterId\":\"");
        result.append(task.getStarterId());
        result.append("\"");
        result.append(",\"type\":\"");
        result.append(task.getType());
        result.append("\"");
        result.append(",\"subType\":\"");
        result.append(task.getSubType());
        result.append("\"");	
        result.append(",\"starterName\":\"");
        // String.valueOf turns a missing name into the text null, so escapeJson never receives
        // null from this line.
        result.append(CommonUtil.escapeJson(String.valueOf(starterMap.get(task.getStarterId()))));
        result.append("\"");
        // Each date key appears only when its date is non-null and is formatted through a clone of
        // the shared formatter.
        if (task.getStartedDate() != null){
	        result.append(",\"startedDate\":\"");
	        result.append(((SimpleDateFormat) dateTimeFormat.clone()).format(task.getStartedDate()));
	        result.append("\"");
        }
        if (task.getReceivedDate()!= null){
	        result.append(",\"receivedDate\":\"");
	        result.append(((SimpleDateFormat) dateTimeFormat.clone()).format(task.getReceivedDate()));
	        result.append("\"");
        }
        if (task.getExpiredDate()!= null){
	        result.append(",\"expiredDate\":\"");
	        result.append(((SimpleDateFormat) dateTimeFormat.clone()).format(task.getExpiredDate()));
	        result.append("\"");
        }
        if (task.getLastModifiedDate()!= null){
	        result.append(",\"lastModifiedDate\":\"");
	        result.append(((SimpleDateFormat) dateTimeFormat.clone()).format(task.getLastModifiedDate()));
	        result.append("\"");
        }
        result.append(",\"status\":");
        result.append(task.getStatusInt());
        
        result.append(",\"isGoBack\":");
        result.append(task.isGoBack());
        
        // getExAttributes() must not return null; its five values are written without escaping.
        result.append(",\"exAttributeA\":\"");
        result.append(task.getExAttributes().getExAttributeA());
        result.append("\"");
        
        result.append(",\"exAttributeB\":\"");
        result.append(task.getExAttributes().getExAttributeB());
        result.append("\"");
        
        result.append(",\"exAttributeC\":\"");
        result.append(task.getExAttributes().getExAttributeC());
        result.append("\"");
        
        result.append(",\"exAttributeD\":\"");
        result.append(task.getExAttributes().getExAttributeD());
        result.append("\"");
        
        result.append(",\"exAttributeE\":\"");
        result.append(task.getExAttributes().getExAttributeE());
        result.append("\"");
        
        result.append("}");
        return result.toString();
    }
    
}

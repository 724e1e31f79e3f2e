/*
 * Converts engine and API domain objects into flat web-service objects (the WO types) and, for
 * process data and containers, converts them back again. Most converters start with a BeanUtils
 * bulk copy of bean properties that share a name, then set dates, extended attributes and
 * enum-backed fields explicitly. Each enum is turned into its integer value, but only when it is
 * non-null. A null source gives null, except in convertListToListWO, which always returns a list.
 * convertPageToPageWO reaches the single-object converters through convertListToListWO, which
 * picks one by the runtime type of each element; all methods are static and keep no state.
 */
package com.gallarel.api.ws;

import com.gallarel.api.data.Container;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.template.PublicationStatus;
import com.gallarel.api.template.activity.ActivityTemplate;
import com.gallarel.api.template.activity.ActivityType;
import com.gallarel.api.template.activity.ImplementationType;
import com.gallarel.api.template.activity.RouteType;
import com.gallarel.api.template.process.ProcessTemplate;
import com.gallarel.api.util.Page;
import com.gallarel.api.ws.domain.ActivityInstanceWO;
import com.gallarel.api.ws.domain.ActivityTmplWO;
import com.gallarel.api.ws.domain.DataStructWO;
import com.gallarel.api.ws.domain.PageWO;
import com.gallarel.api.ws.domain.ProcessDataWO;
import com.gallarel.api.ws.domain.ProcessInstanceWO;
import com.gallarel.api.ws.domain.ProcessTemplateWO;
import com.gallarel.api.ws.domain.TaskWO;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BasicReadWriteContainer;
import com.gallarel.engine.foundation.domain.DataElement;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.template.object.resource.DurationUnitType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;

public class WSObjectHelper {
	/**
	 * The constructor does nothing; every method is static, so callers never need an instance.
	 */
	public WSObjectHelper() {
	}

	/**
	 * Bulk-copies the task's bean properties, then sets the four dates, the extended attributes
	 * and the integer forms of task type and assign type from their own getters, so these values
	 * come from those getters whatever the bulk copy did. The extended attributes must be an
	 * ExAttributesVO or null, or the cast throws ClassCastException.
	 */
	public static TaskWO convertTaskToTaskWO(Task task) throws Exception {
		if (task != null) {
			TaskWO taskWO = new TaskWO();
			BeanUtils.copyProperties(taskWO,task);
			
			taskWO.setReceivedDate(task.getReceivedDate());
			taskWO.setStartedDate(task.getStartedDate());
			taskWO.setExpiredDate(task.getExpiredDate());
			taskWO.setLastModifiedDate(task.getLastModifiedDate());
			taskWO.setExAttributes((ExAttributesVO)task.getExAttributes());
			taskWO.setTaskType(task.getTaskTypeInt());
			taskWO.setAssignType(task.getAssignTypeInt());

			return taskWO;
		} else {
			return null;
		}
	}

	/**
	 * Copies every field by hand with no bulk copy, so a property added to both types is not
	 * carried over unless a line is added here. The publication status is stored as its integer
	 * value; when it is null, the WO field keeps its default.
	 */
	public static ProcessTemplateWO convertProcessTmplToProcessTmplWO(
			ProcessTemplate processTmpl) throws Exception {
		if (processTmpl != null) {
			ProcessTemplateWO processTmplWO = new ProcessTemplateWO();
			
			processTmplWO.setId(processTmpl.getId());
			processTmplWO.setPTID(processTmpl.getPTID());
			processTmplWO.setName(processTmpl.getName());
			processTmplWO.setCreated(processTmpl.getCreated());
			processTmplWO.setAuthor(processTmpl.getAuthor());
			processTmplWO.setDescription(processTmpl.getDescription());
			processTmplWO.setDescXpression(processTmpl.getDescXpression());
			processTmplWO.setPriority(processTmpl.getPriority());
			
			PublicationStatus status = processTmpl.getPublicationStatus();
			if(status!=null){
				processTmplWO.setPublicationStatus(status.getValue());
			}
			
			processTmplWO.setPublishDate(processTmpl.getPublishDate());
			processTmplWO.setPublishVersion(processTmpl.getPublishVersion());
			processTmplWO.setValidFrom(processTmpl.getValidFrom());
			processTmplWO.setValidTo(processTmpl.getValidTo());
			processTmplWO.setVersion(processTmpl.getVersion());

			return processTmplWO;
		} else {
			return null;
		}
	}

	/**
	 * Bulk-copies, then overwrites the activity, route, implementation and duration-unit types
	 * with their integer values. Each is set only when non-null, so a null enum leaves that WO
	 * field untouched by this code.
	 */
	public static ActivityTmplWO convertActivityTmplToActivityTmplWO(
			ActivityTemplate activityTmpl) throws Exception {
		if (activityTmpl != null) {
			ActivityTmplWO activityTmplWO = new ActivityTmplWO();
			BeanUtils.copyProperties(activityTmplWO, activityTmpl);
			
			ActivityType actType = activityTmpl.getActivityType();
			if(actType!=null){
				activityTmplWO.setActivityType(actType.getValue());
			}
			
			RouteType routeType = activityTmpl.getRouteType();
			if(routeType!=null){
				activityTmplWO.setRouteType(routeType.getValue());
			}
			
			ImplementationType implType = activityTmpl.getImplementationType();
			if(implType!=null){
				activityTmplWO.setImplementationType(implType.getValue());
			}
			
			activityTmplWO.setSplitType(activityTmpl.getSplitType());
			activityTmplWO.setPriority(activityTmpl.getPriority());
			
			DurationUnitType unitType = activityTmpl.getDurationUnitType();
			if(unitType!=null){
				activityTmplWO.setDurationUnitType(unitType.getValue());
			}
			
			return activityTmplWO;
		} else {
			return null;
		}
	}

	/**
	 * Bulk-copies, then sets the five dates and the extended attributes from the instance's
	 * getters; the extended attributes must be an ExAttributesVO or null.
	 */
	public static ProcessInstanceWO convertProcessInsToProcessInsWO(
			ProcessInstance processIns) throws Exception {
		if (processIns != null) {
			ProcessInstanceWO processInsWO = new ProcessInstanceWO();
			BeanUtils.copyProperties(processInsWO, processIns);
			
			processInsWO.setCompletedDate(processIns.getCompletedDate());
			processInsWO.setCreatedDate(processIns.getCreatedDate());
			processInsWO.setExAttributes((ExAttributesVO)processIns.getExAttributes());
			processInsWO.setExpiredDate(processIns.getExpiredDate());
			processInsWO.setLastModifiedDate(processIns.getLastModifiedDate());
			processInsWO.setStartedDate(processIns.getStartedDate());
			
			return processInsWO;
		} else {
			return null;
		}
	}

	/**
	 * Needs the engine's ActivityInstanceVO: any other ActivityInstance implementation makes the
	 * cast throw ClassCastException. After the bulk copy, the dates, status, pending status and
	 * task list are set directly. Start mode, finish mode, implementation type and route type
	 * become integers only when non-null. Implementation and route type here are the
	 * template.object.activity types, not the api.template.activity ones used for templates.
	 */
	public static ActivityInstanceWO convertActivityInsToActivityInsWO(
			ActivityInstance activityIns) throws Exception {
		if (activityIns != null) {
			ActivityInstanceVO activityInsVO = (ActivityInstanceVO)activityIns;
			ActivityInstanceWO activityInsWO = new ActivityInstanceWO();
			BeanUtils.copyProperties(activityInsWO,activityInsVO);
			
			activityInsWO.setActivedDate(activityInsVO.getActivedDate());
			activityInsWO.setActivityType(activityInsVO.getActivityTypeInt());
			activityInsWO.setCompletedDate(activityInsVO.getCompletedDate());
			activityInsWO.setContainerExpiredDate(activityInsVO.getContainerExpiredDate());
			activityInsWO.setExAttributes((ExAttributesVO)activityInsVO.getExAttributes());
			activityInsWO.setExecutedDate(activityInsVO.getExecutedDate());
			activityInsWO.setExpiredDate(activityInsVO.getExpiredDate());
			
			AutomationMode fMode = activityInsVO.getFinishMode();
			if(fMode!=null){
				activityInsWO.setFinishMode(fMode.getValue());
			}
			
			com.gallarel.template.object.activity.ImplementationType impType = activityInsVO.getImplementationType();
			if(impType!=null){
				activityInsWO.setImplementationType(impType.getValue());
			}
			
			// The WO setter is spelled setLastModifieddate, so its bean property name differs from
			// lastModifiedDate and this explicit call is what fills it.
			activityInsWO.setLastModifieddate(activityInsVO.getLastModifiedDate());
			activityInsWO.setPendingStatus(activityInsVO.getPendingStatus());
			
			 com.gallarel.template.object.activity.RouteType routeType = activityInsVO.getRouteType();
			 if(routeType!=null){
				 activityInsWO.setRouteType(routeType.getValue());
			 }
			
			activityInsWO.setStartedDate(activityInsVO.getStartedDate());
			
			AutomationMode sMode = activityInsVO.getStartMode();
			if(sMode!=null){
				activityInsWO.setStartMode(sMode.getValue());
			}
			
			activityInsWO.setStatus(activityInsVO.getStatusInt());
			// The list returned by the VO is stored without converting its elements to TaskWO.
			activityInsWO.setTaskList(activityInsVO.getTaskList());
			
			return activityInsWO;
		} else {
			return null;
		}
	}

	/**
	 * Casts to ProcessDataVO, so other implementations throw ClassCastException, and bulk-copies
	 * its bean properties into a new ProcessDataWO.
	 */
	public static ProcessDataWO convertProcessDataToProcessDataWO(
			ProcessData processData) throws Exception {
		if (processData != null) {
			ProcessDataVO processDataVO = (ProcessDataVO) processData;
			ProcessDataWO processDataWO = new ProcessDataWO();
			BeanUtils.copyProperties(processDataWO, processDataVO);
			return processDataWO;
		} else {
			return null;
		}
	}

	/**
	 * Reverse of convertProcessDataToProcessDataWO: when processData is given, it is updated in
	 * place and the same object is returned; otherwise a fresh ProcessDataVO is filled and
	 * returned. A null processDataWO returns null even when processData is non-null, leaving that
	 * object unchanged.
	 */
	public static ProcessData convertProcessDataWOToProcessData(ProcessData processData,
			ProcessDataWO processDataWO) throws Exception {
		if (processDataWO != null) {
			if(processData != null) {
				ProcessDataVO processDataVO = (ProcessDataVO) processData;
			    BeanUtils.copyProperties(processDataVO, processDataWO);
			    return processData;
			} else {
				ProcessDataVO processDataVO = new ProcessDataVO();
				BeanUtils.copyProperties(processDataVO, processDataWO);
			    return processDataVO;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Casts to BasicReadWriteContainer, copies its name and, when it has members, stores each
	 * member's unwrapped DataElement value under the same key through setAsActualType. Every map
	 * value must be a DataElement or the cast throws. An empty or absent member map gives a WO
	 * that carries only the name.
	 */
	public static DataStructWO convertContainerToDataStructWO(Container container)
			throws Exception {
		HashMap memberElements = null;
		if (container == null || container == null) {
			return null;
		} else {
			DataStructWO dataStruct = new DataStructWO();
			BasicReadWriteContainer input = (BasicReadWriteContainer)container;
			dataStruct.setName(input.getName());
			
			if (input.getMemberElement() != null && input.getMemberSize()>0) {
				memberElements = input.getMemberElement();
				 Iterator ite = memberElements.keySet().iterator();
				 while (ite.hasNext()) {
		        	 String key = (String) ite.next();
		        	 dataStruct.setAsActualType(key, ((DataElement)memberElements.get(key)).getValue());	
		         }
			}
			
			return dataStruct;
		}
	}

	/**
	 * Writes into the given container, which must be non-null, and returns it; no new container is
	 * created. Member values go to setAsActualType exactly as they sit in the WO's map, with no
	 * DataElement wrapping, matching the plain values convertContainerToDataStructWO stores. This
	 * code removes no members that input already holds.
	 */
	public static Container convertDataStructWOToContainer(
			BasicReadWriteContainer input, DataStructWO dataStruct
			) throws Exception {
		HashMap memberElements = null;
		if (dataStruct == null || dataStruct == null) {
			return null;
		} else {
			input.setName(dataStruct.getName());
			
			if (dataStruct.getMemberElement() != null && dataStruct.getMemberSize()>0) {
				memberElements =dataStruct.getMemberElement();
				 Iterator ite = memberElements.keySet().iterator();
				 while (ite.hasNext()) {
		        	 String key = (String) ite.next();
		        	 input.setAsActualType(key, memberElements.get(key));	
		         }
			}
			
			return input;
		}
	}	
	
	/**
	 * Builds a PageWO holding the page size, the total size and the index of the first item on the
	 * current page, with the page's items converted by convertListToListWO.
	 */
	public static PageWO convertPageToPageWO(Page page) throws Exception {
		if(page != null) {
			PageWO pageWO = new PageWO();
			int pageSize = page.getPageSize();
			int currentPageNumber = page.getCurrentPageNumber();
			// With a 1-based page number, page 3 of size 10 gives 3*10 - 10 + 1 = 21, the first
			// item on that page, and page 1 gives 1.
			int startNumber = (currentPageNumber * pageSize) - pageSize + 1;
			pageWO.setPageSize(pageSize);
			pageWO.setTotalSize(page.getTotalSize());
			pageWO.setStart(startNumber);
			List dataList = page.getDataList();
			List copyList = convertListToListWO(dataList);
			pageWO.setDataList(copyList);
			return pageWO;
		} else {
			return null;
		}
	}
	
	/**
	 * Converts each element by its runtime type, checked in the order Task, ProcessTemplate,
	 * ActivityTemplate, ProcessInstance, ActivityInstance, so an object that matches several takes
	 * the first branch. Null elements and elements of any other type are dropped, so the result
	 * can be shorter than the input and positions may not line up. A null or empty input yields a
	 * new empty list, never null.
	 */
	public static List convertListToListWO(List dataList) throws Exception {
		List copyList = new ArrayList();
		if(dataList != null && dataList.size() > 0) {
			Iterator it = dataList.iterator();
			while(it.hasNext()) {
				Object data = it.next();
				if(data != null) {
					if(data instanceof Task) {
						TaskWO copyData = convertTaskToTaskWO((Task)data);
						copyList.add(copyData);
					} else if(data instanceof ProcessTemplate) {
						ProcessTemplateWO copyData = convertProcessTmplToProcessTmplWO((ProcessTemplate)data);
						copyList.add(copyData);
					} else if(data instanceof ActivityTemplate) {
						ActivityTmplWO copyData = convertActivityTmplToActivityTmplWO((ActivityTemplate)data);
						copyList.add(copyData);
					} else if(data instanceof ProcessInstance) {
						ProcessInstanceWO copyData = convertProcessInsToProcessInsWO((ProcessInstance)data);
						copyList.add(copyData);
					} else if(data instanceof ActivityInstance) {
						ActivityInstanceWO copyData = convertActivityInsToActivityInsWO((ActivityInstance)data);
						copyList.add(copyData);
					}
				}
			}
			return copyList;
		} else {
			return copyList;
		}
	}
}

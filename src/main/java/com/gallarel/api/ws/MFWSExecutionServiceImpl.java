/*
 * Exposes the workflow engine's execution operations as web-service calls. Each method takes the
 * MFExecutionService from MFExecutionAgent, calls restoreLogon with the caller's session id
 * (except logon, signon and the empty initWSDataType), makes one engine call, and converts the
 * engine's results into transport objects through WSObjectHelper. List results are wrapped as the
 * list value of a WSObject, and paged results come back as PageWO. A session begins with logon or
 * signon, which return the id later calls pass back, and logoff ends it. Many lookups, paged
 * queries, the logon calls and logoff print a failure and return null or nothing, while list
 * queries and most state-changing calls rethrow it wrapped in RuntimeException.
 */
package com.gallarel.api.ws;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.api.template.activity.ActivityTemplate;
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
import com.gallarel.api.ws.domain.WSObject;
import com.gallarel.engine.foundation.domain.BasicAvailableTransition;
import com.gallarel.engine.foundation.domain.BasicMFPotentialOwner;
import com.gallarel.engine.foundation.domain.BasicReadWriteContainer;
import com.gallarel.engine.foundation.domain.DataElement;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The MFWSExecutionService Implementation Class. 
 */
public class MFWSExecutionServiceImpl implements MFWSExecutionService {

	/**
	 * Returns the engine's matching tasks, converted, as the list value of a new WSObject. c
	 * starts as an empty ArrayList but is replaced by whatever convertListToListWO returns. Any
	 * exception, including one from restoreLogon, reaches the caller as a RuntimeException
	 * wrapping the original cause.
	 */
	@SuppressWarnings("unchecked")
	public WSObject queryTasks(String sessionId, String filter, String orderFilter, boolean isAuthorized) {
		
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			// The session named by sessionId is restored on the service before the query, so the
			// query runs after that logon state is set rather than before it.
			es.restoreLogon(sessionId);
			List taskList = es.queryTasks(filter, orderFilter, isAuthorized);
			c=WSObjectHelper.convertListToListWO(taskList);	

		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		WSObject o=new WSObject();
		o.setListValue(c);
	    return o;		  
		
	}	

	public void initWSDataType(DataElement element,
			BasicAvailableTransition basicTrans, PotentialOwners owners,
			BasicMFPotentialOwner owner) {
		
	}
	
	
	

	/* (non-Javadoc)
	 * @see com.gallarel.api.ws.MFWSExecutionService#forceFinishActIns2(java.lang.String, java.lang.String)
	 */
	public void forceFinishActIns2(String sessionId, String aiid) {
		
		// Delegates to the engine's one-argument forceFinishActIns. This differs from
		// forceFinishActIns further down, which also passes a following task, a following activity
		// and potential owners.
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.forceFinishActIns(aiid);		
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Paged variant of queryTasks: start and count go to the engine unchanged, and the engine's
	 * Page is converted to a PageWO. Unlike queryTasks, it takes start and count before
	 * isAuthorized.
	 */
	public PageWO queryTasks2(String sessionId, String filter, String orderFilter, int start, int count, boolean isAuthorized) {
		
		PageWO p=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);

			Page page = es.queryTasks(filter,orderFilter,start,count,isAuthorized);
			p=WSObjectHelper.convertPageToPageWO(page);

		} catch(Exception e) {
			// A failure is only printed, so p stays null and the caller receives null with no
			// exception.
			e.printStackTrace();
		}
		
		return p;
	}

	/**
	 * Returns null in two cases: the engine finds no task for tid, or a call throws. The
	 * conversion is skipped when the engine returns null.
	 */
	public TaskWO getTaskById(String sessionId, String tid) {
		
		TaskWO task=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			Task tp =  es.getTaskById(tid);
			if(tp!=null){
				task=WSObjectHelper.convertTaskToTaskWO(tp);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return task;
	}


	/* (non-Javadoc)
	 * @see com.gallarel.api.ws.MFWSExecutionService#getProcessInsById(java.lang.String, java.lang.String)
	 */
	public ProcessInstanceWO getProcessInsById(String sessionId, String piid) {
		
		// Returns the converted process instance, or null if any step throws. The engine's result
		// goes to the converter without a null check, unlike getTaskById.
		ProcessInstanceWO p=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			ProcessInstance processIns=es.getProcessInsById(piid);	
			p=WSObjectHelper.convertProcessInsToProcessInsWO(processIns);	
		} catch(Exception e) {
			e.printStackTrace();
		}
		return p;
	}


	/**
	 * Needs no earlier session. After es.logon succeeds, getSessionId on the same service instance
	 * yields the id that every other method expects as sessionId. Any failure gives null.
	 */
	public String logon(String lname, String pwd) {
		String str=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.logon(lname, pwd);
			// The id is read only after logon, because it is logon that sets up the session whose
			// id is reported here.
			str=es.getSessionId();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Logs on by name together with three lists taken from the list values of deps, tdps and
	 * roles. No password is given. A null WSObject argument throws NullPointerException inside the
	 * try, which is printed, and the method returns null.
	 */
	public String signon(String lname, WSObject deps, WSObject tdps, WSObject roles) {
		String str=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.signon(lname,  deps.getListValue(),  tdps.getListValue(), roles.getListValue());
		    str=es.getSessionId();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	

	/**
	 * The session is restored first so that logoff acts on that session. Failures are printed and
	 * not rethrown.
	 */
	public void logoff(String sessionId) {	
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.logoff();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	    
	   
	
	/**
	 * Template queries go through es.getTemplateService() rather than the execution service
	 * itself. Errors are wrapped in RuntimeException, as in the other list queries.
	 */
	@SuppressWarnings("unchecked")
	public  WSObject queryProcessTemplates(String sessionId, String filter, String orderFilter) {
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			List ptList=es.getTemplateService().queryProcessTemplates(filter,orderFilter);
			c=WSObjectHelper.convertListToListWO(ptList);
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		WSObject wso = new WSObject();
		wso.setListValue(c);
		return wso;

	}
	
	
	/**
	 * Paged template query. start and count are passed through, and null is returned if anything
	 * throws.
	 */
	public PageWO queryProcessTemplates2(String sessionId, String filter, String orderFilter, int start, int count) {
		PageWO p=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			
			Page pt=es.getTemplateService().queryProcessTemplates(filter, orderFilter, start, count);
			p=WSObjectHelper.convertPageToPageWO(pt);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return p;
	}
	

	/**
	 * Returns the converted template for ptid, or null if a step throws.
	 */
	public ProcessTemplateWO getProcessTemplateById(String sessionId, String ptid) {
		ProcessTemplateWO ptwo=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			ProcessTemplate pt=es.getTemplateService().getProcessTemplateById(ptid);
			ptwo=WSObjectHelper.convertProcessTmplToProcessTmplWO(pt);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ptwo;
	}

	/**
	 * The activity template is looked up by the pair of ptid and adid, not by adid alone. A
	 * failure gives null.
	 */
	public ActivityTmplWO getActivityTemplateById(String sessionId, String ptid,
			String adid) {
		ActivityTmplWO atwo=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			ActivityTemplate at=es.getTemplateService().getActivityTemplateById(ptid, adid);
			atwo=WSObjectHelper.convertActivityTmplToActivityTmplWO(at);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return atwo;
		
	}
	

	/**
	 * Same flow as getActivityTmplsByPTID, but the template service is queried with pdid.
	 */
	@SuppressWarnings("unchecked")
	public WSObject getActivityTmplsByPDID(String sessionId, String pdid) {
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			List atList=es.getTemplateService().getActivityTmplsByPDID(pdid);
			c=WSObjectHelper.convertListToListWO(atList);

		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		WSObject wso = new WSObject();
		wso.setListValue(c);
		return wso;
		
	}

	/**
	 * Lists the activity templates for ptid, converted, inside a WSObject. Failures are rethrown
	 * wrapped.
	 */
	@SuppressWarnings("unchecked")
	public WSObject getActivityTmplsByPTID(String sessionId, String ptid) {
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			List atList=es.getTemplateService().getActivityTmplsByPTID(ptid);
			c=WSObjectHelper.convertListToListWO(atList);
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		WSObject wso = new WSObject();
		wso.setListValue(c);
		return wso;
	}
	
	/**
	 * Unpaged process-instance query. isAuthorized is passed to the engine unchanged.
	 */
	@SuppressWarnings("unchecked")
	public WSObject queryProcessInses(String sessionId, String filter,String orderFilter, boolean isAuthorized) {
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
		    List piList = es.queryProcessInses(filter,orderFilter,isAuthorized);	
		    c=WSObjectHelper.convertListToListWO(piList);		
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
		WSObject wso = new WSObject();
		wso.setListValue(c);
		return wso;
	}
	

	/**
	 * Paged process-instance query. Here isAuthorized comes before start and count, the reverse of
	 * queryTasks2. Failures return null.
	 */
	public PageWO queryProcessInses2(String sessionId, 
			                           String filter,
			                           String orderFilter, 
			                           boolean isAuthorized, 
			                           int start, 
			                           int count) {
		PageWO p=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
		    Page page = es.queryProcessInses(filter,orderFilter,isAuthorized,start,count);	
		    p=WSObjectHelper.convertPageToPageWO(page);		
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return p;
		
	}

	/**
	 * Unpaged activity-instance query. It follows queryProcessInses but calls the activity variant
	 * on the engine.
	 */
	@SuppressWarnings("unchecked")
	public WSObject queryActivityInses(String sessionId, String filter,String orderFilter, boolean isAuthorized) {
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
		    List aiList = es.queryActivityInses(filter,orderFilter,isAuthorized);	
		    c=WSObjectHelper.convertListToListWO(aiList);	
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
		WSObject wso = new WSObject();
		wso.setListValue(c);
		return wso;
	}
	

	/**
	 * Paged activity-instance query with the same argument order as queryProcessInses2. A failure
	 * returns null.
	 */
	public PageWO queryActivityInses2(String sessionId, 
			                        String filter,
			                        String orderFilter, 
			                        boolean isAuthorized, 
			                        int start, 
			                        int count) {
		PageWO p=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
		    Page page = es.queryActivityInses(filter,orderFilter,isAuthorized,start,count);	
		    p=WSObjectHelper.convertPageToPageWO(page);	
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return p;
		
	}
	
	

	/**
	 * Converts the engine's activity instance for aiid. Any exception gives null.
	 */
	public ActivityInstanceWO getActivityInsById(String sessionId, String aiid) {
		ActivityInstanceWO aiwo=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
		    ActivityInstance ai = es.getActivityInsById(aiid);	
		    aiwo=WSObjectHelper.convertActivityInsToActivityInsWO(ai);	
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return aiwo;

	}

	/**
	 * Fetches the engine's initial process data for pdid and converts it for transport. The caller
	 * can later send it back as a ProcessDataWO to the transition and owner queries.
	 */
	public ProcessDataWO getProcessInitialData(String sessionId, String pdid) {
		ProcessDataWO pdwo = null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			ProcessData pd = es.getProcessInitialData(pdid);	
			pdwo=WSObjectHelper.convertProcessDataToProcessDataWO(pd);	
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return pdwo;

	}

	/**
	 * When pdwo is given, the template for ptid is looked up and its getId() is used as the pdid
	 * for the initial data. The client's values are then laid over that data. If pdwo is null or
	 * the template is not found, pd stays null and the engine gets null data.
	 */
	@SuppressWarnings("unchecked")
	public WSObject getAvailableTransitionsOfAct(String sessionId, String piid,
			String ptid, String adid, ProcessDataWO pdwo) {
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			ProcessData pd = null;
			
			if(pdwo!=null){
				ProcessTemplate pt=es.getTemplateService().getProcessTemplateById(ptid);
				if(pt!=null){
					String pdid = pt.getId();
					pd = es.getProcessInitialData(pdid);
					// convertProcessDataWOToProcessData receives both the engine's initial data
					// and the client's values, so fields the client omits keep their initial
					// values. The result replaces pd.
					pd=WSObjectHelper.convertProcessDataWOToProcessData(pd,pdwo);	
				}
			}
			
			// The engine's list is placed into the WSObject unchanged. It does not pass through
			// convertListToListWO, so its elements are whatever the engine returns.
			c=es.getAvailableTransitionsOfAct(piid, ptid, adid, pd);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		WSObject wso = new WSObject();
		wso.setListValue(c);
		return wso;

	}
	
	/**
	 * Lists every transition of the activity without evaluating any process data. The engine's
	 * list is returned without conversion.
	 */
	@SuppressWarnings("unchecked")
	public WSObject getAllTransitionsOfAct(String sessionId, String piid,
			String ptid, String adid) {
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			c=es.getAllTransitionsOfAct(piid, ptid, adid);

		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		WSObject wso = new WSObject();
		wso.setListValue(c);
		return wso;

	}

	/**
	 * Start-of-process counterpart of getAllTransitionsOfAct, keyed only by pdid.
	 */
	@SuppressWarnings("unchecked")
	public WSObject getAllTransitionsOfStartProc(String sessionId, String pdid) {
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			c=es.getAllTransitionsOfStartProc(pdid);

		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		WSObject wso = new WSObject();
		wso.setListValue(c);
		return wso;

	}
	/**
	 * Unlike the activity variant, pdid is used directly to fetch initial data, with no template
	 * lookup. A null pdwo leaves pd null.
	 */
	@SuppressWarnings("unchecked")
	public WSObject getAvailableTransitionsOfStartProc(String sessionId,
			String pdid, ProcessDataWO pdwo) {
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
		    ProcessData pd = null;
			
			if(pdwo!=null){
				pd = es.getProcessInitialData(pdid);
				pd=WSObjectHelper.convertProcessDataWOToProcessData(pd,pdwo);	
			}
			c=es.getAvailableTransitionsOfStartProc(pdid, pd);

		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		WSObject wso = new WSObject();
		wso.setListValue(c);
		return wso;

	}

	/**
	 * Builds process data the same way as getAvailableTransitionsOfStartProc, then asks the engine
	 * for the potential owners of task tdid at process start.
	 */
	@SuppressWarnings("unchecked")
	public WSObject getPotentialOwnersOfStartProc(String sessionId,
			String pdid, String tdid, ProcessDataWO pdwo) {
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
		    ProcessData pd = null;
			
			if(pdwo!=null){
				pd = es.getProcessInitialData(pdid);
				pd=WSObjectHelper.convertProcessDataWOToProcessData(pd,pdwo);	
			}
			c=es.getPotentialOwnersOfStartProc(pdid, tdid, pd);

		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		WSObject wso = new WSObject();
		wso.setListValue(c);
		return wso;

	}

	/**
	 * With a non-null pdwo, pd first holds the instance's current data for piid. If ptid resolves
	 * to a template, pd is then replaced by that template's initial data overlaid with pdwo. So
	 * the instance data reaches the engine only when the template is not found. With a null pdwo,
	 * pd is null.
	 */
	@SuppressWarnings("unchecked")
	public WSObject getPotentialOwnersOfAct(String sessionId, String piid,
			String ptid, String tdid, ProcessDataWO pdwo) {
		List c=new ArrayList();
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			ProcessData pd = null;
			if(pdwo!=null){
				pd = es.getProcessInsData(piid);
				if(pdwo!=null){
					ProcessTemplate pt=es.getTemplateService().getProcessTemplateById(ptid);
					if(pt!=null){
						String pdid = pt.getId();
						pd = es.getProcessInitialData(pdid);
						pd=WSObjectHelper.convertProcessDataWOToProcessData(pd,pdwo);	
					}
				}
			}
			c=es.getPotentialOwnersOfAct(piid, ptid, tdid, pd);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		WSObject wso= new WSObject();
		wso.setListValue(c);
		return wso;

	}

	/**
	 * Returns null when the engine has no input container for pdid, and also when any step throws.
	 * Otherwise it returns the container converted to a DataStructWO.
	 */
	public DataStructWO getProcessInContainer(String sessionId, String pdid) {
		ReadWriteContainer rwc=null;
		DataStructWO dswo=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			rwc=es.getProcessInContainer(pdid);	
			if(rwc!=null){
				dswo=WSObjectHelper.convertContainerToDataStructWO(rwc);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return dswo;

	}

	public String createProcessInstance(String sessionId, String pdid,
			DataStructWO dswo) {
		String piid=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
		    // The engine's input container for pdid is the base. When dswo is null it is passed to
		    // the engine unmodified.
		    ReadWriteContainer container=es.getProcessInContainer(pdid);
		    if(dswo!=null){
		    	// The cast needs the engine's container to be a BasicReadWriteContainer. Any other
		    	// type throws ClassCastException, which is then wrapped in RuntimeException.
		    	// dswo's values are merged into that container.
		    	container=(ReadWriteContainer)WSObjectHelper.convertDataStructWOToContainer((BasicReadWriteContainer)container,dswo);
		    }
		    piid=es.createProcessInstance(pdid, container);		
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		return piid;

	}

	/**
	 * Same container preparation as createProcessInstance, but the engine also starts the new
	 * instance. The returned id is the engine's process instance id.
	 */
	public String createAndStartProcessInstance(String sessionId, String pdid,
			                                     DataStructWO dswo) {
		String piid=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
		    ReadWriteContainer container=es.getProcessInContainer(pdid);
		    if(dswo!=null){
		    	container=(ReadWriteContainer)WSObjectHelper.convertDataStructWOToContainer((BasicReadWriteContainer)container,dswo);
		    }
		    piid=es.createAndStartProcessInstance(pdid, container);
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		return piid;
	}
	
	
	/**
	 * Like createAndStartProcessInstance, with the supplied potential owners passed to the engine
	 * as well.
	 */
	public String createAndStartProcessInstance2(String sessionId,
                                             String pdid,
                                             DataStructWO dswo,
                                             PotentialOwners potentialOwners) {
	    String piid=null;
	    try{
		   MFExecutionService es = MFExecutionAgent.getExecutionService();
		   es.restoreLogon(sessionId);
		   ReadWriteContainer container=es.getProcessInContainer(pdid);
		   if(dswo!=null){
			   container=(ReadWriteContainer)WSObjectHelper.convertDataStructWOToContainer((BasicReadWriteContainer)container,dswo);
	    	}
		   piid=es.createAndStartProcessInstance(pdid, container,potentialOwners);
	    } catch(Exception e) {
		  throw new RuntimeException(e);
	    }
	    return piid;	
    }
	
	
	/**
	 * Like createAndStartProcessInstance, with tid passed as an extra argument to the engine's
	 * overload.
	 */
	public String createAndStartProcessInstance3(String sessionId, String pdid,
            DataStructWO dswo,
            String tid) {
		String piid=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
		    ReadWriteContainer container=es.getProcessInContainer(pdid);
		    if(dswo!=null){
		    	container=(ReadWriteContainer)WSObjectHelper.convertDataStructWOToContainer((BasicReadWriteContainer)container,dswo);
		    }
		    piid=es.createAndStartProcessInstance(pdid, container,tid);
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		return piid;
	}
	
	/**
	 * Combines the two previous variants: both tid and the potential owners go to the engine.
	 */
	public String createAndStartProcessInstance4(String sessionId, String pdid,
			DataStructWO dswo,
			String tid,
			PotentialOwners pos) {
		String piid=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
		    ReadWriteContainer container=es.getProcessInContainer(pdid);
		    if(dswo!=null){
		    	container=(ReadWriteContainer)WSObjectHelper.convertDataStructWOToContainer((BasicReadWriteContainer)container,dswo);
		    }
		    piid=es.createAndStartProcessInstance(pdid, container,tid,pos);
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		return piid;
	}

	/**
	 * isDeep is passed through unchanged. Its meaning is set by the engine.
	 */
	public void suspendProcessIns(String sessionId, String piid,boolean isDeep) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.suspendProcessIns(piid,isDeep);
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Terminates the process instance piid. Failures are rethrown wrapped.
	 */
	public void terminateProcessIns(String sessionId, String piid) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.terminateProcessIns(piid);		
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counterpart of suspendProcessIns, with the same isDeep pass-through.
	 */
	public void resumeProcessIns(String sessionId, String piid,boolean isDeep) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.resumeProcessIns(piid,isDeep);		
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts an existing instance, such as one made by createProcessInstance, which only creates
	 * it.
	 */
	public void startProcessIns(String sessionId, String piid) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.startProcessIns(piid);		
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deletes the process instance piid. Errors are wrapped in RuntimeException.
	 */
	public void deleteProcessInstance(String sessionId, String piid) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.deleteProcessInstance(piid);			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Forces the activity instance to finish, passing the following task, activity and potential
	 * owners to the engine.
	 */
	public void forceFinishActIns(String sessionId, 
			                       String aiid,
                                   String followingTdid,
                                   String followingAdid,
                                   PotentialOwners pos) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.forceFinishActIns(aiid, followingTdid,followingAdid,pos);	
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Claims the task for the restored session's user. Errors are wrapped.
	 */
	public void claimTask(String sessionId, String potaskiid) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.claimTask(potaskiid);			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Completes a task with no routing arguments, using the engine's one-argument completeTask.
	 */
	public void completeTask(String sessionId, String potaskiid) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.completeTask(potaskiid);		
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls the engine's completeTask overload that takes a following task id and potential
	 * owners.
	 */
	public void completeTask3(String sessionId, 
			                   String tid, 
			                   String followingTdid,
			                   PotentialOwners pos) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.completeTask(tid, followingTdid, pos);	
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls the completeTask overload that takes a map. If wso is null an empty HashMap is sent.
	 * Otherwise wso's map value is passed exactly as returned.
	 */
	@SuppressWarnings("unchecked")
	public void completeTask4(String sessionId, 
			                   String tid, String followingTdid, 
			                   WSObject wso) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			Map pis=new HashMap();
			if(wso!=null){
				pis=wso.getMapValue();
			}
			es.completeTask(tid, followingTdid, pis);	
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls the engine's separate completeTask2, which takes a following activity id in place of a
	 * following task id.
	 */
	public void completeTask2(String sessionId, String potaskiid,
			                   String followingAdid, PotentialOwners pos) {
	    try{
		    MFExecutionService es = MFExecutionAgent.getExecutionService();
		    es.restoreLogon(sessionId);
		    es.completeTask2(potaskiid, followingAdid, pos);				
	    } catch(Exception e) {
		   throw new RuntimeException(e);
        }
	}


	/**
	 * Releases a claimed task. Failures are rethrown wrapped.
	 */
	public void releaseTask(String sessionId, String potaskiid) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.releaseTask(potaskiid);			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the engine's program URL for the task, or null if any step throws.
	 */
	public String getProgramURLOfTask(String sessionId, String potaskiid) {
		String url=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			url=es.getProgramURLOfTask(potaskiid);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Hands the task to performer. Errors are wrapped in RuntimeException.
	 */
	public void transferTask(String sessionId, String taskId, String performer) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.transferTask(taskId,performer);			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls the engine's cancelTransferedTask for the task. Errors are rethrown wrapped.
	 */
	public void cancelTransferedTask(String sessionId, String taskId) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.cancelTransferedTask(taskId);			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls the engine's cancelSubstitutedTask for the task. Errors are rethrown wrapped.
	 */
	public void cancelSubstitutedTask(String sessionId, String taskId) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.cancelSubstitutedTask(taskId);			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null or whitespace-only variableName returns null without calling the engine. Values that
	 * are not dates come back unchanged, and a failure gives null.
	 */
	public Object getProcessInsVariable(String sessionId, String piid,
			                             String variableName) {
		Object o=null;
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			if(variableName != null && variableName.trim().length() > 0){
				o=es.getProcessInsVariable(piid, variableName);	
				// date values are wrapped in a WSObject for transport
				if(o!=null){
					// Timestamp is tested before Date because Timestamp extends java.util.Date.
					// This branch hands setDateValue a plain Date built from the same millisecond
					// value instead of the Timestamp. For example, a Timestamp of 1000 ms becomes
					// a Date of 1000 ms.
					if(o instanceof Timestamp){
						Timestamp time = (Timestamp)o;
						WSObject wso = new WSObject();
						wso.setDateValue(new Date(time.getTime()));
						o=wso;
					}else if(o instanceof Date){
						WSObject wso = new WSObject();
						wso.setDateValue((Date)o);
						o=wso;
					}
				}
			}		
		} catch(Exception e) {
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * Withdraws the task. Errors are wrapped in RuntimeException.
	 */
	public void withdrawTask(String sessionId, String taskId) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.withdrawTask(taskId);			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls the engine's gobackTask for the task. Errors are rethrown wrapped.
	 */
	public void gobackTask(String sessionId, String taskId) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.gobackTask(taskId);			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Suspends the activity instance aiid. Errors are wrapped.
	 */
	public void suspendActivityIns(String sessionId, String aiid) {
		try{
			MFExecutionService es = MFExecutionAgent.getExecutionService();
			es.restoreLogon(sessionId);
			es.suspendActivityIns(aiid);			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Resumes the activity instance aiid, the counterpart of suspendActivityIns.
	 */
	public void resumeActivityIns(String sessionId, String aiid) {
	    try{
		  MFExecutionService es = MFExecutionAgent.getExecutionService();
		  es.restoreLogon(sessionId);
		  es.resumeActivityIns(aiid);			
	    } catch(Exception e) {
		   throw new RuntimeException(e);
	    }
    }

	/**
	 * Any failure, including a bad session, is rethrown wrapped in RuntimeException.
	 */
	public void updateProcessInsVariable(String sessionId, 
			                        String piid, 
			                        String ptid, 
			                        String variableName,
		                              Object variableValue) {
	try{
		MFExecutionService es = MFExecutionAgent.getExecutionService();
		es.restoreLogon(sessionId);	
		// XML dates from the web service are stored as java.util.Date
		if(variableValue!=null && variableValue instanceof XMLGregorianCalendar){
			XMLGregorianCalendar d=(XMLGregorianCalendar)variableValue;
			// toGregorianCalendar().getTime() keeps the calendar's instant. All other values,
			// including null, go to the engine unchanged.
			variableValue=d.toGregorianCalendar().getTime();
		}
		es.updateProcessInsVariable(piid, ptid, variableName,variableValue);			
	} catch(Exception e) {
		throw new RuntimeException(e);
	}
	}

}

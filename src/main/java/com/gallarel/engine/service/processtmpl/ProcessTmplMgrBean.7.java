package com.gallarel.engine.service.processtmpl;

import com.gallarel.api.MFException;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.BasicAvailableTransition;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.AssignmentHelper;
import com.gallarel.engine.service.helper.ConditionHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.BlockActivity;
import com.gallarel.template.object.transition.Transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the implementation of the Process Template Manager Bean.  It manages the process definitions.
 */
public class ProcessTmplMgrBean extends MFServiceBean
{
    /**
     * The log object
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * the delete package model
     *
     * @param request
     * @return ServiceResponse
     */
    public ServiceResponse deletePackageModelByPdid(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug("delete package model");
        }

        Connection conn = null;
        try
        {
            // The returned user is not kept. Any exception it throws ends in the 412 response.
            request.getWFUser();

            //get the info from the service request
            String pkgDID = request.getInputParameterStr("pdid");
            //check the info in the service request
            if (pkgDID == null || pkgDID.trim().length() == 0)
            {
                // Null or blank ids are rejected before a connection is taken, so the finally
                // block sees conn as null.
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("ProcessTmpl.InvalidProcessTmplId"));
            }

            //get connection from connection pool
            conn = this.getConnection();
            //get template store to delete package model by equivalent of the PDID
            TemplateDBStore templateStore = TemplateDAO
                    .getTemplateStore();
            //to pkg did list of the same did 
            List pkgTids = templateStore.getPkgTIDsOfSamePDID(pkgDID, conn);
            // Starts true, so in run modes other than 2 no usage check is made and the delete goes
            // ahead.
            boolean isUnUsedPkgTmpl = true;
            //run mode is 2:continue ;
            if (MFSystemProperties.getInstance().getRunModeType().getValue() == 2)
            {
                isUnUsedPkgTmpl = templateStore.isUnUsedPkgTmplOfPDID(pkgDID, conn);
                //the data package is in use
                if (isUnUsedPkgTmpl != true)
                {
                    // Returned before anything is deleted. The finally block still closes the
                    // connection.
                    return new ServiceResponse(516, MFMessage
                            .getInstance().get("ProcessTmpl.Used_Pkg_Template"));
                }
            }
            //execute delete
            templateStore.deletePackageByPdid(pkgDID, conn);

            //Delete the eventing or timer events in the database
            Iterator iter = pkgTids.iterator();
            // pkgTids was read before deletePackageByPdid, so the template ids are still known
            // here.
            while (iter.hasNext())
            {
                String pkgTID = (String) iter.next();

                // Instances of each template are removed before its scheduler jobs.
                ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                processStore.deleteProcessInsByPtid(pkgTID, conn);
                // Delete relevant jobs and triggers.
                SchedulerFactory schedFact = new StdSchedulerFactory();
                Scheduler sched = schedFact.getScheduler();
                // Delete relevant jobs and triggers of the instance by pkgTID
                String jobName = pkgTID + "-%"; // "%" refers to all jobs of this template
                sched.deleteJob(jobName, "%"); // Here, "%"refers to all groupName
            }
            //service succeed
            ServiceResponse sr = new ServiceResponse(200);
            return sr;
        }
        catch (Exception e)
        {
            log.error("delete package model error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            // Any exception, including one from the scheduler after deletes have run, gives 412.
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
        finally
        {
            //close connection
            if (!EngineUtil.isGetConnByRequest() && conn != null)
            {

                // The connection is closed only when it was not taken from the request. Otherwise
                // it is left open here.
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    // A close failure is only logged, so the response already chosen is still
                    // returned.
                    log.fatal("unable to close connection", e);
                }

            }
        }

    }

    /**
     * the delete package model
     *
     * @param request
     * @return ServiceResponse
     */
    public ServiceResponse deletePackageModelByPdids(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug("delete package model");
        }

        Connection conn = null;
        try
        {
            request.getWFUser();

            //get the info from the service request
            Set pkgDIDs = (Set) request.getInputParameterObj("pdids");
            //check the info in the service request
            if (pkgDIDs == null || pkgDIDs.size() == 0)
            {
                // A null or empty set is rejected before a connection is taken.
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("ProcessTmpl.InvalidProcessTmplId"));
            }

            //get connection from connection pool
            conn = this.getConnection();
            //get template store to delete package model by equivalent of the PDID
            TemplateDBStore templateStore = TemplateDAO
                    .getTemplateStore();
            boolean isUnUsedPkgTmpl = true;
            //run mode is 2:continue ;
            if (MFSystemProperties.getInstance().getRunModeType().getValue() == 2)
            {
                // Usage is checked for the whole set before anything is deleted, so one package in
                // use blocks all of them.
                isUnUsedPkgTmpl = templateStore.isUnUsedPkgTmplOfPDIDs(pkgDIDs, conn);
                //the data package is in use
                if (isUnUsedPkgTmpl != true)
                {
                    return new ServiceResponse(516, MFMessage
                            .getInstance().get("ProcessTmpl.Used_Pkg_Template"));
                }
            }
            // Ids are handled one at a time. The first exception stops the loop, and ids handled
            // before it have already gone through the delete calls.
            Iterator iter2 = pkgDIDs.iterator();
            while (iter2.hasNext())
            {
                // Elements must be Strings. Anything else fails the cast and ends in 412.
                String pkgDID = (String) iter2.next();
                //read the template ids before the package is deleted
                List pkgTids = templateStore.getPkgTIDsOfSamePDID(pkgDID, conn);
                //execute delete
                templateStore.deletePackageByPdid(pkgDID, conn);
                //Delete the eventing or timer events in the database
                Iterator iter = pkgTids.iterator();
                while (iter.hasNext())
                {
                    String pkgTID = (String) iter.next();

                    ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                    processStore.deleteProcessInsByPtid(pkgTID, conn);
                    // Delete relevant jobs and triggers.

                    SchedulerFactory schedFact = new StdSchedulerFactory();
                    Scheduler sched = schedFact.getScheduler();
                    // Delete relevant jobs and triggers of the instance by pkgTID
                    String jobName = pkgTID + "-%"; // "%" refers to all jobs of this template
                    sched.deleteJob(jobName, "%");
                }
            }
            //service succeed
            ServiceResponse sr = new ServiceResponse(200);
            return sr;
        }
        catch (Exception e)
        {
            log.error("delete package model error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
        finally
        {
            //close connection
            if (!EngineUtil.isGetConnByRequest() && conn != null)
            {

                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    log.fatal("unable to close connection", e);
                }

            }
        }

    }

    /**
     * Description ：set the default values
     *
     * @param inputContainer
     * @param inDefaultValues
     * @throws NumberFormatException
     * @throws MFException
     */
    public void setDefaultValues(DataStruct inputContainer,
                                 HashMap inDefaultValues) throws NumberFormatException, MFException
    {
        String inputkey;
        String value;

        // Each key's type comes from inputContainer, and the value string is parsed to match it.
        // HashMap gives no fixed order for the keys.
        for (Iterator iter1 = inDefaultValues.keySet().iterator(); iter1.hasNext(); )
        {
            inputkey = (String) iter1.next();
            // Values must be Strings, or the cast throws ClassCastException.
            value = (String) inDefaultValues.get(inputkey);

            int type = inputContainer.getType(inputkey);

            switch (type)
            {
                case 1: // string
                    inputContainer.setString(inputkey, value);
                    break;
                case 5: // date
                    // Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Anything
                    // else, or null, throws.
                    inputContainer.setDate(inputkey, Timestamp.valueOf(value));
                  break;
                case 2: // double
                    // A non-numeric string throws NumberFormatException. Double.parseDouble(null)
                    // throws NullPointerException.
                    inputContainer.setDouble(inputkey, Double
                            .parseDouble(value));
                  break;
                case 3: // integer
                    inputContainer.setInt(inputkey, Integer
                            .parseInt(value));
                  break;
                case 4: // long
                    inputContainer.setLong(inputkey, Long.parseLong(value));
                  break;
                case 6: // boolean, stored as 1 or 0

                    // Only "TRUE" in any case stores 1. "yes", "1" and null all store 0.
                    inputContainer.setInt(inputkey,
                            ("TRUE".equalsIgnoreCase(value)) ? 1 : 0);
                          break;
                default:
                    // An unknown type code stops the loop, but keys already handled stay set in
                    // inputContainer.
                    throw new MFFoundationException(
                            "This type isn't supported!");

            }
        }

    }

    /**
     * Returns the ids in ascending String.compareTo order and empties the caller's set as it goes.
     * Ordering is by characters, not by number: {"u3", "u10", "u2"} gives ["u10", "u2", "u3"].
     * Each pass scans the whole remaining set, so n ids cost about n²/2 comparisons.
     */
    private List getSortList(Set userIdSet)
    {
        List idList = new ArrayList();
        // The loop ends because each getMinUserId call removes one id. An empty set returns an
        // empty list without any call.
        while (userIdSet.size() > 0)
        {
            getMinUserId(userIdSet, idList);
        }

        return idList;
    }

   /**
     * Description ：moves the smallest id from the set to the end of the list
     *
     * @param userIds
     * @param list
     * @return the smallest id
     */
    private String getMinUserId(Set userIds, List list)
    {
        String minId = "";
        // The first id seeds the minimum. Ids must be non-null Strings, or compareTo or the cast
        // fails.
        int i=1;
        for (Iterator iter = userIds.iterator(); iter.hasNext(); )
        {
            String id = (String) iter.next();
            if (i == 1)
            {
                minId = id;
            }
            else
            {
                if (id.compareTo(minId) < 0)
                {
                    minId = id;
                }
            }
            i++;
        }

        list.add(minId);
        userIds.remove(minId);
        return minId;
    }

     private ServiceResponse getAvailableTransitions(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug(" get available transitions ");
        }
        try
        {

            // Fetch the info from the service request.
            String adid = request.getInputParameterStr("adid");
            String piid = request.getInputParameterStr("piid");
            String ptid = request.getInputParameterStr("ptid");
			// The user is fetched before validation. Its id and the user object are passed to
			// condition evaluation.
			MFUser user = request.getWFUser();

            // Check the input parameters
            if (adid == null || adid.trim().length() == 0)
            {
                log.error(" missing or invalid activity def id");
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("Common.InvalidInputData"));
            }
            else if (piid == null || piid.trim().length() == 0)
            {
                log.error(" missing or invalid process instance id");
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("Common.InvalidInputData"));
            }
            else if (ptid == null || ptid.trim().length() == 0)
            {
                log.error(" missing or invalid process template id");
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("Common.InvalidInputData"));
            }

            log.debug("the parameters: piid:" + piid + ",ptid:" + ptid
                    + ",adid:" + adid);

            //The response will be returned to the client.
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            try
            {
                //get connection from connection pool
                conn = this.getConnection();
                ProcessDataVO processData = null;

                ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();

                // Process data supplied in the request takes precedence over reading it from the
                // store.
                if (request.getInputParameterObj("ProcessInsData") != null)
                {
                    processData = (ProcessDataVO) request
                            .getInputParameterObj("ProcessInsData");
                }
                else
                {

                    processData = processStore.getProcessInsData(piid, conn);

                }

                log.debug(request.getInputParameterObj("ProcessInsData")
                        + "the processData is: " + processData);

                //get the transition templates based on the current activity definiton id.
                List availableTransitions = new ArrayList();

                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();

                Activity activity = templateQueryStore.getActivityTempl(ptid, adid, conn);

                int actAssignType = activity.getTaskCreationType().getValue();

                //if assignType if Multi-Instance && sequence && userList is empty, available transition is 完成
                boolean isLastUser = false;
                log.debug("the activity assign type is:" + actAssignType);

                // The sequential multi-instance case. Remaining owners are stored in the instance
                // variable "m_owners_" + adid, so adid A1 reads m_owners_A1.
                if (actAssignType == 3)
                {
                    String variableName = "m_owners_" + adid;
                    String allUserIds = (String) processStore.getProcessInsVariable(piid, variableName, conn);
                    if (!CommonUtil.isNullOrEmpty(allUserIds))
                    {
                        // The tokenizer starts with whitespace delimiters, but nextToken(";")
                        // switches them to ";". Only the text before the first ";" is taken, so
                        // "u2;u3" gives "u2". If hasMoreTokens finds no token, nextUserId stays
                        // empty and this counts as the last user.
                        StringTokenizer stringtokenizer = new StringTokenizer(allUserIds);
                        String nextUserId = "";
                        if (stringtokenizer.hasMoreTokens())
                        {
                            nextUserId = stringtokenizer.nextToken(";");
                        }

                        // While an owner remains, only one transition is offered. It is built here
                        // rather than read from the template, has the fixed ids
                        // "matrix_tdid"/"matrix_ttid", and points back to adid itself. The
                        // template's outgoing transitions are not evaluated in that case.
                        if (CommonUtil.isNullOrEmpty(nextUserId))
                        {
                            isLastUser = true;
                        }
                        else
                        {
                            BasicAvailableTransition availableTransition = new BasicAvailableTransition();
                            availableTransition.setName("完成");
                            availableTransition.setTdid("matrix_tdid");
                            availableTransition.setTtid("matrix_ttid");
                            availableTransition.setToActTID(adid);
                            if (activity.getAssignWorkers() != null){
                                availableTransition.setSelectPotentialOwners(activity.getUserDefinedFlag());
                            }
                            availableTransition.setMultiPotentialOwners(false);
                            availableTransition.setAssignedToAll(false);
                            availableTransitions.add(availableTransition);
                        }
                    }
                    else
                    {
                        isLastUser = true;
                    }
                }

                log.debug("the is last user flag is:" + isLastUser);

                // Reached for every other creation type, or for type 3 once no owner remains.
                if (actAssignType != 3 || isLastUser)
                {
                    List toTransitions = templateQueryStore.getTransitionTmplByFrom(ptid, adid, conn);

                    // get the name map of the process data fields.
                    Map nameMap = templateQueryStore.getProcessDataNameMap(ptid, conn);

                    //iterate of the transitions to evaluate its condition.
                    ProcessInstance procInstance = processStore.getProcessInsByIdForQuery(piid, conn);
					toTransitions = this.iterateToTransitions(ptid, toTransitions, processData, procInstance.getStarter(), nameMap, user, conn);

                    log.debug("the following transitions's size is: "
                            + toTransitions.size());

					for (Iterator iter = toTransitions.iterator(); iter.hasNext();)
					{
						Transition transition = (Transition) iter.next();
						BasicAvailableTransition availableTransition = new BasicAvailableTransition();

						availableTransition.setTdid(transition.getId());
						availableTransition.setTtid(transition.getTID());

						Activity toAct = templateQueryStore.getActivityTempl(transition.getToTID(), conn);

						//If the transition's name is empty then choose its endpoint activity's name。
						String transitionName = transition.getName();
						if (transitionName == null || transitionName.trim().length() == 0)

						{
							// Only activities of type 3, or one literally named "结束", lend their
							// name here. Any other blank name is filled after the condition
							// passes.
							if (toAct.getActivityType().getValue() == 3)
							{
								transitionName = toAct.getName();
							}
							else if ("结束".equals(toAct.getName()))
							{
								//the transition name is null,but the activity is the end activity
								transitionName = toAct.getName();
							}

						}
						availableTransition.setName(transitionName);

						availableTransition.setToActDID(toAct.getId());
						availableTransition.setToActTID(transition.getToTID());
						availableTransition.setRouteType(transition.getRouteType());
						availableTransition.setForceType(transition.getForceType());
						availableTransition.setDesc(transition.getDescription());

						boolean evalFlag = true;
						Condition condition = transition.getCondition();

                        // the ProcessDataVO may be null
                        if (processData == null)
                        {
                            // processData is read from the store at most once more. If it is still
                            // null, evalFlag stays true and the transition is offered without its
                            // condition being evaluated.
                            processData = processStore.getProcessInsData(piid, conn);
                        }
						if (processData != null)
						{
							evalFlag = ConditionHelper.evaluate(
									piid,
									null,
									condition,
									processData,
									nameMap,
									procInstance.getStarter(),
									user.getUserId(),
									user,
									conn);
						}

						if (evalFlag)
						{
							Activity toActivity = templateQueryStore.getActivityTempl(transition.getToTID(), conn);
							int toActivityType = toActivity.getActivityType().getValue();

							// block activity
							if (toActivityType == 2)
							{
								// The block activity is replaced by the activity reached from the
								// block's initial activity over a transition whose id equals this
								// one. If nothing matches, the block activity stays the target. If
								// several match, the last one wins.
								BlockActivity blockActivity = toActivity.getBlockActivity();
								//get the block activity's children's initial activity
								String startAdid = blockActivity.getInitialActivityDID();

								List transitions = templateQueryStore.getTransitionTmplByFrom(ptid, startAdid, conn);

								//get the transition which is the same as this current
								for (Iterator iter2 = transitions.iterator(); iter2.hasNext();)
								{
									Transition transition2 = (Transition) iter2.next();

									if (transition2.getId().equals(transition.getId()))
									{
										Activity toAct2 = templateQueryStore.getActivityTempl(
												transition2.getToTID(),
												conn);

										availableTransition.setToActDID(toAct2.getId());

										availableTransition.setToActTID(transition2.getToTID());

										toActivity = templateQueryStore.getActivityTempl(transition2.getToTID(), conn);
									}
								}
							}

							//the end activity inside a block continues from the block activity
							if (toActivity.isEnd() && toActivity.getBTID() != null && toActivity.getBTID().trim().length() > 0)
							{
								// An end activity with a non-blank BTID lies inside a block. The
								// target becomes the activity reached from that block over the
								// transition with the same id, or stays the end activity if none
								// matches.
								String btid = toActivity.getBTID();

								Activity blockActivity = templateQueryStore.getActivityTempl(btid, conn);

								List transitions = templateQueryStore.getTransitionTmplByFrom(ptid, blockActivity.getId(), conn);

								for (Iterator iter2 = transitions.iterator(); iter2.hasNext();)
								{
									Transition transition2 = (Transition) iter2.next();

									if (transition2.getId().equals(transition.getId()))
									{
										Activity toAct2 = templateQueryStore.getActivityTempl(transition2.getToTID(), conn);
										availableTransition.setToActDID(toAct2.getId());
										availableTransition.setToActTID(transition2.getToTID());

										toActivity = templateQueryStore.getActivityTempl(transition2.getToTID(), conn);
									}
								}
							}

							// When assign workers are null, selectPotentialOwners is left at
							// whatever BasicAvailableTransition holds by default.
							if (toActivity.getAssignWorkers() != null){
								availableTransition.setSelectPotentialOwners(toActivity.getUserDefinedFlag());
							}

							//if the activity is  multiple-instance & sequential,set multiSequence=true
							int taskCreationType = toActivity.getTaskCreationType().getValue();

							// Sequential multi-instance targets are flagged so the caller can
							// treat them in order.
							if (taskCreationType == 3)
							{
								availableTransition.setMultiSequence(true);
							}

							//If the transition's name is empty then assign its endpoint activity's name.
							if (availableTransition.getName() == null || availableTransition.getName().length() == 0)
							{
								// The check does not trim, so a name made only of blanks is kept
								// as it is.
								availableTransition.setName(toActivity.getName());
							}

							//if the activity  is multi_id or multi_task,set multiPotentialOwners=true
							if (toActivity.getTaskCreationType() != null)
							{
								int assignType = toActivity.getTaskCreationType().getValue();
								// Types 3 and 4 both allow several potential owners. The flags
								// below are only ever set to true here, never reset.
								if (assignType == 4 || assignType == 3)
								{
									availableTransition.setMultiPotentialOwners(true);
								}
							}

							//if the activity is assigned to all, set assignedToAll=true
							if (toActivity.getAssignWorkers() != null && toActivity.getTaskCreationType() != null)
							{
								int assignType = toActivity.getTaskCreationType().getValue();
								// Type 7 marks assignment to all, but only when assign workers are
								// present. AssignmentHelper can also set the flag independently.
								if (assignType == 7)
								{
									availableTransition.setAssignedToAll(true);
								}
							}
							if (AssignmentHelper.isAssignToAll(toActivity))
							{
								availableTransition.setAssignedToAll(true);
							}

							//It is necessary to add this transition to available transitions.
							availableTransitions.add(availableTransition);
						}
					}
                }
                log.debug("the available transitions's size is:"
                        + availableTransitions.size());

                response.setReturnData("AvailableTransitions", availableTransitions);
            }
            catch (TemplateNotExist te)
            {
                // A missing template gives 512. Any other exception passes through the inner
                // finally, which closes the connection, and reaches the outer catch as 412.
                log
                        .fatal("Unable to get available transitions by template id",
                                te);
                return new ServiceResponse(512, MFMessage.getInstance()
                        .get("ProcessTmpl.TemplateNotExist"), te);
            }
            finally
            {
                if (!EngineUtil.isGetConnByRequest() && conn != null)
                {
                    //close connection
                    try
                    {
                        conn.close();
                    }
                    catch (SQLException e)
                    {
                        log.fatal("unable to close connection", e);
                    }
                }
            }

            // Returned only after the inner finally has closed the connection.
            return response;
        }
        catch (Exception e)
        {
            log.error("get available transitions error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
    }

}

/*
 * Works out which users may administer a process instance or work on an activity, combining the
 * workflow stores (process instances, activity instances, tasks, templates) with the organization
 * identity store. getAvailableWorkers is the main entry point. It walks an activity's assignment
 * rules in template order, skips rules whose condition evaluates false, and resolves each
 * remaining rule through getUserIdsOfAssignment into an include set minus an exclude set. Rule
 * values marked as dynamic are resolved from the current request by getExpressionValue
 * ("${form.…}" and "${param.…}") or getFormVariableValue ("{variable.property}"), or else from
 * process data. All methods are static and keep no state beyond the logger; the caller supplies
 * and owns both connections.
 */
package com.gallarel.engine.service.helper;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.integration.ComponentProvider;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.core.expr.ExpressionLanguageFactory;
import com.gallarel.engine.core.expr.IExpressionRunner;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BasicComponentContext;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.service.BasicExecutor;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.extention.PotentialOwnerHolder;
import com.gallarel.extention.SessionContextHolder;
import com.gallarel.form.api.MFormContext;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivityAssignment;
import com.gallarel.template.object.activity.OrgRelationType;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.ProcessAdminInfo;

import commonj.sdo.DataObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.matrix.faces.context.MFacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.ace.ValueFromType;
import com.gallarel.template.object.activity.PullTaskType;
import com.gallarel.template.object.activity.TaskCreationType;
import com.gallarel.template.object.application.ApplicationType;

/**
 * Static helper with no instance state; every method takes the connections it needs from its
 * caller.
 */
public class AssignmentHelper {

    /**
     * Shared logger category; most methods trace resolved ids at debug level only.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Collects the administrators of a process instance from the admin records stored for its
     * piid. A user-defined admin record is expanded through the organization store by department
     * and role: both set gives users in that department holding the role, department only gives
     * all its users, and role only gives holders of the role in any department (null department
     * argument). Any other record type contributes its single user value. The HashSet drops
     * duplicates and keeps no order. For example, records {dep D1 + role R1} and {user u7} give
     * the R1 holders of D1 plus u7.
     */
    public static Set getProcessInsAdminUserIds(
            ProcessInstance procIns,
            Connection conn, Connection orgConn) {
        IdentityStore orgStore = OrganizationDAO.getOrganizationStore();

        Set userIds = new HashSet();

        ProcessInstanceStore processStore = ProcessInstanceDAO
                .getProcessInstanceStore();
        List admins = processStore.getProcessInsAdmins(procIns.getPiid(),
                conn);

        Iterator iter2 = admins.iterator();
        while (iter2.hasNext()) {
            ProcessAdminInfo adminInfo = (ProcessAdminInfo) iter2
                    .next();
            // Only the user-defined type is expanded through the organization; every other admin
            // type is taken as one user id.
            if (adminInfo.getType().getValue() == AssignTaskType.USERDEFINED_TYPE) {
                String depId = adminInfo.getDepValue();
                String roleId = adminInfo.getRoleValue();
                List curUserIds = null;
                if (adminInfo.isSetDep() && adminInfo.isSetRole()) {
                    curUserIds = orgStore
                            .getUserIdsInDepAndRole(depId, roleId, orgConn);
                } else if (adminInfo.isSetDep()) {
                    curUserIds = orgStore.getUserIdsInDep(depId, orgConn);
                } else if (adminInfo.isSetRole()) {
                    curUserIds = orgStore.getUserIdsWithRole(roleId, null,
                            orgConn);
                }

                userIds.addAll(curUserIds);
            } else {
                userIds.add(adminInfo.getUserValue());
            }
        }

        return userIds;
    }

    /**
     * Finds who executed the most recent instance of activity definition adid in this process
     * instance, or returns null. The latest activity instance id comes from the activity store.
     * For activities whose template uses push-all task creation (parallel or sequential), the
     * first owner of that instance's tasks is returned. Otherwise the store's latest executor for
     * the same template in this process is used. A missing instance or template is swallowed and
     * also yields null. The ACTEXECUTOR branch of getUserIdsOfAssignment applies the same lookup,
     * but there template errors propagate.
     */
    public static String getActivityExecutor(String adid,
            ProcessInstance processIns, Connection conn, Connection orgConn) {
        // get the assignment's assignid
        String assignId = adid;
        // the assignid is the id of the activity to copy the assignment from
        // get the id of the act ins of the copied activity
        String workerId = null;
        TemplateMemoryStore templateQueryStore = TemplateDAO
                .getTemplateQueryStore();

        ActivityInstanceStore activityInsStore = ActivityInstanceDAO
                .getActivityInstanceStore();
        // The latest instance is looked up by process instance id, process template id and the
        // activity definition id passed in as adid.
        String hisActInsId = activityInsStore.getLatestActIIDByIds(
                processIns.getPiid(), processIns.getPtid(), assignId, conn);
        ActivityInstanceVO hisActIns = null;
        // A null or blank id means the activity has not run in this process, so null is returned.
        if (hisActInsId != null && hisActInsId.trim().length() > 0) {
            try {
                // A missing instance is ignored here; hisActIns stays null and the method falls
                // through to return null.
                hisActIns = activityInsStore.getActivityInsById(hisActInsId,
                        false, conn);
            } catch (ActivityInsNotExistException ex) {

            }
            if (hisActIns != null) {
                // get the WorkerType of the copied activity
                Activity activity = null;
                try {
                    activity = templateQueryStore.getActivityTempl(hisActIns
                            .getAtid(), conn);
                } catch (MFFoundationException e) {
                    e.printStackTrace();
                } catch (TemplateNotExist e) {
                    e.printStackTrace();
                }
                // Template lookup errors are only printed, so a template that cannot be read
                // results in no executor rather than an exception.
                if (activity == null) {
                    return workerId;
                }
                int assignWIType = activity.getTaskCreationType().getValue();
                // Push-all activities create one task per owner, so several owners can exist; the
                // first one in the store's list is taken as the executor.
                if (assignWIType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE
                        || assignWIType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
                    TaskStore workItemStore = TaskDAO.getTaskStore();
                    List owners = workItemStore.getTaskOwnersOfActIID(hisActIns
                            .getAiid(), conn);
                    if (owners != null && owners.size() > 0) {
                        workerId = (String) owners.get(0);
                    }
                } else {

                    // For the other creation types the store reports the latest executor of the
                    // template within this process, given the historical instance id found above.
                    String executor = activityInsStore
                            .getLatestExecutorByPIAndAT(processIns.getPiid(),
                                    hisActIns.getAtid(), hisActInsId, conn);
                    if (executor != null && executor.trim().length() > 0) {
                        workerId = executor;
                    }
                }
            }
        }
        return workerId;
    }

    /**
     * Returns the candidate workers of an activity instance. For a pull activity with dynamic pull
     * type, candidates are recomputed from the template's assignment rules against the current
     * process data, using the process creator as process starter and an empty activity starter.
     * Any other activity returns the performers already recorded for the instance's tasks.
     * Exceptions of any kind are printed and swallowed, so a failure yields whatever set existed
     * at that point, usually the empty one.
     */
    public static Set getTaskWorkers(ActivityInstance actIns, MFUser user,
            Connection conn, Connection orgConn) {
        Set userIds = new HashSet();
        TaskStore workItemStore = TaskDAO.getTaskStore();
        TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();

        // pulled tasks: the candidates come from the activity's assignments
        try {
            Activity activity = templateQueryStore.getActivityTempl(
                    actIns.getAtid(), conn);
            // Only dynamic pull activities are re-evaluated; for them the candidate list can
            // change with process data after the tasks were created.
            if (activity.getTaskCreationType().getValue() == TaskCreationType.PULL_TYPE
                    && activity.getPullTaskType().getValue() == PullTaskType.DYNAMIC_TYPE) {
                // The process creator stands in as the process starter for relation-based and
                // starter-based rules.
                String procStarter = "";
                ProcessInstanceStore processStore = ProcessInstanceDAO
                        .getProcessInstanceStore();
                String piid = actIns.getPiid();
                String ptid = actIns.getPtid();
                ProcessInstanceVO processIns = processStore
                        .getProcessInsByIdForQuery(piid, conn);
                procStarter = processIns.getCreator();
                ProcessData processInsData = processStore.getProcessInsData(
                        piid, conn);
                // The activity starter is empty here, so activity-starter relation rules look up
                // departments of an empty user id.
                String actStarter = "";
                // The process data returned by the store is cast to DataStruct; a different
                // implementation raises ClassCastException, which the catch below swallows.
                List workerIds = AssignmentHelper.getAvailableWorkers(activity,
                        (DataStruct) processInsData, piid, ptid, procStarter, actStarter,
                        user, conn, orgConn);
                if (workerIds != null && workerIds.size() > 0) {
                    userIds.addAll(workerIds);
                }
            } else {
                // The whole set is replaced by the store's performer set instead of being merged
                // into the empty one.
                userIds = workItemStore
                .getPerformersOfAIID(actIns.getAiid(), conn);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return userIds;
    }

    /**
     * Resolves the user ids produced by one assignment rule, choosing a branch by the rule's
     * assign type. Complex settings combine a role and/or departments that may be fixed, dynamic
     * or relative to the process or activity starter. Process participants take every performer of
     * the process instance, and user-defined or component rules run a class or script that reports
     * potential owners. Single-user types cover the process starter, the executor of another
     * activity, a static user id and dynamic user lists, while ALL_TYPE yields an empty set. The
     * result keeps insertion order, and component failures are rethrown as MFException.
     */
    private static Set getUserIdsOfAssignment(
            ActivityAssignment assignment,
            Activity newActivity, DataStruct processData, String piid,
            String ptid, String procStarter, String actStarter, MFUser user,
            Connection conn, Connection orgConn) throws MFFoundationException,
            TemplateNotExist {
        TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
        // persons is returned; single-user branches set workerId, which is added to persons, while
        // multi-user branches fill userIds, which are appended to persons at the end.
        final Set persons = new LinkedHashSet();
        final Set userIds = new LinkedHashSet();

        int assignType = assignment.getAssignWorkerType().getValue();

        ProcessInstanceStore processStore = null;

        IdentityStore orgStore = OrganizationDAO.getOrganizationStore();

        log.debug("the assign type is:" + assignment.getAssignWorkerType());
        if (assignType == AssignTaskType.COMPLEXSETTING_TYPE) {
            String roleId = assignment.getRoleValue();
            if (assignment.isSelectRole()) {
                // A dynamic role value is resolved by prefix: "${" goes through
                // getExpressionValue, "{" goes through getFormVariableValue, and anything else is
                // translated as a process data variable. For example, "${param.role}" becomes the
                // request parameter named role.
                if (assignment.getRoleFromType().getValue() == ValueFromType.DYNAMIC_TYPE) {
                    if (roleId != null && roleId.startsWith("${")) {
                        roleId = AssignmentHelper.getExpressionValue(roleId);
                    } else if (roleId != null && roleId.startsWith("{")) {
                        roleId = AssignmentHelper.getFormVariableValue(roleId);
                    } else {
                        roleId = EngineUtil
                                .translateSingleVariable(roleId, processData);
                    }
                }

            }

            log.debug("..the roleId is:" + roleId);

            String depId = assignment.getDepValue();

            Set multiDepIds = null;
            if (assignment.isSelectDep()) {
                // Same prefix rules as for the role, except that a failed process data translation
                // leaves an empty department id instead of throwing.
                if (assignment.getDepFromType().getValue() == ValueFromType.DYNAMIC_TYPE) {
                    if (depId != null && depId.startsWith("${")) {
                        depId = AssignmentHelper.getExpressionValue(depId);
                    } else if (depId != null && depId.startsWith("{")) {
                        depId = AssignmentHelper.getFormVariableValue(depId);
                    } else {
                        try {
                            depId = EngineUtil.translateSingleVariable(depId,
                                    processData);
                        } catch (Exception ex) {
                            depId = "";
                        }
                    }

                    // A resolved value holding ';' after its first character is treated as several
                    // departments. For example, "D1;;D2;" yields {D1, D2}, because StringTokenizer
                    // skips empty tokens and isNullOrEmpty filters the rest. A value starting with
                    // ';' is not split. The HashSet does not keep the written order.
                    if (depId != null && depId.indexOf(";") > 0) {
                        multiDepIds = new HashSet();
                        StringTokenizer stringtokenizer = new StringTokenizer(
                                depId);
                        while (stringtokenizer.hasMoreTokens()) {
                            String id = stringtokenizer.nextToken(";");
                            if (!CommonUtil.isNullOrEmpty(id)) {
                                multiDepIds.add(id);
                            }
                        }

                        log.debug("the multi dep ids is:" + multiDepIds);
                    }

                } else if (assignment.getDepFromType().getValue() == ValueFromType.RELATION_TYPE) {
                    // For relation-based departments the template's department value is a relation
                    // name, which is converted to an OrgRelationType.
                    IdentityStore organizationModule = OrganizationDAO
                            .getOrganizationStore();
                    OrgRelationType orgRelationType = OrgRelationType
                            .stringToType(depId);

                    String userId = "";

                    // The five process-starter relation types measure from procStarter; every
                    // other relation type measures from actStarter.
                    if (orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_DEP_TYPE
                            || orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_PARENT_DEP_TYPE
                            || orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_TOP_DEP_TYPE
                            || orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_SECOND_DEP_TYPE
                            || orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_ORG_TYPE) {
                        userId = procStarter;
                    } else {
                        userId = actStarter;
                    }

                    // Every relation starts from the user's first department; if the user has
                    // none, depId keeps the relation name read from the template.
                    List depIds = organizationModule.getDepIdsOfUser(userId,
                            conn);
                    if (!CommonUtil.isNullOrEmpty(depIds)) {
                        depId = (String) depIds.get(0);
                    }

                    // Parent relations replace the department with its parent department.
                    if (orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_PARENT_DEP_TYPE
                            || orgRelationType.getValue() == OrgRelationType.ACTIVITYSTARTER_PARENT_DEP_TYPE) {
                        depId = organizationModule
                                .getParentDepIdOfDep(depId, conn);
                    } else if (orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_ORG_TYPE
                            || orgRelationType.getValue() == OrgRelationType.ACTIVITYSTARTER_ORG_TYPE) {
                        // Organization relations use the user's organization id instead of a
                        // department.
                        depId = organizationModule
                                .getOrgIdOfUser(userId, conn);
                    } else if (orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_DEP_TYPE) {
                        // Recomputes the process starter's first department, which equals the
                        // value already set above because this type also uses procStarter.
                        depIds = organizationModule.getDepIdsOfUser(procStarter,
                                conn);
                        if (!CommonUtil.isNullOrEmpty(depIds)) {
                            depId = (String) depIds.get(0);
                        }
                    } else if (orgRelationType.getValue() == OrgRelationType.ACTIVITYSTARTER_TOP_DEP_TYPE) {
                        depIds = organizationModule.getDepIdsOfUser(userId,
                                conn);
                        if (!CommonUtil.isNullOrEmpty(depIds)) {
                            depId = (String) depIds.get(0);
                        }

                        // The configured default parent id marks the top of the department tree.
                        String rootDepId = MFSystemProperties.getInstance()
                                .getOrganizationTable().getDepParentIdDefault();

                        // Climbs until the parent is null or the root marker, so depId ends at the
                        // highest department below the root. For example, D3→D2→D1→ROOT: the loop
                        // sets D2, then D1, then stops at ROOT with depId D1.
                        String parentDepId = organizationModule
                                .getParentDepIdOfDep(depId, conn);
                        while ((parentDepId != null)
                                && (!rootDepId.equals(parentDepId))) {
                            depId = parentDepId;
                            parentDepId = organizationModule.getParentDepIdOfDep(
                                    depId, conn);
                        }

                    } else if (orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_TOP_DEP_TYPE) {
                        depIds = organizationModule.getDepIdsOfUser(procStarter,
                                conn);
                        if (!CommonUtil.isNullOrEmpty(depIds)) {
                            depId = (String) depIds.get(0);
                        }
                        // Same climb as the activity-starter top-department case, starting from
                        // the process starter's first department.
                        String rootDepId = MFSystemProperties.getInstance()
                                .getOrganizationTable().getDepParentIdDefault();

                        String parentDepId = organizationModule
                                .getParentDepIdOfDep(depId, conn);
                        while ((parentDepId != null)
                                && (!rootDepId.equals(parentDepId))) {
                            depId = parentDepId;
                            parentDepId = organizationModule.getParentDepIdOfDep(
                                    depId, conn);
                        }

                    } else if (orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_SECOND_DEP_TYPE
                            || orgRelationType.getValue() == OrgRelationType.ACTIVITYSTARTER_SECOND_DEP_TYPE) {

                        // Finds the department one level below the top-level department on the
                        // user's chain; both process-starter and activity-starter variants use
                        // userId chosen above.
                        depIds = organizationModule.getDepIdsOfUser(userId,
                                conn);
                        if (!CommonUtil.isNullOrEmpty(depIds)) {
                            depId = (String) depIds.get(0);
                        }

                        String orgId = MFSystemProperties.getInstance()
                                .getOrganizationTable().getDepParentIdDefault();
                        String parentDepId = organizationModule
                                .getParentDepIdOfDep(depId, conn);
                        // If the user's own department has no parent, or its parent is the root
                        // marker, the department is itself top-level, so there is no second level
                        // and the department id is cleared.
                        if (parentDepId == null
                                || parentDepId.trim().length() == 0
                                || parentDepId.equals(orgId)) {
                            depId = "";
                        } else {
                            String parent2DepId = organizationModule
                                    .getParentDepIdOfDep(parentDepId, conn);
                            // A department whose parent has no parent of its own makes the rule
                            // resolve to nobody; the still-empty persons set is returned at once.
                            if (parent2DepId == null
                                    || parent2DepId.trim().length() == 0) {
                                return persons;
                            }

                            // walk up until the grandparent is the organization root
                            while (true) {

                                // Slides the (depId, parent, grandparent) window upward until the
                                // grandparent is the root marker. For example, with
                                // D4→D3→D2→D1→ROOT it moves from (D4,D3,D2) to (D3,D2,D1) to
                                // (D2,D1,ROOT) and stops, leaving D2, the child of top-level D1.
                                if (parent2DepId == null
                                        || parent2DepId.equals(orgId)) {

                                    break;
                                }
                                depId = parentDepId;
                                parentDepId = parent2DepId;
                                parent2DepId = organizationModule
                                        .getParentDepIdOfDep(parentDepId, conn);

                            }
                            // A null grandparent means the chain ended without reaching the root
                            // marker, so no second-level department is chosen.
                            if (parent2DepId == null) {
                                depId = "";
                            }
                        }

                    } else if (orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_PARENT_DEP_TYPE) {
                        depIds = organizationModule.getDepIdsOfUser(procStarter,
                                conn);
                        if (!CommonUtil.isNullOrEmpty(depIds)) {
                            depId = (String) depIds.get(0);
                        }
                        depId = organizationModule
                                .getParentDepIdOfDep(depId, conn);
                    }

                }
            }

            log.debug("..the depId is:" + depId);

            // Users are then selected from what was resolved. Role plus department gives role
            // holders in each department; role only gives holders in any department; department
            // only gives all members. isIncludeSubDep chooses the store lookups without "Current"
            // in their name over the "Current" ones. With neither flag set, nothing is added.
            if (assignment.isSelectRole() && assignment.isSelectDep()) {
                if (multiDepIds != null && multiDepIds.size() > 0) {
                    // Results of several departments are merged through a set, so a user in two of
                    // them appears once.
                    Set uniqIds = new HashSet();

                    Iterator depIte = multiDepIds.iterator();
                    while (depIte.hasNext()) {
                        String id = (String) depIte.next();

                        List ids = null;
                        if (assignment.isIncludeSubDep()) {
                            ids = orgStore.getUserIdsInDepAndRole(id, roleId,
                                    orgConn);
                        } else {
                            ids = orgStore.getUserIdsInCurrentDepAndRole(id, roleId,
                                orgConn);
                        }

                        uniqIds.addAll(ids);
                    }
                    userIds.addAll(uniqIds);
                } else {
                    List userIds2 = null;

                    if (assignment.isIncludeSubDep()) {
                        userIds2 = orgStore.getUserIdsInDepAndRole(depId,
                                roleId, orgConn);
                    } else {
                        userIds2 = orgStore.getUserIdsInCurrentDepAndRole(depId,
                                roleId, orgConn);
                    }
                    userIds.addAll(userIds2);
                }

            } else if (assignment.isSelectRole()) {
                // A null department argument asks for holders of the role regardless of
                // department.
                final List userIds2 = orgStore.getUserIdsWithRole(roleId, null,
                        orgConn);
                userIds.addAll(userIds2);
            } else if (assignment.isSelectDep()) {

                if (multiDepIds != null && multiDepIds.size() > 0) {
                    Set uniqIds = new HashSet();

                    Iterator depIte = multiDepIds.iterator();
                    while (depIte.hasNext()) {
                        String id = (String) depIte.next();
                        if (assignment.isIncludeSubDep()) {
                            List ids = orgStore.getUserIdsInDep(id, orgConn);
                            uniqIds.addAll(ids);
                        } else {
                            List ids = orgStore.getUserIdsInCurrentDep(id, orgConn);
                            uniqIds.addAll(ids);
                        }

                    }
                    userIds.addAll(uniqIds);

                } else {
                    if (assignment.isIncludeSubDep()) {
                        List userIds2 = orgStore.getUserIdsInDep(depId, orgConn);
                        userIds.addAll(userIds2);
                    } else {
                        List userIds2 = orgStore.getUserIdsInCurrentDep(depId, orgConn);
                        userIds.addAll(userIds2);
                    }
                }
            }
        } else if (assignType == AssignTaskType.PROC_PARTICIPANTS_TYPE) {
            // Every performer recorded on any task of this process instance is a candidate.
            final TaskStore workItemStore = TaskDAO.getTaskStore();
            final Set workerIds = workItemStore.getPerformersOfPIID(piid, conn);
            if (workerIds != null) {
                userIds.addAll(workerIds);
            }
        } else if (assignType == AssignTaskType.USERDEFINED_TYPE
                || assignType == AssignTaskType.COMPONENT_TYPE) {
            // The component id selects an application declared in the process template that owns
            // this activity; an unknown id gives a null application and no users.
            String componentId = assignment.getComponentId();

            Application app = null;
            WorkflowProcess process = templateQueryStore.getProcessTempl(
                    newActivity.getPTID(), conn);
            app = process.getApplication(componentId);

            if (app != null) {
                if ((ApplicationType.CLASS_TYPE == app.getApplicationType()
                        .getValue())) {
                    // For class components, the application location is a class name loaded by
                    // reflection and built with its no-argument constructor; it must implement
                    // ComponentProvider.
                    String clazz = app.getLocation();
                    try {
                        BasicComponentContext functionContext = new BasicComponentContext();

                        if (processStore == null) {
                            processStore = ProcessInstanceDAO
                                    .getProcessInstanceStore();
                        }
                        // Process instance, activity instance and process data are set on the
                        // context only when a process instance id is given; the user is always
                        // set.
                        if (piid != null && piid.trim().length() > 0) {
                            final ProcessInstanceVO processIns = processStore
                                    .getProcessInsByIdForQuery(piid, conn);

                            functionContext.setProcessIns(processIns);

                            // The activity instance handed to the component is built from the
                            // template and carries only its template id, definition id and name.
                            final ActivityInstanceVO actIns = new ActivityInstanceVO();
                            actIns.setAtid(newActivity.getATID());
                            actIns.setAdid(newActivity.getId());
                            actIns.setActivityName(newActivity.getName());
                            functionContext.setActivityIns(actIns);
                            functionContext.setProcessInsData((ProcessData) processData);
                        }
                        functionContext.setUser(user);

                        ComponentProvider function = (ComponentProvider) Class.forName(
                                clazz).newInstance();
                        function.execute(functionContext);

                        // The component reports its result through the context's potential owners;
                        // a null value adds nobody.
                        PotentialOwners aceMember = functionContext.getPotentialOwners();
                        if (aceMember != null) {
                            final List userIds2 = aceMember.getUsers();
                            userIds.addAll(userIds2);
                        }
                    } catch (Exception e) {
                        // Any failure, including a bad class name or cast, is logged and rethrown
                        // as MFException, which aborts getAvailableWorkers as well.
                        log.error("Could not execute class " + clazz
                                + " - skipping", e);

                        throw new MFException(e);
                    }
                } else if (ApplicationType.SCRIPT_TYPE == app
                        .getApplicationType().getValue()) {
                    // For script components the location holds the script source; a blank source
                    // contributes no users and runs nothing.
                    String source = app.getLocation();
                    try {
                        if(source != null && source.trim().length()>0){
	                        BasicExecutor executor = new BasicExecutor();
	                        executor.setProcessData((ProcessData) processData);
	
	                        if (processStore == null) {
	                            processStore = ProcessInstanceDAO
	                                    .getProcessInstanceStore();
	                        }
	
	                        // Unlike the class branch, the process instance is loaded here without
	                        // first checking that piid is non-blank.
	                        final ProcessInstanceVO processIns = processStore
	                                .getProcessInsByIdForQuery(piid,conn);
	
	                        executor.setProcessInstance(processIns);
	
	                        final ActivityInstanceVO actIns = new ActivityInstanceVO();
	                        actIns.setAtid(newActivity.getATID());
	                        actIns.setAdid(newActivity.getId());
	                        actIns.setActivityName(newActivity.getName());
	
	                        executor.setActivityInstance(actIns);
	
	                        final ExpressionLanguageFactory factory = new ExpressionLanguageFactory();
	                        final String expressionLanguage = "urn:mbi-endpoints:expression-language:beanshell";
	                        final IExpressionRunner runner = factory
	                                .createExpressionRunner(expressionLanguage);
	
	                        // The script runs in a context built from the executor, which holds
	                        // process data, process instance and the template-based activity
	                        // instance.
	                        runner.executeExpression(executor
	                                .createExpressionRunnerContext(null), source);
	
	                        // The script's result is read from the static PotentialOwnerHolder
	                        // after it runs, so a script only contributes users that it publishes
	                        // there.
	                        PotentialOwners aceMember = PotentialOwnerHolder
	                                .getPotentialOwners();
	                        if (aceMember != null) {
	                            final List userIds2 = aceMember.getUsers();
	                            userIds.addAll(userIds2);
	                        }
                        }
                    } catch (Exception e) {
                        log.error("Could not execute class " + source
                                + " - skipping", e);

                        throw new MFException(e);
                    }
                }
            }
        } else if (assignType != AssignTaskType.ALL_TYPE) {
            String workerId = null;

            // The branches below each produce at most one workerId, except that dynamic user lists
            // go straight into userIds.
            if (assignType == AssignTaskType.PROCESSSTARTER_TYPE) {
                workerId = procStarter;
            } else if (assignType == AssignTaskType.ACTEXECUTOR_TYPE) {
                // Same lookup as getActivityExecutor: latest instance of the referenced activity,
                // then its first task owner for push-all activities or else the latest executor.
                String assignId = assignment.getActAssignId();
                if (templateQueryStore == null) {
                    templateQueryStore = TemplateDAO.getTemplateQueryStore();
                }
                ActivityInstanceStore activityInsStore = ActivityInstanceDAO
                        .getActivityInstanceStore();
                String hisActInsId = activityInsStore.getLatestActIIDByIds(piid,
                        ptid, assignId, conn);
                ActivityInstanceVO hisActIns = null;
                if (hisActInsId != null && hisActInsId.trim().length() > 0) {
                    try {
                        hisActIns = activityInsStore.getActivityInsById(hisActInsId,
                                false, conn);
                    } catch (ActivityInsNotExistException ex) {

                    }
                    if (hisActIns != null) {
                        // get the WorkerType of the copied activity
                        Activity activity = templateQueryStore.getActivityTempl(
                                hisActIns.getAtid(), conn);
                        int assignWIType = activity.getTaskCreationType().getValue();
                        if (assignWIType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE
                                || assignWIType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
                            TaskStore workItemStore = TaskDAO.getTaskStore();
                            List owners = workItemStore.getTaskOwnersOfActIID(
                                    hisActIns.getAiid(), conn);
                            if (owners != null && owners.size() > 0) {
                                workerId = (String) owners.get(0);
                            }
                        } else {

                            String executor = activityInsStore
                                    .getLatestExecutorByPIAndAT(piid, hisActIns
                                            .getAtid(), hisActInsId, conn);
                            if (executor != null && executor.trim().length() > 0) {
                                workerId = executor;
                            }
                        }
                    }
                }
            } else if (assignType == AssignTaskType.STATIC_USER_TYPE) {
                String assignId = assignment.getActAssignId();
                // For a static user rule the stored assign id is itself the user id.
                workerId = assignId;
            } else if (assignType == AssignTaskType.DYNAMIC_USER_TYPE) {
                String assignId = assignment.getActAssignId();
                // The dynamic user value is read from the assign id, falling back to the assign
                // value when that id is blank.
                if (assignId == null || assignId.trim().length() == 0) {
                    assignId = assignment.getActAssignValue();
                }
                if (assignId != null && assignId.startsWith("${")) {
                    assignId = AssignmentHelper.getExpressionValue(assignId);
                } else if (assignId != null && assignId.startsWith("{")) {
                    // A form reference ending in "ID}" is rewritten to "Id}" before lookup, so
                    // "{form.userID}" becomes "{form.userId}".
                    if (assignId.endsWith("ID}")) {
                        assignId = assignId.replaceAll("ID}", "Id}");
                    }
                    assignId = AssignmentHelper.getFormVariableValue(assignId);
                } else if (assignId != null && assignId.trim().length() > 0) {
                    assignId = EngineUtil.translateSingleVariable(assignId,
                            processData);
                }

                // A ';' after the first character splits the value into several users; otherwise a
                // ',' does. For example, "u1,u2" adds u1 and u2. Empty tokens are skipped, but
                // tokens are not trimmed, so "u1, u2" yields " u2". A value with no separator is
                // taken as a single worker.
                if (assignId != null && assignId.indexOf(";") > 0) {
                    StringTokenizer stringtokenizer = new StringTokenizer(assignId);
                    while (stringtokenizer.hasMoreTokens()) {
                        String userId = stringtokenizer.nextToken(";");
                        userIds.add(userId);
                    }
                } else if (assignId != null && assignId.indexOf(",") > 0) {
                    StringTokenizer stringtokenizer = new StringTokenizer(assignId);
                    while (stringtokenizer.hasMoreTokens()) {
                        String userId = stringtokenizer.nextToken(",");
                        userIds.add(userId);
                    }
                } else {
                    workerId = assignId;
                }
            }

            // A blank resolved worker is dropped rather than added as an empty id.
            if (workerId != null && workerId.trim().length() > 0) {
                persons.add(workerId);
            }
        }

        if (userIds != null) {
            persons.addAll(userIds);
        }

        return persons;
    }

    /**
     * Computes the users who may work on an activity from its assignment rules, taken in template
     * order. A rule with a non-blank condition is skipped when ConditionHelper evaluates it to
     * false. Each remaining rule's users go to the include set or, for exclusion rules, to the
     * exclude set. The exclude set is cumulative and removed from the includes after every rule,
     * so an exclusion holds whatever its position. For example, include {a,b}, exclude {b}, then
     * include {b,c} gives [a, c]. The list keeps first-inclusion order.
     */
    public static List getAvailableWorkers(Activity newActivity,
            DataStruct processData, String piid, String ptid,
            String procStarter, String actStarter, MFUser user,
            Connection conn, Connection orgConn) throws MFException,
            TemplateNotExist {
        log.debug("get available workers of piid:" + piid + ",ptid:" + ptid
                + ",activity name:" + newActivity.getName() + ",activity did:"
                + newActivity.getId());

        final Set includeUserIds = new LinkedHashSet();
        final Set excludeUserIds = new LinkedHashSet();

        TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
        List assignments = newActivity.getAssignWorkers();
        log.debug("the size of assignments is:" + assignments.size());

        Iterator iter = assignments.iterator();

        while (iter.hasNext()) {
            ActivityAssignment assignment = (ActivityAssignment) iter.next();

            Condition condition = assignment.getCondition();
            // A condition with a blank value counts as always true, so the rule applies
            // unconditionally.
            if (condition != null
                    && !CommonUtil.isNullOrEmpty(condition.getValue())) {
            	log.debug("the condition type:"+condition.getType()+ ", condition:"+condition.getValue());
                // The process data name map of the template lets the condition refer to process
                // variables by name.
                Map nameMap = templateQueryStore.getProcessDataNameMap(newActivity.getPTID(),
                        conn);
                final boolean evalFlag = ConditionHelper.evaluate(piid, null,
                        condition, processData, nameMap, procStarter,
                        actStarter, user, conn);
                if (!evalFlag) {
                    continue;
                }
            }

            final Set assignedPersons = AssignmentHelper.getUserIdsOfAssignment(
                    assignment, newActivity, processData, piid, ptid,
                    procStarter, actStarter, user, conn, orgConn);
            if (assignment.isInclude()) {
                includeUserIds.addAll(assignedPersons);

            } else {
                excludeUserIds.addAll(assignedPersons);
            }

            log.debug("the include user ids is:" + includeUserIds);
            log.debug("the exclude user ids is:" + excludeUserIds);
            includeUserIds.removeAll(excludeUserIds);
        }

        log.debug("the available user ids of current activity is:"
                + includeUserIds);
        final List userIds = new ArrayList();

        userIds.addAll(includeUserIds);
        return userIds;
    }

    /**
     * Resolves a "${form.…}" or "${param.…}" reference against the current request and returns its
     * value as a string. "${form.name}" reads request attribute name. "${form.container.prop}"
     * reads attribute container, which must be an SDO DataObject, and returns its property prop.
     * "${param.name}" reads the request parameter, falling back to the faces request parameter
     * map. A missing value returns "". Input without "${" or with no matching marker is returned
     * unchanged, and null gives "".
     */
    public static String getExpressionValue(String s) {
        if (s == null) {
            return "";
        }
        if (s.startsWith("${")) {
            int startIndex2 = s.indexOf("${form.");
            int endIndex2;
            if (startIndex2 >= 0) {
                // The first '}' is found in the substring starting at the marker and then shifted
                // to an absolute index; without any '}' it stays -1 and this form branch is
                // skipped.
                endIndex2 = s.substring(startIndex2).indexOf("}");
                if (endIndex2 > 0) {
                    endIndex2 += startIndex2;
                }

                if (startIndex2 >= 0 && endIndex2 >= 0) {
                    Object value = null;
                    // Offset 7 skips the "${form." marker, leaving e.g. "order.amount" from
                    // "${form.order.amount}".
                    String getValueName = s.substring(startIndex2 + 7,
                            endIndex2);
                    int dotIndex = getValueName.indexOf(".");
                    // A name without a dot, or starting with a dot, is used whole as a request
                    // attribute name.
                    if (dotIndex <= 0) {
                        value = SessionContextHolder.getRequest().getAttribute(
                                getValueName);
                    } else {
                        String container = getValueName
                                .substring(0, dotIndex);
                        Object obj = SessionContextHolder.getRequest()
                                .getAttribute(container);
                        // A container that is missing or not a DataObject leaves the value null,
                        // which becomes "".
                        if (obj instanceof DataObject) {
                            String pKey = getValueName.substring(dotIndex + 1);
                            value = ((DataObject) obj).get(pKey);
                            // Boolean properties become 1 or 0, so true is returned as "1" rather
                            // than "true".
                            if (value instanceof Boolean) {
                                if (value != null && (Boolean) value) {
                                    value = 1;
                                } else {
                                    value = 0;
                                }
                            }
                        }
                    }

                    log.debug("the form variable value of " + getValueName
                            + " is:" + value);
                    if (value == null) {
                        value = "";
                    }
                    return (value) + "";
                }
            }
            int startIndex3 = s.indexOf("${param.");
            if (startIndex3 >= 0) {
                int endIndex3 = s.substring(startIndex3).indexOf("}");
                if (endIndex3 > 0) {
                    endIndex3 += startIndex3;
                }

                if (startIndex3 >= 0 && endIndex3 >= 0) {
                    Object value = null;
                    // Offset 8 skips the "${param." marker; a parameter name containing a dot is
                    // not looked up and resolves to "".
                    String getValueName = s.substring(startIndex3 + 8,
                            endIndex3);
                    int dotIndex = getValueName.indexOf(".");
                    if (dotIndex <= 0) {
                        value = SessionContextHolder.getRequest().getParameter(getValueName);
                        // The servlet request parameter is tried first; the faces parameter map is
                        // used only when that is null and a faces context exists.
                        if(value == null && MFacesContext.getCurrentInstance()!=null){
                        	value = MFacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get(getValueName);
                        }
                    }

                    log.debug("the form variable value of " + getValueName
                            + " is:" + value);
                    if (value == null) {
                        value = "";
                    }
                    return (value) + "";
                }
            }
        }
        return s;

    }

    /**
     * Resolves a "{variable.property}" reference from the form context. The text is trimmed, its
     * first and last characters are dropped, and the rest must split on '.' into exactly two parts
     * or "" is returned. If no form variable with that name is in the request, the request
     * parameter named after the property is returned. Otherwise the DataObject's property with
     * "Id" appended is used, falling back to the parameter when it is null or blank. For example,
     * "{order.manager}" reads order.managerId, else parameter manager. The parameter fallback may
     * return null.
     */
    public static String getFormVariableValue(String s) {
        if (s == null) {
            return "";
        }

        s = s.trim();

        // The first and last characters, expected to be the braces, are removed.
        s = s.substring(1, s.trim().length() - 1);

        String[] values = s.split("[.]");
        if (values.length != 2) {
            return "";
        }
        String formVariableName = values[0];
        String propName = values[1];

        DataObject formVariable = (DataObject) MFormContext
                .getRequestAttribute(formVariableName);

        if (formVariable == null) {
            String value = MFormContext.getParameter(propName);

            return value;

        }
        Object propValue = "";

        // Only the "Id" form of the property is read; the plain property itself is never
        // consulted.
        if (formVariable.get(propName + "Id") != null) {
            propValue = formVariable.get(propName + "Id");

        }

        if (propValue == null || propValue.toString().trim().length() == 0) {
            String value = MFormContext.getParameter(propName);

            return value;
        } else {
            return (propValue) + "";
        }
    }

    /**
     * Reports whether an activity's assignment covers the whole organization, judging only its
     * first assignment rule. The answer is true only for a complex-setting rule with no role
     * selected and a department selected, whose department source is neither dynamic nor
     * relation-based, and whose department value equals the configured root department value. An
     * empty rule list, any other assign type, a selected role, a dynamic or relation source, or no
     * department selected all give false.
     */
    public static boolean isAssignToAll(Activity newActivity)
            throws MFFoundationException, TemplateNotExist {

        boolean flag = false;

        List assignments = newActivity.getAssignWorkers();
        // An activity with no assignment rules is never treated as assigned to all.
        if (assignments.size() == 0) {
            return false;
        }
        ActivityAssignment assignment = (ActivityAssignment) assignments.get(0);

        int assignType = assignment.getAssignWorkerType().getValue();
        if (assignType == AssignTaskType.COMPLEXSETTING_TYPE) {
            String roleId = assignment.getRoleValue();
            // Any role restriction narrows the users, so the rule cannot cover everyone.
            if (assignment.isSelectRole()) {
                return false;
            }

            log.debug("..the roleId is:" + roleId);

            String depId = assignment.getDepValue();

            if (assignment.isSelectDep()) {
                // Dynamic and relation sources resolve at run time, so they are never taken as the
                // root department.
                if (assignment.getDepFromType().getValue() == ValueFromType.DYNAMIC_TYPE) {
                    return false;
                } else if (assignment.getDepFromType().getValue() == ValueFromType.RELATION_TYPE) {
                    return false;
                }
            }

            log.debug("..the depId is:" + depId);

            if (assignment.isSelectRole() && assignment.isSelectDep()) {
                return false;
            } else if (assignment.isSelectRole()) {
                return false;
            } else if (assignment.isSelectDep()) {
                // Only a fixed department equal to the configured root value counts; for example,
                // a value of the root department's id returns true while any sub-department
                // returns false.
                if (depId != null
                        && depId.equals(MFSystemProperties.getInstance()
                                .getDepRootValue())) {
                    return true;
                } else {
                    return false;
                }
            }

        }

        return flag;

    }

}

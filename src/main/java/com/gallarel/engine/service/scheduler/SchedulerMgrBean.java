/*
 * Exposes job-scheduling operations as named services: handleRequest maps each service string to a
 * private handler, and each handler returns a ServiceResponse with 200 on success, 404 for missing
 * input, 412 when an exception is caught, and 402 for an unknown service name. There are two
 * families of handlers. The plain job services act on the Scheduler directly by group and job
 * name. The scheduled-process services first read or write CustomizedJobInfo records through
 * SchedulerStore on a JDBC connection, then add or remove the matching scheduler job through
 * SchedulerHelper. Handlers that use the store open a connection per call and close it in a
 * finally block unless EngineUtil.isGetConnByRequest() is true.
 */
package com.gallarel.engine.service.scheduler;

import com.gallarel.api.scheduler.CustomizedJobInfo;
import com.gallarel.api.scheduler.CustomizedJobStatus;
import com.gallarel.api.scheduler.ScheduledJobInfo;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.scheduler.SchedulerDAO;
import com.gallarel.engine.foundation.scheduler.SchedulerStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.event.JobDataMap;
import com.gallarel.engine.service.event.JobDetail;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.SimpleTrigger;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.api.scheduler.JobType;

/**
 * Holds no instance state, only the shared static logger; every handler builds its own response,
 * connection and scheduler factory on each call, so nothing carries over between requests.
 */
public class SchedulerMgrBean extends MFServiceBean {
    @Override
    public String getName() {
        // Reports the fixed name "ProcessTmpl" whatever the request.
        return "ProcessTmpl";
    }

    /**
     * One static logger under the "MatrixLogic" category, shared by all instances; handlers guard
     * debug output with isDebugEnabled and report errors through both log.error and TraceHelper.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    @Override
    public ServiceResponse handleRequest(ServiceRequest request) {
        // Dispatch is by exact, case-sensitive string comparison in a fixed chain; the first match
        // wins and that handler's response is returned unchanged.
        String service = request.getService();
        if (service.equals("CreateJob")) {
            return createJob(request);
        } else if (service.equals("SuspendJob")) {
            return suspendJob(request);
        } else if (service.equals("ResumeJob")) {
            return resumeJob(request);
        } else if (service.equals("GetJob")) {
            return getScheduledJob(request);
        } else if (service.equals("QueryJobs")) {
            return queryScheduledJobs(request);
        } else if (service.equals("DeleteJob")) {
            return deleteJob(request);
        } else if (service.equals("QueryJobsAndCount")) {
            return queryScheduledJobsAndCounts(request);
        } else if (service.equals("GetScheduledProcess")) {
            return getCustomizedJob(request);
        } else if (service.equals("CreateScheduledProcess")) {
            return createCustomizedJob(request);
        } else if (service.equals("SuspendScheduledProcess")) {
            return suspendCustomizedJob(request);
        } else if (service.equals("DeleteScheduledProcess")) {
            return deleteCustomizedJob(request);
        } else if (service.equals("ResumeScheduledProcess")) {
            return resumeCustomizedJob(request);
        } else if (service.equals("QueryScheduledProcesses")) {
            return queryCustomizedJobs(request);
        } else if (service.equals("QueryScheduledProcessesAndCount")) {
            return queryCustomizedJobsAndCounts(request);
        } else {
            // Any name not in the chain yields status 402, with the localized invalid-service text
            // followed by ": " and the requested name, e.g. a request for "PauseJob" ends with ":
            // PauseJob".
            return new ServiceResponse(402, MFMessage.getInstance().get("Common.InvalidService") + ": " + service);
        }
    }

    /**
     *  define create Customized Job
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse createCustomizedJob(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" create customized process been called");
        }

        // Pre-built success response; it is returned only if every step below completes, because
        // the validation and catch paths return their own responses.
        ServiceResponse response = new ServiceResponse(200);

        Connection conn = null;
        // The connection is opened before the input is checked, so even a request without info
        // opens one; the finally block still closes it, because a return inside try runs finally
        // first.
        try {
            // get passed data
            conn = getConnection();
            CustomizedJobInfo info = (CustomizedJobInfo) request.getInputParameterObj("info");
            // A missing info object ends the call with 404, and nothing is stored or scheduled.
            if (info == null)
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            SchedulerStore schedulerStore = SchedulerDAO.getSchedulerStore();
            // Stamps the creation time in milliseconds since the epoch before the record is
            // written, so the stored row carries it.
            info.setCreateEventTime(System.currentTimeMillis());
            // The store assigns the ID; writing it back onto info before the helper runs means the
            // helper receives the info with its stored ID set.
            String newID = schedulerStore.createCustomizedJobInfo(info, conn);
            info.setId(newID);
            // job type 1 is a scheduled process, anything else a user defined job
            if (info.getJobType().getValue() == JobType.CREATEPROCESS_TYPE) {
                SchedulerHelper schedulerHelper = new SchedulerHelper();
                // The record is already stored at this point; if the helper throws, the catch
                // returns 412, and the stored record is not removed by this method.
                schedulerHelper.createScheduledProcessJob(info);
            } else {
                SchedulerHelper schedulerHelper = new SchedulerHelper();
                schedulerHelper.createUserDefinedJob(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("create Customized Job error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            // Any exception, including a ClassCastException when "info" is not a
            // CustomizedJobInfo, becomes 412 with the exception attached to the response.
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            // The connection is closed only when EngineUtil.isGetConnByRequest() is false; when it
            // is true, this method leaves the connection open. A close failure is logged as fatal
            // and does not change the response already chosen.
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException sqlEx) {
                    log.fatal("unable to close connection", sqlEx);
                }
            }
        }
        return response;
    }

    /**
     *  define suspend Customized Job
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse suspendCustomizedJob(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" suspend Customized Job been called");
        }

        ServiceResponse response = new ServiceResponse(200);

        Connection conn = null;
        try {
            // get passed data
            conn = getConnection();
            String id = request.getInputParameterStr("id");
            // A null or empty id gives 404 before any store access, though the connection has
            // already been opened and is closed in finally.
            if (CommonUtil.isNullOrEmpty(id)) {
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            }
            // An unknown id ends in 412 whether the store throws or returns null, since the lines
            // after the lookup dereference info straight away.
            SchedulerStore schedulerStore = SchedulerDAO.getSchedulerStore();
            //get Customized Job info
            CustomizedJobInfo info = schedulerStore.getCustomizedJobInfo(id, conn);
            // The suspension is recorded in the store first, and then the scheduler job is deleted
            // rather than paused; resumeCustomizedJob later recreates the job from the stored
            // info.
            info.setStatus(CustomizedJobStatus.SUSPENDED);
            schedulerStore.updateCustomizedJobInfo(info, conn);
            SchedulerFactory schedFact = new StdSchedulerFactory();
            Scheduler sched = schedFact.getScheduler();
            SchedulerHelper schedulerHelper = new SchedulerHelper();
            // Job and group names are derived from the stored info by SchedulerHelper rather than
            // taken from the request; the request supplies only the id.
            String jobName = schedulerHelper.getJobName(info);
            String groupName = schedulerHelper.getGroupName(info);
            System.out.println("::::::::::::::::::::: the sched is:" + sched);
            sched.deleteJob(jobName, groupName);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("suspend Customized Job error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException sqlEx) {
                    log.fatal("unable to close connection", sqlEx);
                }
            }
        }
        return response;
    }

    /**
     *  define resume Customized Job
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse resumeCustomizedJob(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" resume Customized Job been called");
        }

        ServiceResponse response = new ServiceResponse(200);

        Connection conn = null;
        try {
            // get passed data
            conn = getConnection();
            String id = request.getInputParameterStr("id");
            if (CommonUtil.isNullOrEmpty(id)) {
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            }
            SchedulerStore schedulerStore = SchedulerDAO.getSchedulerStore();
            //get Customized Job info
            CustomizedJobInfo info = schedulerStore.getCustomizedJobInfo(id, conn);
            // The status is set to RUNNING and saved before the job is rebuilt; if rebuilding
            // fails, the stored status stays RUNNING and the response is 412.
            info.setStatus(CustomizedJobStatus.RUNNING);
            schedulerStore.updateCustomizedJobInfo(info, conn);
            SchedulerFactory schedFact = new StdSchedulerFactory();
            schedFact.getScheduler();
            SchedulerHelper helper = new SchedulerHelper();
            // job type 1 is a scheduled process, anything else a user defined job
            if (info.getJobType().getValue() == JobType.CREATEPROCESS_TYPE) {
                // Rebuilds the job the same way createCustomizedJob does, choosing the helper
                // method by job type, so resuming relies on the stored info holding everything
                // needed to schedule it again.
                helper.createScheduledProcessJob(info);
            } else {
                helper.createUserDefinedJob(info);
            }
        } catch (Exception e) {
            log.error("resume Customized Job error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException sqlEx) {
                    log.fatal("unable to close connection", sqlEx);
                }
            }
        }
        return response;
    }

    /**
     *  define delete Customized Job
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse deleteCustomizedJob(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" delete Customized Job been called");
        }

        ServiceResponse response = new ServiceResponse(200);

        Connection conn = null;
        try {
            // get passed data
            conn = getConnection();
            String id = request.getInputParameterStr("id");
            if (CommonUtil.isNullOrEmpty(id)) {
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            }
            SchedulerStore schedulerStore = SchedulerDAO.getSchedulerStore();
            //get Customized Job info
            CustomizedJobInfo info = schedulerStore.getCustomizedJobInfo(id, conn);
            // The info is read before the record is deleted because the job and group names below
            // are derived from it; swapping these steps would leave nothing to look up.
            schedulerStore.deleteCustomizedJobInfo(id, conn);
            SchedulerFactory schedFact = new StdSchedulerFactory();
            Scheduler sched = schedFact.getScheduler();

            SchedulerHelper schedulerHelper = new SchedulerHelper();
            String jobName = schedulerHelper.getJobName(info);
            String groupName = schedulerHelper.getGroupName(info);
            // The stored record is removed first; if removing the scheduler job then throws, the
            // response is 412 and the record is already gone.
            sched.deleteJob(jobName, groupName);
        } catch (Exception e) {
            log.error("resume Customized Job error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException sqlEx) {
                    log.fatal("unable to close connection", sqlEx);
                }
            }
        }
        return response;
    }

    /**
     *  define get scheduled job
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse getScheduledJob(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" get scheduled job been called");
        }

        ServiceResponse response = new ServiceResponse(200);

        Connection conn = null;
        try {
            // get passed data
            conn = getConnection();
            String groupName = request.getInputParameterStr("groupName");
            String jobName = request.getInputParameterStr("jobName");
            // Both group and job name must be non-empty; if either is missing, the response is
            // 404.
            if ((CommonUtil.isNullOrEmpty(groupName)) || (CommonUtil.isNullOrEmpty(jobName))) {
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            }
            SchedulerStore schedulerStore = SchedulerDAO.getSchedulerStore();
            //get scheduled job info
            ScheduledJobInfo info = schedulerStore.getScheduledJobInfo(groupName, jobName, conn);
            // Whatever the store returns for this group and job pair is placed under the key
            // "info" with no further checks.
            response.setReturnData("info", info);
        } catch (Exception e) {
            log.error("get scheduled job error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException sqlEx) {
                    log.fatal("unable to close connection", sqlEx);
                }
            }
        }
        return response;
    }

    /**
     *  define get Customized Job
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse getCustomizedJob(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" get Customized Job been called");
        }

        ServiceResponse response = new ServiceResponse(200);

        Connection conn = null;
        try {
            // get passed data
            conn = getConnection();
            String id = request.getInputParameterStr("id");
            if (CommonUtil.isNullOrEmpty(id)) {
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            }
            SchedulerStore schedulerStore = SchedulerDAO.getSchedulerStore();
            //get Customized Job info
            CustomizedJobInfo info = schedulerStore.getCustomizedJobInfo(id, conn);
            // The record found by id is returned under "info", the same key getScheduledJob uses,
            // though the object type differs.
            response.setReturnData("info", info);
        } catch (Exception e) {
            log.error("get Customized Job error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        } finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException sqlEx) {
                    log.fatal("unable to close connection", sqlEx);
                }
            }
        }
        return response;
    }

    /**
     *  define create job
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse createJob(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" create job been called");
        }
        // Works only against the scheduler and opens no database connection, so there is no
        // finally block to close one.
        try {
            // get passed data
            String groupName = request.getInputParameterStr("groupName");
            String jobName = request.getInputParameterStr("jobName");
            // Each input is cast from the request's object parameters; a value of the wrong type
            // throws ClassCastException, which the catch turns into 412.
            Class jobClass = (Class) request.getInputParameterObj("jobClass");
            Date startTime = (Date) request.getInputParameterObj("startTime");
            Date endTime = (Date) request.getInputParameterObj("endTime");
            Integer repeatCount = (Integer) request.getInputParameterObj("repeatCount");
            Long repeatInterval = (Long) request.getInputParameterObj("repeatInterval");
            Map data = (Map) request.getInputParameterObj("data");
            // Group name, job name, start time, repeat count and repeat interval are required;
            // jobClass and endTime are not checked and pass through as given, and an absent data
            // map leaves the job without one.
            if ((CommonUtil.isNullOrEmpty(groupName))
                    || (CommonUtil.isNullOrEmpty(jobName)) || (startTime == null)
                    || (repeatCount == null) || (repeatInterval == null)) {
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            }
            ServiceResponse response = new ServiceResponse(200);
            SchedulerFactory schedFact = new StdSchedulerFactory();
            Scheduler sched = schedFact.getScheduler();
            JobDetail jobDetail = new JobDetail(jobName, groupName, jobClass);
            // The caller's map is copied entry by entry into a new JobDataMap; keys are cast to
            // String, so a non-String key aborts scheduling with 412.
            if (data != null) {
                JobDataMap dataMap = new JobDataMap();
                Iterator iter = data.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    Object value = data.get(key);
                    dataMap.put(key, value);
                }
                jobDetail.setJobDataMap(dataMap);
            }
            // The trigger reuses the job's name and group, which is what lets suspendJob and
            // resumeJob pass job names straight to pauseTrigger and resumeTrigger.
            SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, startTime,
                    endTime, repeatCount, repeatInterval);
            // The trigger description embeds the group and job names, so the trigger can be
            // identified from its description alone.
            trigger.setDescription("自定义Job, groupName:" + groupName + ",jobName:" + jobName);

            // The prepared 200 response is returned only if scheduleJob completes; any exception
            // it raises goes to the catch instead.
            sched.scheduleJob(jobDetail, trigger);
            return response;
        } catch (Exception e) {
            log.error("create job error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

    /**
     *  define suspend job
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse suspendJob(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" suspend job been called");
        }
        try {
            // get passed data
            String jobName = request.getInputParameterStr("jobName");
            String groupName = request.getInputParameterStr("groupName");
            // Both names are required; if either is null or empty, the response is 404 and the
            // scheduler is not touched.
            if ((CommonUtil.isNullOrEmpty(groupName))
                    || (CommonUtil.isNullOrEmpty(jobName))) {
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            }
            ServiceResponse response = new ServiceResponse(200);
            SchedulerFactory schedFact = new StdSchedulerFactory();
            Scheduler sched = schedFact.getScheduler();
            // Pauses the trigger named after the job rather than the job itself; this matches
            // triggers created under the job's own name and group, as createJob creates them.
            sched.pauseTrigger(jobName, groupName);
            return response;
        } catch (Exception e) {
            log.error("create job error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

    /**
     *  define resume job
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse resumeJob(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" resume job been called");
        }
        try {
            // get passed data
            String jobName = request.getInputParameterStr("jobName");
            String groupName = request.getInputParameterStr("groupName");
            if ((CommonUtil.isNullOrEmpty(groupName))
                    || (CommonUtil.isNullOrEmpty(jobName))) {
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            }
            ServiceResponse response = new ServiceResponse(200);
            SchedulerFactory schedFact = new StdSchedulerFactory();
            Scheduler sched = schedFact.getScheduler();
            // Resumes the trigger looked up by the job's name and group, the same pair
            // pauseTrigger is given in suspendJob.
            sched.resumeTrigger(jobName, groupName);
            return response;
        } catch (Exception e) {
            log.error("create job error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

    /**
     *  define delete job
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse deleteJob(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" delete job been called");
        }
        try {
            // get passed data
            String jobName = request.getInputParameterStr("jobName");
            String groupName = request.getInputParameterStr("groupName");
            if ((CommonUtil.isNullOrEmpty(groupName))
                    || (CommonUtil.isNullOrEmpty(jobName))) {
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            }
            ServiceResponse response = new ServiceResponse(200);
            SchedulerFactory schedFact = new StdSchedulerFactory();
            Scheduler sched = schedFact.getScheduler();
            // Removes the job by name and group directly from the scheduler; unlike
            // deleteCustomizedJob, no store record is touched.
            sched.deleteJob(jobName, groupName);
            return response;
        } catch (Exception e) {
            log.error("create job error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

    /**
     *  define query scheduled jobs
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse queryScheduledJobs(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" query scheduled jobs");
        }
        try {
            request.getWFUser();
            request.getSessionId();
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            // The inner try has no catch: the finally closes the connection, and any exception
            // then reaches the outer catch, which returns 412.
            try {
                conn = getConnection();
                // filter and orderFilter are optional and passed to the store unchanged, including
                // null.
                String filter = request.getInputParameterStr("filter");
                String orderFilter = request.getInputParameterStr("orderFilter");
                SchedulerStore schedulerStore = SchedulerDAO.getSchedulerStore();
                List jobs = schedulerStore.queryScheduledJobInfos(filter, orderFilter, conn);
                // The list is returned under "Jobs", while queryCustomizedJobs uses "list";
                // callers must read the key that matches the service they called.
                response.setReturnData("Jobs", jobs);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (SQLException sqlEx) {
                        log.fatal("unable to close connection", sqlEx);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("query scheduled jobs error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

    /**
     *  define query Customized Jobs
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse queryCustomizedJobs(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" query Customized Jobs");
        }
        try {
            request.getWFUser();
            request.getSessionId();
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            try {
                conn = getConnection();
                String filter = request.getInputParameterStr("filter");
                String orderFilter = request.getInputParameterStr("orderFilter");
                SchedulerStore schedulerStore = SchedulerDAO.getSchedulerStore();
                // Same flow as queryScheduledJobs, but it queries customized job records, and the
                // connection handling and error mapping are identical.
                List jobs = schedulerStore.queryCustomizedJobInfos(filter, orderFilter, conn);
                response.setReturnData("list", jobs);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null)conn.close();
                    } catch (SQLException sqlEx) {
                        log.fatal("unable to close connection", sqlEx);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("query Customized Jobs error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

    /**
     *  define query scheduled jobs with paging
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse queryScheduledJobsAndCounts(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" query indicated counts Scheduled Jobs");
        }
        try {
            request.getWFUser();
            request.getSessionId();
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            try {
                // The connection is opened before start and count are checked; the early returns
                // below still pass through the finally, so it is closed.
                conn = getConnection();
                int start = 0;
                String startStr = request.getInputParameterStr("start");
                // Only a null start is rejected with 404; a present but non-numeric value such as
                // "" or "abc" makes new Integer throw NumberFormatException, which the outer catch
                // returns as 412.
                if (startStr == null) {
                    return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
                }
                // Example: start "20" and count "10" parse to 20 and 10 and are passed unchanged
                // to the store; no range check is applied here, so negative values also reach the
                // store.
                start = new Integer(startStr).intValue();
                // check count
                int count = 0;
                String countStr = request.getInputParameterStr("count");
                if (countStr == null) {
                    return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
                }
                count = new Integer(countStr).intValue();

                String filter = request.getInputParameterStr("filter");
                String orderFilter = request.getInputParameterStr("orderFilter");
                SchedulerStore schedulerStore = SchedulerDAO.getSchedulerStore();
                Page page = schedulerStore.queryScheduledJobInfos(filter, orderFilter, start, count, conn);
                // The paged result is returned under "page", the same key the customized variant
                // uses.
                response.setReturnData("page", page);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null)
                            conn.close();
                    } catch (SQLException sqlEx) {
                        log.fatal("unable to close connection", sqlEx);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("query activity instance and count error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

    /**
     *  define query Customized Jobs with paging
     *
     * @param request The service request
     * @return The service response
     */
    private ServiceResponse queryCustomizedJobsAndCounts(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" query indicated counts Customized Jobs");
        }
        try {
            request.getWFUser();
            request.getSessionId();
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            try {
                conn = getConnection();
                int start = 0;
                String startStr = request.getInputParameterStr("start");
                // Same validation as the scheduled variant: a null start or count gives its own
                // 404 message, and an unparsable value ends in 412 through the outer catch.
                if (startStr == null) {
                    return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
                }
                start = new Integer(startStr).intValue();
                // check count
                int count = 0;
                String countStr = request.getInputParameterStr("count");
                if (countStr == null) {
                    return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
                }
                count = new Integer(countStr).intValue();

                String filter = request.getInputParameterStr("filter");
                String orderFilter = request.getInputParameterStr("orderFilter");
                SchedulerStore schedulerStore = SchedulerDAO.getSchedulerStore();
                // Passes the parsed start and count with the optional filters to the
                // customized-job query, and the resulting Page goes back under "page".
                Page page = schedulerStore.queryCustomizedJobInfos(filter, orderFilter, start, count, conn);
                response.setReturnData("page", page);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null)
                            conn.close();
                    } catch (SQLException sqlEx) {
                        log.fatal("unable to close connection", sqlEx);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            log.error("query Customized Jobs and count error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

}

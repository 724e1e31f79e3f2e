/*
 * Works out who should receive each notification configured on a workflow process or activity,
 * sends it through the email, SMS, RTX and in-app message channels, and schedules timed
 * notification jobs. executeNotifys and executeNotifys2 walk a list of NotifyInfo entries and
 * build a fresh set of user ids for each entry according to its recipient type. They then pass
 * that set to sendNotification, which loads the user records, checks each contact value and
 * broadcasts on every enabled channel. initProcessNotifys and initActivityNotifys compute fire
 * times for expired and user-defined notifications and register jobs through createProcessTrigger
 * or createActivityTrigger. Every method is static, and the logger is the only state the class
 * holds.
 */
package com.gallarel.engine.service.helper;

import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.channel.mail.EmailChannel;
import com.gallarel.engine.foundation.channel.mail.EmailObject;
import com.gallarel.engine.foundation.channel.message.MessageChannel;
import com.gallarel.engine.foundation.channel.message.MessageObject;
import com.gallarel.engine.foundation.channel.rtx.RTXChannel;
import com.gallarel.engine.foundation.channel.rtx.RTXObject;
import com.gallarel.engine.foundation.channel.sms.SMSChannel;
import com.gallarel.engine.foundation.channel.sms.SMSObject;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.service.event.JobDetail;
import com.gallarel.engine.service.event.MFNotifyJob;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.SimpleTrigger;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.NotifyInfo;
import com.gallarel.template.object.resource.ReceipientType;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.api.instance.task.TaskStatus;

/**
 * 发送通知
 */
public class NotifyHelper {

	/**
	 * Logger under the shared name "MatrixLogic". When its debug level is on, channel failures in
	 * sendNotification also print their stack traces.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Checks each entry's precondition, then resolves recipients by ReceipientType. Branches that
	 * read the current activity instance also test actIns != null, so a process-level call with no
	 * activity instance skips them. The set then stays empty and nothing is sent for that entry.
	 * conn serves task, activity and user lookups; orgConn is handed only to AssignmentHelper for
	 * organization lookups.
	 */
	public static void executeNotifys(List notifys, ProcessInstance procIns, ActivityInstance actIns, DataStruct processData,
			MFUser user, Connection conn, Connection orgConn) {

		// The returned store is not kept here; sendNotification fetches it again for its own use.
		OrganizationDAO.getOrganizationStore();
		Set userIds = null;
		Iterator iter = notifys.iterator();
		while (iter.hasNext()) {
			// A new set per entry keeps recipients of one notification from leaking into the next.
			// Some branches later replace this set outright with one returned by AssignmentHelper.
			userIds = new HashSet();
			NotifyInfo notifyInfo = (NotifyInfo) iter.next();

			// The condition is evaluated against the process data, the process starter, the
			// activity starter (null when there is no activity instance) and the calling user.
			String condition = notifyInfo.getPreCondition();

			// process events pass no activity instance
			boolean result = ConditionHelper.evaluateCondition(condition, processData, procIns.getStarter(), actIns == null ? null : actIns.getStarterId(),
					user);
			// A false condition skips the entry entirely: no recipients are resolved and nothing
			// is sent.
			if (!result)
				continue;

			ReceipientType type = notifyInfo.getReceipientType();
			// The type value is compared against each constant in turn, so at most one branch runs
			// per entry. A type matched by no branch, or blocked by a null actIns, leaves the set
			// empty.
			if (type.getValue() == ReceipientType.PROCESSSTARTER_TYPE) {// 流程启动者

				String userId = procIns.getStarter();
				if (!CommonUtil.isNullOrEmpty(userId)) {
					userIds.add(userId);
				}

			} else if (type.getValue() == ReceipientType.PROCESSADMINS_TYPE) {// 流程管理员

				// Replaces the per-entry set with the admin set; the null check before sending
				// covers this replacement.
				userIds = AssignmentHelper.getProcessInsAdminUserIds(procIns, conn, orgConn);

			} else if (type.getValue() == ReceipientType.ACTUALOWNER_TYPE && actIns != null) {// 活动启动者

				String userId = actIns.getExecutorId();
				if (!CommonUtil.isNullOrEmpty(userId)) {
					userIds.add(userId);
				}

			} else if (type.getValue() == ReceipientType.TASKEXECUTOR_TYPE) {// 活动执行者

				// Resolves the executor from the activity id stored on the notification together
				// with the process instance, so this branch needs no current activity instance.
				String workerId = AssignmentHelper.getActivityExecutor(notifyInfo.getActId(), procIns, conn, orgConn);
				if (!CommonUtil.isNullOrEmpty(workerId)) {
					userIds.add(workerId);
				}

			} else if (type.getValue() == ReceipientType.ACTIVITYSETEXECUTOR_TYPE && actIns != null) {// 当前活动的任务的处理人

				TaskStore taskStore = TaskDAO.getTaskStore();
				// Loads every task of the process instance and filters in memory. Only tasks whose
				// biid equals the current activity instance id and that have a non-empty owner
				// contribute.
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					if (task.getBiid() != null && task.getBiid().equals(actIns.getAiid()) && !CommonUtil.isNullOrEmpty(task.getOwner())) {
						userIds.add(task.getOwner());
					}
				}

			} else if (type.getValue() == ReceipientType.ACTIVITYSETPARTICIPANT_TYPE && actIns != null) {// 当前活动的任务的处理人，未处理的任务取其执行人

				TaskStore taskStore = TaskDAO.getTaskStore();
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Set aiids = new HashSet();
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					if (task.getBiid() != null && task.getBiid().equals(actIns.getAiid())) {

						// Completed tasks contribute their owner directly. Any other status
						// contributes the task's own aiid, and the loop below resolves that aiid's
						// workers. Collecting aiids in a set means each activity instance is
						// looked up once, even when several tasks share it.
						if (task.getStatus().getValue() == TaskStatus._COMPLETED) {
							if (!CommonUtil.isNullOrEmpty(task.getOwner())) {
								userIds.add(task.getOwner());
							}
						} else {
							aiids.add(task.getAiid());
						}

					}
				}

				// 从未处理的任务中获取用户
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				Iterator aiidIter = aiids.iterator();
				while (aiidIter.hasNext()) {
					String aiid = (String) aiidIter.next();
					// A failed lookup for one aiid is printed and skipped. The remaining aiids are
					// still processed, and the users gathered so far are kept.
					try {
						ActivityInstance actIns2 = activityStore.getActivityInsById(aiid, false, conn);
						Set userIds2 = AssignmentHelper.getTaskWorkers(actIns2, user, conn, orgConn);
						userIds.addAll(userIds2);
					} catch (MFFoundationException e) {
						e.printStackTrace();
					} catch (ActivityInsNotExistException e) {
						e.printStackTrace();
					}
				}

			} else if (type.getValue() == ReceipientType.ACTIVITYSETPOTENTIALOWNERS_TYPE && actIns != null) {// 当前活动下未关闭任务的执行人

				TaskStore taskStore = TaskDAO.getTaskStore();
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Set aiids = new HashSet();
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					if (task.getBiid() != null && task.getBiid().equals(actIns.getAiid())) {
						// Only tasks that are neither completed nor terminated are kept. Unlike
						// the previous branch, owners of completed tasks are not added at all.
						if (task.getStatus().getValue() != TaskStatus._COMPLETED
								&& task.getStatus().getValue() != TaskStatus._TERMINATED) {
							aiids.add(task.getAiid());
						}
					}
				}

				// 从未处理的任务中获取用户
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				Iterator aiidIter = aiids.iterator();
				while (aiidIter.hasNext()) {
					String aiid = (String) aiidIter.next();
					try {
						ActivityInstance actIns2 = activityStore.getActivityInsById(aiid, false, conn);
						Set userIds2 = AssignmentHelper.getTaskWorkers(actIns2, user, conn, orgConn);
						userIds.addAll(userIds2);
					} catch (MFFoundationException e) {
						e.printStackTrace();
					} catch (ActivityInsNotExistException e) {
						e.printStackTrace();
					}
				}

			} else if (type.getValue() == ReceipientType.TASKSTAKEHOLDER_TYPE && actIns != null) {// 活动的执行人

				// The set becomes whatever AssignmentHelper returns for the current activity
				// instance.
				userIds = AssignmentHelper.getTaskWorkers(actIns, user, conn, orgConn);

			} else if (type.getValue() == ReceipientType.PROCESSPARTICIPANTS_TYPE) {// 所有任务处理人、流程启动者及流程管理员

				// 任务处理人
				TaskStore taskStore = TaskDAO.getTaskStore();
				// This branch covers tasks from the whole process instance, not only from the
				// current activity.
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Set aiids = new HashSet();
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					// Completed tasks give their non-blank owner, terminated tasks give nothing,
					// and every other task's aiid is resolved to its workers below.
					if (task.getStatus().getValue() == TaskStatus._COMPLETED) {
						if (task.getOwner() != null && task.getOwner().trim().length() > 0) {
							userIds.add(task.getOwner());
						}
					} else if (task.getStatus().getValue() != TaskStatus._TERMINATED) {
						aiids.add(task.getAiid());
					}
				}

				// 从未处理的任务中获取用户
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				Iterator aiidIter = aiids.iterator();
				while (aiidIter.hasNext()) {
					String aiid = (String) aiidIter.next();
					try {
						ActivityInstance actIns2 = activityStore.getActivityInsById(aiid, false, conn);
						Set userIds2 = AssignmentHelper.getTaskWorkers(actIns2, user, conn, orgConn);
						userIds.addAll(userIds2);
					} catch (MFFoundationException e) {
						e.printStackTrace();
					} catch (ActivityInsNotExistException e) {
						e.printStackTrace();
					}
				}

				// 流程启动者
				String processStarter = procIns.getStarter();
				// The starter is added after the task participants. The set removes duplicates, so
				// if starter "u1" also owns a completed task, "u1" is notified once.
				if (processStarter != null && processStarter.trim().length() > 0) {
					userIds.add(processStarter);
				}

				// Process admins are merged in last; a null return here would throw, which the
				// shown code does not catch.
				Set admins = AssignmentHelper.getProcessInsAdminUserIds(procIns, conn, orgConn);
				userIds.addAll(admins);

			} else if (type.getValue() == ReceipientType.ALLTASKEXECUTORSEXCEPTCUROWNER_TYPE) {// 所有任务处理人,去除活动执行人

				// 任务处理人
				TaskStore taskStore = TaskDAO.getTaskStore();
				// Gathers participants in the same way as the PROCESSPARTICIPANTS branch, but
				// without the starter and admins.
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Set aiids = new HashSet();
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					if (task.getStatus().getValue() == TaskStatus._COMPLETED) {
						if (task.getOwner() != null && task.getOwner().trim().length() > 0) {
							userIds.add(task.getOwner());
						}
					} else if (task.getStatus().getValue() != TaskStatus._TERMINATED) {
						aiids.add(task.getAiid());
					}
				}

				// 从未处理的任务中获取用户
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				Iterator aiidIter = aiids.iterator();
				while (aiidIter.hasNext()) {
					String aiid = (String) aiidIter.next();
					try {
						ActivityInstance actIns2 = activityStore.getActivityInsById(aiid, false, conn);
						Set userIds2 = AssignmentHelper.getTaskWorkers(actIns2, user, conn, orgConn);
						userIds.addAll(userIds2);
					} catch (MFFoundationException e) {
						e.printStackTrace();
					} catch (ActivityInsNotExistException e) {
						e.printStackTrace();
					}
				}

				// The removal runs after all additions, so the executor is excluded even if some
				// task also named them. For example, {u1,u2} with executor "u2" becomes {u1}. The
				// value compared is getExecutor(), not the getExecutorId() used by the ACTUALOWNER
				// branch.
				if (actIns != null && actIns.getExecutor() != null && actIns.getExecutor().trim().length() > 0) {
					userIds.remove(actIns.getExecutor());
				}

			} else if (type.getValue() == ReceipientType.PARTICIPANTSEXCEPTCUROWNER_TYPE) {// 所有任务所有者、流程启动者及流程管理员,去除活动执行人

				// 任务处理人
				TaskStore taskStore = TaskDAO.getTaskStore();
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					// Every task of the process with a non-blank owner counts here, whatever its
					// status; no workers are resolved for open tasks.
					if (task.getOwner() != null && task.getOwner().trim().length() > 0) {
						userIds.add(task.getOwner());
					}
				}

				// 流程启动者
				String processStarter = procIns.getStarter();
				if (processStarter != null && processStarter.trim().length() > 0) {
					userIds.add(processStarter);
				}

				Set admins = AssignmentHelper.getProcessInsAdminUserIds(procIns, conn, orgConn);
				userIds.addAll(admins);

				// Done last, after starter and admins are added, so the current executor is
				// dropped even if they are the starter or an admin.
				if (actIns != null && actIns.getExecutor() != null && actIns.getExecutor().trim().length() > 0) {
					userIds.remove(actIns.getExecutor());
				}

			}

			// The null test is needed because the admin and task-worker branches replace the set
			// with a returned value.
			if (userIds != null && userIds.size() > 0) {

				sendNotification(notifyInfo, userIds, processData, conn);

			}
		}
	}
	
	
	/**
	 * 与executeNotifys相同，但不校验前置条件，并支持后续活动操作人
	 * @param notifys
	 * @param procIns
	 * @param actIns
	 * @param processData
	 * @param user
	 * @param conn
	 * @param orgConn
	 */
	public static void executeNotifys2(List notifys, ProcessInstance procIns, ActivityInstance actIns, DataStruct processData,
			MFUser user, Connection conn, Connection orgConn) {

		OrganizationDAO.getOrganizationStore();
		Set userIds = null;
		Iterator iter = notifys.iterator();
		while (iter.hasNext()) {
			userIds = new HashSet();
			NotifyInfo notifyInfo = (NotifyInfo) iter.next();
			// Dispatches on recipient type straight away, with no precondition. The branches that
			// read actIns do not test it for null, so callers must pass an activity instance
			// whenever a notification uses one of those types.
			ReceipientType type = notifyInfo.getReceipientType();
			if (type.getValue() == ReceipientType.PROCESSSTARTER_TYPE) {// 流程启动者

				String userId = procIns.getStarter();
				if (!CommonUtil.isNullOrEmpty(userId)) {
					userIds.add(userId);
				}

			} else if (type.getValue() == ReceipientType.PROCESSADMINS_TYPE) {// 流程管理员

				userIds = AssignmentHelper.getProcessInsAdminUserIds(procIns, conn, orgConn);

			} else if (type.getValue() == ReceipientType.ACTUALOWNER_TYPE) {// 活动启动者

				// Reads the executor id of the given activity instance; an empty id adds nobody.
				String userId = actIns.getExecutorId();
				if (!CommonUtil.isNullOrEmpty(userId)) {
					userIds.add(userId);
				}

			} else if (type.getValue() == ReceipientType.TASKEXECUTOR_TYPE) {// 活动执行者

				String workerId = AssignmentHelper.getActivityExecutor(notifyInfo.getActId(), procIns, conn, orgConn);
				if (!CommonUtil.isNullOrEmpty(workerId)) {
					userIds.add(workerId);
				}

			} else if (type.getValue() == ReceipientType.ACTIVITYSETEXECUTOR_TYPE) {// 当前活动的任务的处理人

				TaskStore taskStore = TaskDAO.getTaskStore();
				// Same in-memory filter as in executeNotifys: only tasks whose biid is the current
				// activity instance id and that have an owner.
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					if (task.getBiid() != null && task.getBiid().equals(actIns.getAiid()) && !CommonUtil.isNullOrEmpty(task.getOwner())) {
						userIds.add(task.getOwner());
					}
				}

			} else if (type.getValue() == ReceipientType.ACTIVITYSETPARTICIPANT_TYPE) {// 当前活动的任务的处理人，未处理的任务取其执行人

				TaskStore taskStore = TaskDAO.getTaskStore();
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Set aiids = new HashSet();
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					if (task.getBiid() != null && task.getBiid().equals(actIns.getAiid())) {

						if (task.getStatus().getValue() == TaskStatus._COMPLETED) {
							if (!CommonUtil.isNullOrEmpty(task.getOwner())) {
								userIds.add(task.getOwner());
							}
						} else {
							// Tasks that are not completed are resolved to their workers through
							// their aiid in the loop below.
							aiids.add(task.getAiid());
						}

					}
				}

				// 从未处理的任务中获取用户
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				Iterator aiidIter = aiids.iterator();
				while (aiidIter.hasNext()) {
					String aiid = (String) aiidIter.next();
					try {
						ActivityInstance actIns2 = activityStore.getActivityInsById(aiid, false, conn);
						Set userIds2 = AssignmentHelper.getTaskWorkers(actIns2, user, conn, orgConn);
						userIds.addAll(userIds2);
					} catch (MFFoundationException e) {
						e.printStackTrace();
					} catch (ActivityInsNotExistException e) {
						e.printStackTrace();
					}
				}

			} else if (type.getValue() == ReceipientType.ACTIVITYSETPOTENTIALOWNERS_TYPE) {// 当前活动下未关闭任务的执行人

				TaskStore taskStore = TaskDAO.getTaskStore();
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Set aiids = new HashSet();
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					if (task.getBiid() != null && task.getBiid().equals(actIns.getAiid())) {
						if (task.getStatus().getValue() != TaskStatus._COMPLETED
								&& task.getStatus().getValue() != TaskStatus._TERMINATED) {
							aiids.add(task.getAiid());
						}
					}
				}

				// 从未处理的任务中获取用户
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				Iterator aiidIter = aiids.iterator();
				while (aiidIter.hasNext()) {
					String aiid = (String) aiidIter.next();
					try {
						ActivityInstance actIns2 = activityStore.getActivityInsById(aiid, false, conn);
						Set userIds2 = AssignmentHelper.getTaskWorkers(actIns2, user, conn, orgConn);
						userIds.addAll(userIds2);
					} catch (MFFoundationException e) {
						e.printStackTrace();
					} catch (ActivityInsNotExistException e) {
						e.printStackTrace();
					}
				}

			} else if (type.getValue() == ReceipientType.TASKSTAKEHOLDER_TYPE) {// 活动的执行人

				// The whole set is replaced by the workers of the current activity instance.
				userIds = AssignmentHelper.getTaskWorkers(actIns, user, conn, orgConn);

			} else if (type.getValue() == ReceipientType.PROCESSPARTICIPANTS_TYPE) {// 所有任务处理人、流程启动者及流程管理员

				// 任务处理人
				TaskStore taskStore = TaskDAO.getTaskStore();
				// Collects users from every task of the process instance: owners of completed
				// tasks and workers of open ones. The starter and admins are added after that.
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Set aiids = new HashSet();
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					if (task.getStatus().getValue() == TaskStatus._COMPLETED) {
						if (task.getOwner() != null && task.getOwner().trim().length() > 0) {
							userIds.add(task.getOwner());
						}
					} else if (task.getStatus().getValue() != TaskStatus._TERMINATED) {
						aiids.add(task.getAiid());
					}
				}

				// 从未处理的任务中获取用户
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				Iterator aiidIter = aiids.iterator();
				while (aiidIter.hasNext()) {
					String aiid = (String) aiidIter.next();
					try {
						ActivityInstance actIns2 = activityStore.getActivityInsById(aiid, false, conn);
						Set userIds2 = AssignmentHelper.getTaskWorkers(actIns2, user, conn, orgConn);
						userIds.addAll(userIds2);
					} catch (MFFoundationException e) {
						e.printStackTrace();
					} catch (ActivityInsNotExistException e) {
						e.printStackTrace();
					}
				}

				// 流程启动者
				String processStarter = procIns.getStarter();
				if (processStarter != null && processStarter.trim().length() > 0) {
					userIds.add(processStarter);
				}

				Set admins = AssignmentHelper.getProcessInsAdminUserIds(procIns, conn, orgConn);
				userIds.addAll(admins);

			} else if (type.getValue() == ReceipientType.ALLTASKEXECUTORSEXCEPTCUROWNER_TYPE) {// 所有任务处理人,去除活动执行人

				// 任务处理人
				TaskStore taskStore = TaskDAO.getTaskStore();
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Set aiids = new HashSet();
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					if (task.getStatus().getValue() == TaskStatus._COMPLETED) {
						if (task.getOwner() != null && task.getOwner().trim().length() > 0) {
							userIds.add(task.getOwner());
						}
					} else if (task.getStatus().getValue() != TaskStatus._TERMINATED) {
						aiids.add(task.getAiid());
					}
				}

				// 从未处理的任务中获取用户
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				Iterator aiidIter = aiids.iterator();
				while (aiidIter.hasNext()) {
					String aiid = (String) aiidIter.next();
					try {
						ActivityInstance actIns2 = activityStore.getActivityInsById(aiid, false, conn);
						Set userIds2 = AssignmentHelper.getTaskWorkers(actIns2, user, conn, orgConn);
						userIds.addAll(userIds2);
					} catch (MFFoundationException e) {
						e.printStackTrace();
					} catch (ActivityInsNotExistException e) {
						e.printStackTrace();
					}
				}

				// Unlike the matching branch of executeNotifys, actIns is dereferenced without a
				// null test.
				if (actIns.getExecutor() != null && actIns.getExecutor().trim().length() > 0) {
					userIds.remove(actIns.getExecutor());
				}

			} else if (type.getValue() == ReceipientType.PARTICIPANTSEXCEPTCUROWNER_TYPE) {// 所有任务所有者、流程启动者及流程管理员,去除活动执行人

				// 任务处理人
				TaskStore taskStore = TaskDAO.getTaskStore();
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					if (task.getOwner() != null && task.getOwner().trim().length() > 0) {
						userIds.add(task.getOwner());
					}
				}

				// 流程启动者
				String processStarter = procIns.getStarter();
				if (processStarter != null && processStarter.trim().length() > 0) {
					userIds.add(processStarter);
				}

				Set admins = AssignmentHelper.getProcessInsAdminUserIds(procIns, conn, orgConn);
				userIds.addAll(admins);

				// The current executor is removed after starter and admins are merged, so they
				// never receive this notification.
				if (actIns.getExecutor() != null && actIns.getExecutor().trim().length() > 0) {
					userIds.remove(actIns.getExecutor());
				}

			} else if (type.getValue() == ReceipientType.PROCESSECECUTOR_TYPE){// 未关闭任务的所有者
				
				TaskStore taskStore = TaskDAO.getTaskStore();
				List tasks = taskStore.getTasksByProcessIID(procIns.getPiid(), conn);
				
				Iterator taskIter = tasks.iterator();
				while (taskIter.hasNext()) {
					Task task = (Task) taskIter.next();
					if (task.getStatusInt() == 3 || task.getStatusInt() == 4) {
						continue;
					}
					userIds.add(task.getOwner());
				}
			}

			// The same guard as in executeNotifys: an empty or null set sends nothing.
			if (userIds != null && userIds.size() > 0) {

				sendNotification(notifyInfo, userIds, processData, conn);

			}
		}
	}

	/**
	 * Substitutes process variables into subject and content, loads user records for the id set,
	 * and fills parallel arrays indexed by each user's position in the lookup result. Each channel
	 * is then tried in its own try block, so a failure on one channel does not stop the others. A
	 * flag such as isEmail turns true once at least one user has a usable value for that channel.
	 */
	private static void sendNotification(NotifyInfo notifyInfo, Set userIds, DataStruct processData, Connection conn) {

		IdentityStore orgStore = OrganizationDAO.getOrganizationStore();

		try {
			String subject = notifyInfo.getSubject();
			subject = EngineUtil.translateVariables(subject, processData);// 更改内容中的变量值

			String content = notifyInfo.getContent();
			content = EngineUtil.translateVariables(content, processData);// 更改内容中的变量值

			// Array sizes follow the users actually returned, not userIds. Ids with no user record
			// are dropped, and the arrays have no trailing gaps.
			List users = orgStore.lookupUsersByIdSet(userIds, conn);
			String[] toEmails = new String[users.size()];
			String[] toSMSs = new String[users.size()];
			String[] toRTXs = new String[users.size()];
			// Collects every looked-up user id, whatever the channel checks decide. The message
			// channel uses this array.
			String[] userIds2 = new String[users.size()];
			int i = 0;
			boolean isEmail = false;
			boolean isSMS = false;
			boolean isRTX = false;
			Iterator iter = null;
			Object user = null;
			
			log.debug("the notify user's size is:" + users.size());

			iter = users.iterator();
			while (iter.hasNext()) {
				user = (MFUser) iter.next();
				userIds2[i] = ((MFUser) user).getUserId();

				// A channel array is filled only when that channel is enabled; otherwise its slots
				// stay null, and that array is never broadcast.
				if (notifyInfo.getIsEmailNotification()) {
					// An address counts only if it contains '@' after the first character. "a@b"
					// gives index 1 and is kept; "@b" gives index 0 and becomes "".
					if (((MFUser) user).getEmail() != null && ((MFUser) user).getEmail().length() > 0
							&& ((MFUser) user).getEmail().indexOf("@") > 0) {
						toEmails[i] = ((MFUser) user).getEmail();
						isEmail = true;
					} else {
						toEmails[i] = "";
						log.error("Invalid email address,user:" + ((MFUser) user).getUserName() + ",email address:"
								+ ((MFUser) user).getEmail());
					}
				}

				if (notifyInfo.getIsRTXNotification()) {
					// For RTX, any non-blank number is accepted.
					if (((MFUser) user).getRTXNumber() != null && ((MFUser) user).getRTXNumber().trim().length() > 0) {
						toRTXs[i] = ((MFUser) user).getRTXNumber();
						isRTX = true;
					} else {
						toRTXs[i] = "";
						log.error("Invalid rtx number,user:" + ((MFUser) user).getUserName() + ",rtx number:"
								+ ((MFUser) user).getRTXNumber());
					}
				}

				if (notifyInfo.getIsSMSNotification()) {
					if (((MFUser) user).getMobileNumber() != null && ((MFUser) user).getMobileNumber().length() > 0) {
						try {
							// The trimmed mobile number must parse as a Long. "12345" passes;
							// "123-45" throws, so "" is stored and an error is logged. On success
							// the untrimmed original is stored.
							Long.valueOf(((MFUser) user).getMobileNumber().trim());
							toSMSs[i] = ((MFUser) user).getMobileNumber();
							isSMS = true;
						} catch (Exception ee) {
							toSMSs[i] = "";
							log.error("Invalid mobile number,user:" + ((MFUser) user).getUserName() + ",mobile number:"
									+ ((MFUser) user).getMobileNumber());
						}
					} else {
						toSMSs[i] = "";
						log.error("Invalid mobile number,user:" + ((MFUser) user).getUserName() + ",mobile number:"
								+ ((MFUser) user).getMobileNumber());
					}
				}

				i++;
			}

			// Channel failures are logged only at debug level, and their stack traces print only
			// when debug is on.
			try {
				if (log.isDebugEnabled()) {
					log.debug("current isSendEmail:" + notifyInfo.getIsEmailNotification() + ", the isEmail is:" + isEmail
							+ ", the content is:" + content);
				}

				// Email is sent only if it is enabled and at least one address passed the check.
				// Invalid users remain in the recipient array as "" placeholders.
				if (notifyInfo.getIsEmailNotification() && isEmail) {
					EmailObject emailObj = new EmailObject();
					// The sender address and name come from system-wide properties, not from the
					// notification. The message is flagged i18n with encoding "ISO8859_1".
					emailObj.setFromEmailAddress(MFSystemProperties.getInstance().getDefalultMail());
					emailObj.setSender(MFSystemProperties.getInstance().getDefalultUser());
					emailObj.setToEmailAddress(toEmails);
					emailObj.setSubject(subject);
					emailObj.setMessage(content);
					emailObj.seti18n(true);
					emailObj.setEnc("ISO8859_1");

					EmailChannel channel = new EmailChannel();
					channel.broadcast(emailObj);
				}
			} catch (Exception e) {
				if (log.isDebugEnabled())
					e.printStackTrace();
				log.debug("send email notification error:" + e.getMessage());
			}

			try {
				if (log.isDebugEnabled()) {
					log.debug("current isSendSMS:" + notifyInfo.getIsSMSNotification() + ", the isSMS is:" + isSMS + ", the content is:" + content);
				}

				// SMS follows the same rule: enabled and at least one number parsed. Failed
				// numbers stay in the array as "".
				if (notifyInfo.getIsSMSNotification() && isSMS) {
					SMSObject sms = new SMSObject();
					sms.setSubject(subject);
					sms.setMessage(content);
					sms.setNumber(toSMSs);

					SMSChannel channel = new SMSChannel();
					channel.broadcast(sms);
				}
			} catch (Exception e) {
				if (log.isDebugEnabled())
					e.printStackTrace();
				log.debug("send sms notification error:" + e.getMessage());
			}

			try {
				if (log.isDebugEnabled()) {
					log.debug("current isSendRTX:" + notifyInfo.getIsRTXNotification() + ", the isRTX is:" + isRTX + ", the content is:" + content);
				}

				// RTX is sent only when enabled and at least one user had a non-blank number.
				if (notifyInfo.getIsRTXNotification() && isRTX) {
					RTXObject rtx = new RTXObject();
					rtx.setSubject(subject);
					rtx.setMessage(content);
					rtx.setNumber(toRTXs);

					RTXChannel channel = new RTXChannel();
					channel.broadcast(rtx);
				}
			} catch (Exception e) {
				if (log.isDebugEnabled())
					e.printStackTrace();
				log.debug("send rtx notification error:" + e.getMessage());
			}

			try {
				if (log.isDebugEnabled()) {
					log.debug("current MessageNotification:" + notifyInfo.getIsMessageNotification() + ", the userIds is:" + userIds2);
				}

				// The message channel gets every looked-up user id with no per-user filtering, and
				// is sent whenever the lookup returned at least one user.
				if (notifyInfo.getIsMessageNotification() && userIds2.length > 0) {

					MessageObject msg = new MessageObject();
					msg.setSubject(subject);
					msg.setMessage(content);
					msg.setUserIds(userIds2);

					MessageChannel channel = new MessageChannel();
					channel.broadcast(msg);
				}
			} catch (Exception e) {
				if (log.isDebugEnabled())
					e.printStackTrace();
				log.debug("send message notification error:" + e.getMessage());
			}

		} catch (Exception e) {
			// The outer catch covers variable translation and user lookup. A failure there sends
			// nothing on any channel and is logged only at debug level.
			log.debug("send notification error:" + e.getMessage());
		}

	}

	/**
	 * Reads expired and user-defined notifications from the process template, and creates a
	 * scheduler factory only if either list is non-empty. Expired entries are scheduled at the
	 * instance's expired date; user-defined entries each get their own computed time.
	 */
	public static void initProcessNotifys(WorkflowProcess process, ProcessInstanceVO processIns, DataStruct processData) {
		try {
			List expiredNotifys = process.getNotifysByEventType(EventType._EXPIRED);
			List userDefinedNotifys = process.getNotifysByEventType(EventType._USERDEFINED);
			if (expiredNotifys.size() > 0 || userDefinedNotifys.size() > 0) {

				SchedulerFactory schedFact = new StdSchedulerFactory();

				// Expired notifications are skipped entirely when the instance has no expired
				// date.
				if (expiredNotifys.size() > 0 && processIns.getExpiredDate() != null) {

					Iterator iter = expiredNotifys.iterator();

					while (iter.hasNext()) {

						NotifyInfo info = (NotifyInfo) iter.next();
						createProcessTrigger(schedFact, processIns.getPtid(), processIns.getPiid(), info,
								processIns.getExpiredDate(), true);
					}
				}

				if (userDefinedNotifys.size() > 0) {
					Iterator iter = userDefinedNotifys.iterator();

					while (iter.hasNext()) {
						NotifyInfo info = (NotifyInfo) iter.next();
						DeadLineInfo deadLineInfo = info.getDeadLineInfo();
						// The fire time comes from the notification's deadline settings and the
						// current process data. A null result means no trigger is created for that
						// entry.
						Timestamp exTime = DeadLineHelper.caculateExpectedTime(deadLineInfo, processData);
						if (exTime != null) {
							log.debug("create new user defined trigger, the defined trigger is:" + exTime);
							createProcessTrigger(schedFact, processIns.getPtid(), processIns.getPiid(), info, exTime, false);
						}
					}
				}
			}
		} catch (SchedulerException ex) {
			log.error("set time out functions of activity error:" + ex);
		}
	}

	/**
	 * 初始化活动通知
	 * 
	 * @param activity
	 * @param activityIns
	 * @param processData
	 */
	public static void initActivityNotifys(Activity activity, ActivityInstanceVO activityIns, DataStruct processData) {
		// Mirrors initProcessNotifys for an activity instance. Triggers are keyed by the activity
		// instance id, so each activity run gets its own jobs.
		try {
			List expiredNotifys = activity.getNotifysByEventType(EventType._EXPIRED);
			List userDefinedNotifys = activity.getNotifysByEventType(EventType._USERDEFINED);
			if (expiredNotifys.size() > 0 || userDefinedNotifys.size() > 0) {

				SchedulerFactory schedFact = new StdSchedulerFactory();

				// With no expired date on the activity instance, no expired trigger is created.
				if (expiredNotifys.size() > 0 && activityIns.getExpiredDate() != null) {

					Iterator iter = expiredNotifys.iterator();

					while (iter.hasNext()) {

						NotifyInfo info = (NotifyInfo) iter.next();
						createActivityTrigger(schedFact, activityIns.getPtid(), activityIns.getPiid(), activityIns.getAiid(), info,
								activityIns.getExpiredDate(), true);
					}
				}

				if (userDefinedNotifys.size() > 0) {
					Iterator iter = userDefinedNotifys.iterator();

					while (iter.hasNext()) {
						NotifyInfo info = (NotifyInfo) iter.next();
						DeadLineInfo deadLineInfo = info.getDeadLineInfo();
						// As for processes, a null computed time skips the user-defined
						// notification.
						Timestamp exTime = DeadLineHelper.caculateExpectedTime(deadLineInfo, processData);
						if (exTime != null) {
							createActivityTrigger(schedFact, activityIns.getPtid(), activityIns.getPiid(), activityIns.getAiid(), info,
									exTime, false);
						}
					}
				}
			}
		} catch (SchedulerException ex) {
			log.error("set time out functions of activity error:" + ex);
		}
	}

	/**
	 * 创建活动触发器
	 * 
	 * @param schedFact
	 * @param ptid
	 * @param piid
	 * @param aiid
	 * @param notifyInfo
	 * @param exTime
	 * @param isExpired
	 *            是否过期事件
	 * @throws SchedulerException
	 */
	static void createActivityTrigger(SchedulerFactory schedFact, String ptid, String piid, String aiid, NotifyInfo notifyInfo,
			Timestamp exTime, boolean isExpired) throws SchedulerException {

		// The job name combines template, process instance and activity instance ids, and the
		// group adds the notification id. With ptid "P1", piid "I7", aiid "A3" and notification
		// "N2", the job is "P1-I7-A3" in group "activity-nN2". Different notifications on one
		// activity instance therefore land in different groups.
		String jobName = ptid + "-" + piid + "-" + aiid;

		String groupName = "activity-n" + notifyInfo.getId();

		Scheduler sched = schedFact.getScheduler();
		JobDetail jobDetail = new JobDetail(jobName, groupName, MFNotifyJob.class);
		// The job data map records the kind and the ids under the fixed keys TYPE, AIID and
		// NOTIFYID. Whatever reads them must use the same keys.
		jobDetail.getJobDataMap().put("TYPE", "ACTIVITY");
		jobDetail.getJobDataMap().put("AIID", aiid);
		jobDetail.getJobDataMap().put("NOTIFYID", notifyInfo.getId());

		// The start time is exTime converted to java.util.Date at the same millisecond value.
		SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, new Date(exTime.getTime()), null, 0, 0L);
		if (isExpired) {
			// Expired and user-defined triggers differ only in this description text; the job, its
			// data and its timing are built the same way.
			trigger.setDescription("活动过期提醒,活动实例编码:" + aiid + ",提醒编码:" + notifyInfo.getId());
		} else {
			trigger.setDescription("活动自定义提醒,活动实例编码:" + aiid + ",提醒编码:" + notifyInfo.getId());
		}
		sched.scheduleJob(jobDetail, trigger);
	}

	/**
	 * 创建流程触发器
	 * 
	 * @param schedFact
	 * @param ptid
	 * @param piid
	 * @param notifyInfo
	 * @param exTime
	 * @param isExpired
	 *            是否过期事件
	 * @throws SchedulerException
	 */
	static void createProcessTrigger(SchedulerFactory schedFact, String ptid, String piid, NotifyInfo notifyInfo, Timestamp exTime,
			boolean isExpired) throws SchedulerException {

		// The third slot repeats piid, so process job names keep the three-part shape of activity
		// job names. For example, "P1-I7-I7" in group "process-nN2". The "process-n" and
		// "activity-n" prefixes keep the two kinds of job in separate groups.
		String jobName = ptid + "-" + piid + "-" + piid;

		String groupName = "process-n" + notifyInfo.getId();

		Scheduler sched = schedFact.getScheduler();
		JobDetail jobDetail = new JobDetail(jobName, groupName, MFNotifyJob.class);
		// Process jobs store TYPE "PROCESS" and the PIID key where activity jobs store AIID.
		jobDetail.getJobDataMap().put("TYPE", "PROCESS");
		jobDetail.getJobDataMap().put("PIID", piid);
		jobDetail.getJobDataMap().put("NOTIFYID", notifyInfo.getId());

		SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, new Date(exTime.getTime()), null, 0, 0L);
		if (isExpired) {
			trigger.setDescription("流程过期提醒,流程实例编码:" + piid + ",提醒编码:" + notifyInfo.getId());
		} else {
			trigger.setDescription("流程自定义提醒,活动实例编码:" + piid + ",提醒编码:" + notifyInfo.getId());
		}
		// The job and its trigger are registered together in one call; if scheduling throws, the
		// exception propagates to the init method.
		sched.scheduleJob(jobDetail, trigger);
	}
}

/*
 * Runs when a dashboard's timer fires. It reloads the dashboard and, if it is published,
 * recalculates its value through the matrixStatistic StatisticsManager bean and compares that
 * value with the alert bounds. When the value is out of range, it expands the timer's notify
 * targets into user ids and sends the templated alert over whichever email, SMS, RTX and internal
 * message channels the timer enables. Whether or not the calculation or alert succeeded, a
 * published dashboard with an in-use timer then gets a one-shot CreateNewDashboardJob scheduled,
 * keyed by the same dashboardId job data entry. One statistics connection serves both the
 * dashboard lookup and the user lookup in sendNotification.
 */
package com.gallarel.engine.statistics.event;

import com.gallarel.api.MFException;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.scheduler.MFJob;
import com.gallarel.engine.foundation.channel.mail.EmailChannel;
import com.gallarel.engine.foundation.channel.mail.EmailObject;
import com.gallarel.engine.foundation.channel.message.MessageChannel;
import com.gallarel.engine.foundation.channel.message.MessageObject;
import com.gallarel.engine.foundation.channel.rtx.RTXChannel;
import com.gallarel.engine.foundation.channel.rtx.RTXObject;
import com.gallarel.engine.foundation.channel.sms.SMSChannel;
import com.gallarel.engine.foundation.channel.sms.SMSObject;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.event.JobDataMap;
import com.gallarel.engine.service.event.JobDetail;
import com.gallarel.engine.service.event.JobExecutionContext;
import com.gallarel.engine.service.event.JobExecutionException;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.SimpleTrigger;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.statistics.foundation.IStatisticsStore;
import com.gallarel.engine.statistics.foundation.StatisticDAO;
import com.gallarel.engine.statistics.model.DashboardNotifyTarget;
import com.gallarel.engine.statistics.model.DashboardTimer;
import com.gallarel.engine.statistics.model.NotifyTargetType;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.service.StatisticsManager;
import com.gallarel.extention.DBHelper;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 仪表盘计算事件
 */
public class MFScheduleCaculateDashBoard implements MFJob {

	/**
	 * 定时任务运行的函数
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {

		if (log.isDebugEnabled()) {
			log.debug("schedule dashboard been called");
		}

		JobDetail jobDetail = context.getJobDetail();
		JobDataMap jobDataMap = jobDetail.getJobDataMap();
		String dashboardId = jobDataMap.getString("dashboardId");

		// Paired with DBHelper.closeConnection in the finally block below.
		DBHelper.initConnection();
		Connection conn = null;
		try {
			conn = DBHelper.getConnection();
			IStatisticsStore statisticsStore = StatisticDAO.getStatisticsStore();
			StatisticsDashboard validateDashboard = statisticsStore.getStatisticsDashboard(dashboardId, conn);
			// A missing or unpublished dashboard is neither calculated nor rescheduled, so its
			// timer chain stops at this point.
			if (validateDashboard != null && validateDashboard.getIsPublished() == 1) {
				// 计算出告警值
				try {
					// 计算数据
					StatisticsManager mgr = (StatisticsManager) SpringAdapter.getBean("matrixStatistic");
					// A fresh BasicMFUser, with nothing set on it here, is passed as the acting
					// user for the calculation.
					MFUser user = new BasicMFUser();
					StatisticsDashboard dashboard = mgr
							.calculateDashboard(user, dashboardId, null, null);
					String result = dashboard.getValueValue();
					
					// A null or blank result counts as 0, and that 0 still goes through the range
					// check like any other value.
					double value = 0;
					if (result != null && result.trim().length() > 0) {
						// A non-numeric result throws NumberFormatException, which skips the alert
						// and lands in the inner catch.
						value = Double.parseDouble(result);
					}

					//判断当前值是否在期望范围内
					if(value<=dashboard.getAlertMinValueDouble() || value>=dashboard.getAlertMaxValueDouble()){
						//告警，并发送通知
						//取得计时器对象
						DashboardTimer timer = dashboard.getTimer();
						// Reached only when the value is outside the range, and both bounds count
						// as outside: with min 10 and max 50, the values 10 and 50 alert, 30 does
						// not, and a blank result read as 0 also alerts.
						if(timer!=null && timer.isUsed()){
							List notifyTargets = null;
							Set userIds = new HashSet();
							
							// Targets can be users, roles, departments or department-role pairs;
							// getNotifyUserIds expands them into one deduplicated set.
							notifyTargets = timer.getNotifyTargets();
							// 取得用户ID列表
							userIds = getNotifyUserIds(notifyTargets);
							
							// No alert goes out when the targets resolve to no users. The raw
							// result string, not the parsed double, is what gets substituted for
							// curValue.
							if(userIds!=null && userIds.size()>0){
								//开始告警 通知
								sendNotification(timer,userIds,result,dashboard.getAlertMinValue(),
										dashboard.getAlertMaxValue(),conn);
							}
						}
					}
				} catch (Exception e) {
					// Calculation, parsing and notification failures are only logged here, so the
					// rescheduling step that follows still runs. That step checks the timer on
					// validateDashboard, the copy loaded before the calculation.
					log.error(new StringBuilder("schedule dashboard error:").append(e.getMessage()).toString());
				}
				// 由于是按照计时周期一次性的，所以当前所有的都没有用了
				if (validateDashboard.getTimer() != null && validateDashboard.getTimer().isUsed()) {
					// 如果是按照计时器的话，需要重新创建一个job和trigger
					createNewJob(validateDashboard.getId());
				}
			}
		} catch (MFException ex) {
			// The outer catches cover connection, lookup and scheduling failures; the job returns
			// normally, so no JobExecutionException reaches the scheduler.
			ex.printStackTrace();
			log.error(new StringBuilder("schedule dashboard error:").append(ex.getMessage()).toString());
			return;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(new StringBuilder("schedule dashboard error:").append(e.getMessage()).toString());
			return;
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
			// Runs on every path, the early returns included, after the explicit close.
			DBHelper.closeConnection();
		}
	}

	/**
	 * 创建一个新的job和trigger
	 * 
	 * @param dashboardId
	 * @throws ParseException
	 * @throws SchedulerException
	 */
	private void createNewJob(String dashboardId) throws ParseException, SchedulerException {
		// 首先得来一个Job，然后附加一个参数
		SchedulerFactory schedFact = new StdSchedulerFactory();
		// A new StdSchedulerFactory is built on each call to obtain the scheduler the follow-up
		// job is registered with.
		Scheduler sched = schedFact.getScheduler();
		// A random UUID gives every follow-up job a fresh name within its group, which is the
		// dashboard id, so repeated cycles do not reuse a name.
		String jobName = UUID.randomUUID().toString();
		String groupName = dashboardId;
		// The follow-up runs CreateNewDashboardJob, not this class; that job reads the dashboardId
		// entry put into the data map below.
		JobDetail jobDetail = new JobDetail(jobName, groupName, CreateNewDashboardJob.class);
		// 参数
		JobDataMap dataMap = new JobDataMap();
		dataMap.put("dashboardId", dashboardId);
		jobDetail.setJobDataMap(dataMap);

		// The current start time, null end time, and repeat count and interval of 0 set the
		// trigger up for the one-time cycle described in execute.
		Timestamp curTime = new java.sql.Timestamp(System.currentTimeMillis());
		Timestamp endTime = null;
		long repeatInterval = 0;
		int repeatCount = 0;

		SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, curTime, endTime, repeatCount, repeatInterval);
		trigger.setDescription(new StringBuilder("仪表盘定时计算提醒处理事件, groupName:").append(groupName).append(",jobName:")
				.append(jobName).toString());
		// A SchedulerException raised here propagates to execute, whose outer catch logs it.
		sched.scheduleJob(jobDetail, trigger);

	}

	/**
	 * 获取通知对象的用户ID列表
	 * 
	 * @param notifyTargets
	 *            告警通知对象列表
	 */
	private Set getNotifyUserIds(List notifyTargets) throws Exception {
		// A Set, so a user reached through several targets (for example directly and through a
		// role) is notified once; a null or empty target list yields an empty set.
		Set userIds = new HashSet();
		if (notifyTargets != null && notifyTargets.size() > 0) {
			Iterator it = notifyTargets.iterator();
			// The organization connection and store are fetched only when at least one target
			// exists; every role and department lookup uses this connection, not the statistics
			// one.
			Connection orgConn = DBHelper.getOrgConnection();
			IdentityStore orgStore = OrganizationDAO.getOrganizationStore();

			while (it.hasNext()) {
				DashboardNotifyTarget target = (DashboardNotifyTarget) it.next();
				if (target != null) {
					// Type codes are compared with ==; null entries and targets of any other type
					// add no users.
					if (target.getTargetType() == NotifyTargetType.USER_TYPE) {
						// 用户
						userIds.add(target.getUserId());
					} else if (target.getTargetType() == NotifyTargetType.ROLE_TYPE) {
						// 角色
						String roleId = target.getRoleId();
						List ids = orgStore.getUserIdsWithRole(roleId, null, orgConn);
						// A lookup that returns null or an empty list adds nothing.
						if (ids != null && ids.size() > 0) {
							userIds.addAll(ids);
						}
					} else if (target.getTargetType() == NotifyTargetType.DEP_TYPE) {
						// 部门
						String depId = target.getDepId();
						List ids = orgStore.getUserIdsInDep(depId, orgConn);
						if (ids != null && ids.size() > 0) {
							userIds.addAll(ids);
						}
					} else if (target.getTargetType() == NotifyTargetType.DEPANDROLE_TYPE) {
						// 部门角色
						String depId = target.getDepId();
						String roleId = target.getRoleId();
						List ids = orgStore.getUserIdsInDepAndRole(depId, roleId, orgConn);
						if (ids != null && ids.size() > 0) {
							userIds.addAll(ids);
						}
					}
				}
			}
		}
		return userIds;
	}

	/**
	 * 发送告警通知
	 */
	private void sendNotification(DashboardTimer notifyInfo, Set userIds, String curValue, String minValue,
			String maxValue, Connection conn) {
		IdentityStore orgStore = OrganizationDAO.getOrganizationStore();

		try {
			// Each of ${curValue}, ${minValue} and ${maxValue} is replaced in both subject and
			// content: for example, "Value ${curValue} above ${maxValue}" with 72 and 50 becomes
			// "Value 72 above 50".
			String subject = notifyInfo.getNotifyTitle();
			subject = replaceVariable(subject, "curValue", curValue);
			subject = replaceVariable(subject, "minValue", minValue);
			subject = replaceVariable(subject, "maxValue", maxValue);
			String content = notifyInfo.getNotifyContent();
			content = replaceVariable(content, "curValue", curValue);
			content = replaceVariable(content, "minValue", minValue);
			content = replaceVariable(content, "maxValue", maxValue);
			
			// The user lookup runs on the statistics connection passed in from execute.
			List users = orgStore.lookupUsersByIdSet(userIds, conn);
			// The four arrays are parallel, with one slot per looked-up user in iteration order. A
			// user without a usable address for a channel has an empty string in that slot, so
			// every array length equals users.size().
			String[] toEmails = new String[users.size()];
			String[] toSMSs = new String[users.size()];
			String[] toRTXs = new String[users.size()];
			String[] userIdArray = new String[users.size()];
			int i = 0;
			MFUser user;

			boolean isEmail = false;
			boolean isSMS = false;
			boolean isRTX = false;

			for (Iterator iter = users.iterator(); iter.hasNext();) {
				user = (MFUser) iter.next();
				userIdArray[i] = user.getUserId();
				// An email address counts as usable only when an "@" appears after its first
				// character: "a@b" passes, while "@b" and "ab" do not.
				if (user.getEmail() != null && user.getEmail().length() > 0
						&& user.getEmail().indexOf("@") > 0) {
					toEmails[i] = user.getEmail();
					isEmail = true;
				} else {
					// email不可用,记录log
					toEmails[i] = "";
					log.error(new StringBuilder("Invalid email address,user:").append(user.getUserName())
							.append(",email address:").append(user.getEmail()).toString());
				}
				// Any non-blank RTX number is accepted unchanged.
				if (user.getRTXNumber() != null && user.getRTXNumber().trim().length() > 0) {
					toRTXs[i] = user.getRTXNumber();
					isRTX = true;
				} else {
					// RTX不可用,记录log
					toRTXs[i] = "";
					log.error(new StringBuilder("Invalid rtx number,user:").append(user.getUserName())
							.append(",rtx number:").append(user.getRTXNumber()).toString());
				}
				if (user.getMobileNumber() != null && user.getMobileNumber().length() > 0) {
					try {
						// A mobile number is accepted only if its trimmed form parses as a long; "
						// 12345 " passes and "12-345" fails. The untrimmed value is what gets
						// stored.
						Long.valueOf(user.getMobileNumber().trim());
						toSMSs[i] = user.getMobileNumber();
						isSMS = true;
					} catch (Exception ee) {
						// SMS不可用,记录log
						toSMSs[i] = "";
						log.error(new StringBuilder("Invalid mobile number,user:").append(user.getUserName())
								.append(",mobile number:").append(user.getMobileNumber()).toString());
					}
				} else {
					// SMS不可用,记录log
					toSMSs[i] = "";
					log.error(new StringBuilder("Invalid mobile number,user:").append(user.getUserName())
							.append(",mobile number:").append(user.getMobileNumber()).toString());
				}
				i++;
			}

			try {
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("current isSendEmail:").append(notifyInfo.getIsEmailNotification())
							.append(", the isEmail is:").append(isEmail).append(", the content is:").append(content)
							.toString());
				}

				// A channel is used only if the timer enables it and at least one user had a
				// usable address for it. Each channel has its own try, so one failing does not
				// stop the rest.
				if (notifyInfo.getIsEmailNotification() && isEmail) {
					EmailObject emailObject = new EmailObject();
					emailObject.setFromEmailAddress(MFSystemProperties.getInstance().getDefalultMail());
					emailObject.setSender(MFSystemProperties.getInstance().getDefalultUser());
					emailObject.setToEmailAddress(toEmails);
					emailObject.setSubject(subject);
					emailObject.setMessage(content);
					emailObject.seti18n(true);
					emailObject.setEnc("ISO8859_1");
					EmailChannel channel = new EmailChannel();
					channel.broadcast(emailObject);
				}
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
				// Per-channel failures are written at debug level, and the stack trace is printed
				// only when debug logging is enabled.
				log.debug(new StringBuilder("send email notification error:").append(e.getMessage()).toString());
			}

			try {
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("current isSendSMS:").append(notifyInfo.getIsSMSNotification())
							.append(", the isSMS is:").append(isSMS).append(", the content is:").append(content)
							.toString());
				}
				if (notifyInfo.getIsSMSNotification() && isSMS) {
					SMSObject sms = new SMSObject();
					sms.setSubject(subject);
					sms.setMessage(content);
					sms.setNumber(toSMSs);
					SMSChannel channel = new SMSChannel();
					channel.broadcast(sms);
				}
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
				log.debug(new StringBuilder("send sms notification error:").append(e.getMessage()).toString());
			}

			try {
				if (notifyInfo.getIsRTXNotification() && isRTX) {
					RTXObject rtx = new RTXObject();
					rtx.setSubject(subject);
					rtx.setMessage(content);
					rtx.setNumber(toRTXs);
					RTXChannel channel = new RTXChannel();
					channel.broadcast(rtx);
				}
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
				log.debug(new StringBuilder("send rtx notification error:").append(e.getMessage()).toString());
			}

			try {
				// Internal messages need no address check, so they go to every looked-up user
				// whenever the flag is set and the list is non-empty.
				if (notifyInfo.getIsMessageNotification() && userIdArray.length > 0) {
					MessageObject msg = new MessageObject();
					msg.setSubject(subject);
					msg.setMessage(content);
					msg.setUserIds(userIdArray);
					MessageChannel channel = new MessageChannel();
					channel.broadcast(msg);
				}
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
				log.debug(new StringBuilder("send message notification error:").append(e.getMessage()).toString());
			}
		} catch (Exception e) {
			// Catches failures that happen before any channel is tried, such as in the user lookup
			// or the template substitution.
			e.printStackTrace();
			log.error(new StringBuilder("send notification error:").append(e.getMessage()).toString());
		}
	}

	/**
	 * 字符串替换
	 * 
	 * @param text
	 *            原字符串
	 * @param variable
	 *            需要替换的字符串
	 * @param value
	 *            新字符串
	 * @return 替换的后字符串
	 */
	private String replaceVariable(String text, String variable, String value) {
		// Wraps the name as a placeholder, so curValue becomes ${curValue}. String.replace swaps
		// every occurrence in one pass, so the loop normally ends at its second check.
		StringBuilder sb = new StringBuilder();
		sb.append("${").append(variable).append("}");
		variable = sb.toString();
		while (true) {
			// 取得$变量
			if (text.indexOf(variable) == -1) {
				break;
			}
			text = text.replace(variable, value);
		}
		return text;
	}

	/**
	 * Logs under the MatrixLogic category, while CreateNewDashboardJob uses MatrixEvent.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

}

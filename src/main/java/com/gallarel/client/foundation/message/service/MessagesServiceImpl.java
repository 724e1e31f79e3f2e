/*
 * Implements the message inbox on DataService, building a query string on each call, and every
 * message query is limited to the current user's id. Free-text ids and keywords are embedded after
 * their backslashes and single quotes are doubled. The ORDER BY text must match a column-list
 * pattern, and isTransact is parsed as an integer. The summary methods return a list whose first
 * item is a count and whose later items are semicolon-joined strings. The class-level Spring
 * @Transactional gives each public method called through the Spring proxy its own transaction.
 */
package com.gallarel.client.foundation.message.service;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MessagesServiceImpl implements MessageService {

	/**
	 * Accepts one or more comma-separated identifiers, each of which may contain dots and may be
	 * followed by asc or desc in any case. "createdDate desc, subjectValue" matches, while an
	 * empty string or "createdDate; x" does not.
	 */
	private static final Pattern ORDER_FILTER_PATTERN = Pattern
			.compile("\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*\\s*");

	/**
	 * Null or non-matching input throws IllegalArgumentException before any query runs, so
	 * queryAll and queryByPage both need a non-null orderFilter.
	 */
	private static String checkOrderFilter(String orderFilter) {
		if (orderFilter == null
				|| !ORDER_FILTER_PATTERN.matcher(orderFilter).matches()) {
			throw new IllegalArgumentException("Invalid order: " + orderFilter);
		}
		return orderFilter;
	}

	/**
	 * job:获取用户编号
	 * 
	 * @return 用户编号
	 */
	private String getUserId() {
		MFUser mfUser = CommonServiceHelper.getUser();
		// With no user, an empty id is returned rather than null, so the queries still build
		// userId = ''.
		if (mfUser == null) {
			return "";
		}
		return mfUser.getUserId();
	}

	/**
	 * job:根据排序和查询条件查询所有数据
	 * 
	 * @param orderFilter
	 * @param isTransact
	 */
	@Override
	public Page queryAll(String orderFilter, String isTransact) {

		StringBuilder hql = new StringBuilder();
		hql.append("FROM com.gallarel.client.foundation.message.model.Message WHERE userId = '");
		hql.append(getUserId());
		hql.append("'");
		// A null, blank or "-1" isTransact means no read filter. Any other value is trimmed and
		// parsed, so " 1 " gives isReaded = 1 and text such as "yes" throws NumberFormatException.
		if (null != isTransact && isTransact.trim().length() > 0
				&& !"-1".equals(isTransact)) {
			hql.append(" AND isReaded = ");
			hql.append(Integer.valueOf(isTransact.trim()));
		}
		hql.append(" ORDER BY ");
		hql.append(checkOrderFilter(orderFilter));
		DataService dataService = (DataService) MFormContext
				.getService("DataService");
		List messagesList = dataService.queryList(hql.toString(), null);
		// All rows come back as one page starting at row 1, with both count arguments equal to the
		// list size; 25 messages give BasicPage(list, 1, 25, 25).
		int startRow = 1;
		int rowCount = Integer.valueOf(new StringBuilder().append(
				messagesList.size()).toString());
		Page messagesByPage = new BasicPage(messagesList, startRow, rowCount,
				Integer.valueOf(new StringBuilder().append(messagesList.size())
						.toString()));
		return messagesByPage;
	}

	/**
	 * job:按关键字，消息状态，排序条件分页查询
	 * 
	 * @param keyword
	 * @param isTransact
	 * @param orderFilter
	 * @param pageNow
	 * @param pageSize
	 */
	@Override
	public Page queryByPage(String keyword, String isTransact,
			String orderFilter, int pageNow, int pageSize) {
		StringBuffer hql = new StringBuffer();
		hql.append("FROM com.gallarel.client.foundation.message.model.Message");
		hql.append(" WHERE userId = '");
		hql.append(getUserId());
		hql.append("'");
		// 按消息主题进行关键字查询
		if (null != keyword && keyword.trim().length() > 0) {
			// Backslashes and quotes are doubled, so the keyword O'Neil becomes subjectValue
			// LIKE'%O''Neil%'. % and _ typed in the keyword still act as wildcards.
			keyword = "subjectValue LIKE'%" + keyword.replace("\\", "\\\\").replace("'", "''") + "%'";
			hql.append(new StringBuilder().append(" AND ").append(keyword)
					.toString());
		}
		// Unlike in queryAll the value is not trimmed, so " 1" throws NumberFormatException.
		if (null != isTransact && isTransact.trim().length() > 0
				&& !"-1".equals(isTransact)) {
			hql.append(" AND isReaded = ");
			hql.append(Integer.valueOf(isTransact));
		} else {
			// Null defaults to unread only (isReaded=0), whereas a blank string or "-1" adds no
			// read filter.
			if (null == isTransact) {
				isTransact = "0";
				hql.append(" AND isReaded=");
				hql.append(Integer.valueOf(isTransact));
			}
		}
		hql.append(" ORDER BY ");
		hql.append(checkOrderFilter(orderFilter));
		DataService dataService = (DataService) MFormContext
				.getService("DataService");
		// pageNow and pageSize go to DataService.queryPage unchanged, and it does the paging.
		Page messagePage = dataService.queryPage(hql.toString(), null, pageNow,
				pageSize);
		return messagePage;
	}

	/**
	 * job:根据ID查找当前用户某条消息
	 * 
	 * @param messageId
	 */
	@Override
	public DataObject findMessageById(String messageId) {
		DataService dataService = (DataService) MFormContext
				.getService("DataService");
		// String.valueOf turns a null id into the text "null", so no exception is raised here. The
		// userId condition means another user's message is never returned.
		String sql = new StringBuilder()
				.append("FROM com.gallarel.client.foundation.message.model.Message WHERE messageId = '")
				.append(String.valueOf(messageId).replace("\\", "\\\\").replace("'", "''")).append("' AND userId = '")
				.append(getUserId()).append("'").toString();
		DataObject dataObj = (DataObject) dataService.queryObject(sql, null);
		return dataObj;
	}

	/**
	 * job:更新当前用户消息为消息已读
	 * 
	 * @param messageId
	 */
	@Override
	public void updateStatus(String messageId) {
		// Only a row owned by the current user is marked read; an id belonging to someone else
		// changes nothing.
		String sql = new StringBuilder()
				.append("UPDATE com.gallarel.client.foundation.message.model.Message SET isReaded = 1 WHERE messageId = '")
				.append(String.valueOf(messageId).replace("\\", "\\\\").replace("'", "''")).append("' AND userId = '")
				.append(getUserId()).append("'").toString();
		DataService dataService = (DataService) MFormContext
				.getService("DataService");
		dataService.executeUpdate(sql, null);

	}

	/**
	 * job:删除当前用户消息
	 * 
	 * @param messageIds
	 * @return 删除成功的条数
	 */
	@Override
	public int deleteMessage(String[] messageIds) {
		DataService dataService = (DataService) MFormContext
				.getService("DataService");
		int flag = 0;
		// Each id is deleted on its own and counted only when exactly one row went. Three ids with
		// one missing or owned by another user therefore return 2, and a null array throws
		// NullPointerException.
		for (String messageId : messageIds) {
			String sql = new StringBuilder()
					.append("DELETE FROM com.gallarel.client.foundation.message.model.Message WHERE messageId = '")
					.append(String.valueOf(messageId).replace("\\", "\\\\").replace("'", "''")).append("'AND userId = '")
					.append(getUserId()).append("'").toString();
			int del = dataService.executeDelete(sql, null);
			if (del == 1) {
				flag = flag + 1;
			}
		}
		return flag;
	}

	/**
	 * job:查找10条当前用户未读信息
	 * 
	 * @return 首项为未读总数，其后为消息摘要
	 */
	@Override
	public List queryUnReadMsgs() {
		DataService dataService = (DataService) MFormContext
				.getService("DataService");
		String sql = new StringBuilder()
				.append("FROM com.gallarel.client.foundation.message.model.Message WHERE isReaded=0 AND userId='")
				.append(getUserId()).append("'").append(" order by createdDate desc").toString();
		// queryList2 with 0 and 10 fetches the ten newest unread messages, as the method comment
		// says. The COUNT below covers all unread messages, so the leading count can exceed the
		// number of summaries that follow.
		List<DataObject> dataObjList = dataService.queryList2(sql, null, 0, 10);
		String sql1 = new StringBuilder()
				.append("SELECT COUNT(*) FROM com.gallarel.client.foundation.message.model.Message WHERE isReaded=0 AND userId='")
				.append(getUserId()).append("'").toString();
		List list = dataService.queryList(sql1, null);
		// The single COUNT value is read as text and parsed, whatever numeric type comes back.
		int num = Integer.parseInt(list.get(0).toString());
		List subjectList = new ArrayList();
		subjectList.add(num);
		for (DataObject o : dataObjList) {
			/**
			 * 根据时间进行转换
			 */
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			Date datenow = new Date();
			String formatDate = sdf.format(datenow);
			String createdDate = "";
			Date date = (Date) o.getDate("createdDate");
			if (null != date) {
				// Dates in the current year are shown as MM-dd HH:mm and older ones as yyyy-MM-dd
				// HH:mm; a null date leaves the time field empty.
				if (sdf.format(date).equals(formatDate)) {
					DateFormat format1 = new SimpleDateFormat("MM-dd HH:mm");
					createdDate = format1.format(date);
				} else {
					DateFormat format1 = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					createdDate = format1.format(date);
				}
			}
			// Each summary has the form subject;messageId;url;userName;time, so a semicolon inside
			// the subject shifts the fields for anyone who splits on it.
			subjectList.add(new StringBuilder().append(
					o.getString("subjectValue")).append(";").append(
					o.getString("messageId")).append(";").append(
					o.getString("urlValue")).append(";").append(
					o.getString("userName")).append(";").append(createdDate)
					.toString());
		}
		return subjectList;
	}
	 /**
     * job:查找当前用户所有未提醒信息，并将其标记为已提醒
     *   @return 首项为未提醒总数，其后为消息摘要
    */
    @Override
    public List queryUnRemindMsgs(){
    	DataService dataService = (DataService) MFormContext.getService("DataService");
        String sql = new StringBuilder().append("FROM com.gallarel.client.foundation.message.model.Message WHERE isReaded=0 AND isRemind=0 AND userId='").append(getUserId()).append("'").append(" order by createdDate desc").toString();
        // Every unreminded unread message is loaded here, while queryList2 with 0 and 8 is applied
        // to the single-row COUNT query.
        List<DataObject> dataObjList = dataService.queryList(sql, null);
        String sql1 = new StringBuilder().append("SELECT COUNT(*) FROM com.gallarel.client.foundation.message.model.Message WHERE isReaded=0 AND isRemind=0 AND userId='").append(getUserId()).append("'").toString();
        List list = dataService.queryList2(sql1,null,0,8);
        int num = Integer.parseInt(list.get(0).toString());
        List subjectList = new ArrayList();
        subjectList.add(num);
        for (DataObject o : dataObjList){
        		/**
        		 * 根据时间进行转换
        		 */
        		SimpleDateFormat sdf=new SimpleDateFormat("yyyy");
        		Date datenow=new Date();
        		String formatDate=sdf.format(datenow);
        		String createdDate="";
        		Date date=(Date)o.getDate("createdDate");
        		if(null!=date){
        			if(sdf.format(date).equals(formatDate)){
        				DateFormat format1 = new SimpleDateFormat("MM-dd HH:mm");
        				createdDate=format1.format(date);
        			}else{
        				DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
        				createdDate=format1.format(date);
        			}
        		}
            subjectList.add((new StringBuilder()).append(o.getString("subjectValue")).append(";").append(o.getString("messageId")).append(";").append(o.getString("urlValue")).append(";").append(o.getString("userName")).append(";").append(createdDate).toString());
            // Each summarised message is marked isRemind = 1 and updated one at a time, so a
            // second call returns only messages that arrived since, with a leading count of 0 if
            // none did.
            o.setShort("isRemind", (short) 1);
            dataService.update(o);
        }
        return subjectList;
    }

	/**
	 * job:查询当前用户未读消息总数
	 */
	@Override
	public int queryUnReadCount() {
		DataService dbService = (DataService) MFormContext
				.getService("DataService");
		String sql = new StringBuilder()
				.append("SELECT COUNT(*) FROM com.gallarel.client.foundation.message.model.Message WHERE isReaded=0 AND userId='")
				.append(getUserId()).append("'").toString();
		List list = dbService.queryList(sql, null);

		int num = Integer.parseInt(list.get(0).toString());
		return num;
	}

	/**
	 * job:把当前用户所有未提醒消息改为提醒过的状态
	 */
	@Override
	public void changeToRemind() {
		DataService dataService = (DataService) MFormContext
				.getService("DataService");
		// Only unread messages are flagged, in one statement and without returning summaries; read
		// messages keep their isRemind value.
		String sql = new StringBuilder()
				.append("update com.gallarel.client.foundation.message.model.Message set isRemind = 1 where isReaded = 0 AND userId = '")
				.append(getUserId()).append("'").toString();
		dataService.executeUpdate(sql, null);
	}

	/**
	 * job:保存信息
	 */
	@Override
	public void saveMessage(DataObject dataObj) {
		DataService dataService = (DataService) MFormContext
				.getService("DataService");
		// The object is stored as given, and nothing here sets its userId or its flags.
		dataService.save(dataObj);
	}

	/**
	 * 把当前用户所有未读消息改为消息已读
	 */
	@Override
	public void updateAllReaded() {
		DataService dataService = (DataService) MFormContext
				.getService("DataService");
		String sql = new StringBuilder()
				.append("update com.gallarel.client.foundation.message.model.Message set isReaded = 1 where isReaded = 0 AND userId = '")
				.append(getUserId()).append("'").toString();
		dataService.executeUpdate(sql, null);
	}

	/**
	 * 根据消息任务ID查询信息状态
	 */
	@Override
	public String getStatusByTaskId(String taskId) {
		DataService service = (DataService) MFormContext
				.getService("DataService");
		try {
			// The task id is escaped the same way as message ids, and the plain SQL goes through
			// querySqlList against the workflow task table.
			String sql = new StringBuilder()
					.append("select status,owner from wf_ins_task where task_iid = '")
					.append(String.valueOf(taskId).replace("\\", "\\\\").replace("'", "''")).append("'").toString();
			List queryList = service.querySqlList(sql, null, null);
			// A task with no row, or a null row, gives "4".
			if (queryList.isEmpty()) {
				return "4";
			} else {
				Object[] infos = (Object[]) queryList.get(0);
				int status = 0;
				if (infos == null) {
					return "4";
				}
				// The status is taken from either a BigDecimal, parsed from its text, or an
				// Integer. A null status stays 0 and so ends in the empty-string branch.
				if (infos[0] != null) {
					if (infos[0].getClass().toString()
							.equals("class java.math.BigDecimal")) {
						status = Integer.parseInt(infos[0].toString());
					} else {
						status = (Integer) infos[0];
					}
				}
				String owner = (String) infos[1];
				String userId = MFormContext.getUser().getUserId();
				// Status 2 is split by owner: if user u7 asks about a task owned by u7 the result
				// is "1", and for any other owner it is "2".
				if (status == 1) {
					return "1";// 未被拾取
				} else if (status == 2 && userId.equals(owner)) {
					return "1";// 被自己拾取了
				} else if (status == 2 && !userId.equals(owner)) {
					return "2";// 被别人拾取了
				} else if (status == 3) {
					return "3";// 已经办理
				} else {
					return "";
				}
			}
		} catch (Exception ex) {
			// Any exception, such as a ClassCastException or a null current user, is printed and
			// the method returns "5".
			ex.printStackTrace();
		}
		return "5";
	}
}

/*
 * Creates, counts and deletes stored message records through the DataService that MFormContext
 * supplies. The group, role and department methods first resolve their targets to user ids with
 * organization queries, then call addMessage once per user. addMessage fills a new Message entity,
 * unread, not reminded and stamped with the current time, and saves it. Query text is built by
 * concatenation, and each string value passes through escapeQuotes first. No state is held between
 * calls, and each method looks up the DataService again.
 */
package com.gallarel.client.foundation.message;

import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.extention.DBHelper;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.util.DataObjectHelper;

import commonj.sdo.DataObject;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MessageHelper {
	
	/**
	* 增加某些人的消息
	* @param userIds
	* @param depIds
	* @param roleIds
	* @param title
	* @param url
	* @param content
	* @param refId
	* @param type
	 */
	public  void addGroupMessage(Set userIds, Set depIds, Set roleIds,
			String title, String url,String content,String refId,int type) {
		// The JDBC connection opened here serves only the department lookups. The finally block
		// closes it even when a lookup throws, and it is already closed before the role query,
		// which goes through DataService instead.
		DataService db = (DataService) MFormContext.getService("DataService");
		IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
		DBHelper.initConnection();
		try {
		Connection orgConn = DBHelper.getConnection();
		if (depIds != null && depIds.size() > 0) {
			// A department id of "root" replaces the per-department lookup: the userId of every
			// UserInOrg row is added, and any other ids in depIds are then not looked at.
			if (depIds.contains("root")) {
				List users = db.queryList("from foundation.org.UserInOrg o", null);
				Iterator iter = users.iterator();
				while (iter.hasNext()) {
					DataObject user = (DataObject) iter.next();
					String userId = user.getString("userId");
					// userIds is the caller's own set and is filled in place, so it must be
					// non-null and modifiable. Because it is a Set, a user reached through several
					// departments or roles is added once and gets one message.
					userIds.add(userId);
				}
			} else {
				Iterator iter = depIds.iterator();
				while (iter.hasNext()) {
					String depId = (String) iter.next();
					userIds.addAll(orgStore.getUserIdsInDep(depId,orgConn));
				}
			}
		}
		} finally {
			DBHelper.closeConnection();
		}
		
		if (roleIds != null && roleIds.size() > 0) {
			// Joins the role ids with OR inside one parenthesised condition. For roleIds {a, b}
			// the text is ( role.roleId= 'a' OR role.roleId= 'b' ).
			StringBuffer roleCondition = new StringBuffer();
			boolean isFirst = true;
			roleCondition.append(" (");
			Iterator iter = roleIds.iterator();
			while (iter.hasNext()) {
				String roleId = (String) iter.next();
				if (isFirst == false)
					roleCondition.append(" OR ");
				roleCondition.append(" role.roleId= '" + escapeQuotes(roleId) + "' ");
				isFirst = false;
			}
			roleCondition.append(") ");
			List users = db.queryList("from foundation.org.UserHasRole role where " + roleCondition.toString(),null);
			Iterator iter1 = users.iterator();
			while (iter1.hasNext()) {
				DataObject user = (DataObject) iter1.next();
				String userId = user.getString("userId");
				userIds.add(userId);
			}
		}
		
		// Every message in the group gets the current context user's name as its userName.
		MFUser user = MFormContext.getUser();
		String userName = user.getUserName();
		Iterator iter = userIds.iterator();
		while (iter.hasNext()) {
			String userId = (String)iter.next();		
			addMessage(userId, userName, title, url,content,refId,type);
		}
	}
	

	/**
	* 增加某人的消息
	* @param personId
	* @param userName
	* @param title
	* @param url
	* @param content
	* @param refId
	* @param type
	 */
	public void addUserMessage(String personId, String userName, String title, String url,
			String content,String refId,int type) {
		// Adds nothing of its own: the arguments go unchanged to addMessage.
		addMessage(personId, userName, title, url, content, refId, type);
	}

	//某角色
	public void addRoleMessage(String roleId, String title, String url,String content,String refId,int type) {
		DataService db = (DataService) MFormContext.getService("DataService");
		// Messages are created in userIndex order, one for each UserHasRole row. Unlike
		// addGroupMessage, the ids are not collected into a set first, and the userName is empty.
		List users = db.queryList("from foundation.org.UserHasRole role where role.roleId= '"
						+ escapeQuotes(roleId) + "' order by userIndex", null);
		Iterator iter = users.iterator();
		while (iter.hasNext()) {
			DataObject user = (DataObject) iter.next();
			String userId = user.getString("userId");
			addMessage(userId, "", title, url, content,refId,type);
		}
	}

	public void addDepMessage(String depId, String title, String url,String content,String refId,int type) {
		DataService db = (DataService) MFormContext.getService("DataService");
		// The department filter compares the DEP_ID column directly. Each matching UserInOrg row
		// yields one message with an empty userName.
		List users = db.queryList("from foundation.org.UserInOrg o where DEP_ID= '" + escapeQuotes(depId) + "' ", null);
		Iterator iter = users.iterator();
		while (iter.hasNext()) {
			DataObject user = (DataObject) iter.next();
			String userId = user.getString("userId");
			addMessage(userId, "", title,url,content,refId,type);
		}
	}

	public void addMessage(String userId, String userName, String title,String url,
			String content,String refId,int type) {
		// isReaded starts at 0, so the new message counts toward getUnReadedMsgCount until it is
		// marked read. url, refId and type are stored exactly as passed, and null is allowed.
		DataObject msg = DataObjectHelper
				.getDataObjectOfEntity("com.gallarel.client.foundation.message.model.Message");

		msg.setString("userId", userId);
		msg.setString("subjectValue", title);
		msg.setString("contentValue", content);
		msg.setInt("isReaded", 0);
		msg.setInt("isRemind", 0);
		msg.setDate("createdDate", new Timestamp(new Date().getTime()));
		msg.setString("urlValue", url);
		msg.setString("userName", userName);
		msg.setString("refId", refId);
		msg.setInt("type",type);
		DataService dbService = (DataService) MFormContext
				.getService("DataService");
		dbService.save(msg);
	}
	
	/**
	 * 功能：根据piid删除type为3的相关消息.
	 */
	public void deleteMsgsByPiid(String piid){
		// Removes only type-3 messages whose refId equals the given id. deleteMsgsByTaskId issues
		// the same statement against the same refId column, so a process id and a task id with the
		// same text delete the same rows.
		String hql="delete from com.gallarel.client.foundation.message.model.Message where refId='"+escapeQuotes(piid)+"' and type = 3";
		DataService dbService = (DataService) MFormContext.getService("DataService");
		dbService.executeDelete(hql, null);
	}
	
	/**
	 * 功能：根据任务id删除type为3的相关消息.
	 * @param taskId
	 */
	public static void deleteMsgsByTaskId(String taskId){
		String hql="delete from com.gallarel.client.foundation.message.model.Message where refId='"+escapeQuotes(taskId)+"' and type = 3";
		DataService dbService = (DataService) MFormContext.getService("DataService");
		dbService.executeDelete(hql, null);
	}
	public long getUnReadedMsgCount(String userId){
		DataService dbService = (DataService) MFormContext
		.getService("DataService");
		Object object= dbService
		.queryValue(" select count(*) from com.gallarel.client.foundation.message.model.Message where userId='"+escapeQuotes(userId)+"' and isReaded=0 ", null);
		// The cast expects the count query to return a Long. A null result would throw when
		// longValue is called.
		return ((Long)object).longValue();
	}
	
	
	/**
	 * 功能：给自己发提醒.
	 * @param title
	 */
	public void sendWarnMsgToSelf(String title){
		MessageHelper helper = new MessageHelper();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.format(new Date());
		MFUser user = MFormContext.getUser();
		// The title doubles as subject and content, and the recipient is the current context user.
		helper.addUserMessage(user.getUserId(), user.getUserName(), title,"", title,"",0);  
	}	

	// 转义查询字符串中的单引号
	private static String escapeQuotes(String value) {
		// Backslashes are doubled first, then each single quote becomes two. For example, O'Brien
		// becomes O''Brien. null comes back as null, and concatenation then puts the text null
		// between the quotes.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
}

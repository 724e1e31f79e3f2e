/*
 * Saves a message record and sends its notification to every recipient it names, and separately
 * writes a fresh UUID back to the browser. saveMessage parses the recipient string into user,
 * department and role id sets, expanding group entries from the member string stored for each
 * group. It then persists the message, builds the read link from the saved record's uuid, and
 * hands everything to MessageHelper.addGroupMessage. getUUID writes a random UUID into the current
 * HTTP response.
 */
package com.gallarel.client.foundation.message.service;

import com.gallarel.client.foundation.message.MessageHelper;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.matrix.faces.context.MFacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageSendService {

	/**
	 * 保存消息并按收件人（用户、部门、角色、群组）发送通知
	 */
	public void saveMessage(String entityName, DataObject message) {
		DataService dataService = (DataService) MFormContext.getService("DataService");
		MFormContext.getParameter("mBizId");
		if (null != message) {
			MessageHelper mh = new MessageHelper();
			// Sets drop repeated ids, so a user listed both directly and through a group is held
			// in userIds only once.
			Set userIds = new HashSet();
			Set depIds = new HashSet();
			Set roleIds = new HashSet();
			if (message != null) {
				String recipientsId = (String) message.get("recipientsId");
				String content = (String) message.get("content");
				String title = (String) message.get("title");
				StringBuilder url = new StringBuilder();
				url.append("foundation/message_infoMessage.action?readMessage=true&fileId=");
				// 收件人格式: id:类型;id:类型...
				String[] recipientEntries = recipientsId.split(";");
				// Each entry is id:type, where type 1 is a user, 2 a department, 3 a role, 4 a
				// "depId,roleId" pair and 7 a group uuid. For example, "u1:1;d9,r2:4" adds u1 to
				// users, d9 to departments and r2 to roles. Unknown types are ignored, an entry
				// without a colon throws ArrayIndexOutOfBoundsException, and a null recipientsId
				// throws NullPointerException.
				for (String entry : recipientEntries) {
					String[] recipients = entry.split(":");
					if ("1".equals(recipients[1])) {
						userIds.add(recipients[0]);
					}
					if ("2".equals(recipients[1])) {
						depIds.add(recipients[0]);
					}
					if ("3".equals(recipients[1])) {
						roleIds.add(recipients[0]);
					}
					if ("4".equals(recipients[1])) {
						String[] depAndRole = recipients[0].split(",");
						depIds.add(depAndRole[0]);
						roleIds.add(depAndRole[1]);
					}
					if ("7".equals(recipients[1])) {
						// Backslashes and single quotes in the group uuid are doubled before it is
						// embedded in the SQL literal.
						String sql = new StringBuilder(
								"Select member_id from comprehensive.contactsmodule.GroupByMessage where uuid = '")
								.append(recipients[0].replace("\\", "\\\\").replace("'", "''")).append("'")
								.toString();
						Object value = dataService.queryValue(sql, null);
						if (null != value) {
							String members = (String) value;
							if (members != null && members.trim().length() > 0) {
								String[] groupEntries = members
										.split(";");
								// Group members use the same id:type format, but only types 1 to 4
								// are expanded, so a type 7 entry inside a group is not followed.
								for (String groupEntry : groupEntries) {
									String[] group = groupEntry.split(":");
									if ("1".equals(group[1])) {
										userIds.add(group[0]);
									}
									if ("2".equals(group[1])) {
										depIds.add(group[0]);
									}
									if ("3".equals(group[1])) {
										roleIds.add(group[0]);
									}
									if ("4".equals(group[1])) {
										String[] depAndRole = group[0].split(",");
										depIds.add(depAndRole[0]);
										roleIds.add(depAndRole[1]);
									}
								}
							}
						}
					}
				}
				// The message is saved before its uuid is read, so the link, ending in
				// fileId=<uuid>, refers to the persisted record.
				dataService.saveOrUpdate(message);
				url.append(message.getString("uuid"));
				mh.addGroupMessage(userIds, depIds, roleIds, title, url.toString(), content,
						"", 0);
			}
		}
	}

	/**
	 * 生成UUID并写入响应
	 */
	public void getUUID() {
		try {
			// 生成uuid
			String uuid = UUID.randomUUID().toString();
			// 获取request,response对象
			MFacesContext context = MFacesContext.getCurrentInstance();
			HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getRequest();
			HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();
			// 设置response的编码方式
			response.setCharacterEncoding(request.getCharacterEncoding());
			// 设置响应内容格式
			uuid = new StringBuilder("{'result':'").append(uuid)
					.append("'}").toString();
			// The body written has the form {'result':'<uuid>'}, and closing the writer finishes
			// the response.
			PrintWriter out = response.getWriter();
			out.write(uuid);
			out.close();
		} catch (IOException e) {
			// Failures are only printed, and the response then carries no UUID.
			e.printStackTrace();
		} catch (MFFoundationException e) {
			e.printStackTrace();
		}
	}

}

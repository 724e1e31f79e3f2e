/*
 * Spring controller, scoped per request, whose public methods serve the message pages and AJAX
 * calls. Each method reads request parameters and hands lookup, status changes, deletion and
 * saving to the injected MessageService. It then either returns a view name or writes the response
 * body directly and returns null. The list and reply views build JSON-like text by hand, using
 * single-quoted keys and values. A few methods query DataService directly, passing string values
 * through escapeQuotes.
 */
package com.gallarel.client.foundation.message.action;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.client.foundation.message.service.MessageService;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 功能:消息显示
 */

@Controller("MessageAction")
@Scope("prototype")
public class MessagesAction extends BaseAction {

	@Resource
	private MessageService messageService;

    /**
     * Returns only the view name. The rows themselves come from the separate h5listMessage
     * request.
     */
    public String listMessage(){
    	return "h5MessageList";
    }
    /**
     * Pages by row offset. The reported page is start/pageSize+1, so offset 20 with limit 10 gives
     * page 3. The number parsing happens before the try block, so a non-numeric offset, page or
     * limit throws out of the method instead of being caught.
     */
    public String h5listMessage(){
    	int curPageNum = 1;
		int totalPageNum = 0;
		int pageSize = 10; //默认10
		int start=0;
		String offset=request.getParameter("offset");
		if(offset!=null&&!"".equals(offset)) start=Integer.parseInt(offset);
		String subjectValue = request.getParameter("subjectValue");
		String conditionType = request.getParameter("conditionType");
		String dataGridId = request.getParameter("dataGridId");
		String curPageNumStr = request.getParameter("brpageDataGrid001_page");
		String pageSizeStr = request.getParameter("limit");
		
		// A limit of "0" is treated as missing, which leaves the default page size of 10.
		if("0".equals(pageSizeStr)){
			pageSizeStr = null;
		}

		if (curPageNumStr != null && curPageNumStr.length() > 0)
			curPageNum = Integer.parseInt(curPageNumStr.trim());

		if (pageSizeStr != null && pageSizeStr.trim().length() > 0)
			pageSize = Integer.parseInt(pageSizeStr.trim());
		int page=start/pageSize+1;
		String dateSort = " createdDate desc ";
		// A non-blank sort filter from the data grid replaces the default newest-first order.
		String sortFilter = this.getDataGridSortFilter(dataGridId);
        if (sortFilter != null && sortFilter.trim().length() > 0)
            dateSort = sortFilter;
		
        String subjectLike=null;
		try {
			Page portalPage = null;
			// When a subject is given, the paged query runs even if pageSize is -1. Without a
			// subject, -1 selects queryAll, which loads every message without paging.
			if (subjectValue != null && !"".equals(subjectValue)) {
				subjectLike=("subjectValue LIKE'%" + subjectValue + "%'");
				portalPage = messageService.queryByPage(subjectValue,conditionType,dateSort, start, pageSize);
			} else {
				if (pageSize != -1) {
					portalPage = messageService.queryByPage(subjectValue,conditionType,dateSort, start, pageSize);
				} else {
					portalPage = messageService.queryAll(dateSort,conditionType);
				}
			}
			// An empty result is reported as page 1 of 1 instead of the page object's own numbers.
			if (portalPage.getTotalSize() == 0) {
				curPageNum = 1;
				totalPageNum = 1;
			} else {
				curPageNum = portalPage.getCurrentPageNumber();//当前页
				totalPageNum = portalPage.getTotalPageNumber();//总页数
			}
			// The page size is taken back from the page object, so it reflects what the service
			// applied.
			pageSize = portalPage.getPageSize();//每页记录数
			Long totalSize = portalPage.getTotalSize();//总记录数
			StringBuilder str = new StringBuilder();
			str.append("[");
			List<DataObject> messages = portalPage.getDataList();
			for (DataObject message : messages) {
				// The two branches differ only in the closing text. The entry equal to the list's
				// last element closes with '}', and every other entry closes with '},', which
				// gives comma-separated objects.
				if (message.equals(messages.get(messages.size() - 1))) {//遍历到最后一条
					str.append("{'messageId':'"+ message.getString("messageId"));
					str.append("',");
					str.append("'userId':'"+ message.getString("userId"));
					str.append("',");	
					String value = message.getString("subjectValue");
					// Single quotes are removed from the subject so it cannot end the
					// single-quoted value early.
					if(value != null)	value=value.replaceAll("'", "");
					str.append("'subjectValue':'"+value);
					str.append("',");
					str.append("'url':'");
					if (message.getString("urlValue") != null
							&& !message.getString("urlValue").isEmpty()) {
						str.append(message.getString("urlValue"));
					}
					str.append("',");
					// formatDate gives a date to the minute with Chinese year, month and day
					// markers, or an empty string when there is no date.
					str.append("'createdDate':'"+ formatDate(message.getDate("createdDate")));
					str.append("',");
					str.append("'isReaded':'" + message.getShort("isReaded"));
					str.append("'}");
				} else {
					str.append("{'messageId':'"+ message.getString("messageId"));
					str.append("',");
					str.append("'userId':'"+ message.getString("userId"));
					str.append("',");	
					String value = message.getString("subjectValue");
					if(value != null)	value=value.replaceAll("'", "");
					str.append("'subjectValue':'"+value);
					str.append("',");
					str.append("'url':'");
					if (message.getString("urlValue") != null
							&& !message.getString("urlValue").isEmpty()) {
						str.append(message.getString("urlValue"));
					}
					str.append("',");
					str.append("'createdDate':'"+ formatDate(message.getDate("createdDate")));
					str.append("',");
					str.append("'isReaded':'" + message.getShort("isReaded"));
					str.append("'},");
				}
			}
			str.append("]");
			this.response.setContentType("text/html;charset=utf-8");
			request.setCharacterEncoding("utf-8");
			PrintWriter out = this.response.getWriter();
			// The built text is parsed as a JSON array. If parsing fails, the exception goes to
			// the catch below and no body is written.
			JSONArray.fromObject(str.toString());
			//  将以上参数封装入json对象中  
	        JSONObject jsonObject = new JSONObject();  
	        // page is the value computed from the offset, total is the full match count, and rows
	        // holds the hand-built text as one value.
	        jsonObject.put("page", page);
	        jsonObject.put("total", totalSize);
	        jsonObject.put("rows", str.toString());
	        out.write(jsonObject.toString());
			out.close();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return null;
    }
    
    /**
	 * 功能：【 消息管理】点击刷新跳转到发送消息内容.
	 */
    public String sendMessageInfoRefreshTo(){
    	DataService dataService = (DataService) MFormContext.getService("DataService");
    	String uuid = request.getParameter("uuid");    	                                      
    	String fileName = null;
    	String downloadUrl = null;
    	// Loads the sent-message record by its uuid, then loads the Message rows whose
    	// DESPATCHER_ID is that same uuid, which hold the recipients' replies.
    	String hql1 = "FROM comprehensive.contactsmodule.MessageManagerBo where C_UUID ='"+escapeQuotes(uuid)+"'";
    	DataObject sentMessage = (DataObject) dataService.queryObject(hql1,null);
    	String content = sentMessage.getString("content");
    	String recipients = sentMessage.getString("recipients");
    	String title = sentMessage.getString("title");
    	String recipientsId = sentMessage.getString("recipientsId");
    	
    	//获取回复信息
    	String hql2 = "FROM com.gallarel.client.foundation.message.model.Message where DESPATCHER_ID='"+escapeQuotes(uuid)+"'";
    	List queryList = dataService.queryList(hql2, null);
    	//拼json
    	StringBuffer stringBuffer = new StringBuffer();
    	stringBuffer.append("[");
    	for (int i = 0; i < queryList.size(); i++) {
    		DataObject reply = (DataObject)queryList.get(i);
    		String replyContent = reply.getString("replyContent");
    		// Only replies with non-blank replyContent produce an entry. All other rows are
    		// skipped.
    		if(!(replyContent == null)  && !(replyContent.trim().equals(""))){
    			String replyEmoticon = reply.getString("replyEmoticon");
		    	String userId = reply.getString("userId");
		    	String userName = null;
		    	
		    	recipientsId.split(";");
		    
		    	//查询接收人名称
		    	String sqlUser = "select USER_NAME from mf_org_user where USER_ID = '"+escapeQuotes(userId)+"'";
		    	
		    	// Looks up the replying user's name with plain SQL. If there is no match, userName
		    	// stays null and the text null is written.
		    	List list = dataService.querySqlList(sqlUser, null, null);
		    	
		    	if(!list.isEmpty())
		    		userName = (String)list.get(0);
		    	
		    	// The buffer holds only "[" before the first entry, so the comma goes before every
		    	// entry except the first.
		    	if(stringBuffer.length() > 1){
		    		stringBuffer.append(",");
		    	}
		    	stringBuffer.append("{");
		    	stringBuffer.append("'replyContent':'");
		    	// A usable emoticon becomes an img tag placed before the reply text. Blank values
		    	// and the literal text undefined add nothing.
		    	if(!(replyEmoticon == null)  && !(replyEmoticon.trim().equals("")) && !replyEmoticon.equals("undefined")){
		    		stringBuffer.append("<img src="+replyEmoticon+">");
		    	}else{
		    		stringBuffer.append("");
		    	}
		    	stringBuffer.append(replyContent+"',");
		    	stringBuffer.append("'userName':'"+userName+"'");
		    	stringBuffer.append("}");
    		}
    	}
    	stringBuffer.append("]");
    	// These attributes feed the sendMessageInfo view. data holds the reply array text, and the
    	// other attributes come from the sent record.
    	request.setAttribute("data", stringBuffer.toString());
    	request.setAttribute("uuid", uuid);
    	request.setAttribute("recipients", recipients);
    	request.setAttribute("title", title);
    	request.setAttribute("content", content);
		return "sendMessageInfo"; 
    }
    
	/**
	 * 功能：显示消息详情，未读时标记为已读.
	 */
	public String infoMessage(){
		String messageId=request.getParameter("messageId");
		String flag=request.getParameter("flag");
		// An update runs only when isReaded is not already 1, so reopening a read message writes
		// nothing. flag is passed through to the view unchanged.
		DataObject dataObj=messageService.findMessageById(messageId);
		request.setAttribute("subjectValue", dataObj.getString("subjectValue"));
		request.setAttribute("contentValue", dataObj.getString("contentValue"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String createdDate=sdf.format(dataObj.getDate("createdDate"));
		request.setAttribute("createdDate", createdDate);
		request.setAttribute("flag", flag);
		if(dataObj.getShort("isReaded")!=(short)1)
			messageService.updateStatus(messageId);
		return "infoMessage";
	}
	
	/**
	 * 功能：更新消息状态为已读.
	 */
	public String updateMessageStatus(){
		String messageId=request.getParameter("messageId");
		// A missing or blank id is ignored. In both cases no body is written.
		if(messageId!=null&&messageId.trim().length()>0)
			messageService.updateStatus(messageId);
		return null;
	}
	
	/**
	 * 功能：根据messageId删除消息.
	 */
	public String deleteMessage() {
		String data = "{'result':true}";
		String messageIds = request.getParameter("messageIds");
		// Ids arrive comma-separated. The result is true only when the returned count equals the
		// number of ids. For example, "a,b,c" with 2 deleted gives {'result':false}.
		String[] messageIdArr = messageIds.split(",");
		int flag = messageService.deleteMessage(messageIdArr);
		PrintWriter out = null;
		try {
			out = this.response.getWriter();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (flag == messageIdArr.length) {
			out.write(data);
		} else {
			data = "{'result':false}";
			out.write(data);
		}
		out.close();
		return null;
	}
	/**
	 * 功能：查询未提醒的消息.
	 */
	public String queryMessage(){
		List subjectValue=messageService.queryUnRemindMsgs();

		this.response.setContentType("text/html;charset=utf-8");
		StringBuilder data=new StringBuilder();
		try {
			// The try block exists because setCharacterEncoding declares
			// UnsupportedEncodingException. The output built so far is still written afterwards.
			request.setCharacterEncoding("utf-8");
			data.append("{'result':'");
			int idx = 0;
			for(Object subject:subjectValue){
				data.append(subject.toString());
				// idx counts the items already appended, so a comma goes between items but not
				// after the last. For subjects x and y the body is {'result':'x,y'}.
				if (++idx < subjectValue.size())
					data.append(",");
			}
			data.append("'}");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			PrintWriter out = this.response.getWriter();
			out.write(data.toString());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 功能：查询未读消息的标题.
	 */
	public String queryUnreadMessage(){
		List subjectValue=messageService.queryUnReadMsgs();
		this.response.setContentType("text/html;charset=utf-8");
		StringBuilder data=new StringBuilder();
		try {
			request.setCharacterEncoding("utf-8");
			data.append("{'result':'");
			int idx = 0;
			for(Object subject:subjectValue){
				// Single quotes, carriage returns and line feeds are stripped so that a subject
				// cannot break the single-quoted value. For example, a'b followed by a newline
				// becomes ab.
				subject=subject.toString().replace("'", "");
				subject=subject.toString().replace("\r", "");
				subject=subject.toString().replace("\n", "");
				data.append(subject.toString());
				if (++idx < subjectValue.size())
					data.append(",");
			}
			data.append("'}");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			PrintWriter out = this.response.getWriter();
			out.write(data.toString());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 功能：返回未读消息的数量.
	 */
	public String queryUnreadCount(){
		// The count is written as bare number text, with no JSON wrapper.
		int count=messageService.queryUnReadCount();
		this.response.setContentType("text/html;charset=utf-8");
		StringBuilder data=new StringBuilder();
		try {
			request.setCharacterEncoding("utf-8");
			data.append(count);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			PrintWriter out = this.response.getWriter();
			out.write(data.toString());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 功能：根据任务id查询状态.
	 */
	public String getByTaskId(){
		String taskId=request.getParameter("taskId");
		String status = messageService.getStatusByTaskId(taskId);
		StringBuilder data=new StringBuilder();
		try {
			request.setCharacterEncoding("utf-8");
			// The status is written as-is. A null status appends the text null.
			data.append(status);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			PrintWriter out = this.response.getWriter();
			out.write(data.toString());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	public String changeToRemind(){
		messageService.changeToRemind();
		return null;
	}
	public String addMessage(){
		return "addMessage";
	}
	public String saveMessage(){
		// Builds a message addressed to the current user, with that user as sender name. The read
		// and remind flags are set as short 0, and createdDate is the time of the call. URL,
		// reference and type are not set here.
		DataObject dataObj=CommonServiceHelper.createDataObject("com.gallarel.client.foundation.message.model.Message");
		String subjectValue=request.getParameter("subjectValue");
		String contentValue=request.getParameter("contentValue");
		short isReaded=0;
		short isRemind=0;
		Date createdDate=new Date();
		MFUser mfUser = CommonServiceHelper.getUser();
		dataObj.set("subjectValue", subjectValue);
		dataObj.set("contentValue", contentValue);
		dataObj.set("isReaded", isReaded);
		dataObj.set("isRemind", isRemind);
		dataObj.set("createdDate", createdDate);
		dataObj.set("userName", mfUser.getUserName());
		dataObj.set("userId", mfUser.getUserId());
		messageService.saveMessage(dataObj);
		return "saveMessage";
	}
	private String formatDate(Date value) {
		String valueStr = "";

		// A null date returns an empty string. Otherwise a date becomes, for example, 2020年01月05日
		// 09时30分.
		if (value != null && value.toString().trim().length() != 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分");
			valueStr = sdf.format(value);
		}
		return valueStr;
	}
	
	public void updateAllReaded(){
		// Delegates entirely to the service. Nothing is written to the response.
		messageService.updateAllReaded();
	}
	
	public MessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
	}

	// 转义查询字符串中的单引号
	private static String escapeQuotes(String value) {
		// Same escaping as in MessageHelper: backslashes are doubled first, then each single quote
		// is doubled, and null stays null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
}

/*
 * Collects the fields of one workflow request as mutable state and turns them into an
 * AsyncServiceRequest through toServiceRequst. Callers fill the fields through the setters in any
 * order and then convert. Module, service and session id are copied as they are. A non-blank user
 * id is wrapped in a BasicMFUser. Each optional field that is neither null nor whitespace-only
 * becomes a named input parameter, and the other fields are left out of the result.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.service.async.AsyncServiceRequest;

public class MFRequest {

	/**
	 * 实例ID
	 */
	private String id;
	/**
	 * 请求流程的用户ID
	 */
	private String userId;
	/**
	 * 服务模块名称
	 */
	private String module;
	/**
	 * 服务名称
	 */
	private String service;
	/**
	 * 活动实例ID
	 */
	private String aiid;
	/**
	 * 请求流程的用户sessionid
	 */
	private String sessionid;
	/**
	 * 请求中包含的参数信息
	 */
	private String parameters;
	/**
	 * 请求的运行状态
	 */
	private int status;
	/**
	 * 请求提交时间
	 */
	private String timestamp;

	/**
	 * 发送消息次数
	 */
	private int msgCount;
	/**
	 * 流转用户
	 */
	private PotentialOwners aceMembers;

	/**
	 * 流转目的网点ID
	 */
	private String transitionTid;

	/**
	 * 后继网点ID
	 */
	private String followingTid;
	/**
	 * 流转用户标志：true：流转指定办理人员，false：按主管路线流转
	 */
	private String isAssignOldExecutor;

	/**
	 * 流程过程变迁ID
	 */
	private String transitionId;
	/**
	 * 流程过程变迁ExecutionType
	 */
	private String executionType;

	//******加减签****@@
	// 是否立即执行 1：立即执行     0：延迟执行
	private String isImmediately;
	//消息内容
	private String content;
	//消息标题
	private String title;
	//是否发送邮件 1：发送邮件  0:不发送
	private String isSendEmail;
	//是否发送短信 1：发送短信  0：不发送
	private String isSendSMS;
	//是否发送消息提醒 1：发送提醒 0：不发送
	private String isTimeOut;
	/**
	 * These two have no comment of their own; toServiceRequst passes them on under the keys
	 * "Calendar" and "StartTime", whose first letters are capitals, unlike the other parameter
	 * keys.
	 */
	private String calendar;
	private String startTime;
	
	//******加减签***@@
	
	/**
	 * 获取流程过程变迁ID
	 */
	public String getTransitionId() {
		return this.transitionId;
	}
	/**
	 * 获取流程过程变迁ExecutionType
	 */
	public String getExecutionType() {
		return this.executionType;
	}
	
	/**
	 * 设置流程过程变迁ID
	 */
	public void setTransitionId(String transitionId) {
		this.transitionId = transitionId;
	}
	/**
	 * 设置流程过程变迁ExecutionType
	 */
	public void setExecutionType(String executionType) {
		this.executionType = executionType;
	}
	
	/**
	 * 获取流转目的网点ID
	 */
	public String getTransitionTid() {
		return this.transitionTid;
	}
	
	/**
	 * 设置流转目的网点ID
	 */
	public void setTransitionTid(String transitionTid) {
		this.transitionTid = transitionTid;
	}
	
	/**
	 * 获取后继网点ID
	 */
	public String getFollowingTid() {
		return this.followingTid;
	}

	/**
	 * 设置后继网点ID
	 */
	public void setFollowingTid(String followingTid) {
		this.followingTid = followingTid;
	}
	
	/**
	 * 获取流转用户标志：true：流转指定办理人员，false：按主管路线流转
	 */
	public String getAssignOldExecutorFlag() {
		// The flag is kept as text, not as a boolean, and toServiceRequst forwards it unparsed
		// under "isAssignOldExecutor", so the receiver decides how "true"/"false" are read.
		return this.isAssignOldExecutor;
	}
	
	/**
	 * 设置流转用户标志 true：流转指定办理人员，false：按主管路线流转 
	 */
	public void setAssignOldExecutorFlag(String isAssignOldExecutor) {
		this.isAssignOldExecutor = isAssignOldExecutor;
	}
	
	/**
	 * 获取实例ID
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * 获取请求流程的用户ID
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * 获取服务模块名称
	 */
	public String getModule() {
		return this.module;
	}

	/**
	 * 获取服务名称
	 */
	public String getService() {
		return this.service;
	}
	
	/**
	 * 获取活动实例ID
	 */
	public String getAIID() {
		// Forwarded by toServiceRequst as input parameter "aiid" when not blank.
		return this.aiid;
	}
	
	/**
	 * 获取请求流程的用户sessionid
	 */
	public String getSessionID() {
		// Reads the same field as getSessionid below, so both accessor pairs see and change one
		// value.
		return this.sessionid;
	}

	/**
	 * 获取请求中包含的参数信息
	 */
	public String getParameters() {
		return this.parameters;
	}

	/**
	 * 获取请求的运行状态
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * 获取请求提交时间
	 */
	public String getTimestamp() {
		return this.timestamp;
	}

	/**
	 * 设置实例ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 设置请求流程的用户ID
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * 设置服务模块名称
	 */
	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * 设置服务名称
	 */
	public void setService(String service) {
		this.service = service;
	}
	
	/**
	 * 设置活动实例ID
	 */
	public void setAIID(String aiid) {
		this.aiid = aiid;
	}
	
	
	/**
	 * 设置请求流程的用户sessionid
	 */
	public void setSessionID(String sessionid) {
		this.sessionid = sessionid;
	}

	/**
	 * 设置请求中包含的参数信息
	 */
	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	/**
	 * 设置请求的运行状态
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 设置请求提交时间
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * 设置消息发送次数 
	 */
	public void setMsgSendCount(int msgCount){
		// Writes the same field as setMsgCount; toServiceRequst copies it only when it is above
		// zero.
		this.msgCount = msgCount;
	}
	/**
	 * 获取消息发送次数 
	 */
	public int getMsgSendCount(){
		return this.msgCount;
	}
	
	/**
	 * The PotentialOwners object is kept by reference and handed on as input parameter
	 * "performers".
	 */
	public void setACEMembers(PotentialOwners members){
		this.aceMembers = members;
	}

	public PotentialOwners getACEMembers(){
		return this.aceMembers;
	}
	
	/**
	 * 转换为服务请求参数对象<code>AsyncServiceRequest</code>
	 */
	public AsyncServiceRequest toServiceRequst() {
		// Each call builds a new AsyncServiceRequest from the current field values, so later
		// changes to this request do not alter one already returned.
		AsyncServiceRequest service = new AsyncServiceRequest();
		service.setModule(this.getModule());
		service.setService(this.getService());
		service.setSessionId(this.getSessionID());
		// Only positive counts are copied; with 0 or a negative count the new request keeps
		// whatever count it starts with.
		if(this.getMsgSendCount()>0){//get msg send count
			service.setMsgSendCount(this.getMsgSendCount());
		}
		
		// A user id of only spaces, for example "  ", trims to length 0 and sets no user;
		// otherwise a BasicMFUser carrying only the user id is attached.
		if(this.getUserId() != null && this.getUserId().trim().length()>0){
			BasicMFUser user = new BasicMFUser();
			user.setUserId(this.getUserId());
			service.setWFUser(user);
		}

		// If any setInputParameter call below throws, the whole conversion returns null and the
		// parameters set so far are discarded, so callers must check for null.
		try {
			// Each optional field follows one pattern: null or whitespace-only values are skipped,
			// and otherwise the untrimmed value is passed, so " 42 " arrives with its spaces.
			if(this.getAIID() != null && this.getAIID().trim().length()>0)
				service.setInputParameter("aiid", this.getAIID());
			
			// Unlike the string fields, the members object is tested only for null; an empty one
			// is still passed on.
			if(this.getACEMembers() != null)
				service.setInputParameter("performers", this.getACEMembers());
			
			if(this.getTransitionTid()!= null && this.getTransitionTid().trim().length()>0)
				service.setInputParameter("transitionTid", this.getTransitionTid());
			
			if(this.getFollowingTid()!= null && this.getFollowingTid().trim().length()>0)
				service.setInputParameter("followingTid", this.getFollowingTid());
			
			if(this.getAssignOldExecutorFlag()!= null && this.getAssignOldExecutorFlag().trim().length()>0)
				service.setInputParameter("isAssignOldExecutor", this.getAssignOldExecutorFlag());
			
			if(this.getTransitionId()!= null && this.getTransitionId().trim().length()>0)
				service.setInputParameter("transitionId", this.getTransitionId());
			
			if(this.getExecutionType()!= null && this.getExecutionType().trim().length()>0)
				service.setInputParameter("executionType", this.getExecutionType());
			
			
			//******加减签****@@
			// 是否立即执行 1：立即执行     0：延迟执行
			if(this.getIsImmediately()!= null && this.getIsImmediately().trim().length()>0)
				service.setInputParameter("isImmediately", this.getIsImmediately());
			//消息内容
			if(this.getContent()!= null && this.getContent().trim().length()>0)
				service.setInputParameter("content", this.getContent());
			//消息标题
			if(this.getTitle()!= null && this.getTitle().trim().length()>0)
				service.setInputParameter("title", this.getTitle());
			//是否发送邮件 1：发送邮件  0:不发送
			if(this.getIsSendEmail()!= null && this.getIsSendEmail().trim().length()>0)
				service.setInputParameter("isSendEmail", this.getIsSendEmail());
			//是否发送短信 1：发送短信  0：不发送
			if(this.getIsSendSMS()!= null && this.getIsSendSMS().trim().length()>0)
				service.setInputParameter("isSendSMS", this.getIsSendSMS());
			//是否发送消息提醒 1：发送提醒 0：不发送
			if(this.getIsTimeOut()!= null && this.getIsTimeOut().trim().length()>0)
				service.setInputParameter("isTimeOut", this.getIsTimeOut());
			
			if(this.getCalendar()!= null && this.getCalendar().trim().length()>0)
				service.setInputParameter("Calendar", this.getCalendar());
			
			if(this.getStartTime()!= null && this.getStartTime().trim().length()>0)
				service.setInputParameter("StartTime", this.getStartTime());
			
			//******加减签****@@
		}catch (Exception ee){
			// A failed conversion yields null, not a partly filled request.
			return null;
		}
		
		return service;
	}
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getIsImmediately() {
		return isImmediately;
	}
	public void setIsImmediately(String isImmediately) {
		this.isImmediately = isImmediately;
	}
	public String getIsSendEmail() {
		return isSendEmail;
	}
	public void setIsSendEmail(String isSendEmail) {
		this.isSendEmail = isSendEmail;
	}
	public String getIsSendSMS() {
		return isSendSMS;
	}
	public void setIsSendSMS(String isSendSMS) {
		this.isSendSMS = isSendSMS;
	}
	public String getIsTimeOut() {
		return isTimeOut;
	}
	public void setIsTimeOut(String isTimeOut) {
		this.isTimeOut = isTimeOut;
	}
	/**
	 * Reads the same field as getMsgSendCount.
	 */
	public int getMsgCount() {
		return msgCount;
	}
	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}
	public String getSessionid() {
		return sessionid;
	}
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCalendar() {
		return calendar;
	}
	public void setCalendar(String calendar) {
		this.calendar = calendar;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	
}

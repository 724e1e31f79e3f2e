/*
 * Holds the scheduled notification settings for one dashboard: whether the timer runs, its
 * frequency and start settings, the notification text and targets, and the channels to notify on.
 * The channel flags are not stored separately. Each of the four getIs...Notification methods
 * searches notifyMode for a code followed by a semicolon. So a mode of "1;4;" reports email and
 * message as enabled and SMS and RTX as disabled. isUsed turns the integer flag into a boolean,
 * while getIsUsed and setIsUsed expose the raw integer.
 */
package com.gallarel.engine.statistics.model;

import com.gallarel.api.scheduler.DurationUnitType;

import java.sql.Timestamp;
import java.util.List;

public class DashboardTimer {
	
	private int isUsed;//是否启动定时器 0:不启动，1启动
	private DurationUnitType durationUnitType;//频率单位
	private int durationValue;//频率值
	private DurationUnitType startUnitType;//启动单位
	private String startValue;//启动值
	
	private String notifyMode;//通知模式
	private String notifyTitle;//通知标题
	private String notifyContent;//通知内容
	private String dashboardId;//仪表盘ID
	private String timerId;//定时器ID
	/**
	 * Raw List with no element type fixed here; the setter keeps the given list object and the
	 * getter returns that same object.
	 */
	private List notifyTargets;
	private Timestamp createdDate;//创建时间
	
	/**
	 * Each code carries its trailing semicolon so notifyMode is matched as a list of separated
	 * entries, e.g. "2;" is found in "1;2;".
	 */
	private final String notifyType_email = "1;";
	private final String notifyType_sms = "2;";
	private final String notifyType_rtx = "3;";
	private final String notifyType_message = "4;";
	
	public boolean getIsEmailNotification(){
		// A null, empty or whitespace-only mode means no channel, so all four checks return false
		// without calling contains.
		if(notifyMode!=null&& notifyMode.trim().length()>0){
		    return notifyMode.contains(notifyType_email);
		}
		return false;
	}
	/**
	 * Same rule as the email check, searching for "2;" instead.
	 */
	public boolean getIsSMSNotification(){
		if(notifyMode!=null&& notifyMode.trim().length()>0){
		  return notifyMode.contains(notifyType_sms);
		}
		return false;
	}
	public boolean getIsRTXNotification(){
		if(notifyMode!=null&& notifyMode.trim().length()>0){
		  return notifyMode.contains(notifyType_rtx); 
		}
		return false;
	}
	public boolean getIsMessageNotification(){
		if(notifyMode!=null&& notifyMode.trim().length()>0){
		  return notifyMode.contains(notifyType_message); 
		}
		return false;
	}
	
	/**
	 * Only the value 1 counts as started; 0, a negative number or any other value gives false.
	 */
	public boolean isUsed() {
		if(isUsed==1)
			return true;
		return false;
	}
	
	/**
	 * @return isUsed
	 */
	public int getIsUsed() {
		return isUsed;
	}

	/**
	 *            isUsed要设置的
	 */
	public void setIsUsed(int isUsed) {
		this.isUsed = isUsed;
	}

	/**
	 * @return durationUnitType
	 */
	public DurationUnitType getDurationUnitType() {
		return durationUnitType;
	}

	/**
	 *            durationUnitType要设置的
	 */
	public void setDurationUnitType(DurationUnitType durationUnitType) {
		this.durationUnitType = durationUnitType;
	}

	/**
	 * @return durationValue
	 */
	public int getDurationValue() {
		return durationValue;
	}

	/**
	 *            durationValue要设置的
	 */
	public void setDurationValue(int durationValue) {
		this.durationValue = durationValue;
	}

	/**
	 * @return startUnitType
	 */
	public DurationUnitType getStartUnitType() {
		return startUnitType;
	}

	/**
	 *            startUnitType要设置的
	 */
	public void setStartUnitType(DurationUnitType startUnitType) {
		this.startUnitType = startUnitType;
	}

	/**
	 * @return startValue
	 */
	public String getStartValue() {
		return startValue;
	}

	/**
	 *            startValue要设置的
	 */
	public void setStartValue(String startValue) {
		this.startValue = startValue;
	}

	/**
	 * @return notifyMode
	 */
	public String getNotifyMode() {
		return notifyMode;
	}

	/**
	 *            notifyMode要设置的
	 */
	public void setNotifyMode(String notifyMode) {
		this.notifyMode = notifyMode;
	}

	/**
	 * @return notifyTitle
	 */
	public String getNotifyTitle() {
		return notifyTitle;
	}

	/**
	 *            notifyTitle要设置的
	 */
	public void setNotifyTitle(String notifyTitle) {
		this.notifyTitle = notifyTitle;
	}

	/**
	 * @return notifyContent
	 */
	public String getNotifyContent() {
		return notifyContent;
	}

	/**
	 *            notifyContent要设置的
	 */
	public void setNotifyContent(String notifyContent) {
		this.notifyContent = notifyContent;
	}

	/**
	 * @return dashboardId
	 */
	public String getDashboardId() {
		return dashboardId;
	}

	/**
	 *            dashboardId要设置的
	 */
	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}

	/**
	 * @return timerId
	 */
	public String getTimerId() {
		return timerId;
	}

	/**
	 *            timerId要设置的
	 */
	public void setTimerId(String timerId) {
		this.timerId = timerId;
	}


	/**
	 * @return notifyTargets
	 */
	public List getNotifyTargets() {
		return notifyTargets;
	}

	/**
	 *            notifyTargets要设置的
	 */
	public void setNotifyTargets(List notifyTargets) {
		this.notifyTargets = notifyTargets;
	}

	/**
	 * @return createdDate
	 */
	public Timestamp getCreatedDate() {
		return createdDate;
	}

	/**
	 *            createdDate要设置的
	 */
	public void setCreatedDate(Timestamp createdDate) {
		this.createdDate = createdDate;
	}
}

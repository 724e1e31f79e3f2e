package com.gallarel.client.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form bean holding the search fields for process instances. Each getter/setter pair
 * defines a bean property, and Struts fills it from the request parameter with exactly that name,
 * underscores included. Renaming one method of a pair stops that parameter from binding.
 */
public final class SearchProcessInsesForm extends ActionForm {

	// for ProcessIns
	private String piid;
	private String processName;
	private String description;
	/**
	 * Number fields here and below are int, so they read 0 when their parameter is absent. Under
	 * the default Struts converters an empty or non-numeric value also binds as 0. Code reading
	 * these fields cannot tell "not given" from a real 0.
	 */
	private int status;
	private String creator;
	private String starter;
	/**
	 * anyPriority is a String kept beside the int bounds that follow. Nothing in this class
	 * interprets it or ties it to them.
	 */
	private String anyPriority;
	/**
	 * priority_from and priority_to are bound independently. Nothing here requires priority_from
	 * <= priority_to, so a range such as 5 to 2 reaches the action unchanged.
	 */
	private int priority_from;
	private int priority_to;
	/**
	 * String fields keep the text exactly as sent. A field present but left blank arrives as an
	 * empty string, while one that is never sent stays null. Nothing in this class trims or checks
	 * them.
	 */
	private String parentProcessName;
	private String topProcessName;

	// for createdt
	private int createdt;
	/**
	 * Each date group holds an "after" bound and a "before" bound, each split into month, day,
	 * year, hour and minute. Month, day, hour and minute are Strings, so a blank one stays
	 * distinguishable from a given value. The year is an int and reads 0 when blank. For example,
	 * after month "3", day "" and year 0 arrive exactly as those three values, with no date
	 * assembled here.
	 */
	private String createdt_after_month;
	private String createdt_after_day;
	private int createdt_after_year;
	private String createdt_after_hour;
	private String createdt_after_min;
	private String createdt_before_month;
	private String createdt_before_day;
	private int createdt_before_year;
	private String createdt_before_hour;
	private String createdt_before_min;
	
	// for startdt
	private int startdt;
	/**
	 * Same layout as the createdt group: Strings for month, day, hour and minute, int for the
	 * year.
	 */
	private String startdt_after_month;
	private String startdt_after_day;
	private int startdt_after_year;
	private String startdt_after_hour;
	private String startdt_after_min;
	private String startdt_before_month;
	private String startdt_before_day;
	private int startdt_before_year;
	private String startdt_before_hour;
	private String startdt_before_min;
	
	// for lastmddt
	private int lastmddt;
	/**
	 * Same layout as the createdt group: Strings for month, day, hour and minute, int for the
	 * year.
	 */
	private String lastmddt_after_month;
	private String lastmddt_after_day;
	private int lastmddt_after_year;
	private String lastmddt_after_hour;
	private String lastmddt_after_min;
	private String lastmddt_before_month;
	private String lastmddt_before_day;
	private int lastmddt_before_year;
	private String lastmddt_before_hour;
	private String lastmddt_before_min;
	
	// for completedt
	private int completedt;
	/**
	 * Same layout as the createdt group: Strings for month, day, hour and minute, int for the
	 * year.
	 */
	private String completedt_after_month;
	private String completedt_after_day;
	private int completedt_after_year;
	private String completedt_after_hour;
	private String completedt_after_min;
	private String completedt_before_month;
	private String completedt_before_day;
	private int completedt_before_year;
	private String completedt_before_hour;
	private String completedt_before_min;

	/**
	 * Clears nothing. Struts calls reset before populating, and populating only sets properties
	 * whose parameters are in the request. Any field missing from a request therefore keeps the
	 * value left on this instance by an earlier one.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {

	}

	/**
	 * Always returns an empty ActionErrors, which Struts treats as passing. Every submission
	 * reaches the action with the values as bound, with no checks on ranges, dates or required
	 * fields.
	 */
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();

		return errors;

	}

	/**
	 * @return Returns the completedt.
	 */
	public int getCompletedt() {
		return completedt;
	}
	/**
	 * @return Returns the completedt_after_day.
	 */
	public String getCompletedt_after_day() {
		return completedt_after_day;
	}
	/**
	 * @return Returns the completedt_after_hour.
	 */
	public String getCompletedt_after_hour() {
		return completedt_after_hour;
	}
	/**
	 * @return Returns the completedt_after_min.
	 */
	public String getCompletedt_after_min() {
		return completedt_after_min;
	}
	/**
	 * @return Returns the completedt_after_month.
	 */
	public String getCompletedt_after_month() {
		return completedt_after_month;
	}
	/**
	 * @return Returns the completedt_after_year.
	 */
	public int getCompletedt_after_year() {
		return completedt_after_year;
	}
	/**
	 * @return Returns the createdt.
	 */
	public int getCreatedt() {
		return createdt;
	}
	/**
	 * @return Returns the createdt_after_day.
	 */
	public String getCreatedt_after_day() {
		return createdt_after_day;
	}
	/**
	 * @return Returns the createdt_after_hour.
	 */
	public String getCreatedt_after_hour() {
		return createdt_after_hour;
	}
	/**
	 * @return Returns the createdt_after_min.
	 */
	public String getCreatedt_after_min() {
		return createdt_after_min;
	}
	/**
	 * @return Returns the createdt_after_month.
	 */
	public String getCreatedt_after_month() {
		return createdt_after_month;
	}
	/**
	 * @return Returns the createdt_after_year.
	 */
	public int getCreatedt_after_year() {
		return createdt_after_year;
	}
	/**
	 * @return Returns the creator.
	 */
	public String getCreator() {
		return creator;
	}
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @return Returns the lastmddt.
	 */
	public int getLastmddt() {
		return lastmddt;
	}
	/**
	 * @return Returns the lastmddt_after_day.
	 */
	public String getLastmddt_after_day() {
		return lastmddt_after_day;
	}
	/**
	 * @return Returns the lastmddt_after_hour.
	 */
	public String getLastmddt_after_hour() {
		return lastmddt_after_hour;
	}
	/**
	 * @return Returns the lastmddt_after_min.
	 */
	public String getLastmddt_after_min() {
		return lastmddt_after_min;
	}
	/**
	 * @return Returns the lastmddt_after_month.
	 */
	public String getLastmddt_after_month() {
		return lastmddt_after_month;
	}
	/**
	 * @return Returns the lastmddt_after_year.
	 */
	public int getLastmddt_after_year() {
		return lastmddt_after_year;
	}
	/**
	 * @return Returns the parentProcessName.
	 */
	public String getParentProcessName() {
		return parentProcessName;
	}
	/**
	 * @return Returns the priority_from.
	 */
	public int getPriority_from() {
		return priority_from;
	}
	/**
	 * @return Returns the priority_to.
	 */
	public int getPriority_to() {
		return priority_to;
	}
	/**
	 * @return Returns the processName.
	 */
	public String getProcessName() {
		return processName;
	}
	/**
	 * @return Returns the startdt.
	 */
	public int getStartdt() {
		return startdt;
	}
	/**
	 * @return Returns the startdt_after_day.
	 */
	public String getStartdt_after_day() {
		return startdt_after_day;
	}
	/**
	 * @return Returns the startdt_after_hour.
	 */
	public String getStartdt_after_hour() {
		return startdt_after_hour;
	}
	/**
	 * @return Returns the startdt_after_min.
	 */
	public String getStartdt_after_min() {
		return startdt_after_min;
	}
	/**
	 * @return Returns the startdt_after_month.
	 */
	public String getStartdt_after_month() {
		return startdt_after_month;
	}
	/**
	 * @return Returns the startdt_after_year.
	 */
	public int getStartdt_after_year() {
		return startdt_after_year;
	}
	/**
	 * @return Returns the status.
	 */
	public int getStatus() {
		return status;
	}
	/**
	 * @param completedt The completedt to set.
	 */
	public void setCompletedt(int completedt) {
		this.completedt = completedt;
	}
	/**
	 * @param completedt_after_day The completedt_after_day to set.
	 */
	public void setCompletedt_after_day(String completedt_after_day) {
		this.completedt_after_day = completedt_after_day;
	}
	/**
	 * @param completedt_after_hour The completedt_after_hour to set.
	 */
	public void setCompletedt_after_hour(String completedt_after_hour) {
		this.completedt_after_hour = completedt_after_hour;
	}
	/**
	 * @param completedt_after_min The completedt_after_min to set.
	 */
	public void setCompletedt_after_min(String completedt_after_min) {
		this.completedt_after_min = completedt_after_min;
	}
	/**
	 * @param completedt_after_month The completedt_after_month to set.
	 */
	public void setCompletedt_after_month(String completedt_after_month) {
		this.completedt_after_month = completedt_after_month;
	}
	/**
	 * @param completedt_after_year The completedt_after_year to set.
	 */
	public void setCompletedt_after_year(int completedt_after_year) {
		// The parameter type must stay int to match getCompletedt_after_year. JavaBeans
		// introspection pairs a getter and setter only when their types agree. Changing one side
		// alone leaves the property read-only, so its parameter no longer binds. The same holds
		// for every year pair in this class.
		this.completedt_after_year = completedt_after_year;
	}
	/**
	 * @param createdt The createdt to set.
	 */
	public void setCreatedt(int createdt) {
		this.createdt = createdt;
	}
	/**
	 * @param createdt_after_day The createdt_after_day to set.
	 */
	public void setCreatedt_after_day(String createdt_after_day) {
		this.createdt_after_day = createdt_after_day;
	}
	/**
	 * @param createdt_after_hour The createdt_after_hour to set.
	 */
	public void setCreatedt_after_hour(String createdt_after_hour) {
		this.createdt_after_hour = createdt_after_hour;
	}
	/**
	 * @param createdt_after_min The createdt_after_min to set.
	 */
	public void setCreatedt_after_min(String createdt_after_min) {
		this.createdt_after_min = createdt_after_min;
	}
	/**
	 * @param createdt_after_month The createdt_after_month to set.
	 */
	public void setCreatedt_after_month(String createdt_after_month) {
		this.createdt_after_month = createdt_after_month;
	}
	/**
	 * @param createdt_after_year The createdt_after_year to set.
	 */
	public void setCreatedt_after_year(int createdt_after_year) {
		this.createdt_after_year = createdt_after_year;
	}
	/**
	 * @param creator The creator to set.
	 */
	public void setCreator(String creator) {
		this.creator = creator;
	}
	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @param lastmddt The lastmddt to set.
	 */
	public void setLastmddt(int lastmddt) {
		this.lastmddt = lastmddt;
	}
	/**
	 * @param lastmddt_after_day The lastmddt_after_day to set.
	 */
	public void setLastmddt_after_day(String lastmddt_after_day) {
		this.lastmddt_after_day = lastmddt_after_day;
	}
	/**
	 * @param lastmddt_after_hour The lastmddt_after_hour to set.
	 */
	public void setLastmddt_after_hour(String lastmddt_after_hour) {
		this.lastmddt_after_hour = lastmddt_after_hour;
	}
	/**
	 * @param lastmddt_after_min The lastmddt_after_min to set.
	 */
	public void setLastmddt_after_min(String lastmddt_after_min) {
		this.lastmddt_after_min = lastmddt_after_min;
	}
	/**
	 * @param lastmddt_after_month The lastmddt_after_month to set.
	 */
	public void setLastmddt_after_month(String lastmddt_after_month) {
		this.lastmddt_after_month = lastmddt_after_month;
	}
	/**
	 * @param lastmddt_after_year The lastmddt_after_year to set.
	 */
	public void setLastmddt_after_year(int lastmddt_after_year) {
		this.lastmddt_after_year = lastmddt_after_year;
	}
	/**
	 * @param parentProcessName The parentProcessName to set.
	 */
	public void setParentProcessName(String parentProcessName) {
		this.parentProcessName = parentProcessName;
	}
	/**
	 * @param priority_from The priority_from to set.
	 */
	public void setPriority_from(int priority_from) {
		this.priority_from = priority_from;
	}
	/**
	 * @param priority_to The priority_to to set.
	 */
	public void setPriority_to(int priority_to) {
		this.priority_to = priority_to;
	}
	/**
	 * @param processName The processName to set.
	 */
	public void setProcessName(String processName) {
		this.processName = processName;
	}
	/**
	 * @param startdt The startdt to set.
	 */
	public void setStartdt(int startdt) {
		this.startdt = startdt;
	}
	/**
	 * @param startdt_after_day The startdt_after_day to set.
	 */
	public void setStartdt_after_day(String startdt_after_day) {
		this.startdt_after_day = startdt_after_day;
	}
	/**
	 * @param startdt_after_hour The startdt_after_hour to set.
	 */
	public void setStartdt_after_hour(String startdt_after_hour) {
		this.startdt_after_hour = startdt_after_hour;
	}
	/**
	 * @param startdt_after_min The startdt_after_min to set.
	 */
	public void setStartdt_after_min(String startdt_after_min) {
		this.startdt_after_min = startdt_after_min;
	}
	/**
	 * @param startdt_after_month The startdt_after_month to set.
	 */
	public void setStartdt_after_month(String startdt_after_month) {
		this.startdt_after_month = startdt_after_month;
	}
	/**
	 * @param startdt_after_year The startdt_after_year to set.
	 */
	public void setStartdt_after_year(int startdt_after_year) {
		this.startdt_after_year = startdt_after_year;
	}
	/**
	 * @param status The status to set.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * @return Returns the topProcessName.
	 */
	public String getTopProcessName() {
		return topProcessName;
	}
	/**
	 * @param topProcessName The topProcessName to set.
	 */
	public void setTopProcessName(String topProcessName) {
		this.topProcessName = topProcessName;
	}
	/**
	 * @return Returns the starter.
	 */
	public String getStarter() {
		return starter;
	}
	/**
	 * @param starter The starter to set.
	 */
	public void setStarter(String starter) {
		this.starter = starter;
	}
	/**
	 * @return Returns the anyPriority.
	 */
	public String getAnyPriority() {
		return anyPriority;
	}
	/**
	 * @param anyPriority The anyPriority to set.
	 */
	public void setAnyPriority(String anyPriority) {
		this.anyPriority = anyPriority;
	}
	/**
	 * @return Returns the completedt_before_day.
	 */
	public String getCompletedt_before_day() {
		return completedt_before_day;
	}
	/**
	 * @return Returns the completedt_before_hour.
	 */
	public String getCompletedt_before_hour() {
		return completedt_before_hour;
	}
	/**
	 * @return Returns the completedt_before_min.
	 */
	public String getCompletedt_before_min() {
		return completedt_before_min;
	}
	/**
	 * @return Returns the completedt_before_month.
	 */
	public String getCompletedt_before_month() {
		return completedt_before_month;
	}
	/**
	 * @return Returns the completedt_before_year.
	 */
	public int getCompletedt_before_year() {
		return completedt_before_year;
	}
	/**
	 * @return Returns the createdt_before_day.
	 */
	public String getCreatedt_before_day() {
		return createdt_before_day;
	}
	/**
	 * @return Returns the createdt_before_hour.
	 */
	public String getCreatedt_before_hour() {
		return createdt_before_hour;
	}
	/**
	 * @return Returns the createdt_before_min.
	 */
	public String getCreatedt_before_min() {
		return createdt_before_min;
	}
	/**
	 * @return Returns the createdt_before_month.
	 */
	public String getCreatedt_before_month() {
		return createdt_before_month;
	}
	/**
	 * @return Returns the createdt_before_year.
	 */
	public int getCreatedt_before_year() {
		return createdt_before_year;
	}
	/**
	 * @return Returns the lastmddt_before_day.
	 */
	public String getLastmddt_before_day() {
		return lastmddt_before_day;
	}
	/**
	 * @return Returns the lastmddt_before_hour.
	 */
	public String getLastmddt_before_hour() {
		return lastmddt_before_hour;
	}
	/**
	 * @return Returns the lastmddt_before_min.
	 */
	public String getLastmddt_before_min() {
		return lastmddt_before_min;
	}
	/**
	 * @return Returns the lastmddt_before_month.
	 */
	public String getLastmddt_before_month() {
		return lastmddt_before_month;
	}
	/**
	 * @return Returns the lastmddt_before_year.
	 */
	public int getLastmddt_before_year() {
		return lastmddt_before_year;
	}
	/**
	 * @return Returns the startdt_before_day.
	 */
	public String getStartdt_before_day() {
		return startdt_before_day;
	}
	/**
	 * @return Returns the startdt_before_hour.
	 */
	public String getStartdt_before_hour() {
		return startdt_before_hour;
	}
	/**
	 * @return Returns the startdt_before_min.
	 */
	public String getStartdt_before_min() {
		return startdt_before_min;
	}
	/**
	 * @return Returns the startdt_before_month.
	 */
	public String getStartdt_before_month() {
		return startdt_before_month;
	}
	/**
	 * @return Returns the startdt_before_year.
	 */
	public int getStartdt_before_year() {
		return startdt_before_year;
	}
	/**
	 * @param completedt_before_day The completedt_before_day to set.
	 */
	public void setCompletedt_before_day(String completedt_before_day) {
		this.completedt_before_day = completedt_before_day;
	}
	/**
	 * @param completedt_before_hour The completedt_before_hour to set.
	 */
	public void setCompletedt_before_hour(String completedt_before_hour) {
		this.completedt_before_hour = completedt_before_hour;
	}
	/**
	 * @param completedt_before_min The completedt_before_min to set.
	 */
	public void setCompletedt_before_min(String completedt_before_min) {
		this.completedt_before_min = completedt_before_min;
	}
	/**
	 * @param completedt_before_month The completedt_before_month to set.
	 */
	public void setCompletedt_before_month(String completedt_before_month) {
		this.completedt_before_month = completedt_before_month;
	}
	/**
	 * @param completedt_before_year The completedt_before_year to set.
	 */
	public void setCompletedt_before_year(int completedt_before_year) {
		this.completedt_before_year = completedt_before_year;
	}
	/**
	 * @param createdt_before_day The createdt_before_day to set.
	 */
	public void setCreatedt_before_day(String createdt_before_day) {
		this.createdt_before_day = createdt_before_day;
	}
	/**
	 * @param createdt_before_hour The createdt_before_hour to set.
	 */
	public void setCreatedt_before_hour(String createdt_before_hour) {
		this.createdt_before_hour = createdt_before_hour;
	}
	/**
	 * @param createdt_before_min The createdt_before_min to set.
	 */
	public void setCreatedt_before_min(String createdt_before_min) {
		this.createdt_before_min = createdt_before_min;
	}
	/**
	 * @param createdt_before_month The createdt_before_month to set.
	 */
	public void setCreatedt_before_month(String createdt_before_month) {
		this.createdt_before_month = createdt_before_month;
	}
	/**
	 * @param createdt_before_year The createdt_before_year to set.
	 */
	public void setCreatedt_before_year(int createdt_before_year) {
		this.createdt_before_year = createdt_before_year;
	}
	/**
	 * @param lastmddt_before_day The lastmddt_before_day to set.
	 */
	public void setLastmddt_before_day(String lastmddt_before_day) {
		this.lastmddt_before_day = lastmddt_before_day;
	}
	/**
	 * @param lastmddt_before_hour The lastmddt_before_hour to set.
	 */
	public void setLastmddt_before_hour(String lastmddt_before_hour) {
		this.lastmddt_before_hour = lastmddt_before_hour;
	}
	/**
	 * @param lastmddt_before_min The lastmddt_before_min to set.
	 */
	public void setLastmddt_before_min(String lastmddt_before_min) {
		this.lastmddt_before_min = lastmddt_before_min;
	}
	/**
	 * @param lastmddt_before_month The lastmddt_before_month to set.
	 */
	public void setLastmddt_before_month(String lastmddt_before_month) {
		this.lastmddt_before_month = lastmddt_before_month;
	}
	/**
	 * @param lastmddt_before_year The lastmddt_before_year to set.
	 */
	public void setLastmddt_before_year(int lastmddt_before_year) {
		this.lastmddt_before_year = lastmddt_before_year;
	}
	/**
	 * @param startdt_before_day The startdt_before_day to set.
	 */
	public void setStartdt_before_day(String startdt_before_day) {
		this.startdt_before_day = startdt_before_day;
	}
	/**
	 * @param startdt_before_hour The startdt_before_hour to set.
	 */
	public void setStartdt_before_hour(String startdt_before_hour) {
		this.startdt_before_hour = startdt_before_hour;
	}
	/**
	 * @param startdt_before_min The startdt_before_min to set.
	 */
	public void setStartdt_before_min(String startdt_before_min) {
		this.startdt_before_min = startdt_before_min;
	}
	/**
	 * @param startdt_before_month The startdt_before_month to set.
	 */
	public void setStartdt_before_month(String startdt_before_month) {
		this.startdt_before_month = startdt_before_month;
	}
	/**
	 * @param startdt_before_year The startdt_before_year to set.
	 */
	public void setStartdt_before_year(int startdt_before_year) {
		this.startdt_before_year = startdt_before_year;
	}
	/**
	 * @return Returns the piid.
	 */
	public String getPiid() {
		return piid;
	}
	/**
	 * @param piid The piid to set.
	 */
	public void setPiid(String piid) {
		// piid is bound as a String and passed on as given. Nothing here checks its format or
		// whether it is blank.
		this.piid = piid;
	}

}

/*
 * Carries the parameters of one work-item command, bound from a request, and checks them in
 * validate before the command runs. The command string decides which other fields must be present:
 * commands ending in AndCounts need a paging window, name lookups need processName and
 * activityName, the process lookup needs piid, item actions need aiid, and a transfer also needs
 * newOwner. validate gathers every failure into one ActionErrors keyed by field name rather than
 * stopping at the first.
 */
package com.gallarel.client.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public final class WorkItemForm extends ActionForm {

	/**
	 * Paging window for commands ending in AndCounts; validate accepts start of zero or more and
	 * count of one or more.
	 */
	private int start = 0;
	private int count = 0;

	private String command = null;
	private String processName = null;
	private String activityName = null;
	private String piid = null;
	private String aiid = null;
	private String wiid = null;
	private String newOwner = null;
	

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Clears only the paging fields and the command; processName, activityName and the id fields
	 * keep whatever they last held.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		start = 0;
		count = 0;

		command = null;
	}

	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();

		// A command of only spaces counts as missing, but the later matches compare the untrimmed
		// string, so " CheckInWorkItem" passes this check yet matches no command and requires no
		// id.
		if ((command == null) || (command.trim().length() == 0)) {
			errors.add("command", new ActionError("error.command.required"));
		}

		//check if command ends with 'AndCounts'
		//if yes, then 'start' & 'count' are needed
		if ((command != null) && (command.endsWith("AndCounts"))) {
			// Example: GetActivityInsesByNameAndCounts with start 0 and count 0 gets a count error
			// here and still goes through the name checks below.
			if (start < 0) {
				errors.add("start", new ActionError("error.start.invalid"));
			}

			if (count < 1) {
				errors.add("count", new ActionError("error.count.invalid"));
			}
		}

		//check if command needs parameter 'processName', 'activityName'
		if ((command != null)
				&& (("GetActivityInsesByName".equals(command)) || ("GetActivityInsesByNameAndCounts"
						.equals(command)))) {
			if ((processName == null) || (processName.trim().length() == 0)) {
				errors.add("processName", new ActionError(
						"error.processName.invalid"));
			}

			if ((activityName == null) || (activityName.trim().length() == 0)) {
				errors.add("activityName", new ActionError(
						"error.activityName.invalid"));
			}
		}

		//check if command needs parameter 'piid'
		if ((command != null) && ("GetActivityInsesByProcess".equals(command))) {
			if ((piid == null) || (piid.trim().length() <= 0)) {
				errors.add("piid", new ActionError("error.piid.invalid"));
			}
		}

		//check if command needs parameter 'aiid'
		if ((command != null)
				&& (("CheckOutWorkItem".equals(command))
						|| ("CheckInWorkItem".equals(command))
						|| ("TransferWorkItem".equals(command))
						|| ("ReleaseWorkItem".equals(command))
						|| ("GetActivityInsById".equals(command))
						|| ("GetOutContainerOfWI".equals(command)) || ("DeleteWorkItem"
						.equals(command)))) {
			// TransferWorkItem appears here and again in the newOwner check, so it needs both aiid
			// and newOwner.
			if ((aiid == null) || (aiid.trim().length() <= 0)) {
				errors.add("aiid", new ActionError("error.aiid.invalid"));
			}
		}
		
		//check if command needs parameter 'newOwner'
		if ((command != null) && ("TransferWorkItem".equals(command))) {
			if ((newOwner == null) || (newOwner.trim().length() == 0)) {
				errors.add("newOwner", new ActionError("error.newOwner.invalid"));
			}
		}

		// Struts treats an empty ActionErrors as passing; otherwise there is one entry per failed
		// field.
		return errors;

	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getPiid() {
		return piid;
	}

	public void setPiid(String piid) {
		this.piid = piid;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getAiid() {
		return aiid;
	}

	public void setAiid(String aiid) {
		this.aiid = aiid;
	}

	public String getWiid() {
		return wiid;
	}

	public void setWiid(String wiid) {
		this.wiid = wiid;
	}

	public String getNewOwner() {
		return newOwner;
	}

	public void setNewOwner(String newOwner) {
		this.newOwner = newOwner;
	}
}

/*
 * Describes a clickable work item action as a command name, a URL parameter, an icon file and a
 * label, and renders it as HTML. The static instances serve as templates: withParameter and
 * withText copy one with a single field changed. getActions picks templates by task status and
 * attaches the work item id. getTriggerTag combines getURL and getActionIcon into an anchor that
 * wraps the icon.
 */
package com.gallarel.client;

import com.gallarel.api.MFException;
import com.gallarel.api.instance.task.TaskStatus;

public final class Command {
	public Command(String commandString, String commandParameter, String commandPicture, String commandText) {
		this.commandString = commandString;
		this.commandParameter = commandParameter;
		this.commandPicture = commandPicture;
		this.commandText = commandText;
	}

	public String getActionIcon(String contextPath, String attributes) {
		return getImage(contextPath, attributes, "action");
	}

	/**
	 * Only ready and claimed tasks get actions: ready offers check out and start, claimed offers
	 * cancel checkout and start. Each parameter starts with "&wiid=", so it follows the "?" that
	 * getURL adds.
	 */
	public static Command[] getActions(String wiid, TaskStatus workitemStatus) throws MFException {
		switch (workitemStatus.getValue()) {
		case TaskStatus._UNDEFINED:
			return new Command[] {};
		case TaskStatus._READY:
			return new Command[] { Command.WI_CHECKOUT.withParameter("&wiid=" + wiid),
					Command.WI_START.withParameter("&wiid=" + wiid) };
		case TaskStatus._CLAIMED:
			return new Command[] { Command.WI_CANCEL_CHECKOUT.withParameter("&wiid=" + wiid),
					Command.WI_START.withParameter("&wiid=" + wiid) };
		case TaskStatus._COMPLETED:
			return new Command[] {};
		case TaskStatus._TERMINATED:
			return new Command[] {};
		case TaskStatus._SUSPENDED:
			return new Command[] {};
		default:
			return new Command[] {};
		}
	}

	public String getCommand() {
		return commandString;
	}

	private String getImage(String contextPath, String attributes,String category) {
		// Without a picture the icon is an empty string, so WI_CHECKIN renders as an anchor with
		// no visible content.
		if (commandPicture == null) {
			return "";
		}
		return "<img src=\"" + contextPath + "/images/action/" + commandPicture + "\" " + attributes + " alt=\""
				+ commandText + "\">";
	}

	public String getTriggerTag(String contextPath) {
		return "<a\r\n" + "  href=\"" + getURL(contextPath) + "\">" + getActionIcon(contextPath, "border=\"0\"")
				+ "</a>";
	}

	public String getURL(String contextPath) {

		String url = "";

		// An "Execute" command uses its parameter as the whole URL. Otherwise, with contextPath
		// "/app" and parameter "&wiid=7", StartWorkItem becomes "/app/StartWorkItem.do?&wiid=7".
		if (commandString.equals("Execute")) {
			url = commandParameter;
		} else {
			url = contextPath + "/" + commandString + ".do?";
			if (commandParameter != null)
				url += commandParameter;
		}

		return url;
	}

	/**
	 * Returns a new Command, so the shared static templates are never altered; the fields have no
	 * setters.
	 */
	public Command withParameter(String parameter) {
		return new Command(commandString, parameter, commandPicture, commandText);
	}

	public Command withText(String text) {
		return new Command(commandString, commandParameter, commandPicture, text);
	}

	private String commandString;

	private String commandParameter;

	private String commandPicture;

	private String commandText;

	public static final Command WI_CANCEL_CHECKOUT = new Command("CancelWorkItem", null, "cancel_checkout.gif", "操作.解除检出状态");

	public static final Command WI_CHECKIN = new Command("CheckInWorkItem", null, null, "操作.检入工作任务");

	public static final Command WI_CHECKOUT = new Command("CheckOutWorkItem", null, "checkout.gif", "操作.检出工作任务");

	public static final Command WI_FINISH = new Command("FinishWorkItem", null, "finish.gif", "操作.完成工作任务");

	public static final Command WI_FORCE_FINISH = new Command("ForceFinishWorkItem", null, "force_finish.gif",
			"操作.强制完成工作任务");

	public static final Command WI_FORCE_RESTART = new Command("ForceRestartWorkItem", null, "force_restart.gif",
			"操作.强制重新启动工作任务");

	public static final Command WI_RESTART = new Command("RestartWorkItem", null, "restart.gif", "操作.重新启动工作任务");

	public static final Command WI_START = new Command("StartWorkItem", null, "start1.gif", "操作.启动工作任务");

	public static final Command WI_SHOW_PROPERTIES = new Command("ShowWorkItemProperties", null, "properties.gif",
			"操作.察看属性");

}

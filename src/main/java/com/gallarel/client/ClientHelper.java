/*
 * Maps task status and priority values to display strings: icon file names, status labels and HTML
 * star markup.
 */
package com.gallarel.client;

import com.gallarel.api.instance.task.TaskStatus;

public class ClientHelper {
	/**
	 * Calls getValue on the argument, so a null state throws NullPointerException; _UNDEFINED has
	 * no case of its own and gets the default icon along with unknown values.
	 */
	public static String getImageForState(TaskStatus state) {
		switch (state.getValue()) {
		case TaskStatus._READY:
			return "ready.gif";
		case TaskStatus._CLAIMED:
			return "lock.gif";
		case TaskStatus._COMPLETED:
			return "fmcnfind.gif";
		case TaskStatus._TERMINATED:
			return "fmcntmed.gif";
		case TaskStatus._SUSPENDED:
			return "fmcnsusp.gif";
		default:
			return "fmcnuned.gif";
		}
	}

	public static String getStringForState(TaskStatus state) {
		switch (state.getValue()) {
		case TaskStatus._UNDEFINED:
			return "状态.未知状态";
		case TaskStatus._READY:
			return  "状态.就绪";
		case TaskStatus._CLAIMED:
			return "状态.检出";
		case TaskStatus._COMPLETED:
			return "状态.完成";
		case TaskStatus._TERMINATED:
			return "状态.终止";
		case TaskStatus._SUSPENDED:
			return "状态.挂起";
		default:
			return "";
		}
	}
	
	
	/**
	 * Priorities 1 to 4 give that many bold red asterisks, so 3 yields "***" inside the font tag;
	 * zero, negatives and values above 4 give an empty string.
	 */
	public static String getDisPlayForPriority(int priority)
	{
		switch(priority)
		{
		case 1:
			return "<font color='Red' size='+2'><b>*</b></font>";
		case 2:
			return "<font color='Red' size='+2'><b>**</b></font>";
		case 3:
			return "<font color='Red' size='+2'><b>***</b></font>";
		case 4:
			return "<font color='Red' size='+2'><b>****</b></font>";
		default:
			return "";
		}
		
		
	}
	
}

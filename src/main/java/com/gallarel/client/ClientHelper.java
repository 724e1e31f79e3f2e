package com.gallarel.client;

import com.gallarel.api.instance.task.TaskStatus;

public class ClientHelper {
	/**
	 * Maps TaskStatus values 1–5 to image files. 0 and any unknown value fall back to
	 * fmcnuned.gif, and a null state throws NullPointerException.
	 */
	public static String getImageForState(TaskStatus state) {
		switch (state.getValue()) {
		case 1:
			return "ready.gif";
		case 2:
			return "lock.gif";
		case 3:
			return "fmcnfind.gif";
		case 4:
			return "fmcntmed.gif";
		case 5:
			return "fmcnsusp.gif";
		default:
			return "fmcnuned.gif";
		}
	}

	/**
	 * Returns message keys, not display text. Unknown values give "".
	 */
	public static String getStringForState(TaskStatus state) {
		switch (state.getValue()) {
		case 0:
			return "状态.未知状态";
		case 1:
			return  "状态.就绪";
		case 2:
			return "状态.检出";
		case 3:
			return "状态.完成";
		case 4:
			return "状态.终止";
		case 5:
			return "状态.挂起";
		default:
			return "";
		}
	}
	
	
	/**
	 * Priority 1–4 gives that many red asterisks as HTML; any other value gives "".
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

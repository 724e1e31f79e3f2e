/*
 * Holds four ${...} placeholder strings as public static fields that are not final.
 */
package com.gallarel.engine.service.helper;

public class RuleSysVariableConstants {
	public static String ProcInsStarterId = "${流程实例启动人员编码}" ;
	public static String PIID = "${流程实例编码}" ;

	public static String AIID = "${活动实例编码}" ;
	public static String ActInsStarterId = "${活动实例提交人员编码}";
}

package com.gallarel.mobile;

/**
 * The WeChat Work link of the organisation: users are kept in step with the WeChat Work server only
 * when the system property "matrix.wx.enable" is "true". Off by default.
 */
public class WXUtils {

	public static boolean isWXEnable() {
		return Boolean.parseBoolean(System.getProperty("matrix.wx.enable", "false"));
	}
}

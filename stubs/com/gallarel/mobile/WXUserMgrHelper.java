/*
 * Stand-in for the WeChat Work user directory server, which can't be had here: user changes go to a file (see the class comment).
 */
package com.gallarel.mobile;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for the WeChat Work user directory client (the server can't be had here): instead of
 * calling the WeChat Work server, each user change is appended as one line to the file named by the
 * system property "matrix.wx.userLog" (default wx-users.log in the working folder). Called only when
 * WXUtils.isWXEnable() is on.
 */
public class WXUserMgrHelper {

	private void append(String line) {
		String file = System.getProperty("matrix.wx.userLog", "wx-users.log");
		try (Writer out = new FileWriter(file, true)) {
			out.write(line);
			out.write(System.lineSeparator());
		} catch (IOException e) {
			throw new IllegalStateException("unable to write " + file, e);
		}
	}

	public void addUser(String userId, String userName, String mobile, String email, String wsId) {
		append("add\t" + userId + "\t" + userName + "\t" + mobile + "\t" + email + "\t" + wsId);
	}

	public void updateUser(String userId, String userName, String mobile, String email, String wsId) {
		append("update\t" + userId + "\t" + userName + "\t" + mobile + "\t" + email + "\t" + wsId);
	}

	public void deleteUser(String userId) {
		append("delete\t" + userId);
	}
}

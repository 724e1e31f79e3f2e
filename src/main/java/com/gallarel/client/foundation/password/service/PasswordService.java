/*
 * Contract for changing a password that returns the outcome as a string.
 */
package com.gallarel.client.foundation.password.service;

public interface PasswordService {
	public String updateUserPassword(String oldPwd,String newPwd);
}

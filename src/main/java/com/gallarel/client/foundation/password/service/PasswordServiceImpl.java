/*
 * Checks a password change request and applies it to the current user's record through
 * PasswordDao. It reports success or failure as a quoted result/message string rather than
 * throwing.
 */
package com.gallarel.client.foundation.password.service;

import com.gallarel.api.identity.MFUser;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.client.foundation.password.dao.PasswordDao;
import com.gallarel.engine.util.Base64;

import commonj.sdo.DataObject;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class PasswordServiceImpl implements PasswordService{
	@Resource
	PasswordDao pwdDao;


	@Override
	public String updateUserPassword(String oldPwd, String newPwd) {
		boolean result = true;
		String message = "修改成功！";
		// Whitespace-only values count as empty, and the checks stop at the first failure, so only
		// one message is returned.
		if(oldPwd ==null || oldPwd.trim().length()==0){
			result = false;
			message = "原密码不能为空！";
		}else if(newPwd ==null || newPwd.trim().length()==0){
			result = false;
			message = "新密码不能为空！";
		}else if(oldPwd.equals(newPwd)){
			result = false;
			message = "新密码不能与原密码相同！";
		}else{
			MFUser user = CommonServiceHelper.getUser();
			String userId = user.getUserId();
			DataObject userObj = pwdDao.load(userId);
			// The stored password is held in Base64 form, so the old password is encoded before
			// the match and the new one is encoded before it is stored.
			if(userObj.getString("password").equals(Base64.encodeString(oldPwd))){
				userObj.setString("password", Base64.encodeString(newPwd));
				pwdDao.update(userObj);
			}else{
				result = false;
				message = "输入原密码不正确，请重新输入！";
			}
		}
		// Produces single-quoted text such as {'result':false,'message':'...'}.
		String data = new StringBuilder("{'result':").append(result).append(",'message':'").append(message).append("'}").toString();
		return data;
	}

}

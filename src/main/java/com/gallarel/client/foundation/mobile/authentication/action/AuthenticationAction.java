/*
 * Handles mobile logon and logoff. Each method writes a small JSON object straight to the response
 * and returns null instead of a result name. logon checks the two parameters and logs on through a
 * fresh execution service from MFExecutionAgent. On success it stores that service through the
 * base class and puts the user into MFormContext. logoff reads the stored service back, so it can
 * only succeed after a logon that reached that storing step.
 */
package com.gallarel.client.foundation.mobile.authentication.action;

import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.identity.MFUser;
import com.gallarel.client.foundation.mobile.authentication.service.AuthenticationService;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.form.api.MFormContext;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 用户验证
 * 
 * */
@Controller("mobile-AuthenticationAction")
@Scope("prototype")
public class AuthenticationAction extends BaseAction 
{	
	@Resource
	AuthenticationService authenticationService;
	
	/**
	 * Blank means null or only whitespace after trim. The user name is checked first, so when both
	 * are blank only its message is sent.
	 */
	public String logon()
	{
		String logonName = request.getParameter("logonName");
		String password = request.getParameter("password");

		boolean result = true;
		String message = null;
		if(logonName == null || logonName.trim().length() == 0)
		{
			result = false;
			message = "用户名不能为空！";
		}
		else
		{
			if(password == null || password.trim().length() == 0)
			{
				result = false;
				message = "密码不能为空！";
			}
			else
			{
				try
				{
		            MFExecutionService executionService = MFExecutionAgent.getExecutionService();
		            // Any exception from here on, including one from logon itself, goes to the
		            // catch below and becomes the same invalid-user reply.
		            executionService.logon(logonName, password);
		                
		            MFUser user = executionService.getMFUser();
		            if (user != null)
		            {
		            	// Stored so that logoff can find this service later.
		            	setMFExecutionService(executionService);
		                MFormContext.setUser(user);
		                MFormContext.setPhaseId(4);
		                
		                // Here message holds a JSON object rather than text, and the success reply
		                // embeds it unquoted; e.g. user Li, id 7, session s1 gives
		                // {"userName":"Li","userId":"7","sessionId":"s1"}. Only userName is
		                // escaped.
		                message = "{\"userName\":\""+CommonUtil.escapeJson(user.getUserName())+"\",\"userId\":\""+user.getUserId()+"\",\"sessionId\":\""+executionService.getSessionId()+"\"}";
		                request.getSession().setAttribute("skin", "primary");
		                
		            }
		            else
		            {
		            	result = false;
		            	message = "无效用户！";
		            }
				}
				catch(Exception e)
				{
					e.printStackTrace();
					result = false;
					message = "无效用户！";
				}
			}
		}
		
		try
		{
			Writer writer = response.getWriter();
			if(result)
			{
				writer.write("{\"result\":"+result+",\"userInfo\":"+message+"}");
				
			}
			else
			{
				writer.write("{\"result\":"+result+",\"message\":\""+message+"\"}");
			}
			writer.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Starts as a failure with the no-session message. It turns true only when a stored service
	 * exists and its logoff does not throw; a thrown logoff still reports the no-session message.
	 */
	public String logoff()
	{
		boolean result = false;
		String message = "无有效会话！";
		MFExecutionService executionService = getMFExecutionService();
		if(executionService != null)
		{
			try
			{
				executionService.logoff();
				result = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		// Runs whatever the outcome above, so the session ends even when logoff failed.
		request.getSession().invalidate();
		
		try
		{
			Writer writer = response.getWriter();
			if(result)
			{
				writer.write("{\"result\":"+result+"}");
			}
			else
			{
				writer.write("{\"result\":"+result+",\"message\":\""+message+"\"}");
			}
			writer.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	public AuthenticationService getAuthenticationService() {
		return authenticationService;
	}

	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}
	
	

}

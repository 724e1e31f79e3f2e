/*
 * Returns the comments of one process instance to a mobile client as {"data":[...]}. It builds a
 * filter string from the piid and isSubmit parameters and hands it, with a fixed ordering, to
 * CommentService.
 */
package com.gallarel.client.foundation.mobile.comment.action;

import com.gallarel.client.foundation.mobile.comment.service.CommentService;
import com.gallarel.client.common.action.BaseAction;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 1. 查询评论 
 * 
 * */
@Controller("mobile-CommentAction")
@Scope("prototype")
public class CommentAction extends BaseAction 
{
	@Resource
	CommentService commentService;
	
	public String queryComment()
	{
		String isSubmit = request.getParameter("isSubmit");
		String piid = request.getParameter("piid");
		String filter = "";
		
		// 转义单引号并只接受数字，防止注入
		String safePiid = piid == null ? null : piid.replace("\\", "\\\\").replace("'", "''");
		// Only an optionally signed integer passes; anything else, or a missing parameter, gives
		// isSubmit=null.
		String safeIsSubmit = isSubmit != null && isSubmit.matches("-?\\d+") ? isSubmit : "null";
		filter += "piid='" + safePiid + "' AND isSubmit="+safeIsSubmit;
		
		// The leading space is required because the service appends the order directly after the
		// filter.
		String order = " ORDER BY lastupdateDate";

		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(commentService.queryCommentJson(filter, order));
		result.append("}");
		
		try
		{
			Writer writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	public CommentService getCommentService() {
		return commentService;
	}

	public void setCommentService(CommentService commentService) {
		this.commentService = commentService;
	}

}

/*
 * Comment query contract: the raw entity list, or the same rows as a JSON array.
 */
package com.gallarel.client.foundation.mobile.comment.service;

import java.util.List;

public interface CommentService 
{
	List queryComment(String filter, String order);
	
	String queryCommentJson(String filter, String order);
}

/*
 * Queries comment entities through the DataService from MFormContext and renders them as JSON by
 * hand. queryCommentJson runs queryComment and turns each non-null DataObject into an object with
 * convertCommentToJson, joining them with commas inside brackets. One date formatter field is
 * shared by all calls and locked while formatting.
 */
package com.gallarel.client.foundation.mobile.comment.service;

import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CommentServiceImpl implements CommentService
{
	/**
	 * SimpleDateFormat is not thread-safe, hence the synchronized block around its use.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy年MM月dd日 HH:mm:ss");
	
	
	@Override
	public List queryComment(String filter, String order)
	{
		DataService ds = (DataService)MFormContext.getService("DataService");
		
		StringBuffer hql = new StringBuffer();
		hql.append(" from foundation.flow.Comment ");
		// The filter is appended verbatim after WHERE; a null or blank filter queries all
		// comments.
		if(filter != null && filter.trim().length() > 0)
		{
			hql.append(" WHERE ");
			hql.append(filter);
		}
		// Order text must carry its own leading space; e.g. filter piid='5' with no order yields
		// from foundation.flow.Comment WHERE piid='5' ORDER BY lastupdateDate.
		if(order != null && order.trim().length() > 0)
		{
			hql.append(order);
		}
		else
		{
			hql.append(" ORDER BY lastupdateDate");
		}
		List result = ds.queryList(hql.toString(), null);
		return result;
	}
	
	@Override
	public String queryCommentJson(String filter, String order) 
	{
		StringBuffer result = new StringBuffer();
		
		List dataList = queryComment( filter,  order);
		// A null list, like an empty one, yields [].
		if(dataList != null)
		{
			Iterator it = dataList.iterator();
			while(it.hasNext())
			{
				DataObject comment = (DataObject)it.next();
				if(comment != null)
				{
					// A comma goes before every element except the first.
					if(result.length() > 0)
					{
						result.append(",");
					}
					result.append(convertCommentToJson(comment));
				}
			}
		}
		return "[" + result.toString() + "]";
	}
	/**
	 * Only contentValue and userName are escaped. A null string field is appended as the text null
	 * inside quotes.
	 */
	private String convertCommentToJson(DataObject comment)
	{
		StringBuffer result = new StringBuffer();
		result.append("{");
		result.append("\"commentId\":\"");
		result.append(comment.getString("commentId"));
		result.append("\"");
		
		result.append(",\"piid\":\"");
		result.append(comment.getString("piid"));
		result.append("\"");
		
		result.append(",\"aiid\":\"");
		result.append(comment.getString("aiid"));
		result.append("\"");
		
		result.append(",\"taskId\":\"");
		result.append(comment.getString("taskId"));
		result.append("\"");
		
		result.append(",\"contentValue\":\"");
		result.append(escapeJson(comment.getString("contentValue")));
		result.append("\"");
		
		result.append(",\"userId\":\"");
		result.append(comment.getString("userId"));
		result.append("\"");
		
		result.append(",\"userName\":\"");
		result.append(escapeJson(comment.getString("userName")));
		result.append("\"");
		
		// With no date the key is left out entirely rather than sent empty.
		if(comment.get("lastupdateDate") !=null)
		{
			result.append(",\"lastupdateDate\":\"");
			synchronized(dateTimeFormat)
			{
				result.append(dateTimeFormat.format(comment.getDate("lastupdateDate")));
			}
			result.append("\"");
		}
		
		result.append(",\"isSubmit\":");
		// Sent unquoted as a JSON number.
		result.append(comment.getInt("isSubmit"));
		
		result.append("}");
		return result.toString();
	}
	
	private static String escapeJson(String value)
	{
		if(value == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if(c < 0x20)
					{
						sb.append(String.format("\\u%04x", (int)c));
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

}

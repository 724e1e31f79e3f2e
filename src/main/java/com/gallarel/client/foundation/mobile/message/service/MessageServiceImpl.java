package com.gallarel.client.foundation.mobile.message.service;

import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 消息服务类.
 */
@Service
@Transactional
public class MessageServiceImpl implements MessageService {
	/** 日期时间格式转换 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	
	public Page queryMobileMessage(String filter, String order, int startNum, int pageSize) {
		DataService ds = (DataService) MFormContext.getService("DataService");
		
		StringBuffer hql = new StringBuffer();
		hql.append("from com.gallarel.client.foundation.message.model.Message ");
		if (filter != null && filter.trim().length() > 0) {
			hql.append(" where ");
			hql.append(filter);
		}
		if (order != null && order.trim().length() > 0) {
			hql.append(order);
		} else {
			hql.append(" Order By createdDate desc ");
		}
		
		Page result = ds.queryPage(hql.toString(), null, startNum, pageSize);
		
		return result;
	}
	
	/**
	 * 分页查询消息，返回JSON
	 * @param filter
	 * @param order
	 * @param startNum
	 * @param pageSize
	 * @return
	 */
	public String queryMobileMessageJson(String filter, String order, int startNum, int pageSize) {
		StringBuffer result = new StringBuffer();
		
		result.append("[");
		
		Page page = queryMobileMessage(filter, order, startNum, pageSize);
		
		List dataList = page.getDataList();
		if(dataList!=null) {
			for (Iterator iterator = dataList.iterator(); iterator
					.hasNext();) {
				DataObject message = (DataObject) iterator.next();
				if (message != null) {
					if (result.length() > 1) {
						result.append(",");
					}
					result.append(convertMessageToJson(message));
				}
			}
		}
		
		result.append("], \"totalPageNum\":" + page.getTotalPageNumber()
				+ ", \"curPageNum\":" + page.getCurrentPageNumber());
		
		return result.toString();
	}
	
	private String convertMessageToJson(DataObject message) {
		StringBuffer result = new StringBuffer();
		result.append("{");
		result.append("\"messageId\":\"");
		result.append(message.getString("messageId"));
		result.append("\"");
		result.append(",\"subjectValue\":\"");
		result.append(CommonUtil.escapeJson(message.getString("subjectValue")));
		result.append("\"");
		result.append(",\"userId\":\"");
		result.append(message.getString("userId"));
		result.append("\"");
		result.append(",\"userName\":\"");
		result.append(CommonUtil.escapeJson(message.getString("userName")));
		result.append("\"");
		result.append(",\"isReaded\":");
		result.append(message.getInt("isReaded"));
		if(message.get("createdDate")!=null) {
			result.append(",\"createdDate\":\"");
			result.append(((SimpleDateFormat) dateTimeFormat.clone()).format(message.getDate("createdDate")));
			result.append("\"");
		};
		result.append("}");
		return result.toString();
	}
	
	/**
	 * 获取当前用户未读消息数量
	 * @return int
	 */
	public int countUnReady() {
		DataService ds = (DataService) MFormContext.getService("DataService");
		StringBuffer hql = new StringBuffer();
		hql.append("from com.gallarel.client.foundation.message.model.Message ");
		hql.append("where ");
		hql.append("userId='" + MFormContext.getUser().getUserId() + "' and isReaded = 0 ");
		List list = ds.queryList(hql.toString(), null);
		return list.size();
	}
	
	/**
	 * 依据消息Id查询消息
	 * @param messageId
	 * @return DataObject
	 */
	@Override
	public DataObject findMessageById(String messageId) {
		DataService dataService = (DataService)MFormContext.getService("DataService");
		
		String sql = "FROM com.gallarel.client.foundation.message.model.Message WHERE messageId = '"
				+String.valueOf(messageId).replace("\\", "\\\\").replace("'", "''")
				+"' AND userId = '"
				+getUserId()
				+"'";
		
		DataObject dataObj = (DataObject)dataService.queryObject(sql, null);
		return dataObj;
	}

	/**
	 * 设为消息已读
	 * @param messageId
	 */
	@Override
	public void updateStatus(String messageId) {
		String sql = "UPDATE com.gallarel.client.foundation.message.model.Message SET isReaded = 1 WHERE messageId = '" 
			+ String.valueOf(messageId).replace("\\", "\\\\").replace("'", "''") 
			+ "' AND userId = '" 
			+ getUserId()
			+ "'";
		
		DataService dataService = (DataService)MFormContext.getService("DataService");
		dataService.executeUpdate(sql, null);
	}
	
	/**
	 * 获取当前用户ID
	 * @return String
	 */
	private String getUserId() {
		MFUser mfUser = CommonServiceHelper.getUser();
		if(mfUser==null){
			return "";
		}
		
		return mfUser.getUserId() ;
	}

}

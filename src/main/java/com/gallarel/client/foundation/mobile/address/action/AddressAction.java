/*
 * Answers a mobile address-book search. It reads the keyword and paging parameters from the
 * request and builds a user-name filter. It then gets a JSON page from AddressService, writes it
 * to the response inside {"data": ...}, and returns null once the body is written.
 */
package com.gallarel.client.foundation.mobile.address.action;

import com.gallarel.client.foundation.mobile.address.service.AddressService;
import com.gallarel.client.common.action.BaseAction;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller("mobile-AddressAction")
@Scope("prototype")
public class AddressAction extends BaseAction {
	
	/**
	 * Filled by Spring; with prototype scope each lookup of this action gets a new instance.
	 */
	@Resource
	AddressService addressService;
	
	public String queryAddress() {
		String queryKeyword = request.getParameter("queryKeyword");
		String queryType = request.getParameter("queryType");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		String isSubmit = request.getParameter("isSubmit");
		String piid = request.getParameter("piid");
		String parentId = request.getParameter("parentId");
		
		String filter = "";
		String order = " Order By o.c_focus asc,o.c_deploy_time desc";
		int startNum = 0;
		int pageSize = 20;
		
		// A blank keyword leaves the filter empty, so the service adds no WHERE clause;
		// backslashes are doubled before quotes are, so O'Neil becomes like '%O''Neil%'.
		if(queryKeyword != null && queryKeyword.trim().length() > 0) {
			// 转义单引号，防止注入
			filter += " o.userName like '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''") + "%'";
		}  
		
		// Paging values are trimmed, and values that cannot be parsed fall back to the defaults: "
		// 5" gives 5, and "abc" gives 0 (or 20 for the page size).
		if(queryStartNum != null) {
			try {
				startNum = Integer.parseInt(queryStartNum.trim());
			} catch (NumberFormatException e) {
				startNum = 0;
			}
		}
		if(queryPageSize != null) {
			try {
				pageSize = Integer.parseInt(queryPageSize.trim());
			} catch (NumberFormatException e) {
				pageSize = 20;
			}
		}
		// The service returns the array followed by totalPageNum and curPageNum, so only the outer
		// braces are added here.
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(addressService.queryAddressJson(filter, order, startNum, pageSize));

		result.append("}");
		// A write failure is printed rather than rethrown, and the method still returns null.
		try {
			Writer writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public AddressService getAddressService() {
		return addressService;
	}

	public void setAddressService(AddressService addressService) {
		this.addressService = addressService;
	}





}

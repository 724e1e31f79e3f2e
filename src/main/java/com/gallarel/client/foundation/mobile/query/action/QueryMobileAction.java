/*
 * Builds the mobile list of query views the current user may see. It loads the document
 * categories, then the form templates under those categories, and asks QueryMobileService for each
 * template's enabled query views that match the optional searchValue. It keeps only the views
 * whose authorization string grants the user access. The three lists reach the page as request
 * attributes, and the returned name selects that page.
 */
package com.gallarel.client.foundation.mobile.query.action;

import com.gallarel.api.identity.MFUser;
import com.gallarel.client.foundation.mobile.query.service.QueryMobileService;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.form.admin.custom.queryset.model.QuerySetInfo;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller("mobile-QueryMobileAction")
@Scope("prototype")
public class QueryMobileAction extends BaseAction {
	
	/**
	 * 自定义查询业务类
	 */
	@Resource
	QueryMobileService queryMobileService;
	
	/**
	 * 查询视图分类内容，渲染首页
	 * @return
	 */
	public String loadDataQuery(){
		DataService dataService = (DataService) MFormContext.getService("DataService");
		
		// 获取查询参数
		String searchValue = request.getParameter("searchValue");
		
		// 当前用户
		MFUser user = MFormContext.getUser();
		
		// 获取文档分类内容
		String hql = "from office.document.common.FlowType where type=2 or type=3 ORDER BY cOrder asc";
		List<DataObject> leafList  = dataService.queryList(hql, null);
		
		// 查询查看列表
		List<QuerySetInfo> dataList = new ArrayList<QuerySetInfo>();
		// 公文表单模板
		StringBuffer templateHql = new StringBuffer();
		templateHql.append("select mBizId,parentId,mobileform ");
		templateHql.append("from office.document.common.DocTemplateBO where parentId in (");
		templateHql.append("select uuid from office.document.common.FlowType where type=2 or type=3");
		templateHql.append(") ");
		templateHql.append("and (mobileform!=3 or mobileform is null)");
		templateHql.append("and (isFormTemplate=1 or isFormTemplate is null) ORDER BY cOrder asc");
		// Each row is an Object[] of mBizId, parentId and mobileform in select order, so the casts
		// below expect two strings and then an Integer.
		List<Object[]> templateList = dataService.queryList(templateHql.toString(), null);
		for(int i=0;i<templateList.size();i++){
			Object[] template = templateList.get(i);
			String mBizId = (String) template[0];
			String parentId = (String) template[1];
			Integer mobileform = (Integer) template[2];
			
			// 获取查询视图列表
			List<QuerySetInfo> querySetInfoList = queryMobileService.getAllQuerylist(mBizId, searchValue);
			for (QuerySetInfo querySetInfo : querySetInfoList) {
				String authId = querySetInfo.getAuthId();
				// A view with a null or empty authorization string is never shown.
				if(authId==null||"".equals(authId)){
					continue;
				}
				// Each non-empty entry must read id:type with an integer type. An entry without a
				// colon makes substring throw, and a non-numeric type makes parseInt throw.
				String[] authIds = authId.split(";");
				// 任一授权匹配即可见；无任何授权项时也可见
				boolean matched = false;
				int j = 0;
				for (; j < authIds.length; j++) {
					if (null != authIds[j] && !"".equals(authIds[j])) {
						String theAuthId = authIds[j].substring(0,authIds[j].indexOf(":"));
						String theAuth = authIds[j].substring(authIds[j].indexOf(":") + 1);
						if (theAuth != null) {
							switch (Integer.parseInt(theAuth)) {
							case 1: // 用户
								if (user.getUserId().equals(theAuthId)) {
									matched = true;
								}
								break;
							case 2: // 部门
								// The department id "root" matches every user.
								if (user.getTotalDepIds().contains(theAuthId)||"root".equals(theAuthId)) {
									matched = true;
								}
								break;
							case 3: // 角色
								if (user.getTotalRoleIds().contains(theAuthId)) {
									matched = true;
								}
								break;
							default:
								break;
							}
							if (matched) {
								break;
							}
							// Breaking on the last entry leaves j below the length, so the check
							// below keeps a view only when an entry matched or when splitting left
							// no entries at all, as with ";". Example: "u1:1;d9:2" for a user in
							// department d9 fails on u1, matches d9 and is added; without that
							// department j stops at 1 and the view is dropped.
							if (j == authIds.length - 1) {
								break;
							}
						}
					}
				}
				if (matched || j >= authIds.length) {
					dataList.add(querySetInfo);
				}
			}
		}
		
		request.setAttribute("leafList",leafList);
		request.setAttribute("templateList",templateList);
		request.setAttribute("dataList",dataList);
		return "queryList";
	}
	
	public QueryMobileService getQueryMobileService() {
		return queryMobileService;
	}

	public void setQueryMobileService(
			QueryMobileService queryMobileService) {
		this.queryMobileService = queryMobileService;
	}
	
	
	
}

/*
 * Builds the mobile utilization list. It loads the sub-template categories and the mobile-usable
 * templates under them, then fetches each template's enabled utilization records through
 * UtilizationMobileService, passing the optional searchValue. A record is kept only when its
 * authorization string grants the current user access by user id, department or role. The
 * categories, the raw template rows and the kept records go on the request, and the utilList view
 * name is returned.
 */
package com.gallarel.client.foundation.mobile.utilization;

import com.gallarel.api.identity.MFUser;
import com.gallarel.client.foundation.mobile.utilization.service.UtilizationMobileService;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.form.admin.custom.utilization.model.Utilization;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller("mobile-UtilizationMobileAction")
@Scope("prototype")
public class UtilizationMobileAction extends BaseAction {
	@Resource
	UtilizationMobileService utilizationMobileService;
	/**
	 * @see {@code UtilizationMobileService}
	 * @return
	 */
	public String loadDataUtilization(){
		DataService dataService = (DataService) MFormContext.getService("DataService");
		String searchValue = request.getParameter("searchValue");//搜索词
		String hql = "from office.document.common.FlowType where type=2 or type=3 ORDER BY cOrder asc";//获取子模板分类
		List<DataObject> leafList = dataService.queryList(hql, null);  //simpletree-sm对象
		MFUser user = MFormContext.getUser();

		List<Utilization> datalist= new ArrayList<Utilization>();
		//sm对象下所有数据
		StringBuffer templateHql = new StringBuffer();
		templateHql.append("select mBizId,parentId,mobileform ");//0-模板id；1-所属形式；2-移动端可用form
		templateHql.append("from office.document.common.DocTemplateBO where parentId in (");
		templateHql.append("select uuid from office.document.common.FlowType where type=2 or type=3");//获取子模板分类id
		templateHql.append(") ");
		//利用移动端形式过滤
		templateHql.append("and (mobileform!=3 or mobileform is null)");//3 pc端
		templateHql.append("and (isFormTemplate=1 or isFormTemplate is null) ORDER BY cOrder asc");
		// Rows are Object[] in select order, so the casts below rely on the first two columns
		// being strings and mobileform being an Integer.
		List<Object[]> templateList = dataService.queryList(templateHql.toString(), null);
		for(int i=0; i< templateList.size(); i++){
			 Object[] template = templateList.get(i);
			 String mBizId = (String)template[0];
			 String parentId = (String)template[1];
			 Integer mobileform = (Integer)template[2];
			 
			 // The template id serves as the catalog id; a null or blank searchValue disables name
			 // filtering.
			 List<Utilization> utilizationList = utilizationMobileService.getAllUtilizationlist(mBizId,searchValue);
			 for(Utilization utilization : utilizationList){
				String authId = utilization.getAuthId();
				if(authId==null || "".equals(authId)){
					//没有授权，数据不显示
				}else{
					// Entries look like id:type, where type 1 is a user, 2 a department and 3 a
					// role; a non-empty entry lacking a colon or a numeric type makes substring or
					// parseInt throw.
					String[] authIds = authId.split(";");
					// A match adds the record and sets j to the length, so the increment ends the
					// loop after one add; e.g. "u1:1;d7:2" for a user in d7: j=0 misses, j=1
					// matches, j becomes 2 then 3 and the loop exits.
					for(int j=0; j<=authIds.length; j++){
						// String.split drops trailing empty strings, so this branch is reached
						// only when there are no entries at all, as for an authId of ";".
						if(j==authIds.length){
							//所有授权项检查完而未中途终止时，数据显示
							datalist.add(utilization);
							break;
						}
						if(authIds[j]==null || "".equals(authIds[j])){
							//没有授权
						}else{
							String theAuthId = authIds[j].substring(0, authIds[j].indexOf(":"));
							String theAuth = authIds[j].substring(authIds[j].indexOf(":")+1);
							if(theAuth != null){
								switch (Integer.parseInt(theAuth)) {
								case 1:
									//人员
									if(user.getUserId().equals(theAuthId)){
										datalist.add(utilization);
										j = authIds.length;
									}
									break;
								// Besides the user's total department ids, the literal id root
								// matches every user.
								case 2:
									//部门
									if(user.getTotalDepIds().contains(theAuthId) || "root".equals(theAuthId)){
										//用户属于部门..有权限浏览
										datalist.add(utilization);
										j = authIds.length;
									}
									break;
								case 3:
									//角色
									if(user.getTotalRoleIds().contains(theAuthId)){
										datalist.add(utilization);
										j = authIds.length;
									}
									break;
								}
								// A miss on the last entry breaks here, so the record is left out;
								// after a match j equals the length and this test is false.
								if(j==authIds.length-1){
									//没有设置权限
									break;
								}
							}
						}
					}
				}
			}
		}

		request.setAttribute("leafList", leafList);//子模板对象
		request.setAttribute("templateList", templateList);//子模板下所有对象
		//请求数据放入请求中
		request.setAttribute("dataList", datalist);
		return "utilList";
	}
	public UtilizationMobileService getUtilizationMobileService() {
		return utilizationMobileService;
	}
	public void setUtilizationMobileService(
			UtilizationMobileService utilizationMobileService) {
		this.utilizationMobileService = utilizationMobileService;
	}
	
}

/*
 * Serves the mobile application screens. There are paged JSON lists of flow catalogs, of new form
 * apps and of items the current user started, plus a rendered list of flow templates grouped by
 * top-level flow type. Each JSON handler builds an HQL filter from request parameters and the
 * current user, calls ApplyService, and writes {"data": ...} straight to the response. query()
 * loads the flow-type tree into treeList and walks it with getNode and getChildList to fill
 * typeMap. It then builds an access condition with authorCondition and hands leafList, dataList
 * and typeMap to the view.
 */
package com.gallarel.client.foundation.mobile.apply.action;

import com.gallarel.api.identity.MFRole;
import com.gallarel.api.identity.MFUser;
import com.gallarel.client.foundation.mobile.apply.service.ApplyService;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller("mobile-ApplyAction")
@Scope("prototype")
public class ApplyAction extends BaseAction {

	@Resource
	ApplyService applyService;
	/**
	 * Maps each leaf flow-type uuid to its top-level ancestor row; getNode fills it during
	 * query().
	 */
	private HashMap<String, DataObject> typeMap = new HashMap<String, DataObject>();
	/**
	 * Flat list of every loaded flow type; getChildList scans it, so query() must load it before
	 * getNode or getChildList runs.
	 */
	private List<DataObject> treeList;

	/**
	 * Walks down from node, carrying flag unchanged; a node with no children counts as a leaf and
	 * is mapped to flag. For root A with child B and grandchild C, only C is stored, as C -> A; A
	 * itself is stored only when it has no children.
	 */
	public void getNode(DataObject node, DataObject flag) {
		List<DataObject> childlist = getChildList(node);
		if (childlist == null) {
			typeMap.put(node.getString("uuid"), flag);
			return;
		} else {
			for (Iterator it = childlist.iterator(); it.hasNext();) {
				DataObject child = (DataObject) it.next();
				getNode(child, flag);
			}
		}
	}
	/**
	 * Scans the whole of treeList for rows whose parentId equals the node's uuid, so a full tree
	 * walk is quadratic in the list size. It returns null instead of an empty list when nothing
	 * matches, which is the leaf test in getNode; a null node also yields null.
	 */
	public List<DataObject> getChildList(DataObject node) {
		List childList = new ArrayList();
		int size = treeList.size();
		for (int i = 0; i < size; i++) {
			DataObject flowType = treeList.get(i);
			if (node != null) {
				if (node.getString("uuid").equals(flowType.getString("parentId"))) {
					childList.add(flowType);
				}
			}
		}
		if (childList != null && childList.size() > 0) {
			return childList;
		}
		return null;
	}
	
	/**
	 * Paging defaults to start 0 and 10 rows per page, and a non-numeric queryStartNum or
	 * queryPageSize makes parseInt throw NumberFormatException out of this handler.
	 */
	public String queryNewCatalogs(){
		String queryKeyword = request.getParameter("queryKeyword");//模糊查询的关键字
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		String parentId = request.getParameter("parentId");
		MFUser curUser = MFormContext.getUser();
		// A catalog is visible if it is private but granted to this userId in FlowSecurity, if it
		// is public, or if it is granted to the root department.
		String filter = " ((isPublic=0 and mBizId in (select mBizId from office.document.common.FlowSecurity where userId = '"+curUser.getUserId()+"')) or (isPublic=1 or mBizId in (select mBizId from office.document.common.FlowSecurity where depId = 'root'))) ";
		String order = null;
		int startNum = 0;
		int pageSize = 10;
		
		// The keyword is joined with AND after the parenthesised visibility condition, so it
		// narrows every branch of it.
		if (queryKeyword != null && queryKeyword.trim().length() > 0) {
			filter = filter + " and templateName LIKE '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''") + "%'";
		}

		if (queryStartNum != null) {
			startNum = Integer.parseInt(queryStartNum);
		}
		if (queryPageSize != null) {
			pageSize = Integer.parseInt(queryPageSize);
		}
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(applyService.queryNewAppCatalogsJson(filter, order, startNum, pageSize));

		result.append("}");
		System.out.println(result.toString());
		try {
			Writer writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the flow-template list view and returns the view name processList. leafList holds the
	 * top-level flow types in cOrder order, and typeMap lets the view place each template under
	 * one of them.
	 */
	public String query() {
		String name = request.getParameter("searchValue");
		List<DataObject> leafList = new ArrayList<DataObject>();
		// Only flow types with type 2 are loaded, leaving out one fixed uuid, and they are ordered
		// by cOrder so leafList keeps that order.
		String hql = "from office.document.common.FlowType where type=2 and uuid <> '297e585b655a965601655b63ba4d00ac' ORDER BY cOrder asc";
		treeList = getDataService().queryList(hql, null);
		int size = treeList.size();
		for (int i = 0; i < size; i++) {
			DataObject flowType = treeList.get(i);
			if ("flowRoot".equals(flowType.getString("parentId"))) {//将treeList中的第一层数据都放到leafList中
				leafList.add(flowType);
				getNode(flowType, flowType);//将第一层数据下的所有叶子节点放入typeMap中，key为叶子节点的uuid，value为第一层父数据
			}
		}
		String userId = getCurUser().getUserId();
		List<String> depId = getCurUser().getTotalDepIds();
		List<String> roleId = getCurUser().getTotalRoleIds();
		List<MFRole> position = getCurUser().getPositions();
		
		
		// Turns the user's id, departments, roles and positions into an OR over FlowSecurity grant
		// rows.
		String sql = authorCondition(userId, depId, roleId, position);
		String dataHql;
		// Both branches accept published templates (templateStatus 1, type not 1) that are public
		// or granted to the user, with mobileform not 3. Rows with isFormTemplate=1 are added
		// through a top-level OR that skips those checks. With a name, the LIKE sits inside the
		// first group, so those rows are listed whatever the search.
		if (name != null && name.trim().length() > 0)
			dataHql = "from office.document.common.DocTemplateBO where (((templateStatus=1 and type!=1 and ( isPublic=1 or (isPublic=0 and mBizId in (select mBizId from office.document.common.FlowSecurity where "
					+ sql + "  )))) and mobileform <>3 and templateName like '%" + name.replace("\\", "\\\\").replace("'", "''") + "%')) or isFormTemplate=1 ORDER BY cOrder asc";
		else {
			dataHql = "from office.document.common.DocTemplateBO where templateStatus=1 and type!=1 and ( isPublic=1 or (isPublic=0 and mBizId in (select mBizId from office.document.common.FlowSecurity where "
					+ sql + "  ))) and mobileform <>3 or isFormTemplate=1 ORDER BY cOrder asc";
		}
		List<DataObject> dataList = getDataService().queryList(dataHql, null);
		request.setAttribute("leafList", leafList);
		request.setAttribute("dataList", dataList);
		request.setAttribute("typeMap", typeMap);
		return "processList";
	}

	/**
	 * Lists published templates that contain a form, with templateClass 2 and isFormTemplate 2,
	 * other than the formUuid values CkeditorList and EditCkEditor. It shows 20 per page by
	 * default, and a keyword is joined with AND in its own parentheses.
	 */
	public String queryNewApps() {
		String queryKeyword = request.getParameter("queryKeyword");// 模糊查询的关键字
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		request.getParameter("parentId");
		String filter = " isContainForm=1 and templateStatus=1 and templateClass=2 and isFormTemplate = 2 and ( formUuid <>'CkeditorList' and formUuid <> 'EditCkEditor') ";
		String order = null;
		int startNum = 0;
		int pageSize = 20;

		if (queryKeyword != null && queryKeyword.trim().length() > 0) {
			filter = filter + " and ( templateName LIKE '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''") + "%') ";
		}

		if (queryStartNum != null) {
			startNum = Integer.parseInt(queryStartNum);
		}
		if (queryPageSize != null) {
			pageSize = Integer.parseInt(queryPageSize);
		}
		new Timestamp(System.currentTimeMillis());
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(applyService.queryNewAppsJson(filter, order, startNum, pageSize));

		result.append("}");
		try {
			Writer writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Lists items of type 3 started by the current user, newest startTime first and 20 per page by
	 * default; a non-numeric paging value throws from parseInt.
	 */
	public String queryCreatedApps(){
		String queryKeyword = request.getParameter("queryKeyword");// 模糊查询的关键字
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		String userId = MFormContext.getUser().getUserId();
		// The explicit null test keeps rows with no subType, because subType <> 1 is not true for
		// a null value in SQL.
		String filter = " type = 3 and (subType  is null  or (subType <> 1 and subType<>2)) and starterId='"+userId+"'" ;
		String order = "order by startTime desc ";
		int startNum = 0;
		int pageSize = 20;

		if (queryKeyword != null && queryKeyword.trim().length() > 0) {
			filter = filter + " and title LIKE '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''") + "%'";
		}

		if (queryStartNum != null) {
			startNum = Integer.parseInt(queryStartNum);
		}
		if (queryPageSize != null) {
			pageSize = Integer.parseInt(queryPageSize);
		}
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(applyService.queryCreatedAppsJson(filter, order, startNum, pageSize));

		result.append("}");
		System.out.println(result.toString());
		try {
			Writer writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private DataService getDataService() {
		DataService dataService = (DataService) MFormContext.getService("DataService");
		return dataService;
	}

	private MFUser getCurUser() {
		MFUser curUser = MFormContext.getUser();
		return curUser;
	}
	/**
	 * Builds a parenthesised OR of grant kinds: type 1 matches the user id, type 2 any department,
	 * type 3 any role, and type 4 a position's limit department and role together. Each group is
	 * added only when its list is non-empty. For user u with department D and role R the result is
	 * ( ( userId ='u' AND type =1 ) OR ( ( depId ='D' AND type =2 ) ) OR ( ( roleId ='R' AND
	 * type=3 ) ) ).
	 */
	public String authorCondition(String userId, List<String> depIds, List<String> roleIds,
			List<MFRole> positions) {
		StringBuffer sql = new StringBuffer();

		sql.append(" ( ( userId ='" + userId + "' AND type =1");
		sql.append(" ) ");

		StringBuffer titleCriteria = new StringBuffer();
		for (int i = 0; i < roleIds.size(); i++) {
			String roleId = roleIds.get(i);
			// The separator is written only once a clause exists, so n roles give n-1 ORs; the
			// department and position loops follow the same rule.
			if (titleCriteria.length() > 0) {
				titleCriteria.append(" OR ");
			}
			titleCriteria.append(" ( roleId ='" + roleId + "' AND type=3");
			titleCriteria.append(" ) ");
		}

		StringBuffer groupCriteria = new StringBuffer();
		for (int i = 0; i < depIds.size(); i++) {
			String depId = depIds.get(i);
			if (groupCriteria.length() > 0) {
				groupCriteria.append(" OR ");
			}
			groupCriteria.append(" ( depId ='" + depId + "' AND type =2");
			groupCriteria.append(" ) ");
		}
		StringBuffer positionCriteria = new StringBuffer();
		for (int i = 0; i < positions.size(); i++) {
			MFRole mfRole = positions.get(i);
			if (positionCriteria.length() > 0) {
				positionCriteria.append(" OR ");
			}
			String depItemId = mfRole.getLimitDepId();
			String roleItemId = mfRole.getRoleId();
			positionCriteria.append(" ( depId ='" + depItemId + "' AND roleId='" + roleItemId + "' AND type =4 ");
			positionCriteria.append(" ) ");
		}

		// Groups are appended as departments, then roles, then positions, whatever order they were
		// built in; OR makes the order irrelevant to the result.
		if (depIds.size() >= 1) {
			sql.append(" OR ( ");
			sql.append(groupCriteria.toString());
			sql.append(" ) ");
		}
		if (roleIds.size() >= 1) {
			sql.append(" OR ( ");
			sql.append(titleCriteria.toString());
			sql.append(" ) ");
		}

		if (positionCriteria.length() > 0) {
			sql.append(" OR ( ");
			sql.append(positionCriteria.toString());
			sql.append(" ) ");
		}

		sql.append(" ) ");

		return sql.toString();
	}

	public ApplyService getApplyService() {
		return applyService;
	}

	public void setApplyService(ApplyService applyService) {
		this.applyService = applyService;
	}
}

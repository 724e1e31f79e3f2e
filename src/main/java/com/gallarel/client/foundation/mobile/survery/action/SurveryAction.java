/*
 * Serves mobile requests for vote records and vote catalogs as JSON written straight to the
 * response. Both vote queries build the same department visibility filter from the current user's
 * condition, add a keyword clause and turn a page index into a row offset before calling
 * SurveryService. querySurvery also limits rows to one catalog id. Each handler writes
 * {"data":[...], "totalPageNum":n, "curPageNum":m}, closes the writer and returns null.
 */
package com.gallarel.client.foundation.mobile.survery.action;

import com.gallarel.api.identity.MFUser;
import com.gallarel.client.foundation.mobile.survery.service.SurveryService;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.form.api.MFormContext;
import com.gallarel.office.investigation.common.CommonHelper;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 
 * @ClassName: SurveryAction
 * @Description: 投票信息查询
 * 
 */
@Controller("mobile-SurveryAction")
@Scope("prototype")
public class SurveryAction extends BaseAction {
	@Resource
	SurveryService surveryService;

	// 根据查询选票的名称(关键字)分页查询所有的投票信息
	public String queryAllSurvery() {
		DataService ds = (DataService) MFormContext.getService(DataService.class.getSimpleName());
		String queryKeyword = request.getParameter("queryKeyword");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		String parentId = request.getParameter("parentId");
		// 拼接公布单位信息（是否为自己的公告信息）
		MFUser curUser = MFormContext.getUser();
		StringBuffer condition = new StringBuffer();
		StringBuffer codeHql = new StringBuffer();
		int startNum = 0;
		int pageSize = 20;
		// 获取该用户的公告权限
		condition = CommonHelper.getCondition(curUser);

		// The department terms are ORed inside one bracketed group so the later " and ..." clauses
		// apply to the whole group. For condition "A;B" this yields "( publicDepId like '%A%' or
		// publicDepId like '%B%' or publicDepId like '%root%')". For an empty condition only the
		// root clause remains, because the "or" before it is added only when something already
		// follows the opening bracket.
		codeHql.append("(");
		if (!(condition.toString() == null) && !(condition.toString().trim().length() == 0)) {

			String[] conditionAarray = condition.toString().split(";");
			for (int i = 0; i < conditionAarray.length; i++) {
				String term = conditionAarray[i];
				codeHql.append(" publicDepId like '%" + term + "%' ");
				// No separator follows the term equal to the last one, so the root clause supplies
				// its own leading "or".
				if (!term.equals(conditionAarray[conditionAarray.length - 1])) {
					codeHql.append("or");
				}
			}
		}
		// 添加root的公共部分
		codeHql.append(codeHql.length() > 1 ? "or" : "").append(" publicDepId like '%root%'");
		codeHql.append(")");
		// 拼接hql语句，查询投票的相关信息
		String filter = codeHql + "";
		String order = " order by startTime desc";
		if (queryKeyword != null && queryKeyword.trim().length() > 0) {
			// 转义单引号，防止拼接查询语句时被注入
			filter += " and title like '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''") + "%'";
		}
		// Absent parameters keep the defaults 0 and 20. A non-numeric value makes Integer.parseInt
		// throw NumberFormatException, which is not caught here.
		if (queryStartNum != null) {
			startNum = Integer.parseInt(queryStartNum);
		}
		if (queryPageSize != null) {
			pageSize = Integer.parseInt(queryPageSize);
		}
		// queryStartNum is a zero-based page index that becomes a row offset, e.g. page 2 with
		// pageSize 20 gives startNum 40.
		startNum = startNum * pageSize;
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		// The service returns the array plus the paging fields with no enclosing braces, so
		// wrapping it here forms one object with keys data, totalPageNum and curPageNum.
		result.append(surveryService.querySurveryJson(filter, order, startNum, pageSize));
		result.append("}");
		Writer writer;
		try {
			writer = response.getWriter();
			writer.write(result.toString());
			// An IOException while writing is printed and otherwise ignored.
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns null because the JSON body has already been written.
		return null;
	}

	public String querySurvery() {
		DataService ds = (DataService) MFormContext.getService(DataService.class.getSimpleName());
		String queryKeyword = request.getParameter("queryKeyword");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		String parentId = request.getParameter("parentId");
		// 拼接公布单位信息（是否为自己的公告信息）
		MFUser curUser = MFormContext.getUser();
		StringBuffer condition = new StringBuffer();
		StringBuffer codeHql = new StringBuffer();
		int startNum = 0;
		int pageSize = 20;
		// 获取该用户的公告权限
		condition = CommonHelper.getCondition(curUser);

		codeHql.append("(");
		if (!(condition.toString() == null) && !(condition.toString().trim().length() == 0)) {

			String[] conditionAarray = condition.toString().split(";");
			for (int i = 0; i < conditionAarray.length; i++) {
				String term = conditionAarray[i];
				codeHql.append(" publicDepId like '%" + term + "%' ");
				if (!term.equals(conditionAarray[conditionAarray.length - 1])) {
					codeHql.append("or");
				}
			}
		}
		// 添加root的公共部分
		codeHql.append(codeHql.length() > 1 ? "or" : "").append(" publicDepId like '%root%'");
		codeHql.append(")");
		// 拼接hql语句，查询投票的相关信息
		String filter = codeHql + "";
		String order = " order by startTime desc";
		// Restricts rows to one catalog and puts that clause before the visibility group. A
		// missing parentId goes through String.valueOf as the text "null", giving invesPlateId
		// ='null'.
		filter = "invesPlateId ='" + String.valueOf(parentId).replace("\\", "\\\\").replace("'", "''") + "' and " + filter;
		if (queryKeyword != null && queryKeyword.trim().length() > 0) {
			filter += " and title like '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''") + "%'";
		}
		if (queryStartNum != null) {
			startNum = Integer.parseInt(queryStartNum);
		}
		if (queryPageSize != null) {
			pageSize = Integer.parseInt(queryPageSize);
		}
		startNum = startNum * pageSize;
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(surveryService.querySurveryJson(filter, order, startNum, pageSize));
		result.append("}");
		Writer writer;
		try {
			writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String queryCatalogs() {
		String queryKeyword = request.getParameter("queryKeyword");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		// Catalogs get no department filter. Only rows whose isDepPlate is false are listed,
		// ordered by cOrder through the alias o that the service's HQL declares.
		String filter = "isDepPlate is false";
		String order = " Order By o.cOrder asc";

		int startNum = 0;
		int pageSize = 20;

		if (queryKeyword != null && queryKeyword.trim().length() > 0) {
			filter += " and o.name LIKE '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''") + "%'";
		}
		if (queryStartNum != null) {
			startNum = Integer.parseInt(queryStartNum);
		}
		if (queryPageSize != null) {
			pageSize = Integer.parseInt(queryPageSize);
		}
		// Same page-index-to-offset conversion as in the vote queries.
		startNum = startNum * pageSize;
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(surveryService.querySurveryCatalogsJson(filter, order, startNum, pageSize));
		result.append("}");
		Writer writer;
		try {
			writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public SurveryService getSurveryService() {
		return surveryService;
	}

	public void setSurveryService(SurveryService surveryService) {
		this.surveryService = surveryService;
	}
}

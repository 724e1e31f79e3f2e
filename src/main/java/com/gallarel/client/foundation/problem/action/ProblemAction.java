/*
 * Serves problem-report pages: two paginated list queries (reports and replies), a pre-filled form
 * for a new report, saving a new report or a reply, reading one report with its attached files,
 * and deleting a report. Each list request works out the user, system id, page number, page size
 * and sort order from request parameters. It then asks ProblemService for one page, or for all
 * rows when the page size is -1, and builds a JavaScript array literal of the rows by hand,
 * passing each string through escapeJs. Ajax callers get that array wrapped in grid and paginator
 * script that is written straight to the response, and other callers get it as the request
 * attribute "lists" plus a view name. The request and response used throughout come from
 * BaseAction.
 */
package com.gallarel.client.foundation.problem.action;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.client.foundation.problem.service.ProblemService;

import commonj.sdo.DataObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * The prototype scope makes Spring build a new instance each time this bean is requested, rather
 * than sharing one singleton.
 */
@Controller
@Scope("prototype")
public class ProblemAction extends BaseAction {

	@Resource
	ProblemService problemService;

	/**
	 * 填报问题列表中所有问题描述信息的查询
	 */
	public String findAllProblemReports() {
		// 设定当前页码
		int curPageNum = 1;
		// These defaults (page 1, 10 rows) only shape the query; they are then replaced by the
		// figures the returned Page reports.
		int totalPageNum = 0;
		int pageSize = 10;
		int start = 1;

		// Set before any getWriter call, so the Ajax script is written as UTF-8 HTML.
		response.setContentType("text/html;charset=utf-8");

		try {
			// Must run before the first getParameter call for the body encoding to apply; a
			// failure is only printed, and parsing goes on with the container default.
			request.setCharacterEncoding("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String userId = request.getParameter("userId");
		MFUser mfUser = CommonServiceHelper.getUser();
		// The userId parameter is kept only when it equals the logged-in user's id; a missing,
		// blank or different id is replaced by the current user's id, so this list is always
		// scoped to the caller.
		if (userId == null || userId.trim().length() == 0 || !userId.equals(mfUser.getUserId())) {
			String uid = mfUser.getUserId();
			userId = uid;
		}
		String sysId = request.getParameter("sysId");
		// An absent or empty sysId falls back to "BS"; it is not trimmed, so a value of only
		// spaces passes through.
		if (sysId == null || sysId.length() == 0){
			sysId = "BS";
		}
		String dataGridId = request.getParameter("dataGridId");
		// The page number uses a fixed parameter name, while the page-size name is prefixed with
		// the grid id: dataGridId "DataGrid001" reads
		// "DataGrid001_brpageDataGrid001_dynamic_perpage_count".
		String curPageNumStr = request.getParameter("brpageDataGrid001_page");
		String filterStr = request.getParameter("inputTitleValue");
		String conditionType = request.getParameter("conditionType");
		String flag = "report";
		String pageSizeStr = request.getParameter(dataGridId + "_brpageDataGrid001_dynamic_perpage_count");
		// A page size of "0" is treated as absent, so the default of 10 stays; "-1" is kept and
		// later selects queryAll.
		if ("0".equals(pageSizeStr)) {
			pageSizeStr = null;
		}
		if (curPageNumStr != null && curPageNumStr.length() > 0) {
			// A non-numeric value throws NumberFormatException here, before the try block below,
			// so it reaches the caller.
			curPageNum = Integer.parseInt(curPageNumStr.trim());
		}
		if (null != pageSizeStr && pageSizeStr.trim().length() > 0) {
			pageSize = Integer.parseInt(pageSizeStr.trim());
		}
		// Zero-based row offset: page 3 with size 10 gives (3 - 1) * 10 = 20. With size -1 the
		// offset is negative, but the queryAll branch does not use it.
		start = (curPageNum - 1) * pageSize;
		String sortStr = " reportDate ASC ";
		// A non-blank sort expression from the grid (through BaseAction) replaces the default
		// ascending reportDate order and is passed to the service as given.
		String sortFilter = this.getDataGridSortFilter(dataGridId);
		if ((sortFilter != null) && (sortFilter.trim().length() > 0)) {
			sortStr = sortFilter;
		}

		try {
			Page portalPage;
			// -1 is the page size that asks for every matching row in one Page.
			if (pageSize != -1) {
				portalPage = problemService.queryByPage(flag, filterStr, conditionType, sysId,  userId, sortStr, start, pageSize);
			} else {
				portalPage = problemService.queryAll(flag, filterStr, conditionType, sysId, userId, sortStr);
			}
			String mypagesize = request.getParameter("DataGrid001_brpageDataGrid001_dynamic_perpage_count");
			// Paging figures are read back from the Page, so the paginator shows what the service
			// returned rather than what was requested.
			curPageNum = portalPage.getCurrentPageNumber();
			totalPageNum = portalPage.getTotalPageNumber();
			pageSize = portalPage.getPageSize();
			Long totalSize = portalPage.getTotalSize();

			// Builds a JavaScript array literal with single-quoted keys and values, not strict
			// JSON; escapeJs keeps quotes or line breaks in the data from closing a literal early.
			StringBuilder str = new StringBuilder();
			str.append("[");
			List<DataObject> problems = portalPage.getDataList();
			for (DataObject problem : problems) {
				// An element equal to the list's last entry is written without a trailing comma,
				// and every other element ends with "},". An empty list gives "[]".
				if (problem.equals(problems.get(problems.size() - 1))) {
					str.append("{'uuid':'" + escapeJs(problem.getString("uuid")));
					str.append("',");
					str.append("'title':'" + escapeJs(problem.getString("title")));
					str.append("',");
					str.append("'reportDate':'" + escapeJs(problem.getString("reportDate")));
					str.append("',");
					// A null replyDate becomes an empty string; escapeJs also maps null to "", so
					// every other null field comes out as '' as well.
					str.append("'replyDate':'" + escapeJs(problem.getString("replyDate")==null?"":problem.getString("replyDate")));
					str.append("',");
					str.append("'reportorName':'" + escapeJs(problem.getString("reportorName")));
					str.append("',");
					str.append("'reportorEmail':'" + escapeJs(problem.getString("reportorEmail")));
					str.append("',");
					str.append("'reportorTelephone':'" + escapeJs(problem.getString("reportorTelephone")));
					str.append("',");
					str.append("'reportorSysId':'" + escapeJs(problem.getString("reportorSysId")));
					str.append("',");
					str.append("'problemDesc':'" + escapeJs(problem.getString("problemDesc")));
					str.append("',");
					str.append("'reportorId':'" + escapeJs(problem.getString("reportorId")));
					str.append("',");
					str.append("'replyName':'" + escapeJs(problem.getString("replyName")));
					str.append("',");
					str.append("'replyId':'" + escapeJs(problem.getString("replyId")));
					str.append("',");
					str.append("'replyEmail':'" + escapeJs(problem.getString("replyEmail")));
					str.append("',");
					str.append("'replyTelephone':'" + escapeJs(problem.getString("replyTelephone")));
					str.append("',");
					str.append("'replySysId':'" + escapeJs(problem.getString("replySysId")));
					str.append("',");
					str.append("'replyContent':'" + escapeJs(problem.getString("replyContent")));
					str.append("',");
					// replyStatus is written as a bare number; new reports are saved with 0 in
					// saveOrUpdateProblem.
					str.append("'replyStatus':" + problem.getInt("replyStatus"));
					str.append("}");
				} else {
					str.append("{'uuid':'" + escapeJs(problem.getString("uuid")));
					str.append("',");
					str.append("'title':'" + escapeJs(problem.getString("title")));
					str.append("',");
					str.append("'reportDate':'" + escapeJs(problem.getString("reportDate")));
					str.append("',");
					str.append("'replyDate':'"+escapeJs(problem.getString("replyDate")==null?"":problem.getString("replyDate")));
					str.append("',");
					str.append("'reportorName':'" + escapeJs(problem.getString("reportorName")));
					str.append("',");
					str.append("'reportorEmail':'" + escapeJs(problem.getString("reportorEmail")));
					str.append("',");
					str.append("'reportorTelephone':'" + escapeJs(problem.getString("reportorTelephone")));
					str.append("',");
					str.append("'reportorSysId':'" + escapeJs(problem.getString("reportorSysId")));
					str.append("',");
					str.append("'problemDesc':'" + escapeJs(problem.getString("problemDesc")));
					str.append("',");
					str.append("'reportorId':'" + escapeJs(problem.getString("reportorId")));
					str.append("',");
					str.append("'replyName':'" + escapeJs(problem.getString("replyName")));
					str.append("',");
					str.append("'replyId':'" + escapeJs(problem.getString("replyId")));
					str.append("',");
					str.append("'replyEmail':'" + escapeJs(problem.getString("replyEmail")));
					str.append("',");
					str.append("'replyTelephone':'" + escapeJs(problem.getString("replyTelephone")));
					str.append("',");
					str.append("'replySysId':'" + escapeJs(problem.getString("replySysId")));
					str.append("',");
					str.append("'replyContent':'" + escapeJs(problem.getString("replyContent")));
					str.append("',");
					str.append("'replyStatus':" + problem.getInt("replyStatus"));
					str.append("},");
				}
			}
			str.append("]");
			StringBuffer resultSB = null;
			// isAjaxRequest from BaseAction chooses between writing script to the response and
			// handing the data to a view.
			if (isAjaxRequest()) {
				java.io.PrintWriter out = response.getWriter();

				resultSB = new StringBuffer();
				resultSB.append(writeAjaxStart());

				// The grid id comes straight from the request, so it is escaped before it is
				// placed inside a quoted script argument.
				resultSB.append(("Matrix.getMatrixComponentById('" + escapeJs(dataGridId) + "').setData("));
				resultSB.append(str);
				resultSB.append(");");
				// The same paging figures are pushed to two paginators, 'brpageDataGrid001' and
				// 'blpageDataGrid001', both tied to 'DataGrid001' whatever dataGridId is.
				resultSB.append(("Matrix.fillDataPaginator('brpageDataGrid001'," + curPageNum + "," + totalPageNum + "," + pageSize + ",'DataGrid001',"
						+ totalSize + ");"));
				resultSB.append(("Matrix.fillDataPaginator('blpageDataGrid001'," + curPageNum + "," + totalPageNum + "," + pageSize + ",'DataGrid001',"
						+ totalSize + ");"));
				resultSB.append(writeAjaxEnd());

				// Once the script is written, this branch returns null instead of a view name; the
				// attributes set below travel with the request.
				out.write(resultSB.toString());
				request.setAttribute("curPageNum", curPageNum);
				request.setAttribute("totalPageNum", totalPageNum);
				request.setAttribute("pageSize", pageSize);
				request.setAttribute("totalSize", totalSize);
				return null;
			} else {
				// The StringBuilder itself is stored, and the view reads its text when it renders.
				request.setAttribute("lists", str);
				request.setAttribute("curPageNum", curPageNum);
				request.setAttribute("totalPageNum", totalPageNum);
				request.setAttribute("pageSize", pageSize);
				request.setAttribute("totalSize", totalSize);
				return "problemList";
			}
		} catch (Exception e) {
			// A service or writer failure is only printed, and control falls through to the final
			// return, so the view may render without "lists" or the paging attributes.
			e.printStackTrace();
		}
		// Reached only after a caught exception, because both branches of the try block return.
		return "problemList";
	}
	/**
	 * 回复消息列表中所有问题描述信息的查询
	 */
	public String replyProblemReports() {
		// 设定当前页码
		int curPageNum = 1;
		// Same paging defaults and flow as findAllProblemReports, but with flag "reply", different
		// filter parameters and the view "replyList".
		int totalPageNum = 0;
		int pageSize = 10;
		int start = 1;

		response.setContentType("text/html;charset=utf-8");

		try {
			request.setCharacterEncoding("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String dataGridId = request.getParameter("dataGridId");
		String curPageNumStr = request.getParameter("brpageDataGrid001_page");
		// Filter text and system id come from QueryField002 and inputSysIdValue here; the system
		// id gets no default and may be null.
		String filterStr = request.getParameter("QueryField002");
		String sysIdValue = request.getParameter("inputSysIdValue");
		String conditionType = request.getParameter("conditionType");
		
		String flag = "reply";
		
		String userId = request.getParameter("userId");
		// Unlike the report list, a non-blank userId parameter is used as given, even when it
		// differs from the logged-in user; only a missing or blank one falls back to the current
		// user.
		if (userId == null || userId.trim().length() == 0) {
			MFUser mfUser = CommonServiceHelper.getUser();
			String uid = mfUser.getUserId();
			userId = uid;
		}
		
		String pageSizeStr = request.getParameter(dataGridId + "_brpageDataGrid001_dynamic_perpage_count");
		if ("0".equals(pageSizeStr)) {
			pageSizeStr = null;
		}
		if (curPageNumStr != null && curPageNumStr.length() > 0) {
			curPageNum = Integer.parseInt(curPageNumStr.trim());
		}
		if (null != pageSizeStr && pageSizeStr.trim().length() > 0) {
			pageSize = Integer.parseInt(pageSizeStr.trim());
		}
		// Same offset rule as the report list: page 2 with size 20 gives start 20.
		start = (curPageNum - 1) * pageSize;
		String sortStr = " reportDate ASC ";
		String sortFilter = this.getDataGridSortFilter(dataGridId);
		if ((sortFilter != null) && (sortFilter.trim().length() > 0)) {
			sortStr = sortFilter;
		}

		try {
			Page portalPage;
			if (pageSize != -1) {
				portalPage = problemService.queryByPage(flag, filterStr, conditionType, sysIdValue, userId, sortStr, start, pageSize);
			} else {
				portalPage = problemService.queryAll(flag, filterStr, conditionType, sysIdValue, userId, sortStr);
			}

			String mypagesize = request.getParameter("DataGrid001_brpageDataGrid001_dynamic_perpage_count");

			curPageNum = portalPage.getCurrentPageNumber();
			totalPageNum = portalPage.getTotalPageNumber();
			pageSize = portalPage.getPageSize();
			Long totalSize = portalPage.getTotalSize();

			StringBuilder str = new StringBuilder();
			str.append("[");
			List<DataObject> problems = portalPage.getDataList();
			for (DataObject problem : problems) {
				// Same literal layout as the report list: the last element closes with "}", the
				// others with "},".
				if (problem.equals(problems.get(problems.size() - 1))) {
					str.append("{'uuid':'" + escapeJs(problem.getString("uuid")));
					str.append("',");
					str.append("'title':'" + escapeJs(problem.getString("title")));
					str.append("',");
					str.append("'reportDate':'" + escapeJs(problem.getString("reportDate")));
					str.append("',");
					str.append("'replyDate':'" + escapeJs(problem.getString("replyDate")==null?"":problem.getString("replyDate")));
					str.append("',");
					str.append("'reportorName':'" + escapeJs(problem.getString("reportorName")));
					str.append("',");
					str.append("'reportorEmail':'" + escapeJs(problem.getString("reportorEmail")));
					str.append("',");
					str.append("'reportorTelephone':'" + escapeJs(problem.getString("reportorTelephone")));
					str.append("',");
					str.append("'reportorSysId':'" + escapeJs(problem.getString("reportorSysId")));
					str.append("',");
					str.append("'problemDesc':'" + escapeJs(problem.getString("problemDesc")));
					str.append("',");
					str.append("'reportorId':'" + escapeJs(problem.getString("reportorId")));
					str.append("',");
					str.append("'replyName':'" + escapeJs(problem.getString("replyName")));
					str.append("',");
					str.append("'replyId':'" + escapeJs(problem.getString("replyId")));
					str.append("',");
					str.append("'replyEmail':'" + escapeJs(problem.getString("replyEmail")));
					str.append("',");
					str.append("'replyTelephone':'" + escapeJs(problem.getString("replyTelephone")));
					str.append("',");
					str.append("'replySysId':'" + escapeJs(problem.getString("replySysId")));
					str.append("',");
					str.append("'replyContent':'" + escapeJs(problem.getString("replyContent")));
					str.append("',");
					str.append("'replyStatus':" + problem.getInt("replyStatus"));
					str.append("}");
				} else {
					str.append("{'uuid':'" + escapeJs(problem.getString("uuid")));
					str.append("',");
					str.append("'title':'" + escapeJs(problem.getString("title")));
					str.append("',");
					str.append("'reportDate':'" + escapeJs(problem.getString("reportDate")));
					str.append("',");
					str.append("'replyDate':'"+escapeJs(problem.getString("replyDate")==null?"":problem.getString("replyDate")));
					str.append("',");
					str.append("'reportorName':'" + escapeJs(problem.getString("reportorName")));
					str.append("',");
					str.append("'reportorEmail':'" + escapeJs(problem.getString("reportorEmail")));
					str.append("',");
					str.append("'reportorTelephone':'" + escapeJs(problem.getString("reportorTelephone")));
					str.append("',");
					str.append("'reportorSysId':'" + escapeJs(problem.getString("reportorSysId")));
					str.append("',");
					str.append("'problemDesc':'" + escapeJs(problem.getString("problemDesc")));
					str.append("',");
					str.append("'reportorId':'" + escapeJs(problem.getString("reportorId")));
					str.append("',");
					str.append("'replyName':'" + escapeJs(problem.getString("replyName")));
					str.append("',");
					str.append("'replyId':'" + escapeJs(problem.getString("replyId")));
					str.append("',");
					str.append("'replyEmail':'" + escapeJs(problem.getString("replyEmail")));
					str.append("',");
					str.append("'replyTelephone':'" + escapeJs(problem.getString("replyTelephone")));
					str.append("',");
					str.append("'replySysId':'" + escapeJs(problem.getString("replySysId")));
					str.append("',");
					str.append("'replyContent':'" + escapeJs(problem.getString("replyContent")));
					str.append("',");
					str.append("'replyStatus':" + problem.getInt("replyStatus"));
					str.append("},");
				}
			}
			str.append("]");
			StringBuffer resultSB = null;
			// The Ajax output has the same shape as the report list and differs only in the rows,
			// which come from the reply query.
			if (isAjaxRequest()) {
				java.io.PrintWriter out = response.getWriter();

				resultSB = new StringBuffer();
				resultSB.append(writeAjaxStart());

				resultSB.append(("Matrix.getMatrixComponentById('" + escapeJs(dataGridId) + "').setData("));
				resultSB.append(str);
				resultSB.append(");");
				resultSB.append(("Matrix.fillDataPaginator('brpageDataGrid001'," + curPageNum + "," + totalPageNum + "," + pageSize + ",'DataGrid001',"
						+ totalSize + ");"));
				resultSB.append(("Matrix.fillDataPaginator('blpageDataGrid001'," + curPageNum + "," + totalPageNum + "," + pageSize + ",'DataGrid001',"
						+ totalSize + ");"));
				resultSB.append(writeAjaxEnd());

				out.write(resultSB.toString());
				request.setAttribute("curPageNum", curPageNum);
				request.setAttribute("totalPageNum", totalPageNum);
				request.setAttribute("pageSize", pageSize);
				request.setAttribute("totalSize", totalSize);
				return null;
			} else {
				request.setAttribute("lists", str);
				request.setAttribute("curPageNum", curPageNum);
				request.setAttribute("totalPageNum", totalPageNum);
				request.setAttribute("pageSize", pageSize);
				request.setAttribute("totalSize", totalSize);
				return "replyList";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception from the try block above.
		return "replyList";
	}
	/*
	 * 转向到问题填报页面
	 */
	public String addProblemReport(){
		// Pre-fills the new-report form; email and telephone become attributes only when
		// non-blank, so otherwise the view gets no such attribute.
		String email = request.getParameter("email");
		if(email!=null&&email.trim().length()>0){
			request.setAttribute("reportorEmail", email);
		}
		String telephone = request.getParameter("telephone");
		if(telephone!=null&&telephone.trim().length()>0){
			request.setAttribute("reportorTelephone", telephone);
		}
		String reportorName = null;		
		String userName = request.getParameter("userName");
		// A non-blank userName parameter wins, otherwise the logged-in user's name is used, so
		// reportorName is always set.
		if(userName!=null&&userName.trim().length()>0){
			reportorName=userName;
		}else {
			reportorName=this.getUserName();
		}
		request.setAttribute("reportorName", reportorName);		
        // The report date shown on the form is today's date as yyyy-MM-dd, with no time part.
        String reportDate = formatDate(new Date());
        request.setAttribute("reportDate",reportDate);
        //读取sysId(系统编号)
        String sysId = request.getParameter("sysId");
        // sysId is passed through unchecked and may be null.
        request.setAttribute("reportorSysId", sysId);
        return "addProblem";
	}
	/**
	 * Reads the display name of the current user from CommonServiceHelper; it is used for the form
	 * default and for the reply name.
	 */
	private String getUserName(){
		MFUser mfUser = CommonServiceHelper.getUser();
		String userName= mfUser.getUserName();
		return userName;
	} 
	/**
	 * A new SimpleDateFormat is built on each call, because that class is not thread-safe and must
	 * not be shared between threads.
	 */
	private String formatDate(Date value){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String valueStr = sdf.format(value);
		return valueStr;
	}
	private static String escapeJs(String value){
		if(value==null){
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i=0;i<value.length();i++){
			char c = value.charAt(i);
			// The escaped set is backslash, both quote kinds, <, > and &, every control character
			// below 0x20, and U+2028/U+2029, which older JavaScript treats as line terminators
			// inside string literals.
			if(c=='\\'||c=='\''||c=='"'||c=='<'||c=='>'||c=='&'||c<0x20||c==0x2028||c==0x2029){
				sb.append(String.format("\\u%04x", (int) c));
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	/*
	 * 汇报新问题
	 */
	public String saveOrUpdateProblem(){
		// Handles both a new report and a reply to a stored one, chosen by whether uuid is blank,
		// and writes the resulting uuid as the plain-text response body.
		String uuid = request.getParameter("uuid");
		String title = request.getParameter("title");
		String reportorName = request.getParameter("reportorName");
		String reportDate = request.getParameter("reportDate");
		String problemDesc = request.getParameter("problemDesc");
		String reportEmail= request.getParameter("reportorEmail");
		String reportTelephone = request.getParameter("reportorTelephone");
		String reportorSysId = request.getParameter("sysId");
		String userId = request.getParameter("sendUserId");
		
		MFUser mfUser = CommonServiceHelper.getUser();
		// The sendUserId parameter is overwritten here, so userId is the logged-in user's id in
		// both branches.
		userId=mfUser.getUserId();
		//判断uuid是否存在，如果存在不需要重新创建，否则需要新建DataObject对象
		String objUuid =null;
		PrintWriter data = null;
		// A non-blank uuid means the request is a reply to an already stored report.
		if(uuid!=null&&uuid.trim().length()!=0){//如果uuid!=null，说明是回复过来的问题
			String replyName = request.getParameter("replyName");
			String replyDate = request.getParameter("replyDate");
			String replyContent = request.getParameter("replyContent");
			String replyEmail = request.getParameter("replyEmail");
			String replyTelephone = request.getParameter("replyTelephone");
			// Only the text before the first space of replyDate is kept, so a value with a time of
			// day keeps just its date token, and a value without a space is stored whole.
			problemService.updateProblem(uuid, replyName, replyDate.split(" ")[0], replyContent, replyEmail, replyTelephone,userId);
			objUuid = uuid;
		}else{//如果uuid==null说明是新建问题
			// A new report is a fresh SDO DataObject of the Problem type, filled field by field
			// and then handed to the service.
			DataObject problemObj = CommonServiceHelper.createDataObject("com.gallarel.client.foundation.problem.model.Problem");
			problemObj.set("title",title);
			problemObj.set("reportorName",reportorName);
			//判断id==null，如果ID==null获得当前登录用户的ID作为报告ID
			if(userId!=null && userId.trim().length()>0){
				problemObj.set("reportorId",userId);
			}else{
				problemObj.set("reportorId",mfUser.getUserId());
			}
			// Same first-token rule as the reply date.
			problemObj.set("reportDate",reportDate.split(" ")[0]);
			problemObj.set("reportorEmail",reportEmail);
			problemObj.set("problemDesc",problemDesc);
			problemObj.set("reportorTelephone",reportTelephone);
			problemObj.set("reportorSysId",reportorSysId);
			// reportorId is written again with the current user's id, and this later value is the
			// one saved.
			problemObj.set("reportorId",mfUser.getUserId());
			//设置未回复状态
			problemObj.set("replyStatus",0);
			problemService.saveProblem(problemObj);
			// The uuid is read only after saveProblem has run, because it is not set on the object
			// here.
			objUuid = problemObj.getString("uuid");
		}
		try {
			// An IOException is only printed.
			data = response.getWriter();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The body holds only the uuid text, with no JSON or script wrapping.
		data.write(objUuid);
		data.close();
		return null;
	}
	/*
	 * 读取问题
	 */
	public String dealProblemReport(){
		// Loads one report by uuid and exposes its fields and its two attachment lists to the
		// readProblemReport view; status and sysId are passed through from the request.
		String status = request.getParameter("status");
		String uuid = request.getParameter("uuid");
		String sysId = request.getParameter("sysId");
		DataObject problemObj = problemService.readProblemReport(uuid);
		String title = problemObj.getString("title");
		String reportorName = problemObj.getString("reportorName");
		String reportDate = problemObj.getString("reportDate");
		String problemDesc = problemObj.getString("problemDesc");
		int replyStatus = problemObj.getInt("replyStatus");
		request.setAttribute("title",title);
		request.setAttribute("reportorName",reportorName);
		request.setAttribute("reportDate",reportDate);
		request.setAttribute("problemDesc",problemDesc);
		request.setAttribute("replyStatus",replyStatus);
		request.setAttribute("uuid", uuid);
		request.setAttribute("reportorEmail", problemObj.getString("reportorEmail"));
		request.setAttribute("reportorTelephone", problemObj.getString("reportorTelephone"));
		request.setAttribute("reportorSysId", problemObj.getString("reportorSysId"));
		// Reply name and reply date are the reader's name and today's date, not stored values, so
		// the form is ready for a new reply.
		request.setAttribute("replyName", getUserName());
		request.setAttribute("replyContent", problemObj.getString("replyContent"));
		request.setAttribute("replyDate", formatDate(new Date())); 
		request.setAttribute("replyEmail", problemObj.getString("replyEmail"));
		request.setAttribute("replyTelephone", problemObj.getString("replyTelephone"));
		// replySysId comes from the request's sysId, while reportorSysId is read from the stored
		// report.
		request.setAttribute("replySysId", sysId);
		String report = "report";
		String reply = "reply";
		// Attachments are looked up twice, once for category "report" and once for "reply".
		List<DataObject> reportFileList = problemService.findFiles(uuid,report);
		List<DataObject> replyFileList = problemService.findFiles(uuid,reply);
		StringBuilder reportStr = new StringBuilder();
		reportStr.append("[");
		for(DataObject file:reportFileList){
			// Same last-element rule as the list builders with the test negated: every file except
			// the last ends with "'},". Each file becomes a literal with fileName, fileType and
			// uuid.
			if(!file.equals(reportFileList.get(reportFileList.size() - 1))){
				reportStr.append("{'fileName':'" + escapeJs(file.getString("fileName")));
				reportStr.append("',");
				reportStr.append("'fileType':'" + escapeJs(file.getString("fileType")));
				reportStr.append("',");
				reportStr.append("'uuid':'" + escapeJs(file.getString("uuid")));
				reportStr.append("'},");
			}else{
				reportStr.append("{'fileName':'" + escapeJs(file.getString("fileName")));
				reportStr.append("',");
				reportStr.append("'fileType':'" + escapeJs(file.getString("fileType")));
				reportStr.append("',");
				reportStr.append("'uuid':'" + escapeJs(file.getString("uuid")));
				reportStr.append("'}");
			}
		}
		reportStr.append("]");
		
		StringBuilder replyStr = new StringBuilder();
		replyStr.append("[");
		for(DataObject file:replyFileList){
			if(!file.equals(replyFileList.get(replyFileList.size()-1))){
				replyStr.append("{'fileName':'" + escapeJs(file.getString("fileName")));
				replyStr.append("',");
				replyStr.append("'fileType':'" + escapeJs(file.getString("fileType")));
				replyStr.append("',");
				replyStr.append("'uuid':'" + escapeJs(file.getString("uuid")));
				replyStr.append("'},");
			}else{
				replyStr.append("{'fileName':'" + escapeJs(file.getString("fileName")));
				replyStr.append("',");
				replyStr.append("'fileType':'" + escapeJs(file.getString("fileType")));
				replyStr.append("',");
				replyStr.append("'uuid':'" + escapeJs(file.getString("uuid")));
				replyStr.append("'}");
			}
		}
		replyStr.append("]");
		// Both lists are stored as StringBuilders holding array literals, and the view reads them
		// as text.
		request.setAttribute("reportFileList", reportStr);
		request.setAttribute("replyFileList", replyStr);
		request.setAttribute("status", status);
		return "readProblemReport";
	}
	/*
	 * 删除问题
	 */
	public String deleteProblemReport(){
		// Any nonzero result from the service is reported as success, and zero as failure.
		String uuid = request.getParameter("uuid");
		int deleteFlag = problemService.deleteProblemReport(uuid);
		try {
			PrintWriter out = response.getWriter();
			if(deleteFlag!=0){
				// The body is written with single quotes, {'result':true}, so it is a JavaScript
				// literal rather than strict JSON.
				out.write("{'result':true}");
			}else{
				out.write("{'result':false}");
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Plain accessor for the service this instance uses.
	 */
	public ProblemService getProblemService() {
		return problemService;
	}

	/**
	 * Replaces the injected service for every later call on this instance.
	 */
	public void setProblemService(ProblemService problemService) {
		this.problemService = problemService;
	}
	
	

}

/*
 * Creates, updates, deletes and loads substitute items, each linking a user to a substitutor with
 * a validity window, scope and process. All of these go through the substitute service of the
 * session's execution service. saveOrUpdateCommission builds an item from request parameters and
 * writes "true" to the response on success. deleteCommission removes items by a comma-separated id
 * list. initload turns one stored item into a DataObject and puts its start and end times into
 * request attributes.
 */
package com.gallarel.client.foundation.function.flow;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.substitute.MFSubstituteService;
import com.gallarel.api.substitute.ScopeType;
import com.gallarel.api.substitute.SubstituteItem;
import com.gallarel.api.substitute.SubstituteType;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.commonservice.tool.ToolMgr;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.matrix.faces.context.MFacesContext;
import javax.servlet.http.HttpServletRequest;

public class CommissionService {
	/**
	 * Saving runs only for a non-null obj, but every value comes from request parameters. A type
	 * of "1" updates the item named by the id parameter; any other value creates a new one.
	 */
	public void saveOrUpdateCommission(DataObject obj) throws ParseException {
		ToolMgr toolMgr = (ToolMgr) MFormContext.getService("ToolMgr");// 获取ToolMgr对象；

		MFacesContext context = MFacesContext.getCurrentInstance();
		HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getRequest();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		String id = request.getParameter("id");
		String startTime = request.getParameter("startTime");
		String endTime = request.getParameter("endTime");
		String from = request.getParameter("validFrom");
		String to = request.getParameter("validTo");

		PrintWriter out = null;

		// 记录是否修改,修改为1添加为2
		String type = MFormContext.getParameter("type");

		MFExecutionService executionService = (MFExecutionService) MFormContext.getSessionAttribute("ExecutionService");
		MFUser user = executionService.getMFUser();

		if ("1".equals(type)) {

			if (obj != null) {

				// A time longer than 8 characters is parsed as full date text by java.util.Date
				// and cut to "HH:mm". The formatted "yyyy-MM-dd HH:mm" is 16 characters, and
				// substring(11) keeps the last 5. Shorter values such as "HH:mm:ss" (8 characters)
				// pass unchanged.
				if (startTime != null && !startTime.isEmpty() && startTime.length() > 8) {
					startTime = sdf.format(new Date(startTime));
					startTime = startTime.substring(11, startTime.length());
				}
				if (endTime != null && !endTime.isEmpty() && endTime.length() > 8) {
					endTime = sdf.format(new Date(endTime));
					endTime = endTime.substring(11, endTime.length());
				}

				MFSubstituteService substituteService = executionService.getSubstituteService();

				String sid = MFormContext.getParameter("id");
				SubstituteItem substituteItem = substituteService.getSubstituteItem(sid);

				// The owner is the logged-in user, but the user name comes from the request. The
				// create branch uses the logged-in user's name instead.
				substituteItem.setUserId(user.getUserId());
				substituteItem.setUserName(MFormContext.getParameter("userName"));
				// Only "1" selects NORMAL; a missing or other value falls to TIMEOUT.
				if ("1".equals(MFormContext.getParameter("substituteType"))) {
					substituteItem.setSubstituteType(SubstituteType.NORMAL);
				} else {
					substituteItem.setSubstituteType(SubstituteType.TIMEOUT);
				}

				substituteItem.setSubstitutorName(MFormContext.getParameter("substitutorName"));
				substituteItem.setSubstitutorId(MFormContext.getParameter("substitutorId"));

				if (MFormContext.getParameter("validFrom") != null && !MFormContext.getParameter("validFrom").isEmpty()) {
					String validFromDate = MFormContext.getParameter("validFrom");

					// The time replaces a "00:00:00" time part in the date; a date without one is
					// left unchanged. Example: "yyyy-MM-dd 00:00:00" with start "HH:mm" becomes 16
					// characters, so ":00" is appended to reach the 19 that Timestamp.valueOf
					// expects. With "HH:mm:ss" the text is already 19 characters.
					if (startTime != null && !startTime.isEmpty()) {
						validFromDate = validFromDate.replace("00:00:00", startTime);
					}
					validFromDate = validFromDate.length() < 19 ? validFromDate + ":00" : validFromDate;
					// Timestamp.valueOf throws IllegalArgumentException when the text is not in
					// "yyyy-[m]m-[d]d hh:mm:ss[.f...]" form.
					substituteItem.setValidFromDate(java.sql.Timestamp.valueOf(validFromDate));
				} else {
					substituteItem.setValidFromDate(null);
				}

				if (MFormContext.getParameter("validTo") != null && !MFormContext.getParameter("validTo").isEmpty()) {
					String validToDate = MFormContext.getParameter("validTo");

					if (endTime != null && !endTime.isEmpty()) {
						validToDate = validToDate.replace("00:00:00", endTime);
					}

					validToDate = validToDate.length() < 19 ? validToDate + ":00" : validToDate;
					substituteItem.setValidToDate((java.sql.Timestamp.valueOf(validToDate)));
				} else {
					substituteItem.setValidToDate(null);
				}
				String scope = MFormContext.getParameter("scope");
				// Scope values other than "1" and "2" leave the item's scope as it was loaded.
				if ("1".equals(scope)) {
					substituteItem.setScopeType(ScopeType.FOR_ALL);
				} else if ("2".equals(scope)) {
					substituteItem.setScopeType(ScopeType.FOR_PROCESS);
				}

				// A blank process name or pdid is stored as null rather than as empty text.
				String processName = MFormContext.getParameter("processName");
				if (processName != null && processName.trim().length() > 0) {
					substituteItem.setProcessName(processName);
				} else {
					substituteItem.setProcessName(null);
				}
				String pdid = MFormContext.getParameter("pdid");
				if (pdid != null && pdid.trim().length() > 0) {
					substituteItem.setPdid(pdid);
				} else {
					substituteItem.setPdid(null);
				}

				// "true" is written only after the update succeeds. Any failure is rethrown
				// unchecked, so nothing is written.
				try {
					substituteService.updateSubstituteItem(substituteItem);
					toolMgr.outputData("true");
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		} else {
			if (obj != null) {

				if (startTime != null && !startTime.isEmpty() && startTime.length() > 8) {
					startTime = sdf.format(new Date(startTime));
					startTime = startTime.substring(11, startTime.length());
				}

				if (endTime != null && !endTime.isEmpty() && endTime.length() > 8) {
					endTime = sdf.format(new Date(endTime));
					endTime = endTime.substring(11, endTime.length());
				}

				MFSubstituteService substituteService = executionService.getSubstituteService();

				// The create branch repeats the update steps, except that it starts from a new
				// item and takes the user name from the logged-in user.
				SubstituteItem substituteItem = new SubstituteItem();
				substituteItem.setUserId(user.getUserId());
				substituteItem.setUserName(user.getUserName());
				if ("1".equals(MFormContext.getParameter("substituteType"))) {
					substituteItem.setSubstituteType(SubstituteType.NORMAL);
				} else {
					substituteItem.setSubstituteType(SubstituteType.TIMEOUT);
				}

				substituteItem.setSubstitutorName(MFormContext.getParameter("substitutorName"));
				substituteItem.setSubstitutorId(MFormContext.getParameter("substitutorId"));

				if (MFormContext.getParameter("validFrom") != null && !MFormContext.getParameter("validFrom").isEmpty()) {
					String validFromDate = MFormContext.getParameter("validFrom");

					if (startTime != null && !startTime.isEmpty()) {
						validFromDate = validFromDate.replace("00:00:00", startTime);
					}
					validFromDate = validFromDate.length() < 19 ? validFromDate + ":00" : validFromDate;
					substituteItem.setValidFromDate(java.sql.Timestamp.valueOf(validFromDate));
				} else {
					substituteItem.setValidFromDate(null);
				}

				if (MFormContext.getParameter("validTo") != null && !MFormContext.getParameter("validTo").isEmpty()) {
					String validToDate = MFormContext.getParameter("validTo");

					if (endTime != null && !endTime.isEmpty()) {
						validToDate = validToDate.replace("00:00:00", endTime);
					}

					validToDate = validToDate.length() < 19 ? validToDate + ":00" : validToDate;
					substituteItem.setValidToDate((java.sql.Timestamp.valueOf(validToDate)));
				} else {
					substituteItem.setValidToDate(null);
				}
				String scope = MFormContext.getParameter("scope");
				// For a new item, scope values other than "1" and "2" leave whatever scope a new
				// SubstituteItem starts with.
				if ("1".equals(scope)) {
					substituteItem.setScopeType(ScopeType.FOR_ALL);
				} else if ("2".equals(scope)) {
					substituteItem.setScopeType(ScopeType.FOR_PROCESS);
				}

				String processName = MFormContext.getParameter("processName");
				if (processName != null && processName.trim().length() > 0) {
					substituteItem.setProcessName(processName);
				} else {
					substituteItem.setProcessName(null);
				}

				String pdid = MFormContext.getParameter("pdid");
				if (pdid != null && pdid.trim().length() > 0) {
					substituteItem.setPdid(pdid);
				} else {
					substituteItem.setPdid(null);
				}
				try {
					substituteService.createSubstituteItem(substituteItem);
					toolMgr.outputData("true");
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}

			}
		}

	}

	/**
	 * Deletes each id from the comma-separated "id" parameter in its own service call, so "a,b"
	 * makes two calls.
	 */
	public void deleteCommission(List deleteList) {
		MFExecutionService executionService = (MFExecutionService) MFormContext.getSessionAttribute("ExecutionService");
		MFSubstituteService substituteService = executionService.getSubstituteService();

		String idstr = MFormContext.getParameter("id");
		String[] ids = idstr.split(",");
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];
			List sids = new ArrayList();
			sids.add(id);
			substituteService.deleteSubstituteItems(sids);
		}
	}

	/**
	 * Returns null for a null or empty id. Otherwise it returns a DataObject filled from the first
	 * matching item, or an empty one when nothing matches. In both cases it sets the "startTime"
	 * and "endTime" request attributes.
	 */
	public DataObject initload(String id) {
		MFExecutionService executionService = (MFExecutionService) MFormContext.getSessionAttribute("ExecutionService");
		MFacesContext context = MFacesContext.getCurrentInstance();
		HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getRequest();

		DataObject taskDO = CommonServiceHelper.createDataObject("foundation.flow.SubstituteItem");// 生成一个
																									// DataObject
		DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		String[] startTime = null;
		String[] endTime = null;

		int type = 1;
		String pdid = "";
		String processName = "";

		if (id != null && id.length() > 0) {

			MFSubstituteService substituteService = executionService.getSubstituteService();
			StringBuffer queryFilter = new StringBuffer();
			// quotes are doubled so the id stays inside the SQL literal
			queryFilter.append(" (id='").append(id.replace("\\", "\\\\").replace("'", "''")).append("')");
			String orderFilter = " ORDER BY PROCESS_NAME DESC ";
			// Results are sorted by process name, descending, and only the first is used.
			List list = substituteService.querySubstituteItems(queryFilter.toString(), orderFilter);

			if (list.size() > 0) {
				SubstituteItem st = (SubstituteItem) list.get(0);
				taskDO.setString("id", st.getId());

				taskDO.setString("userId", st.getUserId());

				taskDO.setString("userName", st.getUserName());
				// Maps NORMAL to "1" and any other type to "0", the same encoding convertTask uses
				// in CommissionTaskProcessor.
				if (st.getSubstituteType().equals(SubstituteType.NORMAL)) {
					taskDO.setString("substituteType", "1");
				} else {
					taskDO.setString("substituteType", "0");
				}

				taskDO.setString("substitutorId", st.getSubstitutorId());

				taskDO.setString("substitutorName", st.getSubstitutorName());

				if (st.getValidFromDate() != null) {
					// Formatting as "yyyy/MM/dd HH:mm:ss" and splitting on the space gives the
					// date and the time, so index 1 is "HH:mm:ss".
					startTime = sdf.format(st.getValidFromDate()).split(" ");
					taskDO.setDate("validFrom", (st.getValidFromDate()));
				}
				if (st.getValidToDate() != null) {
					endTime = sdf.format(st.getValidToDate()).split(" ");
					taskDO.setDate("validTo", (st.getValidToDate()));
				}
				// The scope's numeric value is stored under "type", together with pdid and process
				// name. The list view in CommissionTaskProcessor fills none of these three.
				type = st.getScopeType().getValue();
				taskDO.setInt("type", type);

				pdid = st.getPdid();
				taskDO.setString("pdid", pdid);

				processName = st.getProcessName();
				taskDO.setString("processName", processName);

			}
			// A missing date, or no matching item, gives an empty attribute.
			if (startTime != null && startTime.length > 0) {
				request.setAttribute("startTime", startTime[1]);
			} else {
				request.setAttribute("startTime", "");
			}
			if (endTime != null && endTime.length > 0) {
				request.setAttribute("endTime", endTime[1]);
			} else {
				request.setAttribute("endTime", "");
			}
			return taskDO;
		}
		return null;
	}

}

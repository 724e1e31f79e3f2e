/*
 * Fills a QueryForm with the current user's substitute items, one DataObject per item. loadData
 * turns on query caching when the form asks for it. It then either cuts one page from the full
 * result or hands over the whole list. Both paths run the same query, filtered on the user id and
 * sorted descending by process name and then valid-from date, and convertTask maps each item to
 * the form's fields.
 */
package com.gallarel.client.foundation.function.flow;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.substitute.MFSubstituteService;
import com.gallarel.api.substitute.SubstituteItem;
import com.gallarel.api.substitute.SubstituteType;
import com.gallarel.api.util.Page;
import com.gallarel.app.api.AppContext;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.client.foundation.mobile.task.service.QueryBizHelper;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.model.component.composite.QueryForm;
import com.gallarel.form.model.component.data.DataProcessor;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.List;

public class CommissionTaskProcessor implements DataProcessor {

	QueryBizHelper helper = new QueryBizHelper();

	public void loadData(Object dataProvider) {
		loadData(dataProvider, null);
	}

	/**
	 * Does nothing when the provider is null or is not a QueryForm.
	 */
	public void loadData(Object dataProvider, String condition) {
		if ((dataProvider != null) && ((dataProvider instanceof QueryForm))) {
			QueryForm qf = (QueryForm) dataProvider;

			if (qf.isQueryCached()) {
				AppContext.setQueryCachedFlag(true);
			}
			loadDataForQueryForm(qf, condition);
		}
	}

	private void loadDataForQueryForm(QueryForm qf, String otherQueryCondition) {
		List listData = null;
		// Paging applies only when the form is paginated and not set to show all. Otherwise the
		// total count is the list size, and showing all makes the whole list a single page.
		if (qf.getPagination() && !qf.isQueryAll()) {
			Page page = queryCommissionPage(qf);
			listData = page.getDataList();
			// The total size is converted through its text form, so a value outside the int range
			// makes parseInt throw.
			qf.setTotalCount(Integer.parseInt(new StringBuilder().append(page.getTotalSize()).toString()));
		} else {
			listData = queryCommission(qf);
			if (listData != null) {
				qf.setTotalCount(listData.size());

				if (qf.isQueryAll()) {
					qf.setPerPageCount(listData.size());
					qf.setCurrentPageNumber(1);
				}
			} else {
				qf.setTotalCount(0);
			}
		}

		ArrayList result = new ArrayList();
		// A null list leaves the form with an empty data list.
		for (int i = 0; listData != null && i < listData.size(); i++) {
			SubstituteItem st = (SubstituteItem) listData.get(i);
			DataObject taskObj = convertTask(st);
			result.add(taskObj);
		}

		qf.setData(result);
	}

	private Page queryCommissionPage(QueryForm qf) {
		MFExecutionService executionService = (MFExecutionService) MFormContext.getSessionAttribute("ExecutionService");

		MFUser user = executionService.getMFUser();

		String userId = user.getUserId();

		int startRowNumber = qf.getStartRowNumber();
		int perPageCount = qf.getPerPageCount();

		try {
			MFSubstituteService substituteService = executionService.getSubstituteService();
			StringBuffer queryFilter = new StringBuffer();
			queryFilter.append(new StringBuilder(" ( USER_ID='").append(userId).append("' ) ").toString());

			String orderFilter = " ORDER BY PROCESS_NAME DESC, VALID_FROM DESC ";
			List items = substituteService.querySubstituteItems(queryFilter.toString(), orderFilter);
			// The service returns every matching item, and the page is cut in memory. Example:
			// start 20, page size 10 and 25 items give end 25 and rows 20 to 24. A start of 30 is
			// clamped to 25, which gives an empty page instead of an exception.
			int end = Math.min(items.size(), startRowNumber + perPageCount);
			return new BasicPage(items.subList(Math.min(startRowNumber, end), end), startRowNumber, perPageCount, items.size());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the full, unpaged list for the same filter and order as queryCommissionPage.
	 */
	private List queryCommission(QueryForm qf) {
		MFExecutionService executionService = (MFExecutionService) MFormContext.getSessionAttribute("ExecutionService");

		MFUser user = executionService.getMFUser();
		String userId = user.getUserId();

		int startRowNumber = qf.getStartRowNumber();
		int perPageCount = qf.getPerPageCount();

		try {
			MFSubstituteService substituteService = executionService.getSubstituteService();
			StringBuffer queryFilter = new StringBuffer();
			queryFilter.append(new StringBuilder(" ( USER_ID='").append(userId).append("' ) ").toString());

			String orderFilter = " ORDER BY PROCESS_NAME DESC, VALID_FROM DESC ";
			List resultObj = substituteService.querySubstituteItems(queryFilter.toString(), orderFilter);
			return resultObj;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies only identity, type and validity dates; a null date is left unset. The substitute
	 * type uses the same "1"/"0" encoding as CommissionService.initload.
	 */
	private DataObject convertTask(SubstituteItem st) {
		DataObject taskDO = CommonServiceHelper.createDataObject("foundation.flow.SubstituteItem");// 生成一个
																									// DataObject

		taskDO.setString("id", st.getId());

		taskDO.setString("userId", st.getUserId());

		taskDO.setString("userName", st.getUserName());
		if (st.getSubstituteType().equals(SubstituteType.NORMAL)) {
			taskDO.setString("substituteType", "1");
		} else {
			taskDO.setString("substituteType", "0");
		}

		taskDO.setString("substitutorId", st.getSubstitutorId());

		taskDO.setString("substitutorName", st.getSubstitutorName());

		if (st.getValidFromDate() != null) {
			taskDO.setDate("validFrom", (st.getValidFromDate()));
		}
		if (st.getValidToDate() != null) {
			taskDO.setDate("validTo", (st.getValidToDate()));
		}

		return taskDO;
	}
}

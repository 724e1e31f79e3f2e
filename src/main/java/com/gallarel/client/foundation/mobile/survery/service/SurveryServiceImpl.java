/*
 * Implements the vote queries by appending the caller's filter and order to fixed HQL, fetching a
 * Page from the DataService and rendering each row as a JSON object. The Json methods call the
 * matching Page methods, then emit the array followed by totalPageNum and curPageNum, and leave
 * the outer braces to the caller.
 */
package com.gallarel.client.foundation.mobile.survery.service;

import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.api.util.Page;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * @ClassName: SurveryServiceImpl
 * @Description: 投票查询的服务实现类
 * 
 */
@Service
@Transactional
public class SurveryServiceImpl implements SurveryService {

	/**
	 * Shared by every call on this singleton service, so each use formats through a clone, because
	 * SimpleDateFormat keeps mutable state and is not thread-safe.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

	@Override
	public Page querySurvery(String filter, String order, int startNum, int pageSize) {
		DataService ds = (DataService) MFormContext.getService(DataService.class.getSimpleName());

		StringBuffer hql = new StringBuffer();
		hql.append("from comprehensive.survery.surverymodule.SurveryInfoBo ");
		// A null or blank filter omits WHERE entirely. A non-blank filter is appended verbatim, so
		// it must already be valid HQL.
		if (filter != null && filter.trim().length() > 0) {
			hql.append(" WHERE ");
			hql.append(filter);
		}
		// The order text is appended with no separator, so it has to begin with a space, as "
		// order by startTime desc" does.
		if (order != null && order.trim().length() > 0) {
			hql.append(order); // ORDER BY 属性名称[ASC|DESC]
		} else {
			hql.append(" order by startTime desc "); // 按照开始时间(降序)来对数据进行排序
		}
		Page result = ds.queryPage(hql.toString(), null, startNum, pageSize);
		return result;
	}

	@Override
	public String querySurveryJson(String filter, String order, int startNum, int pageSize) {
		StringBuffer result = new StringBuffer();
		result.append("[");
		Page page = querySurvery(filter, order, startNum, pageSize);
		List dataList = page.getDataList();
		if (dataList != null) {
			Iterator it = dataList.iterator();
			while (it.hasNext()) {
				DataObject survey = (DataObject) it.next();
				if (survey != null) {
					// A length above 1 means an object already follows the opening bracket, so
					// commas go only between objects. Null rows are skipped and leave no empty
					// slot.
					if (result.length() > 1) {
						result.append(",");
					}
					result.append(this.convertSurveryToJson(survey));
				}
			}
		}

		// For two rows on page 1 of 3 this gives "[{...},{...}], "totalPageNum":3,
		// "curPageNum":1", which is valid JSON only once the caller wraps it in braces.
		result.append("], \"totalPageNum\":").append(page.getTotalPageNumber()).append(", \"curPageNum\":").append(page.getCurrentPageNumber());

		return result.toString();
	}

	// 将选票相关的信息转成json
	private String convertSurveryToJson(DataObject survey) {
		StringBuffer result = new StringBuffer();
		result.append("{");
		// 记录标识ID
		result.append("\"mBizId\":\"");
		result.append(survey.getString("mBizId"));
		result.append("\"");
		// 选票的主题信息
		result.append(",\"title\":\"");
		result.append(CommonUtil.escapeJson(survey.getString("title")));
		result.append("\"");
		// 选票创建的部门信息
		result.append(",\"starterDep\":\"");
		String starterDep = survey.getString("starterDep");
		// A missing starterDep is replaced with an empty string before escaping.
		if (starterDep == null) {
			starterDep = "";
		}
		result.append(CommonUtil.escapeJson(starterDep));
		result.append("\"");
		// 公布单位信息
		result.append(",\"publicDep\":\"");
		result.append(CommonUtil.escapeJson(survey.getString("publicDep")));
		result.append("\"");
		// 投票开始的时间信息
		result.append(",\"startTime\":\"");
		// Each timestamp is formatted with a fresh clone of the shared pattern.
		result.append(((SimpleDateFormat) dateTimeFormat.clone()).format(survey.getDate("startTime")));
		result.append("\"");
		// 投票结束的时间信息
		result.append(",\"endTime\":\"");
		result.append(((SimpleDateFormat) dateTimeFormat.clone()).format(survey.getDate("endTime")));
		result.append("\"");

		result.append("}");
		return result.toString();
	}

	@Override
	public Page querySurveryCatalogs(String filter, String order, int startNum, int pageSize) {
		StringBuffer hql = new StringBuffer();
		// The alias o lets callers' filters and orders refer to o.name or o.cOrder. The default
		// order uses the bare cOrder.
		hql.append("from comprehensive.survery.surverymodule.SurveryColumnBo o");
		DataService ds = (DataService) MFormContext.getService(DataService.class.getSimpleName());
		if (filter != null && filter.trim().length() > 0) {
			hql.append(" where ");
			hql.append(filter);
		}
		if (order != null && order.trim().length() > 0) {
			hql.append(order);
		} else {
			hql.append(" Order By cOrder asc");
		}
		Page result = ds.queryPage(hql.toString(), null, startNum, pageSize);

		return result;
	}

	@Override
	public String querySurveryCatalogsJson(String filter, String order, int startNum, int pageSize) {
		StringBuffer result = new StringBuffer();
		result.append("[");
		Page page = querySurveryCatalogs(filter, order, startNum, pageSize);
		if (page.getDataList() != null) {
			Iterator it = page.getDataList().iterator();
			while (it.hasNext()) {
				DataObject catalog = (DataObject) it.next();
				if (catalog != null) {
					if (result.length() > 1) {
						result.append(",");
					}
					result.append(this.convertSurveryCatalogToJson(catalog));
				}
			}
		}
		result.append("], \"totalPageNum\":").append(page.getTotalPageNumber()).append(", \"curPageNum\":").append(page.getCurrentPageNumber());
		return result.toString();
	}

	// 将投票目录级别的信息转为json
	private String convertSurveryCatalogToJson(DataObject catalog) {
		StringBuffer result = new StringBuffer();
		result.append("{");
		result.append("\"mBizId\":\"");
		// The catalog's uuid is emitted under the key mBizId, the same id key used for vote rows,
		// and count is always written as an empty string.
		result.append(catalog.getString("uuid"));
		result.append("\"");
		result.append(",\"name\":\"");
		result.append(CommonUtil.escapeJson(catalog.getString("name")));
		result.append("\"");
		result.append(",\"count\":\"");
		result.append("\"");
		result.append("}");
		return result.toString();
	}
}

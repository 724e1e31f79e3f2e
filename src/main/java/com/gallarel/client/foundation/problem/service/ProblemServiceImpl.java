/*
 * Implements the problem-report service by passing most arguments unchanged to an injected
 * ProblemDao, inside transactions from the class-level @Transactional. Only findFiles differs: it
 * gets the DataService from MFormContext and runs its own query on ProblemFiles, matching the form
 * key and file flag.
 */
package com.gallarel.client.foundation.problem.service;

import com.gallarel.api.util.Page;
import com.gallarel.client.foundation.problem.foundation.ProblemDao;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProblemServiceImpl implements ProblemService {
	@Resource
	ProblemDao problemDao;

	@Override
	@SuppressWarnings("unchecked")
	public List<DataObject> findFiles(String uuid, String fileFlag) {
		// The service is looked up by name on each call, and the cast throws ClassCastException if
		// the registered service is not a DataService.
		DataService ds = (DataService) MFormContext.getService("DataService");
		// Both values are escaped before being quoted, so a uuid of ab'c gives 'ab''c' and cannot
		// end the literal early, while a null value is appended as the text null.
		String sql = new StringBuilder("from com.gallarel.client.foundation.problem.model.ProblemFiles where formUuid = '").append(escapeLiteral(uuid)).append("' and fileFlag = '").append(escapeLiteral(fileFlag)).append("'").toString();
		// No parameter map is passed because the values are already inside the query text, and the
		// unchecked list cast is why the warning is suppressed.
		List<DataObject> fileList = ds.queryList(sql, null);
		return fileList;
	}

	// 转义查询字符串字面量中的单引号
	private static String escapeLiteral(String value) {
		// Backslashes and single quotes are each doubled, so a\'b becomes a\\''b, and null is
		// returned unchanged.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public DataObject readProblemReport(String uuid) {
		DataObject problemReportObj = problemDao.findProblemReportByUUID(uuid);
		return problemReportObj;
	}

	@Override
	public List<DataObject> queryByCondition(String flag, String titleFilter, String conditionType, String sysId, String userId, String sortCondtion) {
		return problemDao.queryByCondition(flag, titleFilter, conditionType, sysId, userId, sortCondtion);
	}

	@Override
	public Page queryAll(String flag, String filterStr, String conditionType, String sysIdValue, String userId, String sortStr) {
		return problemDao.queryAll(flag, filterStr, conditionType, sysIdValue, userId, sortStr);
	}

	@Override
	public Page queryByPage(String flag, String filterStr, String conditionType, String sysIdValue, String userId, String sortStr, int start, int pageSize) {
		return problemDao.queryByPage(flag, filterStr, conditionType, sysIdValue, userId, sortStr, start, pageSize);
	}

	@Override
	public int deleteProblemReport(String uuid) {
		int deleteFlag = problemDao.deleteProblemReport(uuid);
		return deleteFlag;
	}

	@Override
	public void saveProblem(DataObject problemObj) {
		problemDao.saveProblem(problemObj);
	}

	@Override
	public void updateProblem(String probuuid, String processor, String datestr, String text, String email, String tel,
			String uuid) {
		// All seven strings share one type, so swapping two would still compile but send the wrong
		// fields.
		problemDao.updateProblem(probuuid, processor, datestr, text, email, tel, uuid);
		
	}

}

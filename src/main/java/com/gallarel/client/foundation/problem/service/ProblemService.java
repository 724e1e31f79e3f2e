/*
 * Declares the problem-report service, with searches filtered by flag, title text, condition type,
 * system id and user and sorted by a sort string, returned paged from an offset, unpaged, or as a
 * plain list, plus reading, deleting, saving and updating a report and listing its files.
 */
package com.gallarel.client.foundation.problem.service;

import com.gallarel.api.util.Page;

import commonj.sdo.DataObject;

import java.util.List;

/**
 * ProblemService接口.
 */
public interface ProblemService {
	Page queryByPage(String flag, String filterStr, String conditionType, String sysIdValue, String userId, String sortStr, int start, int pageSize);

	Page queryAll(String flag, String filterStr, String conditionType, String sysIdValue, String userId, String sortStr);

	List<DataObject> queryByCondition(String flag, String titleFilter, String conditionType, String sysId, String userId, String sortCondtion);

	DataObject readProblemReport(String uuid);// 读取某一问题报告

	int deleteProblemReport(String uuid);// 删除某一问题的所有信息

	void saveProblem(DataObject problemObj);

	/**
	 * The updated fields come as separate strings rather than as a data object.
	 */
	void updateProblem(String probuuid, String processor, String datestr, String text, String email, String tel, String uuid);

	List<DataObject> findFiles(String uuid, String fileFlag);// 根据formUuid得到Problem标签下的所有文件
}

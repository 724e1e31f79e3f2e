/*
 * Builds HQL against Problem records for a report-and-reply workflow. The three listing methods (a
 * plain list, a page fetched by DataService, and the full list wrapped as a Page) share one filter
 * recipe: a replyStatus clause from conditionType, text filters chosen by flag, and an ORDER BY
 * added only when isSafeSort accepts it. Deletion removes the current user's problems together
 * with their ProblemFiles attachment rows, while the remaining methods save, load by uuid and
 * update single records. String values are escaped with escapeLiteral before being quoted into
 * queries, and DataService is fetched from MFormContext inside each method.
 */
package com.gallarel.client.foundation.problem.foundation;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class ProblemDao
{

	/**
	 * 根据条件查询问题上报列表信息
	 * 
	 * @param flag
	 * @param titleFilter
	 * @param conditionType
	 * @param sysId
	 * @param userId
	 * @param sortCondtion
	 * @return
	 */
	public List<DataObject> queryByCondition(String flag, String titleFilter, String conditionType, String sysId,
			String userId, String sortCondtion)
	{
		// Escaping runs once, before the null and blank checks below, and leaves null as null so
		// those checks still skip missing filters.
		titleFilter = escapeLiteral(titleFilter);
		sysId = escapeLiteral(sysId);
		userId = escapeLiteral(userId);
		StringBuffer hql = new StringBuffer();
		hql.append("FROM com.gallarel.client.foundation.problem.model.Problem");
		// Three cases: a non-blank value other than "-1" is parsed as an integer, so "1" gives "
		// where replyStatus=1" and a non-numeric value throws NumberFormatException; null means
		// replyStatus=0; blank or "-1" selects both 0 and 1.
		if (conditionType != null && conditionType.trim().length() > 0 && !"-1".equals(conditionType))
		{
			hql.append(" where replyStatus=");
			hql.append(Integer.parseInt(conditionType.trim()));
		} else if (conditionType == null)
		{
			conditionType = "0";
			hql.append(" where replyStatus=");
			hql.append(conditionType);
		} else
		{
			hql.append(" where (replyStatus=0 or replyStatus=1)");
		}
		// Title, system and reporter filters apply only for the "report" flag; any other flag
		// lists by status alone.
		if ("report".equals(flag))
		{
			if (titleFilter != null && titleFilter.trim().length() > 0)
			{
				hql.append(" AND title like '%");
				hql.append(titleFilter);
				hql.append("%'");
			}
			if (sysId != null && sysId.trim().length() > 0)
			{
				hql.append(" AND reportorSysId='");
				hql.append(sysId);
				hql.append("'");
			}
			if (userId != null && userId.trim().length() > 0)
			{
				hql.append(" AND reportorId='");
				hql.append(userId);
				hql.append("'");
			}
		}
		// A sort that fails isSafeSort is dropped without an error, leaving the query unordered.
		if (sortCondtion != null && sortCondtion.trim().length() > 0 && isSafeSort(sortCondtion))
		{
			hql.append(" order by " + sortCondtion);
		}
		DataService dataService = (DataService) MFormContext.getService("DataService");
		List<DataObject> problemList = dataService.queryList(hql.toString(), null);
		return problemList;
	}

	public Page queryByPage(String flag, String titleFilter, String conditionType, String sysId, String userId,
			String sortCondtion, int start, int pageSize)
	{
		titleFilter = escapeLiteral(titleFilter);
		sysId = escapeLiteral(sysId);
		userId = escapeLiteral(userId);
		StringBuffer hql = new StringBuffer();
		hql.append("FROM com.gallarel.client.foundation.problem.model.Problem");

		if (conditionType != null && conditionType.trim().length() > 0 && !"-1".equals(conditionType))
		{
			hql.append(" where replyStatus=");
			hql.append(Integer.parseInt(conditionType.trim()));
		} else if (conditionType == null)
		{
			conditionType = "0";
			hql.append(" where replyStatus=");
			hql.append(conditionType);
		} else
		{
			hql.append(" where (replyStatus=0 or replyStatus=1)");
		}
		if ("report".equals(flag))
		{
			if (titleFilter != null && titleFilter.trim().length() > 0)
			{
				hql.append(" AND title like '%");
				hql.append(titleFilter);
				hql.append("%'");
			}
			if (sysId != null && sysId.trim().length() > 0)
			{
				hql.append(" AND reportorSysId='");
				hql.append(sysId);
				hql.append("'");
			}
			if (userId != null && userId.trim().length() > 0)
			{
				hql.append(" AND reportorId='");
				hql.append(userId);
				hql.append("'");
			}
		} else if ("reply".equals(flag))
		{
			if (titleFilter != null && titleFilter.trim().length() > 0)
			{
				hql.append(" AND title like '%");
				hql.append(titleFilter);
				hql.append("%'");
			}
			if (sysId != null && sysId.trim().length() > 0)
			{
				hql.append(" AND reportorSysId='");
				hql.append(sysId);
				hql.append("'");
			}
		}
		if (sortCondtion != null && sortCondtion.trim().length() > 0 && isSafeSort(sortCondtion))
		{
			hql.append(" order by " + sortCondtion);
		}

		DataService dataService = (DataService) MFormContext.getService("DataService");
		// start and pageSize are passed straight to queryPage, which does the paging.
		Page problemPage = dataService.queryPage(hql.toString(), null, start, pageSize);
		return problemPage;
	}

	/**
	 * 根据uuid删除问题上报列表中的问题(支持批量删除)
	 * 
	 * @param uuid
	 * @return
	 */
	public int deleteProblemReport(String uuid)
	{
		MFUser mfUser = CommonServiceHelper.getUser();
		String userId = mfUser.getUserId();

		DataService dataService = (DataService) MFormContext.getService("DataService");
		int deleteFlag = 0;
		StringBuffer sql = new StringBuffer();
		// Only rows whose reportorId is the current user's are deleted, so uuids reported by
		// others are left in place and not counted.
		sql.append("delete from com.gallarel.client.foundation.problem.model.Problem where reportorId = '" + escapeLiteral(userId)
				+ "' and uuid");
		sql.append(" in (");
		// uuid is a comma-separated list, so "a,b" becomes in ('a','b'); a null uuid throws
		// NullPointerException here.
		String[] uuidsArr = uuid.split(",");
		for (int i = 0; i < uuidsArr.length; i++)
		{
			sql.append("'");
			sql.append(escapeLiteral(uuidsArr[i]));
			sql.append("'");
			if (i != uuidsArr.length - 1)
			{
				sql.append(",");
			}
		}
		sql.append(")");
		StringBuffer delFile = new StringBuffer();
		delFile.append("delete from com.gallarel.client.foundation.problem.model.ProblemFiles where formUuid");
		delFile.append(" in (select p.uuid from com.gallarel.client.foundation.problem.model.Problem p where p.reportorId = '"
				+ escapeLiteral(userId) + "' and p.uuid in (");
		for (int i = 0; i < uuidsArr.length; i++)
		{
			delFile.append("'");
			delFile.append(escapeLiteral(uuidsArr[i]));
			delFile.append("'");
			if (i != uuidsArr.length - 1)
			{
				delFile.append(",");
			}
		}
		delFile.append("))");
		// Attachments are deleted first because their subquery selects the Problem rows that the
		// next statement removes; in the reverse order the subquery would match nothing. The
		// returned count covers Problem rows only.
		dataService.executeDelete(delFile.toString(), null);
		deleteFlag = dataService.executeDelete(sql.toString(), null);
		return deleteFlag;
	}

	/**
	 * 查询所有Problem表中的数据
	 * 
	 * @param flag
	 * @param titleFilter
	 * @param conditionType
	 * @param sysId
	 * @param userId
	 * @param sortCondtion
	 * @return
	 */
	public Page queryAll(String flag, String titleFilter, String conditionType, String sysId, String userId,
			String sortCondtion)
	{
		titleFilter = escapeLiteral(titleFilter);
		sysId = escapeLiteral(sysId);
		userId = escapeLiteral(userId);
		StringBuffer hql = new StringBuffer();
		hql.append("FROM com.gallarel.client.foundation.problem.model.Problem");
		if (conditionType != null && conditionType.trim().length() > 0 && !"-1".equals(conditionType))
		{
			hql.append(" where replyStatus=");
			hql.append(Integer.parseInt(conditionType.trim()));
		} else if (conditionType == null)
		{
			conditionType = "0";
			hql.append(" where replyStatus=");
			hql.append(conditionType);
		} else
		{
			hql.append(" where (replyStatus=0 or replyStatus=1)");
		}
		if ("report".equals(flag))
		{
			if (titleFilter != null && titleFilter.trim().length() > 0)
			{
				hql.append(" AND title like '%");
				hql.append(titleFilter);
				hql.append("%'");
			}
			if (sysId != null && sysId.trim().length() > 0)
			{
				hql.append(" AND reportorSysId='");
				hql.append(sysId);
				hql.append("'");
			}
			if (userId != null && userId.trim().length() > 0)
			{
				hql.append(" AND reportorId='");
				hql.append(userId);
				hql.append("'");
			}
		}
		if (sortCondtion != null && sortCondtion.trim().length() > 0 && isSafeSort(sortCondtion))
		{
			hql.append(" order by " + sortCondtion);
		}
		DataService dataService = (DataService) MFormContext.getService("DataService");
		List<DataObject> allProblemData = dataService.queryList(hql.toString(), null);
		// The full result is wrapped in a single BasicPage built from the list, 0 and the list
		// size, so callers get every matching row at once.
		Page problemPage = new BasicPage(allProblemData, 0, allProblemData.size(), allProblemData.size());
		return problemPage;
	}

	/**
	 * 根据uuid查找一条问题上报记录(Problem)的问题上报人的详细信息
	 * 
	 * @param uuid
	 * @return
	 */
	public DataObject findProblemReportByUUID(String uuid)
	{
		DataService dataService = (DataService) MFormContext.getService("DataService");
		String sql = "from com.gallarel.client.foundation.problem.model.Problem where uuid = '" + escapeLiteral(uuid) + "'";
		DataObject problemReportObj = (DataObject) dataService.queryObject(sql, null);
		return problemReportObj;
	}

	/**
	 * 保存问题上报项
	 * 
	 * @param problemObj
	 */
	public void saveProblem(DataObject problemObj)
	{
		DataService dataService = (DataService) MFormContext.getService("DataService");
		dataService.save(problemObj);
	}

	/**
	 * 根据UUID修改问题上报记录
	 * 
	 * @param uuid
	 * @param replyName
	 * @param replyDate
	 * @param replyContent
	 * @param replyEmail
	 * @param replyTelephone
	 * @param userId
	 */
	public void updateProblem(String uuid, String replyName, String replyDate, String replyContent, String replyEmail,
			String replyTelephone, String userId)
	{
		DataService dataService = (DataService) MFormContext.getService("DataService");
		StringBuffer sql = new StringBuffer();
		// Loads the record by its primary key and edits it in place before the update.
		DataObject problemObj = dataService.load("com.gallarel.client.foundation.problem.model.Problem", uuid);
		// A non-blank replyName marks the problem as replied (1); a blank one sets the status back
		// to 0 and leaves any stored replyName.
		if (replyName != null && replyName.trim().length() > 0)
		{
			problemObj.set("replyName", replyName);
			problemObj.set("replyStatus", 1);
		} else
		{
			problemObj.set("replyStatus", 0);
		}
		// A blank date, content, email or telephone keeps the stored value instead of clearing it.
		if (replyDate != null && replyDate.trim().length() > 0)
		{
			problemObj.set("replyDate", replyDate);
		}
		if (replyContent != null && replyContent.trim().length() > 0)
		{
			problemObj.set("replyContent", replyContent);
		}
		if (replyEmail != null && replyEmail.trim().length() > 0)
		{
			problemObj.set("replyEmail", replyEmail);
		}
		if (replyTelephone != null && replyTelephone.trim().length() > 0)
		{
			problemObj.set("replyTelephone", replyTelephone);
		}
		// replyId is always overwritten, even with null.
		problemObj.set("replyId", userId);
		dataService.update(problemObj);
	}

	/**
	 * 转义HQL字符串常量中的单引号
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeLiteral(String value)
	{
		// Doubles backslashes and single quotes for use inside quoted HQL literals; "it's" becomes
		// "it''s", and null stays null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	private static boolean isSafeSort(String sort)
	{
		// Accepts only comma-separated property paths of word characters and dots, each optionally
		// followed by asc or desc in any case; "createDate desc, title" passes, while a space
		// inside a name, parentheses or semicolons make it fail.
		return sort.trim().matches("[\\w.]+(\\s+(?i:asc|desc))?(\\s*,\\s*[\\w.]+(\\s+(?i:asc|desc))?)*");
	}
}

/*
 * Transactional service that appends caller-supplied filters to HQL, runs the queries through the
 * DataService it fetches from MFormContext, and writes each page of DataObjects out as JSON text
 * by hand. For archives, queryArchivesJson calls queryArchives and converts each row; rows with
 * mainType 2 also go through getLookUrl and possibly getLookUrl1, which run further lookups per
 * row to build a mobile view link. For catalogs, queryArchiveCatalogs restricts results to the
 * mBizIds that getAuthCondition finds for the current user, that user's roles and that user's
 * departments. The only shared state is one date formatter, which is guarded by synchronizing on
 * it.
 */
package com.gallarel.client.foundation.mobile.archive.service;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ArchiveServiceImpl implements ArchiveService {
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");// 格式化日期

    @Override
    public Page queryArchives(String filter, String order, int startNum, int pageSize) {
	DataService ds = (DataService)MFormContext.getService("DataService");

	StringBuffer hql = new StringBuffer();
	// A blank or null filter leaves the query with no WHERE clause; otherwise the filter is
	// appended verbatim.
	hql.append("from office.archive.document.ArchiveInsInfo o ");
	if (filter != null && filter.trim().length() > 0) {
	    hql.append(" WHERE ");
	    hql.append(filter);
	}

	if (order != null && order.trim().length() > 0) {
	    hql.append(order);
	}else{
		hql.append(" Order By o.top asc,o.time desc ");
	}

	// No parameter list is passed, so every value must already be written into the HQL text;
	// startNum and pageSize go to DataService unchanged.
	Page page = ds.queryPage(hql.toString(), null, startNum, pageSize);

	return page;
    }

    @Override
    public String queryArchivesJson(String filter, String order, int startNum, int pageSize) {
	StringBuffer result = new StringBuffer();
	result.append("[");
	Page page = this.queryArchives(filter, order, startNum, pageSize);

	if (page != null) {
	    for (Iterator it = page.getDataList().iterator(); it.hasNext();) {
		DataObject archive = (DataObject) it.next();
		if (archive != null) {
		    // A comma goes before each element after the first; a length above 1 means something
		    // follows the opening "[". Null rows are skipped.
		    if (result.length() > 1) {
			result.append(",");
		    }
		    result.append(convertArchiveToJson(archive));
		}
	    }
	}
	// Example output: `[{...},{...}], "totalPageNum":3, "curPageNum":1`.
	result.append("], \"totalPageNum\":" + page.getTotalPageNumber() + ", \"curPageNum\":" + page.getCurrentPageNumber());

	return result.toString();
    }

    /**
     * Every field is written as a JSON string, so archiveSize 1024 becomes "1024"; only the name
     * goes through escapeJson.
     */
    private String convertArchiveToJson(DataObject archive) {
	StringBuffer result = new StringBuffer();
	result.append("{");

	result.append("\"uuid\":\"");
	result.append(archive.getString("uuid"));
	result.append("\"");
	
	result.append(",\"name\":\"");
	result.append(escapeJson(archive.getString("archiveName")));
	result.append("\"");
	
	result.append(",\"status\":\"");
	result.append(archive.getString("status"));
	result.append("\"");
	
	result.append(",\"archiveTypeId\":\"");
	result.append(archive.getString("archiveTypeId"));
	result.append("\"");
	
	result.append(",\"type\":\"");
	result.append(archive.getInt("type"));
	result.append("\"");
	
	result.append(",\"mainType\":\"");
	result.append(archive.getInt("mainType"));
	result.append("\"");
	
	result.append(",\"subType\":\"");
	result.append(archive.getInt("subType"));
	result.append("\"");
	
	result.append(",\"archiveType\":\"");
	result.append(archive.getInt("archiveType"));
	result.append("\"");
	
	result.append(",\"archiveSize\":\"");
	result.append(archive.getInt("archiveSize"));
	result.append("\"");
	
	
	
	result.append(",\"createDate\":\"");
	// A null date makes formatDate return null, and StringBuffer appends that as the text null,
	// giving "createDate":"null".
	result.append(formatDate(archive.getDate("createDate")));
	result.append("\"");
	
	// Only rows with mainType 2 get a lookUrl, and each of those rows costs one or more extra
	// queries.
	if (archive.getInt("mainType") == 2) {
	    String mBizId = archive.getString("relativeArcId");
	    String subType = String.valueOf(archive.getInt("subType"));
	    String url = getLookUrl(mBizId, result, subType);
	    result.append(",\"lookUrl\":\"");
	    result.append(url);
	    result.append("\"");
	}

	result.append("}");

	return result.toString();
    }

    private String escapeJson(String value) {
	if (value == null) {
	    return null;
	}
	// Backslashes are escaped first so that the backslashes added before quotes are not doubled
	// again; a"b becomes a\"b.
	return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String formatDate(Date date) {
	if (date == null) {
	    return null;
	}
	synchronized (dateTimeFormat) {
	    return dateTimeFormat.format(date);
	}
    }

    /**
     * Archive subType 3 maps the flow record's subType "2" to news.jsp and "1" to note.jsp, and
     * any other value to getLookUrl1. Subtypes 1 and 2 go to getLookUrl1, 4 goes to news.jsp and 5
     * goes to note.jsp. Any other subType yields "".
     */
    private String getLookUrl(String mBizId, StringBuffer result, String subType) {
	DataService dataService = (DataService) MFormContext.getService("DataService");
	String url = "";
	// The caller passes String.valueOf(int), so for that caller this check always passes.
	if (subType != null && subType.trim().length() > 0) {
	    // 根据mBizId到MoFlowBizInfo查询 subType
	    String hql = "from office.flow.MoFlowBizInfo where uuid='" + mBizId + "'";
	    DataObject bizInfo = (DataObject) dataService.queryObject(hql, null);

	    if (bizInfo != null) {
		String flowSubType = bizInfo.getString("subType");
		if ("3".equals(subType)) {

		    if ("2".equals(flowSubType)) {
			// 转公告信息
			url = "/mobile/news.jsp?mBizId=" + mBizId;
		    } else if ("1".equals(flowSubType)) {
			// 转通知信息
			url = "/mobile/note.jsp?mBizId=" + mBizId;
		    } else {
			url += getLookUrl1(mBizId, result);
		    }
		} else if ("1".equals(subType) || "2".equals(subType)) {
		    url +=getLookUrl1(mBizId, result);
		} else if ("4".equals(subType) || "5".equals(subType)) {
		    if ("4".equals(subType)) {
			// 转公告信息
			url = "/mobile/news.jsp?mBizId=" + mBizId;
		    } else {

			// 转通知信息
			url = "/mobile/note.jsp?mBizId=" + mBizId;
		    }

		}
	    } else {
		// Without a flow record, only subTypes 4 and 5 resolve to a link; all others return "".
		if (bizInfo == null && "4".equals(subType)) {

		    // 转公告信息
		    url = "/mobile/news.jsp?mBizId=" + mBizId;
		} else if (bizInfo == null && "5".equals(subType)) {

		    // 转通知信息
		    url = "/mobile/note.jsp?mBizId=" + mBizId;
		}

	    }
	}
	return  url ;
    }

    // 查询公文流程信息
    private String getLookUrl1(String mBizId, StringBuffer result) {
	DataService dataService = (DataService) MFormContext.getService("DataService");
	String url="";
	if (mBizId != null && mBizId.trim().length() > 0) {
		 
	    String hql = "from office.flow.MoFlowBizInfo where uuid='" + mBizId + "'";
	    DataObject bizInfo = (DataObject) dataService.queryObject(hql, null);
	    if(bizInfo!=null){
	    	bizInfo.getString("uuid");
				String plateId = bizInfo.getString("plateId");
				String formId = "";
				bizInfo.getString("type");
				String piid = bizInfo.getString("piid");
				// pdid starts as the request parameter and is replaced by the template's flowUuid,
				// or by "defaultFlow" when there is no plateId.
				String pdid = MFormContext.getParameter("pdid");
				MFormContext.getParameter("adid");
				int wordType = 0;
				// isCustom keeps 1 unless a template is found; only a template mobileform value of
				// 2 selects the "_mobile" form suffix.
				int isCustom = 1;
				// formId is chosen as follows: if the template contains a form, its formUuid is
				// used; otherwise wordType 1 or 2 gives WordPage and anything else gives
				// CkeditorList. If plateId is set but no template is found, formId stays "".
				if (plateId != null && plateId.trim().length() != 0) {
					String hql2 = "from office.document.common.DocTemplateBO where mBizId='"+plateId+"'";
					DataObject object = (DataObject)dataService.queryObject(hql2, null);
					if(object!= null){
						int isContainForm = object.getInt("isContainForm");
						wordType = object.getInt("wordType");
						isCustom = object.getInt("mobileform");
						
						if(isContainForm == 1){
							String formUuid = object.getString("formUuid");
							formId = formUuid;
						}else{
							if (wordType == 1 || wordType == 2) {
								formId = "WordPage";
							} else {
								formId = "CkeditorList";
							}
						}
						pdid = object.getString("flowUuid");	
					}
				} else {
					formId = "CkeditorList";
					pdid = "defaultFlow";
				}
	    	if(isCustom == 2) {
				// For example, formId "WordPage" with isCustom 2 gives
				// fdid=WordPage_mobile&formId=WordPage_mobile followed by the piid, mBizId and
				// pdid values.
				url = "/mobile/viewItem.jsp?fdid="+formId+"_mobile&formId="+formId+"_mobile&piid="+piid+"&mBizId="+mBizId+"&pdid="+pdid+"&isMobile=true&matrix_view_flag=true";
			}else{
				url = "/mobile/viewItem.jsp?fdid="+formId+"&formId="+formId+"&piid="+piid+"&mBizId="+mBizId+"&pdid="+pdid+"&isMobile=true&matrix_view_flag=true";
			}    	
	    
	    }  
	}
	return  url;
    }
    
    /** 查询归档分类 */
    @Override
    public Page queryArchiveCatalogs(String filter, String order, int startNum, int pageSize) {

	StringBuffer hql = new StringBuffer();
	hql.append("from office.archive.document.ArciveType o ");
	DataService ds = (DataService) MFormContext.getService("DataService");
	// getAuthCondition returns "('')" when no grant is found, so this string is never empty and
	// the mBizId IN restriction is always appended.
	String str = getAuthCondition();
	
	if (filter != null && filter.trim().length() > 0) {
	    hql.append(" WHERE ");
	    hql.append(filter);
	    if (str != null && str.trim().length() > 0) {
			hql.append(" AND mBizId in" + str);
		}
	}else {
		if (str != null && str.trim().length() > 0) {
			hql.append(" WHERE ");
			hql.append("mBizId in" + str);
		}
	}
	
	if (order != null && order.trim().length() > 0) {
	    hql.append(order);
	}else{
		// This order is used only when the caller's order is blank; the action always passes "
		// Order By o.cOrder asc".
		hql.append(" ORDER BY cOrder desc");
	}

	Page result = ds.queryPage(hql.toString(), null, startNum, pageSize);

	return result;
    }

    @Override
    public String queryArchiveCatalogsJson(String filter, String order, int startNum, int pageSize) {

	StringBuffer result = new StringBuffer();
	result.append("[");
	Page page = this.queryArchiveCatalogs(filter, order, startNum, pageSize);

	if (page.getDataList() != null) {
	    for (Iterator it = page.getDataList().iterator(); it.hasNext();) {
		DataObject catalog = (DataObject) it.next();
		if (catalog != null) {
		    if (result.length() > 1) {
			result.append(",");
		    }
		    result.append(convertArchiveCatalogToJson(catalog));
		}
	    }
	}
	result.append("], \"totalPageNum\":" + page.getTotalPageNumber() + ", \"curPageNum\":" + page.getCurrentPageNumber());

	return result.toString();
    }

    /**
     * Only mBizId and the escaped name are written out.
     */
    private String convertArchiveCatalogToJson(DataObject catalog) {
	StringBuffer result = new StringBuffer();
	result.append("{");

	result.append("\"mBizId\":\"");
	result.append(catalog.getString("mBizId"));
	result.append("\"");

	result.append(",\"name\":\"");
	result.append(escapeJson(catalog.getString("name")));
	result.append("\"");

	result.append("}");

	return result.toString();
    }
    /**
	 * 获得授权的条件子句，在hql尾部附加此串。<br>
	 * 拼接相关mBizId id 的条件语句，例如('id001','id002')
	 */
	public String getAuthCondition() {
		MFUser user = MFormContext.getUser();
		String userId = user.getUserId();
		List<String> roleIds = user.getTotalRoleIds();
		List<String> depIds = user.getTotalDepIds();
		String hql = "from office.archive.document.documentDetail where userId = '" + userId + "'";
		StringBuffer roleIdStr = new StringBuffer();
		StringBuffer depIdStr = new StringBuffer();
		if (roleIds != null && roleIds.size() > 0) {
			roleIdStr.append("(");
			for (String roleId : roleIds) {
				// The length is greater than 1 once the buffer holds more than the opening "(", so
				// commas go only between ids.
				if (roleIdStr.length() > 1) {
					roleIdStr.append(",");
				}
				roleIdStr.append("'");
				roleIdStr.append(roleId);
				roleIdStr.append("'");
			}
			roleIdStr.append(")");
			hql += " or roleId in " + roleIdStr.toString();

		}
		
		if (depIds != null && depIds.size() > 0) {
			depIdStr.append("(");
			for (String depId : depIds) {
				if (depIdStr.length() > 1) {
					depIdStr.append(",");
				}
				depIdStr.append("'");
				depIdStr.append(depId);
				depIdStr.append("'");
			}
			depIdStr.append(")");
			hql += " or depId in " + depIdStr.toString();

		}
		
		DataService dataService = (DataService) MFormContext.getService("DataService");
		List<DataObject> authList = dataService.queryList(hql, null);
		StringBuffer str = new StringBuffer();
		if(authList!= null && authList.size() >0){
			str.append("(");
			for (DataObject authObj : authList) {
				str.append("'");
				str.append(authObj.getString("mBizId"));
				str.append("'");
				// A comma follows each row that is not equal to the list's last row, so three
				// grants A, B, C give ('A','B','C').
				if (!authObj.equals(authList.get(authList.size() - 1))) {
					str.append(",");
				}
			}
			str.append(")");	
		}
		return str.length() > 0 ? str.toString() : "('')";
	}
}

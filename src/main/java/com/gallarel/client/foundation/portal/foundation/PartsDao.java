/*
 * Builds HQL strings for the Parts and PortalHasParts entities and runs them through DataService
 * to page, list, load, update, delete and reindex portal parts. Literal values are embedded after
 * escapeQuote, and caller-supplied sort text must pass checkOrder, which accepts only property
 * names with optional directions. Both query methods add a title substring match and a status = 0
 * condition depending on whether a filter and a portal uuid are given. getDeletedPartIndex reads a
 * stored part's index, and adjustIndex closes the gap at a given index.
 */
package com.gallarel.client.foundation.portal.foundation;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.commonservice.data.DataService;

import commonj.sdo.DataObject;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.stereotype.Repository;

@Repository
public class PartsDao {

	/**
	 * Accepts one or more comma-separated property paths made of letters, digits, underscores and
	 * dots, not starting with a digit, each optionally followed by asc or desc in any case. For
	 * example, "index desc, title" matches and "title)" does not.
	 */
	private static final Pattern ORDER_PATTERN = Pattern.compile(
			"\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*\\s*");

	/**
	 * 分页查询部件
	 * 
	 * @param portaluuid
	 * @param filterStr
	 * @param orderFilter
	 * @param start
	 * @param pageSize
	 * @return
	 */
	public Page queryByPage(String portaluuid,String filterStr, String orderFilter, int start, int pageSize) {
		String filter = "From com.gallarel.client.foundation.portal.model.Parts ";
		StringBuffer hql = new StringBuffer();
		hql.append(filter);
		// 查询条件
		if (filterStr == null || filterStr.trim().length() == 0) {
			// Without a title filter, status = 0 is added whenever portaluuid is non-null, even if
			// it is blank. A null portaluuid returns every part unfiltered.
			if(portaluuid != null){//portaluuid != null部件增加查询的条件 ：parts的status=0
				hql.append(" where status = 0 ");
			}
		} else if(filterStr !=null && (portaluuid == null || portaluuid.trim().length() == 0)){
			hql.append(" where title LIKE '%");
			hql.append(escapeQuote(filterStr));
			hql.append("%'");
		}else if(portaluuid.trim().length() != 0){
			hql.append(" where title LIKE '%");
			hql.append(escapeQuote(filterStr));
			hql.append("%'");
			//portaluuid不为空时部件增加查询的条件 ：parts的status=0
			hql.append(" and status = 0 ");
		}
		// 排序条件
		if (orderFilter != null && orderFilter.trim().length() > 0) {
			// If the sort text fails ORDER_PATTERN, checkOrder throws IllegalArgumentException
			// before any query runs.
			hql.append(" order by ").append(checkOrder(orderFilter));
		}
		DataService dataService = CommonServiceHelper.getService("DataService");
		Page portalPage = dataService.queryPage(hql.toString(), null, start, pageSize);
		return portalPage;
	}
	/**
	 * 查询全部部件
	 * 
	 * @param portaluuid
	 * @param filter
	 * @param orderFilter
	 * @return
	 */
	public Page queryAll(String portaluuid,String filter, String orderFilter) {
		DataService dataService = CommonServiceHelper.getService("DataService");
		// The base query already restricts to status = 0, so later conditions are joined with and.
		// The branches otherwise mirror queryByPage.
		String filterStr = "From com.gallarel.client.foundation.portal.model.Parts where status = 0";
		StringBuffer hql = new StringBuffer();
		hql.append(filterStr);
		// 查询条件
		if (filter == null || filter.trim().length() == 0) {
			if(portaluuid != null){//portaluuid != null部件增加查询的条件 ：parts的status=0
				hql.append(" and status = 0 ");
			}
		} else if(filter !=null && (portaluuid == null || portaluuid.trim().length() == 0)){
			hql.append(" and title LIKE '%");
			hql.append(escapeQuote(filter));
			hql.append("%'");
		}else if(portaluuid.trim().length() != 0){
			hql.append(" and title LIKE '%");
			hql.append(escapeQuote(filter));
			hql.append("%'");
			//portaluuid不为空时部件增加查询的条件 ：parts的status=0
			hql.append(" and status = 0 ");
		}
		// 排序条件
		if (orderFilter != null && orderFilter.trim().length() > 0) {
			hql.append(" order by ").append(checkOrder(orderFilter));
		}
		List  allData = dataService.queryList(hql.toString(), null);
		// The whole list is wrapped in a single page that starts at 0, with the list size passed
		// for both remaining arguments.
		Page portalPage = new BasicPage(allData, 0,allData.size(),allData.size());
		return portalPage;
	}

	
	/**
	 * 保存数据
	 * 
	 * @param dataObj
	 */
	public void saveParts(DataObject dataObj) {
		if (dataObj != null) {
			DataService dataService = CommonServiceHelper.getService("DataService");
			dataService.save(dataObj);
		}

	}

	/**
	 * 更新保存数据
	 * 
	 * @param uuid
	 * @param title
	 * @param width
	 * @param height
	 * @param urlValue
	 * @param content
	 * @param imgValue
	 */

	public void updateParts(String uuid,String title,String width,String height,String urlValue,String content,String imgValue,int status,String more,String rowNum,String colNum) {
		DataService dataService = CommonServiceHelper.getService("DataService");
		// Every listed field is overwritten, so callers must pass the current values for any
		// fields they want to keep.
		DataObject parts = dataService.load("com.gallarel.client.foundation.portal.model.Parts", uuid);
		parts.set("title", title);
		parts.set("urlValue", urlValue);
		parts.set("content", content);
		parts.set("imgValue", imgValue);
		parts.set("width", width);
		parts.set("height", height);
		parts.set("status", status);
		// A null more becomes an empty string, and a null row or column count becomes 0. A
		// non-numeric rowNum or colNum throws NumberFormatException from Integer.valueOf.
		parts.set("more", more == null ? "" : more);
		parts.set("rows", rowNum == null ? 0 : Integer.valueOf(rowNum));
		parts.set("cols", colNum == null ? 0 : Integer.valueOf(colNum));
		dataService.update(parts);
	}

	/**
	 * 根据partID删除
	 * 
	 * @param uuid
	 * @return
	 */
	public int deletePartsById(String uuid) {
		// The uuid is escaped so that a quote inside it stays part of the literal. The method
		// returns the count reported by executeDelete.
		String sql = new StringBuilder("DELETE FROM com.gallarel.client.foundation.portal.model.Parts WHERE uuid ='").append(escapeQuote(uuid)).append("'").toString();
		DataService dataService = CommonServiceHelper.getService("DataService");
		int result = dataService.executeDelete(sql, null);
		return result;
	}

	/**
	 * 根据uuid查询部件
	 * 
	 * @param uuid
	 * @return
	 */
	public DataObject findPartObjById(String uuid) {
		DataService dataService = CommonServiceHelper.getService("DataService");
		String sql = new StringBuilder("FROM com.gallarel.client.foundation.portal.model.Parts WHERE uuid = '").append(escapeQuote(uuid)).append("'").toString();
		DataObject dataObj = (DataObject) dataService.queryObject(sql, null);
		return dataObj;
	}

	/**
	 * 查询所有部件所有的部件数目
	 * 
	 * @return
	 */
	public int getIndex() {
		DataService dataService = CommonServiceHelper.getService("DataService");
		String sql = "SELECT COUNT(*) FROM com.gallarel.client.foundation.portal.model.Parts";
		// The count arrives as the first list element and is parsed from its toString form. An
		// empty list or a null element gives 0.
		List list = dataService.queryList(sql.toString(), null);
		Object result = null;
		if (list != null && list.size() > 0) {
			result = list.get(0);
			if (result != null) {
				return Integer.parseInt(result.toString());
			}
		}
		return 0;
	}

	/**
	 * 调整删除后的index
	 * 
	 * @param index
	 */
	public void adjustIndex(int index) {
		DataService dataService = CommonServiceHelper.getService("DataService");
		StringBuffer sql = new StringBuffer();
		// Decrements the index of every part above the given one. For example, with index 3, parts
		// at 4 and 5 move to 3 and 4, which closes the gap at 3.
		sql.append("UPDATE com.gallarel.client.foundation.portal.model.Parts SET index").append("=index-1").append(" WHERE index>").append(index);
		dataService.executeUpdate(sql.toString(), null);
	}

	/**
	 * 得到删除部件的index
	 * 
	 * @param uuid
	 * @return
	 */
	public int getDeletedPartIndex(String uuid) {
		DataService dataService = CommonServiceHelper.getService("DataService");
		DataObject deletedObj = dataService.load("com.gallarel.client.foundation.portal.model.Parts", uuid);
		// The index is read from the loaded row, so this has to be called while the part still
		// exists.
		int result = deletedObj.getInt("index");
		return result;
	}

	/**
	 * 查询所有部件
	 * @return
	 */
	public List<DataObject> findAllParts() {
		DataService dataService = CommonServiceHelper.getService("DataService");
		String sql = "FROM com.gallarel.client.foundation.portal.model.Parts";
		List<DataObject> lists = dataService.queryList(sql, null);
		return lists;
	}
	
	/**
	 * 根据portalID查询关联表
	 * 
	 * @param portaluuid
	 * @return
	 */
	public List<DataObject> getPartsUUIDByportalUUID(String portaluuid) {
		// The portal id is escaped before being placed inside the quoted literal.
		String sql = new StringBuilder("FROM com.gallarel.client.foundation.portal.model.PortalHasParts WHERE portalId = '").append(escapeQuote(portaluuid)).append("'").toString();
		DataService dataService = CommonServiceHelper.getService("DataService");
		List<DataObject> list = dataService.queryList(sql, null);
		return list;
	}
	
	/**
	 * 删除PortalHasParts中的数据
	 * @param partId
	 */
	public void deletePortalHasPartsByPartId(String partId) {
		String sql = new StringBuilder("delete from com.gallarel.client.foundation.portal.model.PortalHasParts where partId = '").append(escapeQuote(partId)).append("'").toString();
		DataService dataService = CommonServiceHelper.getService("DataService");
		dataService.executeDelete(sql, null);
	}

	/**
	 * 转义查询字符串常量中的单引号
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeQuote(String value) {
		// Backslashes are doubled, then single quotes are doubled. For example, O'Brien becomes
		// O''Brien and a\b becomes a\\b. Null is returned as null, which the StringBuilder callers
		// append as the text null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * 校验排序条件只包含属性名及排序方向
	 * 
	 * @param orderFilter
	 * @return
	 */
	private static String checkOrder(String orderFilter) {
		// The whole string must match, not just a prefix, so trailing text after a valid clause is
		// rejected. On success the input is returned unchanged.
		if (!ORDER_PATTERN.matcher(orderFilter).matches()) {
			throw new IllegalArgumentException("Invalid order clause: " + orderFilter);
		}
		return orderFilter;
	}
}

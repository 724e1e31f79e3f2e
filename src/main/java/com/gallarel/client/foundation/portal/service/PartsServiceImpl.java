/*
 * Implements the parts service as a Spring bean: most methods hand straight to the injected
 * PartsDao, while portal-scoped queries, the link rewrite and the batch delete are built here as
 * entity-name statements run through a DataService. Every value placed inside quotes passes
 * through escapeQuotes, and caller sort text is accepted only when it matches ORDER_BY_PATTERN.
 * The class-level @Transactional applies to each public method invoked through the Spring proxy.
 */
package com.gallarel.client.foundation.portal.service;

import com.gallarel.api.util.Page;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.client.foundation.portal.foundation.PartsDao;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;
import com.gallarel.mybatis.MyBatisThreadContext;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PartsServiceImpl implements PartsService {
	
	@Resource
	PartsDao partDao ;
	
	@Override
	public Page queryByPage(String portaluuid,String filterStr, String orderFilter, int start,
			int pageSize) {
		return partDao.queryByPage(portaluuid,filterStr, orderFilter, start, pageSize);
	}
	
	@Override
	public Page queryAll(String portaluuid,String filter, String orderFilter) {
		return partDao.queryAll(portaluuid,filter, orderFilter);
	}
	
	// doubles single quotes so a value cannot break out of a quoted literal
	private static String escapeQuotes(String value) {
		// Backslashes are doubled too, so a'b becomes a''b and a\b becomes a\\b; a null value
		// stays null, and StringBuilder then appends the text null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
	
	// one or more property names, each optionally followed by asc or desc
	private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
			"[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*");
	
	/**
	 * Accepts trimmed text such as "title asc, p.index DESC"; an empty string, a parenthesis or a
	 * semicolon fails the whole-string match and throws IllegalArgumentException, and a null
	 * argument throws NullPointerException at trim.
	 */
	private static String checkOrderBy(String sortStr) {
		String value = sortStr.trim();
		if (!ORDER_BY_PATTERN.matcher(value).matches()) {
			throw new IllegalArgumentException("Invalid sort expression: " + value);
		}
		return value;
	}
	
	/**
	 * Returns the number of link rows for the portal, parsed from the first result's string form,
	 * or 0 when the query gives no row or a null value.
	 */
	public int getNextIndex(String portalId) {
		String sql = new StringBuilder("select count(*) from com.gallarel.client.foundation.portal.model.PortalHasParts where portalId = '")
		.append(escapeQuotes(portalId)).append("'").toString();
		DataService dataService = CommonServiceHelper.getService("DataService");
		List list = dataService.queryList(sql, null);
		Object result = null;
		if (list != null && list.size() > 0) {
			result = list.get(0);
			if (result != null) {
				return Integer.parseInt(result.toString());
			}
		}
		return 0;
	}

	@Override
	public void saveParts(DataObject partsObj) {
		partDao.saveParts(partsObj);
	}

	@Override
	public void updateParts(String uuid,String title,String urlValue,String content,String imgValue,String width,String height,int status,String more , String rowNum,String colNum ) {
		partDao.updateParts(uuid,title,urlValue,content,imgValue,width,height,status,more,rowNum,colNum);
	}
	
	private int deletePartsById(String uuid){
		return partDao.deletePartsById(uuid);
	}

	@Override
	public DataObject findPartObjById(String uuid) {
		return partDao.findPartObjById(uuid);
	}

	@Override
	public int getIndex() {
		return partDao.getIndex();
	}
	private void adjustIndex(int index){
		partDao.adjustIndex(index);
	}

	private int getDeletedPartIndex(String uuid){
		return partDao.getDeletedPartIndex(uuid);
	}

	@Override
	public List<DataObject> findAllParts() {
		return partDao.findAllParts();
	}
	@Override
	public List<DataObject> getPartsUUIDByportalUUID(String portaluuid)
	{
		return partDao.getPartsUUIDByportalUUID(portaluuid);
	}
	
	@Override
	public List<DataObject> getListByPortalId(String portalId, String sortStr) {
		String sql = new StringBuilder("from com.gallarel.client.foundation.portal.model.QueryParts where portalId = '").append(escapeQuotes(portalId)).append("' order by ").append(checkOrderBy(sortStr)).toString();
		DataService dataService = (DataService) MFormContext.getService("DataService");
		// The MyBatis flag is set only around this one query; the finally block resets it even
		// when queryList throws, so it does not stay on for later queries.
		MyBatisThreadContext.setMybatisFlag(true);
		List<DataObject> list;
		try {
			list = dataService.queryList(sql, null);
		} finally {
			MyBatisThreadContext.setMybatisFlag(false);
		}
		return list;
	}
	
	private void deleteAllParts(String portalId) {
		String sql = new StringBuilder("delete from com.gallarel.client.foundation.portal.model.PortalHasParts where portalId = '")
								.append(escapeQuotes(portalId)).append("'").toString();
		DataService dataService = CommonServiceHelper.getService("DataService");
		dataService.executeDelete(sql, null);
	}
	
	private void deletePortalHasPartsByPartId(String partId) {
		partDao.deletePortalHasPartsByPartId(partId);
	}
	
	@Override
	public void saveSelectParts(String portalId, String json) {		
		// Existing links are removed first, so the JSON replaces them completely, and "[]" leaves
		// the portal with none.
		this.deleteAllParts(portalId);
		if( "[]".equals(json) ){
			return;
		}
		else{
			//extract data to save
			JSONArray jsonArr = JSONArray.fromObject(json);
			List<DataObject> list= new ArrayList<DataObject>();
			DataObject dataObj;
			// Each element needs partId and a numeric index: json-lib's getString throws on a
			// missing key and parseInt on non-numeric text. Absent width, height, rows or cols
			// become 0, so {"partId":"p1","index":"2"} saves width "0", height "0", rows 0, cols
			// 0, index 2.
			for (int i = 0; i < jsonArr.size(); i++) {
				dataObj = CommonServiceHelper
						.createDataObject("com.gallarel.client.foundation.portal.model.PortalHasParts");
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				String partId = jsonObj.getString("partId");
				String width = jsonObj.optString("width", null);
				String height = jsonObj.optString("height", null);
				String rows = jsonObj.optString("rows", null);
				String cols = jsonObj.optString("cols", null);
				int index = Integer.parseInt(jsonObj.getString("index"));
				dataObj.set("portalId", portalId);
				dataObj.set("partId", partId);
				dataObj.set("width", width == null ? "0" : width);
				dataObj.set("height", height == null ? "0" : height);
				dataObj.set("rows", Integer.valueOf(rows == null ? "0" : rows));
				dataObj.set("cols", Integer.valueOf(cols == null ? "0" : cols));
				dataObj.set("index",index);
				// Inserting at i is the same as appending, because i equals the list size at each
				// step.
				list.add(i,dataObj);
			}
			this.saveSelectParts(list);
		}
		
	}
	
	private void saveSelectParts(List list) {
		DataService dataService = CommonServiceHelper
				.getService("DataService");
		dataService.saveBatch(list);
	}
	
	@Override
	public void deleteParts(String[] idArr) {
		
		StringBuilder deletePartSql = new StringBuilder();
		StringBuilder deletePortalHasPartsSql = new StringBuilder();
		deletePartSql.append("DELETE FROM com.gallarel.client.foundation.portal.model.Parts WHERE uuid in(");
		deletePortalHasPartsSql
				.append("delete from com.gallarel.client.foundation.portal.model.PortalHasParts where partId in(");
		 // Builds one IN list per table. Every id except the one at the last array position gets
		 // a trailing comma.
		 for(int i = 0; i < idArr.length; i++){
			 String md = idArr[i];
			 // Each index lookup and adjustIndex call happens inside the loop, and both deletes
			 // run only afterwards, so the part rows still exist during the lookups.
			 int index = this.getDeletedPartIndex(md);
			if(i != idArr.length-1){
				deletePartSql.append("'");
				deletePartSql.append(escapeQuotes(md));
				deletePartSql.append("'");
				deletePartSql.append(",");

				deletePortalHasPartsSql.append("'");
				deletePortalHasPartsSql.append(escapeQuotes(md));
				deletePortalHasPartsSql.append("'");
				deletePortalHasPartsSql.append(",");
			}else{
				deletePartSql.append("'");
				deletePartSql.append(escapeQuotes(md));
				deletePartSql.append("'");

				deletePortalHasPartsSql.append("'");
				deletePortalHasPartsSql.append(escapeQuotes(md));
				deletePortalHasPartsSql.append("'");
			}
			adjustIndex(index);
		}
		deletePartSql.append(")");
		deletePortalHasPartsSql.append(")");
		DataService dataService = CommonServiceHelper.getService("DataService");
		// Part rows are deleted before their link rows; with ids x and y both statements end in
		// in('x','y').
		dataService.executeDelete(deletePartSql.toString(), null);
		dataService.executeDelete(deletePortalHasPartsSql.toString(), null);
	}
}

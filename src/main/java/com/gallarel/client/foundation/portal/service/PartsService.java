/*
 * Declares the operations on portlet parts: paged and full queries scoped by a portal id, saving
 * and field-by-field updates, lookup by uuid, listing a portal's parts with a sort, replacing a
 * portal's selected parts from JSON text, and deleting parts by id.
 */
package com.gallarel.client.foundation.portal.service;

import com.gallarel.api.util.Page;

import commonj.sdo.DataObject;

import java.util.List;

public interface PartsService {

	
	public Page queryByPage(String portalUuid,String filterStr, String orderFilter,
			int start, int pageSize); 
	
	public void saveParts(DataObject dataObj);
	
	/**
	 * 更新portlet
	 */
	public void updateParts(String uuid,String title,String urlValue,String content,String imgValue,String width,String height,int status,String more ,String rowNum,String colNum );
	
	/**
	 * 根据id查找portlet
	 * @param uuid
	 * @return
	 */
	public DataObject findPartObjById(String uuid);
	/**
	 * 获取index
	 * @return
	 */
	public int getIndex();
	
	/**
	 * 获取所有portlet列表
	 * @return
	 */
	public  List<DataObject> findAllParts();
	
	
	public Page queryAll(String portalUuid,String filter, String orderFilter);
	
	public List<DataObject> getPartsUUIDByportalUUID(String portaluuid);
	
	public List<DataObject> getListByPortalId(String portalId, String sortStr);
	
	/**
	 * In PartsServiceImpl, json is an array of objects that each carry partId and index.
	 */
	public void saveSelectParts(String portalId, String json);
	
	public void deleteParts(String[] idArr);
	
}

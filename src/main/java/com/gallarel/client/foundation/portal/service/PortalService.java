/*
 * Declares the portal operations: listing, paging and saving portals, moving a portal up or down
 * relative to another, updating its fields, managing its authority records, building a PortalModel
 * for a portal id with a refresh variant, checking whether a portal is another user's personal
 * portal, and resolving a user's portal from the user, department and role ids.
 */
package com.gallarel.client.foundation.portal.service;

import com.gallarel.api.util.Page;
import com.gallarel.client.foundation.portal.model.PortalModel;

import commonj.sdo.DataObject;

import java.util.List;

public interface PortalService {
	
	public List<DataObject> findAllPortal();

	/**
	 * 保存新建的portal
	 * 
	 * @param portal
	 */
	void savePortal(DataObject portal);
	
	public Page queryByPage(String portaluuid,String filterStr,
			String orderFilter, int start, int pageSize) ;
	
	/**
	 * Both move methods take the portal to move and a second portal id, and return a boolean
	 * result.
	 */
	boolean movePortalUp(String portalId, String portalIdAfterMove);
	
	boolean movePortalDown(String portalId, String portalIdAfterMove);
	
	DataObject findPortalObjById(String portalId);

	/**
	 * 门户是否为其他用户的个人门户（type为2，userId不是当前用户）
	 */
	boolean isOthersPortal(String portalId);
	
	public void updatePotal(String portalId,String title,int index,int status,int layout,String description
			);
	
	List<DataObject> findAuthByTPortalId(String portalId);

	/**
	 * 删除多条portalAuthority记录．
	 */
	void deleteAuth(String[] idArr);
	
	void saveAuth(DataObject pAuth);
	
	public Page queryAll(String portalUuid,String filter, String orderFilter);
	public void deletePortals(String[] idArr); 
	
	String constractPartsItems(String portalId);

	/**
	 * 取得portalId对应的PortalModel数据
	 * @param portalId
	 * @return
	 */
	PortalModel getPortalModelByPortalId(String portalId);
	
	/**
	 * 刷新并取得portalId对应的PortalModel数据
	 * @param portalId
	 * @return
	 */
	PortalModel refreshPortalModel(String portalId); 

	DataObject firstPortalHasAuthAndParts(String portalId);
	/**
	 * 获取门户信息
	 * @param curUserId
	 * @param curUserDepIds
	 * @param curUserRoleIds
	 * @param isDep
	 * @return
	 */
	public String getMyPortalByUserId(String curUserId, List<String> curUserDepIds, List<String> curUserRoleIds, boolean isDep);
	
	DataObject firstPortalHasParts(String portalId);
}

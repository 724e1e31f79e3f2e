/*
 * Reads and writes Portal rows, the PortalAuth records that grant access to them and the
 * PortalHasParts rows that link them to Parts, all through the DataService looked up by name
 * inside each method. Every query is an HQL string built by concatenation, and each value placed
 * between quotes goes through escapeLiteral first. Display order lives in the index column: save
 * gives a new portal the current row count, moveUp and moveDown swap two rows' index values with
 * two updates, and adjustPortalIndex shifts later rows down by one after a removal. Status 0 marks
 * an enabled portal. Type 2 and type 3 decide whether userId holds the current user's id or a
 * department id.
 */
package com.gallarel.client.foundation.portal.foundation;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Keeps no fields and fetches the DataService again in every method, so its methods can be called
 * in any order and nothing is cached between calls.
 */
@Repository
public class PortalDao {
	
    /**
     * 查找所有
     * @return admin 返回全部portal，其他用户只返回启用的portal
     */
    public List<DataObject> find(){
    	// Only the exact user id admin skips the status filter, and the check is case-sensitive;
    	// no order by is added, so rows come back in store order.
    	MFUser curUser = CommonServiceHelper.getUser();
    	String userId = curUser.getUserId();
    	String sql = null;
    	if("admin".equals(userId)){
    		sql = "FROM com.gallarel.client.foundation.portal.model.Portal";
    	}else{
    		sql = "FROM com.gallarel.client.foundation.portal.model.Portal where status = 0";
    	}
    	DataService dataService = (DataService)CommonServiceHelper.getService("DataService");
    	// The null argument is the parameter set, which is empty because nothing in the HQL is a
    	// placeholder.
    	List<DataObject> portalList = dataService.queryList(sql, null);
		return portalList;
    }
    /**
     * 保存
     * @param obj
     */
    public void save(DataObject obj){
    	DataService dataService = (DataService)CommonServiceHelper.getService("DataService");
    	// A null object is ignored without any count query. Otherwise the index is set just before
    	// saving: with three existing portals at 0, 1 and 2, the new one gets 3.
    	if(obj != null){
    		obj.setInt("index", this.getNextIndex());
    		dataService.save(obj);
    	}
    }
    /**
     * 获得portal的索引id
     * @return 当前portal的记录数
     */
    private int getNextIndex(){
    	DataService dataService = (DataService)CommonServiceHelper.getService("DataService");
		// Counts portals of every status, so enabled and disabled portals share a single index
		// sequence.
		String sql = "SELECT COUNT(*) FROM com.gallarel.client.foundation.portal.model.Portal";
		//count之后必然只有一条记录 
		List list = dataService.queryList(sql.toString(), null);
		Object result = null;
		if (list != null && list.size() > 0) {
			result = list.get(0);
			if (result != null) {
				// The single count value is parsed from its string form. A null or empty result
				// falls through to 0, which is how the very first portal gets index 0.
				return Integer.parseInt(result.toString());
			}
		}
		return 0;
    }
    /**
     *  向上移动
     * @param preuuid
     * @param uuid
     */
	public boolean moveUp(String preuuid,String uuid) {
		DataService dataService = (DataService)CommonServiceHelper.getService("DataService");
		DataObject portal = dataService.load("com.gallarel.client.foundation.portal.model.Portal", uuid);
		DataObject prePortal = dataService.load("com.gallarel.client.foundation.portal.model.Portal", preuuid);
		// If either uuid loads nothing, no update runs and false is returned.
		if (portal != null && prePortal != null) {
			int index = portal.getInt("index");
			int preIndex = prePortal.getInt("index");
			StringBuffer hql = new StringBuffer();
			// The previous row first takes the current row's index. The second update runs only
			// when exactly one row matched, so a miss leaves both indexes as they were. Example:
			// current 4 and previous 3 become previous 4, then current 3.
			hql.append("UPDATE com.gallarel.client.foundation.portal.model.Portal SET index=");
			hql.append(index);
			hql.append(" WHERE uuid='");
			hql.append(escapeLiteral(preuuid));
			hql.append("' ");
			int result=dataService.executeUpdate(hql.toString(), null);
			
			if(result==1){
				// 修改当前记录的索引
				hql = new StringBuffer();
				hql.append("UPDATE com.gallarel.client.foundation.portal.model.Portal SET index=");
				hql.append(preIndex);
				hql.append(" WHERE uuid='");
				hql.append(escapeLiteral(uuid));
				hql.append("'");
				// The row count of this second update is not read; true only reflects the first
				// update.
				dataService.executeUpdate(hql.toString(), null); 
				
				//更新成功
				return true;
			}
		}
		//更新失败
		return false;
	}
	/**
     *  向下移动
     * @param uuid
     * @param nextuuid
     */
	public boolean moveDown(String uuid,String nextuuid) {
		DataService dataService = (DataService)CommonServiceHelper.getService("DataService");
		DataObject portal = dataService.load("com.gallarel.client.foundation.portal.model.Portal", uuid);
		DataObject nextPortal = dataService.load("com.gallarel.client.foundation.portal.model.Portal", nextuuid);
		
		// Mirror of moveUp, and false is returned when either row is missing. Example: current 2
		// and next 3 become next 2, then current 3.
		if (portal != null && nextPortal != null) {
			int index = portal.getInt("index");
			int nextIndex = nextPortal.getInt("index");
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE com.gallarel.client.foundation.portal.model.Portal SET index=");
			sql.append(index);
			sql.append(" WHERE uuid='");
			sql.append(escapeLiteral(nextuuid));
			sql.append("' ");
			// Only when this update touches exactly one row does the current row take the next
			// row's old index.
			int result=dataService.executeUpdate(sql.toString(), null);
			
			if(result==1){
				// 修改当前记录的索引
				sql = new StringBuilder();
				sql.append("UPDATE com.gallarel.client.foundation.portal.model.Portal SET index=");
				sql.append(nextIndex);
				sql.append(" WHERE uuid='");
				sql.append(escapeLiteral(uuid));
				sql.append("'");
				dataService.executeUpdate(sql.toString(), null);
				
				//更新成功
				return true;
			}
		}
		//更新失败
		return false;
	}
    
	/**
	 * 分页显示portal
	 * @param filterStr
	 * @param filterStr2
	 * @param orderFilter
	 * @param start
	 * @param pageSize
	 */
	@SuppressWarnings("unchecked")
	public Page queryByPage(String filterStr,String filterStr2,String orderFilter,int start,int pageSize) {
		MFUser curUser = CommonServiceHelper.getUser();
    	curUser.getUserId();
		StringBuffer hql = new StringBuffer();
		String filter = null;
		
		filter = "FROM com.gallarel.client.foundation.portal.model.Portal ";
		
		hql.append(filter);
		// A null or blank filterStr adds no title condition. In both branches filterStr2 is
		// appended verbatim, either after the title condition or directly after the entity name,
		// so the caller's text has to complete the HQL in either position. Example: filterStr news
		// gives where title LIKE'%news%'.
		if (filterStr != null
				&& filterStr.trim().length() != 0) {
			hql.append(" where title LIKE'%");
			hql.append(escapeLiteral(filterStr));
			hql.append("%'");
			hql.append(filterStr2);
		}else{
			hql.append(filterStr2);
		}
		// orderFilter is copied verbatim after order by, for example index asc.
		if (orderFilter != null && orderFilter.trim().length() > 0) {
			hql.append(" order by " + orderFilter);
		}

		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
				
		// start and pageSize are handed to queryPage, which returns that slice of the result as a
		// Page.
		Page portalPage = dataService.queryPage(
				hql.toString(), null, start, pageSize);
		
		return portalPage;
	
	}
	/**
	 * 查询所有
	 */
	@SuppressWarnings("unchecked")
	public Page queryAll(String filter,String filterStr2,String orderFilter) {
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		// Unlike queryByPage, this always restricts the query to enabled portals, so the title
		// condition is joined with and instead of starting a where clause.
		String filterStr = "FROM com.gallarel.client.foundation.portal.model.Portal where status = 0";
		StringBuffer hql = new StringBuffer();
		hql.append(filterStr);
		
		if (filter != null && filter.trim().length() > 0) {
			hql.append(" and title like '%" + escapeLiteral(filter) + "%'");
			hql.append(filterStr2);
		}else{
			hql.append(filterStr2);
		}
		if (orderFilter != null && orderFilter.trim().length() > 0) {
			hql.append(" order by " + orderFilter);
		}
		
    	List allData=dataService.queryList(hql.toString(), null);
    	// Every matching row is loaded and wrapped as a single BasicPage built from 0 and the list
    	// size, so the store does no paging here.
    	Page portalPage=new BasicPage(allData, 0, allData.size(), allData.size());
		return portalPage;
	}
	/**
	 * 删除Portal
	 * @param uuid
	 */
	public void deletePortal(String uuid) {
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		// Removes only the Portal row. Its PortalAuth and PortalHasParts rows are handled by
		// deletePortalAuth and deletePortalHasPartsByPortalId, and the gap in the order is closed
		// by adjustPortalIndex.
		String sql = new StringBuilder("DELETE FROM com.gallarel.client.foundation.portal.model.Portal WHERE uuid ='").append(escapeLiteral(uuid)).append("'").toString();
		dataService.executeDelete(sql,null);
	}
	/**
	 * 查找启用状态的portal的index
	 * @param uuid
	 * @return 未找到时返回0
	 */
	public int findCurIndexById(String uuid) {
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		// Only enabled portals match. A disabled or missing uuid returns 0, the same value as a
		// real portal at index 0.
		String sqlPortal = new StringBuilder("FROM com.gallarel.client.foundation.portal.model.Portal WHERE uuid='").append(escapeLiteral(uuid)).append("' and status = 0").toString();
		DataObject dataObj = (DataObject) dataService.queryObject(sqlPortal, null);
		int index = 0;
		if(dataObj != null){
			// Reads the index as a string and parses it.
			index = Integer.parseInt(dataObj.getString("index"));
		}
		return index;
	}
	/**
	 * 刷新portal的索引
	 * @param index
	 */
	public void adjustPortalIndex(int index) {
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		StringBuilder hql = new StringBuilder();
		// Applies to every status. Example: with indexes 0 to 4, removing the portal at 2 and
		// passing 2 moves 3 and 4 to 2 and 3.
		hql.append("UPDATE com.gallarel.client.foundation.portal.model.Portal SET index=index-1 WHERE index > ");
		hql.append(index);
		dataService.executeUpdate(hql.toString(), null);
	}
	/**
	 * 通过Id获得portalObj
	 * @param uuid
	 */
	public DataObject findPortalObjById(String uuid) {
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		// Has no status filter, unlike findCurIndexById, so disabled portals are returned too.
		String sql = new StringBuilder("FROM com.gallarel.client.foundation.portal.model.Portal WHERE uuid ='").append(escapeLiteral(uuid)).append("'").toString();
		DataObject portalObj = (DataObject) dataService.queryObject(sql,null);
		return portalObj;
	}
	/**
	 * 更新portal
	 * @param uuid
	 * @param title
	 * @param layout
	 * @param status
	 * @param type
	 * @param depId
	 */
	public void updatePotal(String uuid,String title,int layout,int status,int type,String depId) {
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		StringBuilder hql = new StringBuilder();
		hql.append("UPDATE com.gallarel.client.foundation.portal.model.Portal SET title = '");
		hql.append(escapeLiteral(title));
		hql.append("',");
		hql.append("layout = ");
		hql.append(layout);
		hql.append(",");
		hql.append("status =");
		hql.append(status);
		hql.append(",");
		hql.append("type =");
		hql.append(type);
		// Type 3 stores the given depId in userId, type 2 stores the current user's own id, and
		// any other type leaves userId unchanged.
		if(type == 3){
			hql.append(",");
			hql.append("userId ='");
			hql.append(escapeLiteral(depId));
			hql.append("'");
		}else if(type == 2){
			hql.append(",");
			hql.append("userId ='");
			// The user comes from MFormContext here, while find and queryByPage use
			// CommonServiceHelper.
			hql.append(escapeLiteral(MFormContext.getUser().getUserId()));
			hql.append("'");
		}
		hql.append(" WHERE uuid = '");
		hql.append(escapeLiteral(uuid));
		hql.append("'");
		dataService.executeUpdate(hql.toString(), null);
	}
	/**
	 * 通过Portal 的 ID 显示对应的PortalAuth
	 * @param portaluuid
	 */
	@SuppressWarnings("unchecked")
	public List<DataObject> findAuthByTPortalId(String portaluuid) {
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		// Returns every access record for one portal, matched on portaluuid.
		String sql = new StringBuilder("FROM com.gallarel.client.foundation.portal.model.PortalAuth WHERE portaluuid ='").append(escapeLiteral(portaluuid)).append("'").toString();
		List<DataObject> queryList = dataService.queryList(sql, null);
		return queryList;
	}
	/**
	 * 根据传入uuid数组来删除PortalAuth
	 * @param uuidArr
	 */
	@SuppressWarnings("unchecked")
	public void deleteAuth(String[] uuidArr) {
		StringBuilder deletePortalAuthSql = new StringBuilder();
		deletePortalAuthSql.append("delete from com.gallarel.client.foundation.portal.model.PortalAuth where uuid in (");
		// Builds a quoted in list and leaves the comma off the last element: a and b give in
		// ('a','b'). A null array throws at the length check, and an empty one sends empty
		// parentheses.
		for (int i = 0; i < uuidArr.length; i++) {
			String uuid = uuidArr[i];
			if (i != uuidArr.length - 1) {
				deletePortalAuthSql.append("'");
				deletePortalAuthSql.append(escapeLiteral(uuid));
				deletePortalAuthSql.append("',");
			} else {
				deletePortalAuthSql.append("'");
				deletePortalAuthSql.append(escapeLiteral(uuid));
				deletePortalAuthSql.append("'");
			}
		}
		deletePortalAuthSql.append(")");
		DataService dataService = (DataService) CommonServiceHelper
				.getService("DataService");
		dataService.executeDelete(deletePortalAuthSql.toString(), null);
	}
	/**
	 * 删除Portal对应的PortalAuth
	 * @param uuid
	 */
	public void deletePortalAuth(String uuid) {
		// Matches portaluuid, not the record's own uuid, so every access record of that portal is
		// removed.
		String sql = new StringBuilder("DELETE FROM com.gallarel.client.foundation.portal.model.PortalAuth WHERE portaluuid='").append(escapeLiteral(uuid)).append("'").toString();
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		dataService.executeDelete(sql, null);
	}
	/**
	 * 获得启用状态中index最大的portal的DataObject实例
	 */
	public DataObject getDataObject() {
		// The subquery finds the highest index among enabled portals, while the outer query
		// matches on index alone.
		String sql = "from com.gallarel.client.foundation.portal.model.Portal where index=(select max(index) from com.gallarel.client.foundation.portal.model.Portal where status = 0)";
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		DataObject dataObj = (DataObject) dataService.queryObject(sql, null);
		return dataObj;
	}
	/**
	 * 保存 
	 * @param obj
	 */
	public void saveAuth(DataObject obj){
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		// Unlike save, no index is assigned, because access records take no part in ordering.
		if(obj != null){
			dataService.save(obj);
		}
	}
	
	/**
	 * 根据portal_id,将含有的parts删除
	 * @param portalId
	 */
	@SuppressWarnings("unchecked")
	public void deletePortalHasPartsByPortalId(String portalId) {
		// Removes only the link rows; the Parts rows stay.
		String sql = new StringBuilder("delete from com.gallarel.client.foundation.portal.model.PortalHasParts where portalId='").append(escapeLiteral(portalId)).append("'").toString();
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		dataService.executeDelete(sql, null);
	}
	/**
	 * 通过portalID找到其所拥有的parts
	 * @param portalId
	 */
	@SuppressWarnings("unchecked")
	public List getPartsByPortalId(String portalId){
		// Joins links to Parts, keeps only parts with status 0, and orders by the link's own index
		// rather than any column of Parts.
		String hql = "select p from com.gallarel.client.foundation.portal.model.Parts p,com.gallarel.client.foundation.portal.model.PortalHasParts php where php.partId=p.uuid and p.status = 0 and php.portalId='";
		hql += escapeLiteral(portalId);
		hql += "' order by php.index";
		
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		List parts = dataService.queryList(hql, null);
    	return parts;
	}
	
	/**
	 * 通过portalID找到PortalHasParts表相关记录
	 * @param portalId
	 */
	@SuppressWarnings("unchecked")
	public List getPortalHasPartsByPortalId(String portalId){
		// No status filter and no ordering, so links to disabled parts are included as well.
		String hql = "from com.gallarel.client.foundation.portal.model.PortalHasParts where portalId='";
		hql += escapeLiteral(portalId);
		hql += "'";
		
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		List portalHasParts = dataService.queryList(hql, null);
    	return portalHasParts;
	}
	/**
	 * 根据portal的授权记录，查找第一条PortalHasParts记录
	 * @param portalId
	 */
	@SuppressWarnings("unchecked")
	public DataObject firstPortalHasAuthAndParts(String portalId) {
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		DataObject firstPortalHasAuth = null;
		// A null or blank id returns null without any query.
		if (portalId != null && portalId.trim().length() > 0) {
			// Every access row found carries this same portaluuid, so the in list repeats one id
			// once per row: three access rows for P give in('P','P','P').
			String sql = new StringBuilder("from com.gallarel.client.foundation.portal.model.PortalAuth pa where pa.portaluuid ='").append(escapeLiteral(portalId)).append("'").toString();
			List<DataObject> portalAuthList = dataService.queryList(sql, null);
			StringBuffer portalIdList = new StringBuffer();
			if (portalAuthList != null && portalAuthList.size() > 0) {
				portalIdList.append("(");
				for (DataObject portal : portalAuthList) {
					portalIdList.append("'");
					portalIdList.append(escapeLiteral(portal.getString("portaluuid")));
					portalIdList.append("'");
					// The comma is left out only for the row whose uuid equals the last row's
					// uuid.
					if (!portal.getString("uuid").equals(portalAuthList.get(portalAuthList.size()-1).getString("uuid"))) {
						portalIdList.append(",");
					}
				}
				portalIdList.append(")");
			}
			// A portal with no access records leaves the buffer empty, so null is returned without
			// querying links. The result is therefore the portal's first link, and only if at
			// least one access record exists.
			if (portalIdList.length() > 0) {
				String partsStr = new StringBuilder("from com.gallarel.client.foundation.portal.model.PortalHasParts where portalId in").append(portalIdList).toString();
				List<DataObject> portalHasParts = dataService.queryList(partsStr, null);
				if (portalHasParts != null && portalHasParts.size() > 0) {
					firstPortalHasAuth = portalHasParts.get(0);
				}
			}
		}
		return firstPortalHasAuth;
	}
	
	/**
	 * Returns the first link row for the portal without looking at access records, or null for a
	 * null or empty id; the links are not ordered.
	 */
	@SuppressWarnings("unchecked")
	public DataObject getHasPartsFirstPortal(String firstPortalId){
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		DataObject firstPortalHasAuth = null;
		if (firstPortalId != null && firstPortalId.length() > 0){
			String partsStr = new StringBuilder("from com.gallarel.client.foundation.portal.model.PortalHasParts where portalId ='").append(escapeLiteral(firstPortalId)).append("'").toString();
			List<DataObject> portalHasParts = dataService.queryList(partsStr, null);
			if(portalHasParts != null && portalHasParts.size() > 0){
				firstPortalHasAuth = portalHasParts.get(0);
			}
		}
		return firstPortalHasAuth;
	}
	
	/**
	 * Returns the uuid of the first portal the current user may open, or an empty string when
	 * nothing matches.
	 */
	@SuppressWarnings("unchecked")
	public String getMyPortal(String curUserId,StringBuffer depIdStr, StringBuffer roleIdStr,boolean isDep){
		StringBuffer hql = new StringBuffer();
		StringBuffer hql2 = new StringBuffer();
		StringBuffer str=new StringBuffer();
		// The user's department ids become an or chain: d1 and d2 give userId='d1' or userId='d2'.
		List list = MFormContext.getUser().getDepIds();
		for(int i=0;i<list.size();i++){
			String depId=(String) list.get(i);
			str.append("userId='"+escapeLiteral(depId)+"'");
			if(i!=list.size()-1){
				str.append(" or ");
			}
		}
		// The personal query selects enabled type 2 portals owned by the current user, lowest
		// index first.
		hql2.append("from com.gallarel.client.foundation.portal.model.Portal where ");
		hql2.append(" type=2 and status=0 ");
		hql2.append(" and userId='"+escapeLiteral(MFormContext.getUser().getUserId())+"'"+" order by index asc");
		// The department query selects enabled type 3 portals owned by one of the user's
		// departments and named in an access record. depIdStr and roleIdStr are inserted after in
		// exactly as given, so they must already be parenthesised quoted lists.
		hql.append("from com.gallarel.client.foundation.portal.model.Portal where ");
		hql.append(" type=3 and status=0 ");
		hql.append(" and ("+str.toString()+")"+" and uuid in (");
		hql.append("select portaluuid from  com.gallarel.client.foundation.portal.model.PortalAuth where ");
		// Each access condition gets a leading or only when an earlier condition has already been
		// written.
		if(curUserId!=null && curUserId.length() > 0){
			hql.append(" userId = '");
			hql.append(escapeLiteral(curUserId));
			hql.append("'");
		}
		if(curUserId!=null && curUserId.length() > 0){
			if(depIdStr != null && depIdStr.length() > 0){
				hql.append(" or ");
				hql.append(" depId in ");
				hql.append(depIdStr.toString());
			}
		}else{
			if(depIdStr != null && depIdStr.length() > 0){
				hql.append(" depId in ");
				hql.append(depIdStr.toString());
			}
		}
		// Finding depId in the text shows that a department condition was written, which tells
		// whether the role condition needs a leading or.
		if(hql.toString().contains("depId") || (curUserId!=null && curUserId.length() > 0)){
			if(roleIdStr != null && roleIdStr.length() > 0){
				hql.append(" or ");
				hql.append(" roleId in ");
				hql.append(roleIdStr.toString());
			}
		}else{
			if(roleIdStr != null && roleIdStr.length() > 0){
				hql.append(" roleId in ");
				hql.append(roleIdStr.toString());
			}
		}
		// An access record with depId root closes the subquery and matches every user.
		hql.append(" or depId='root')");
		DataService dataService = (DataService) CommonServiceHelper.getService("DataService");
		String firstPortalId = "";
		// isDep chooses the department query, which has no order by, over the personal query;
		// firstPortalId stays empty when the chosen query finds nothing.
		if (isDep){
			List<DataObject> portalList = dataService.queryList(hql.toString(), null);
			if (portalList != null && portalList.size() > 0){
				DataObject portal = portalList.get(0);
				firstPortalId = portal.getString("uuid");
			}
		}else{
			List<DataObject> portalList2 = dataService.queryList(hql2.toString(), null);
			if (portalList2 != null && portalList2.size() > 0){
				DataObject portal = portalList2.get(0);
				firstPortalId = portal.getString("uuid");
			}
		}
		
		return firstPortalId;
	}
	
	/**
	 * 转义HQL字符串常量中的单引号，null原样返回
	 */
	private static String escapeLiteral(String value) {
		// Doubles each backslash and each single quote, so O'Brien becomes O''Brien and a\b
		// becomes a\\b. Null is returned unchanged, and StringBuilder.append then writes it as the
		// text null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
}

/*
 * Maintains an organisation tree of departments, a tree of roles, users and the links between them
 * (user-in-department, user-has-role, admin-of-org) through one DataService looked up from the
 * form context on each call. Most operations build HQL text by concatenation, run it, and keep
 * three per-parent ordering columns (roleIndex, depIndex, userIndex) contiguous by swapping
 * neighbours on move and shifting later siblings down on delete. Organisations carry a
 * containerType that records what they hold; adding, moving or deleting children and users
 * recomputes it on the affected parent. The Ajax-facing methods catch failures and finish by
 * writing a result/message JSON reply through responseAjax, while save methods signal problems by
 * throwing BizException codes.
 */
package com.gallarel.client.foundation.org.service;

import com.gallarel.api.identity.MFUser;
import com.gallarel.app.api.BizException;
import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.commonservice.tool.ToolMgr;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.util.DataObjectHelper;
import com.gallarel.mobile.WXUserMgrHelper;
import com.gallarel.mobile.WXUtils;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.matrix.faces.context.MFacesContext;

/**
 * 功能：组织管理服务实现类
 * 
 */
public class OrgServiceImpl implements OrgService{

	/**
	 * 功能：获取 DataService
	 * @return DataService
	 */
	private DataService getDataService(){
		// Looked up on every call rather than cached in a field, so each helper gets the service
		// bound to the current form context.
		DataService dataService = (DataService)MFormContext.getService("DataService");
		return dataService;
	}
	
	private String escapeHql(String value){
		// Doubles backslashes first and then single quotes, so a value can sit between quotes in
		// an HQL literal; for example O'Neil becomes O''Neil. Null passes through as null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
	
	public void saveRole(DataObject role) throws BizException {
		// A null role is silently ignored; a missing or blank roleId means a new role, anything
		// else is treated as an edit of an existing row.
		if(role != null){
			String roleId = role.getString("roleId");
			if(roleId==null || roleId.trim().length()==0)
				addRole(role);
			else
				updateRole(role);
		}
	}
	
	public void deleteRole(String roleId) {
		DataService dataService = getDataService();
		// Returns quietly when the id does not match a stored role, so deleting twice is harmless.
		DataObject role = dataService.load("foundation.org.Role", roleId);
		if(role==null){
			return;
		}
		// parentId and roleIndex are read before the delete because the row is gone afterwards and
		// the sibling shift needs both values.
		String parentId = role.getString("parentId");
		int index = role.getInt("roleIndex");
		deleteRole(role);
		// Closes the gap left by the removed role: with siblings at 0..4 and index 2 deleted, the
		// former 3 and 4 become 2 and 3.
		updateRoleIndexForDelete(parentId, index);
	}
	
	public boolean moveRoleUp(String roleId) {
		DataService dataService = getDataService();
		DataObject role = dataService.load("foundation.org.Role", roleId);
		if(role != null){
			
			//move upward
			int index = role.getInt("roleIndex");
			// Index 0 is already first, so no neighbour is looked up and false is returned.
			if(index > 0){
				//move upward
				StringBuffer hql = new StringBuffer();
				hql.append("FROM foundation.org.Role WHERE parentId='");
				hql.append(role.getString("parentId"));
				hql.append("' AND isRoleType=");
				hql.append(role.getInt("isRoleType"));
				hql.append(" AND roleIndex=");
				// The subquery picks the nearest smaller index among siblings with the same parent
				// and isRoleType; for siblings at 1, 3 and 6 and a role at 6, MAX(roleIndex) below
				// 6 is 3, so the role at 3 is the neighbour.
				hql.append("(SELECT MAX(roleIndex) FROM foundation.org.Role WHERE parentId='");
				hql.append(role.getString("parentId"));
				hql.append("' AND roleIndex<");
				hql.append(index);
				hql.append(" AND isRoleType=");
				hql.append(role.getInt("isRoleType"));
				hql.append(")");
				List queryResult = dataService.queryList(hql.toString(),null);
				DataObject targetRole = null;
				if (queryResult != null && queryResult.size() > 0)
					targetRole = (DataObject) queryResult.get(0);
				// No neighbour (nothing smaller, or the subquery is null) leaves the order
				// unchanged and returns false.
				if(targetRole != null){
					//set index
					hql = new StringBuffer();
					hql.append("update foundation.org.Role set roleIndex=");
					hql.append(index);
					hql.append(" where roleId='");
					hql.append(targetRole.getString("roleId"));
					hql.append("' ");
					// Two updates swap the indexes: the neighbour first takes this role's index,
					// and only if exactly one row changed does this role take the neighbour's old
					// index read from the loaded object. In the example the role at 3 becomes 6
					// and this role becomes 3.
					int result = dataService.executeUpdate(hql.toString(),null);
					if(result==1){
						hql = new StringBuffer();
						hql.append("update foundation.org.Role set roleIndex=");
						hql.append(targetRole.getInt("roleIndex"));
						hql.append(" where roleId='");
						hql.append(roleId);
						hql.append("'");
						dataService.executeUpdate(hql.toString(),null);
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean moveRoleDown(String roleId) {
		DataService dataService = getDataService();
		DataObject role = dataService.load("foundation.org.Role", roleId);
		if(role != null){
			
			//move downward
			int index = role.getInt("roleIndex");
			StringBuffer hql = new StringBuffer();
			hql.append("FROM foundation.org.Role WHERE parentId='");
			hql.append(role.getString("parentId"));
			hql.append("' AND isRoleType=");
			hql.append(role.getInt("isRoleType"));
			hql.append(" AND roleIndex=");
			// Mirror of moveRoleUp using the smallest larger index; there is no upper bound check
			// because a role already last finds no neighbour and falls through to false.
			hql.append("(SELECT MIN(roleIndex) FROM foundation.org.Role WHERE parentId='");
			hql.append(role.getString("parentId"));
			hql.append("' AND roleIndex>");
			hql.append(index);
			hql.append(" AND isRoleType=");
			hql.append(role.getInt("isRoleType"));
			hql.append(")");
			List queryResult = dataService.queryList(hql.toString(),null);
			DataObject targetRole = null;
			if (queryResult != null && queryResult.size() > 0)
				targetRole = (DataObject) queryResult.get(0);
			if(targetRole != null){
				//set index
				hql = new StringBuffer();
				hql.append("update foundation.org.Role set roleIndex=");
				hql.append(index);
				hql.append(" where roleId='");
				hql.append(targetRole.getString("roleId"));
				hql.append("' ");
				// Same two-step swap as moving up, guarded by the first update touching exactly
				// one row.
				int result = dataService.executeUpdate(hql.toString(),null);
				if(result==1){
					hql = new StringBuffer();
					hql.append("update foundation.org.Role set roleIndex=");
					hql.append(targetRole.getInt("roleIndex"));
					hql.append(" where roleId='");
					hql.append(roleId);
					hql.append("'");
					dataService.executeUpdate(hql.toString(),null);
					return true;
				}
			}
		}
		return false;
	}
	
	private void updateRoleIndexForDelete(String parentId, int delIndex){
		DataService dataService = getDataService();
		
		//update role sort
		StringBuffer hql = new StringBuffer();				
		// Shifts every role under the parent with a larger index down by one; unlike the move
		// queries this does not filter on isRoleType, so all siblings share one numbering for this
		// shift.
		hql.append("update foundation.org.Role set roleIndex=roleIndex-1 where parentId='");
		hql.append(parentId);
		hql.append("' and roleIndex>");
		hql.append(delIndex);
		dataService.executeUpdate(hql.toString(),null);
	}
	
	private void deleteRole(DataObject role){
		DataService dataService = getDataService();
		
		String roleId = role.getString("roleId");
		int isRoleType = role.getInt("isRoleType");
		// When isRoleType is 0 the children with this role as parentId are deleted first,
		// depth-first through this same method, so a whole subtree is removed before its root.
		if(isRoleType==0){
			//childrens recursive call
			String hql = "from foundation.org.Role f where f.parentId='" + roleId + "'";
			List children = dataService.queryList(hql,null);
			if(children != null && children.size() != 0){
				Iterator it = children.iterator();
				while(it.hasNext()){
					DataObject child = (DataObject)it.next();
					deleteRole(child);
				}
			}
		}
		
		//关联角色对应的用户
		String delHql = "delete from foundation.org.UserHasRole where roleId='" + roleId +"'";
		dataService.executeDelete(delHql, null);
		
		//角色所分配的功能菜单
		delHql = "delete from foundation.function.RoleHasFunction where roleId='" + roleId +"'";
		dataService.executeDelete(delHql, null); 

		//管理角色的管理员
		delHql = "delete from foundation.org.AdminOfRole where roleId='" + roleId +"'";
		dataService.executeDelete(delHql, null); 

		//删除角色本身
		dataService.delete(role);
	}
	
	private void updateRole(DataObject role) throws BizException {
		DataService dataService = getDataService();
		// Loads the stored row and copies just roleName and roleDesc onto it; parent, index and
		// type of the stored role are left as they were.
		DataObject roleCatalog = dataService.load("foundation.org.Role", role.getString("roleId"));
		// The duplicate check excludes the role's own id, so saving an unchanged name does not
		// trip code 207.
		boolean isDuplicate = isDuplicateRole(role);
		if(!isDuplicate){
			roleCatalog.set("roleName", role.getString("roleName"));
			roleCatalog.set("roleDesc", role.getString("roleDesc"));
			dataService.update(roleCatalog);
		}else
			throw new BizException(207);
	}
	
	private void addRole(DataObject role) throws BizException {
		if(role != null){
			DataService dataService = getDataService();
			boolean isDuplicate = isDuplicateRole(role);
			if(isDuplicate)
				throw new BizException(207);

			String parentId = role.getString("parentId");
			// The new role is placed at the end of its siblings using the sibling count as the
			// next index.
			role.set("roleIndex", getRoleNextIndex(parentId));
			dataService.save(role);
		}
	}
	
	/**
	 * Counts roles with the same name, narrowed to the same parent when parentId is non-blank and
	 * excluding the role itself when roleId is non-blank; with a blank parentId the name must be
	 * unique across all roles.
	 */
	private boolean isDuplicateRole(DataObject role){
		String roleId = role.getString("roleId");
		String roleName = (String) role.get("roleName");
		String parentId = role.getString("parentId");
		
		List params = new ArrayList();
		StringBuffer sb = new StringBuffer();
		sb.append("select count(*) from foundation.org.Role where roleName=?");
		params.add(roleName);
		if(parentId!=null && parentId.trim().length()>0){
			sb.append(" and parentId=?");
			params.add(parentId);
		}
		if(roleId!=null && roleId.trim().length()>0){
			sb.append(" and roleId!=?");
			params.add(roleId);
		}
		DataService dataService = getDataService();
		List list = dataService.queryList(sb.toString(),params.toArray());  
		Object result = null;
		// Only a count of exactly zero reports "not duplicate"; an empty or null result list falls
		// through to true, so a failed count blocks the save.
		if(list != null && list.size() > 0){
			result = list.get(0);
			if(((Long)result).longValue() == 0){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Uses count(*) of children, which equals max index + 1 while indexes stay contiguous from 0:
	 * three children at 0, 1, 2 give next index 3, and a parent with no children gives 0.
	 */
	private int getRoleNextIndex(String parentId){
		StringBuffer sb = new StringBuffer();
		sb.append("select count(*) from foundation.org.Role where parentId='");
		sb.append(parentId);
		sb.append("'");
		DataService dataService = getDataService();
		List list = dataService.queryList(sb.toString(),null);  
		Object result = null;
		if(list != null && list.size() > 0){
			result = list.get(0);
			if(result != null){
				return Integer.parseInt(result.toString());
			}
		}
		return 0;
	}
	
	public void resetPassword(String userId) {
		DataService db = getDataService();
		// Writes a fixed encoded literal into the PASSWORD column through native SQL against the
		// mf_org_user table, bypassing the User entity.
		String sql = "update mf_org_user set PASSWORD = 'MTIzNA==' where USER_ID = '"+ userId + "'";
		db.executeSql(sql, null, null);
	}

	public void saveOrg(DataObject org) throws BizException {
		if(org != null){
			// sequenceId is the department's key; a blank one means a new department, anything
			// else an edit. A null org does nothing.
			String orgId = org.getString("sequenceId");
			if(orgId == null || orgId.trim().length() == 0)
				addOrg(org);
			else
				updateOrg(org);
		}
	}
	
	private void addOrg(DataObject org) throws BizException {

		String id = (String) org.get("sequenceId");
		//get parentDepId from http parameter
		String parentDepId = (String)MFacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("parentDepId"); 
		if(parentDepId==null || CommonUtil.ORG_ROOT.equals(parentDepId))
			parentDepId="";

		//the internal number is prefixed with the parent's one
		String depId = org.getString("depId");
		// Internal numbers are hierarchical strings: parent "01" plus own "03" gives "0103", which
		// transferOrg later relies on for prefix matching.
		depId = parentDepId + depId;
		//check if department name already exist for the same parent department
		boolean isExist = isExistDepName(org);
		// A clashing name under the same parent raises 220 when the new entry is an organisation
		// type and 221 otherwise.
		if(isExist){
			if(org.getInt("depType")==CommonUtil.DEP_TYPE_ORG)
				throw new BizException(220);
			else
				throw new BizException(221);
		}
		//check if internal number already exist
		boolean isDuplicate = isDuplicateDeptId(depId,id);
		if(!isDuplicate){
			org.setString("depId", depId);
			// depIndex is placed after the largest live sibling index, so deleted siblings do not
			// hold a slot.
			org.setInt("depIndex", getOrgNextIndex(org.getString("parentId")));
			DataService dataService = getDataService();
			dataService.save(org);
			
			//update the parent orgnization container type
			DataObject parentOrg = dataService.load("foundation.org.Department", org.getString("parentId"));
			if(parentOrg.getInt("depType")==CommonUtil.DEP_TYPE_ORG
					&& parentOrg.getInt("containerType") != org.getInt("depType")){
				parentOrg.setInt("containerType", org.getInt("depType"));
				dataService.update(parentOrg);
			}
		}else
			throw new BizException(205);
	
	}
	
	private void updateOrg(DataObject org) throws BizException {
		if(org == null){
			return;
		}
		// Name clash check runs first, with the same 220/221 choice as addOrg; only depName and
		// depDesc are then copied onto the stored row, so the internal number and parent stay
		// fixed on edit.
		boolean isExist = isExistDepName(org);
		if(isExist){
			if(org.getInt("depType")==CommonUtil.DEP_TYPE_ORG)
				throw new BizException(220);
			else
				throw new BizException(221);
		}
		
		DataService ds = getDataService();
		DataObject oldDep = ds.load("foundation.org.Department", org.getString("sequenceId"));
		
		//set new value
		oldDep.setString("depName", org.getString("depName"));
		oldDep.setString("depDesc", org.getString("depDesc"));
		
		ds.update(oldDep);
	}
	
	private boolean isExistDepName(DataObject dept){
		String depName = dept.getString("depName");
		String sequenceId = dept.getString("sequenceId");
		String parentId = dept.getString("parentId");
		
		List params = new ArrayList();
		StringBuffer sb = new StringBuffer();
		sb.append("select count(*) from foundation.org.Department where depName=?");
		params.add(depName);
		
		// Builds a count of non-deleted departments with this name under this parent, excluding
		// the department itself by sequenceId.
		if(sequenceId!=null && sequenceId.trim().length()>=0){
			sb.append(" and sequenceId!=?");
			params.add(sequenceId);
		}
		
		if(parentId!=null && parentId.trim().length()>=0){
			sb.append(" and parentId=?");
			params.add(parentId);
		}
		
		sb.append(" and isDeleted=0");
		
		DataService das = getDataService();
		
		Object result = das.queryValue(sb.toString(),params.toArray());
		// queryValue returns the count directly and it is cast to Long; null or zero means the
		// name is free.
		if(result != null && (Long)result > 0)
			return true;
		return false;
	}

	/**
	 * id is the department's own sequenceId so an edit does not collide with itself; a blank id
	 * (new department) checks every live department.
	 */
	private boolean isDuplicateDeptId(String depId,String id){
		List params = new ArrayList();
		StringBuffer sb = new StringBuffer();
		sb.append("select count(*) from foundation.org.Department where depId=?");
		params.add(depId);
		
		if(id != null && id.trim().length() > 0){
			sb.append(" and sequenceId!=?");
			params.add(id);
		}
		
		sb.append(" and isDeleted=0");
		
		DataService das = getDataService();
		List list = das.queryList(sb.toString(),params.toArray());  
		Object result = null;
		// As in the role check, an empty result list yields true, so a missing count is treated as
		// a duplicate.
		if(list != null && list.size() > 0){
			result = list.get(0);
			if(((Long)result).longValue() == 0){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * MAX of live sibling indexes plus one: siblings at 0..4 give 5, while no live siblings makes
	 * MAX null and the index stays 0.
	 */
	private int getOrgNextIndex(String parentId){
		int index = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("select MAX(depIndex) from foundation.org.Department where parentId='");
		sb.append(parentId);
		sb.append("'");
		sb.append(" AND isDeleted=0");
		
		DataService dataService = getDataService();
		Object result = dataService.queryValue(sb.toString(),null);
		if(result != null){
			index = Integer.parseInt(result.toString()) + 1;
		}
		return index;
	}

	public void deleteOrg(String orgId) {
		DataService db = getDataService();
		DataObject org = db.load("foundation.org.Department", orgId);
		if(org == null) //org don't exist
			return;
		String parentId = org.getString("parentId");

		
		//update the org isDeleted to 1
		updateOrgDeleteFlag(orgId);
		
		//update parent orgnization's containerType
		updateOrgContainerType(parentId,CommonUtil.DEP_CONTAINER_TYPE_DEFAULT_VALUE); //0 mean null container type
		
		//update org index
		updateOrgIndexForDelete(parentId, org.getInt("depIndex"));
		
		// Users, child departments and the flag are handled recursively after the parent
		// bookkeeping is done.
		deleteOrg(org);
		
	}
	
	private void deleteOrg(DataObject org){
		DataService db = getDataService();
		String orgId = org.getString("sequenceId");
		
		// Splits the department's user links into main-job and part-time OR conditions: users A
		// (main) and B (part-time) give "userId='A'" and "userId='B'".
		List users = db.queryList("FROM foundation.org.UserInOrg" 
				+" WHERE depId='"+ orgId +"'" , null);
		if(users != null && users.size()>0){
			DataObject user = null;
			StringBuffer mainJobCondition = new StringBuffer();
			StringBuffer parttimeCondition = new StringBuffer();
			Iterator iu= users.iterator();
			while(iu.hasNext()){
				user = (DataObject)iu.next();
				
				String userId = user.getString("userId");
				int isMainJob = user.getInt("isMainJob");
				if(isMainJob==1){ //means in the this depId(orgId) 
					if(mainJobCondition.length()>0)
						mainJobCondition.append(" OR ");
					mainJobCondition.append("userId='");
					mainJobCondition.append(userId);
					mainJobCondition.append("'");
				}else{
					if(parttimeCondition.length()>0)
						parttimeCondition.append(" OR ");
					parttimeCondition.append("userId='");
					parttimeCondition.append(userId);
					parttimeCondition.append("'");
				}
			}
			String userHql = "";
			// For main-job users the conditions carry no depId, so all their department links,
			// admin entries and role links are removed everywhere and the user is flagged deleted.
			if(mainJobCondition.length()>0){
				userHql = "DELETE FROM foundation.org.UserInOrg"
							+" WHERE " + mainJobCondition.toString();
				db.executeDelete(userHql, null);
				userHql = "UPDATE foundation.org.User SET isDeleted=1"
						+" WHERE " + mainJobCondition.toString();
				db.executeUpdate(userHql, null);
				userHql = "DELETE FROM foundation.org.AdminOfOrg"
				+" WHERE " + mainJobCondition.toString();
				db.executeDelete(userHql, null);	
				userHql = "DELETE FROM foundation.org.UserHasRole"
				+" WHERE " + mainJobCondition.toString();
				db.executeDelete(userHql, null);	
			}
			// Part-time users lose only their link to this department; their other memberships and
			// the user row stay.
			if(parttimeCondition.length()>0){
				userHql = "DELETE FROM foundation.org.UserInOrg"
							+" WHERE ("+parttimeCondition.toString()+") AND depId='"+ orgId +"'";
				db.executeDelete(userHql, null);
			}
		}
		//find the child department, delete all them
		List childrendepts = db.queryList("FROM foundation.org.Department" 
			+" WHERE parentId='"+ orgId +"'" , null);
		if(childrendepts != null && childrendepts.size()>0){
			// The children are copied into a new list before iterating, and each is handled by
			// this method, so the whole subtree is removed depth-first.
			List childCopy = new ArrayList();
			childCopy.addAll(childrendepts);
			Iterator it = childCopy.iterator();
			while(it.hasNext()){
				DataObject subDept = (DataObject)it.next();
				deleteOrg(subDept);
			}
		}
		//update the org isDeleted to 1
		updateOrgDeleteFlag(orgId);
	}
	
	private void updateOrgContainerType(String orgId, Integer containerType){
		DataService db = getDataService();
		//update parent orgnization's containerType
		DataObject parentDep = db.load("foundation.org.Department", orgId);
		// Only organisation-type departments track containerType; a missing department or another
		// type is left untouched.
		if(parentDep != null && parentDep.getInt("depType") == CommonUtil.DEP_TYPE_ORG ){
			List deps = db.queryList("FROM foundation.org.Department" 
					+" WHERE parentId='"+ orgId +"'"+" AND isDeleted=0" , null);
			List users = db.queryList("FROM foundation.org.UserInOrg" 
					+" WHERE depId='"+orgId+"'", null);
			
			// Any live child department or any user link keeps the current container type; the new
			// value is written only when both lists are empty.
			if((deps != null && deps.size()>0) || (users != null && users.size()>0)){
				return;
			}else{
				parentDep.setInt("containerType", containerType);
				db.update(parentDep);
			}
		}
	}
	
	/**
	 * Variant taking an already loaded department; it reads the sequenceId itself and then applies
	 * the same empty-children-and-users rule.
	 */
	private void updateOrgContainerType(DataObject parentDep, Integer containerType){
		DataService db = getDataService();
		String orgId = parentDep.getString("sequenceId");
		if(parentDep != null && parentDep.getInt("depType") == CommonUtil.DEP_TYPE_ORG ){
			List deps = db.queryList("FROM foundation.org.Department" 
					+" WHERE parentId='"+ orgId +"'"+" AND isDeleted=0" , null);
			List users = db.queryList("FROM foundation.org.UserInOrg" 
					+" WHERE depId='"+orgId+"'", null);
			
			if((deps != null && deps.size()>0) || (users != null && users.size()>0)){
				return;
			}else{
				parentDep.setInt("containerType", containerType);
				db.update(parentDep);
			}
		}
	}
	
	private void updateOrgDeleteFlag(String orgId){
		DataService db = getDataService();
		//set the department's flag to deleted
		String userHql = "UPDATE foundation.org.Department set isDeleted=1"
			+" WHERE sequenceId='" + orgId +"'";
		// Soft delete of a single department row by sequenceId; children are not touched here.
		db.executeUpdate(userHql, null);
	}
	
	private void updateOrgIndexForDelete(String parentId, int delIndex){
		DataService dataService = getDataService();
		
		//update org sort
		StringBuffer hql = new StringBuffer();				
		// Same gap-closing shift as for roles, limited to live siblings so soft-deleted rows keep
		// their old indexes.
		hql.append("UPDATE foundation.org.Department SET depIndex=depIndex-1 WHERE parentId='" );
		hql.append(parentId);
		hql.append("' AND depIndex>");
		hql.append(delIndex);
		hql.append(" AND isDeleted=0");
		dataService.executeUpdate(hql.toString(),null);
	}

	public boolean moveOrgDown(String orgId) {
		DataService dataService = getDataService();
		DataObject dept = dataService.load("foundation.org.Department", orgId);
		if(dept != null){
			
			//move downward
			int index = dept.getInt("depIndex");
			StringBuffer hql = new StringBuffer();
			// Neighbour lookup only sees non-deleted siblings, so soft-deleted departments never
			// take part in a swap.
			hql.append("FROM foundation.org.Department WHERE isDeleted=0 AND parentId='");
			hql.append(dept.getString("parentId"));
			hql.append("' AND depIndex=");
			hql.append("(SELECT MIN(depIndex) FROM foundation.org.Department WHERE isDeleted=0 AND parentId='");
			hql.append(dept.getString("parentId"));
			hql.append("' AND depIndex>");
			hql.append(index);
			hql.append(")");
			List queryResult = dataService.queryList(hql.toString(),null);
			DataObject targetOrg = null;
			if (queryResult != null && queryResult.size() > 0)
				targetOrg = (DataObject) queryResult.get(0);
			if(targetOrg != null){
				//set index
				hql = new StringBuffer();
				hql.append("UPDATE foundation.org.Department SET depIndex=");
				hql.append(index);
				hql.append(" WHERE sequenceId='");
				hql.append(targetOrg.getString("sequenceId"));
				hql.append("' ");
				// Swap in two updates: the neighbour gets this index first, and only when exactly
				// one row changed does this department receive the neighbour's former index.
				int result = dataService.executeUpdate(hql.toString(),null);
				if(result==1){
					hql = new StringBuffer();
					hql.append("UPDATE foundation.org.Department SET depIndex=");
					hql.append(targetOrg.getInt("depIndex"));
					hql.append(" WHERE sequenceId='");
					hql.append(orgId);
					hql.append("'");
					dataService.executeUpdate(hql.toString(),null);
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean moveOrgUp(String orgId) {
		DataService dataService = getDataService();
		DataObject dept = dataService.load("foundation.org.Department", orgId);
		if(dept != null){
			
			//move upward
			int index = dept.getInt("depIndex");
			// An index of 0 is treated as already first.
			if(index>0){
				//move upward
				StringBuffer hql = new StringBuffer();
				hql.append("FROM foundation.org.Department WHERE isDeleted=0 AND parentId='");
				hql.append(dept.getString("parentId"));
				hql.append("' AND depIndex=");
				// Nearest smaller live sibling index; with siblings at 0, 2 and 5 and this one at
				// 5, the target is the one at 2.
				hql.append("(SELECT MAX(depIndex) FROM foundation.org.Department WHERE isDeleted=0 AND parentId='");
				hql.append(dept.getString("parentId"));
				hql.append("' AND depIndex<");
				hql.append(index);
				hql.append(")");
				List queryResult = dataService.queryList(hql.toString(),null);
				DataObject targetOrg = null;
				if (queryResult != null && queryResult.size() > 0)
					targetOrg = (DataObject) queryResult.get(0);
				if(targetOrg != null){
					//set index
					hql = new StringBuffer();
					hql.append("UPDATE foundation.org.Department SET depIndex=");
					hql.append(index);
					hql.append(" WHERE sequenceId='");
					hql.append(targetOrg.getString("sequenceId"));
					hql.append("' ");
					int result = dataService.executeUpdate(hql.toString(),null);
					// Second half of the swap runs only if the first update changed exactly one
					// row.
					if(result==1){
						hql = new StringBuffer();
						hql.append("UPDATE foundation.org.Department SET depIndex=");
						hql.append(targetOrg.getInt("depIndex"));
						hql.append(" WHERE sequenceId='");
						hql.append(orgId);
						hql.append("'");
						dataService.executeUpdate(hql.toString(),null);
						return true;
					}
				}
			}
		}
		return false;
	}

	public void saveUser(DataObject user) throws BizException {
		String userId = user.getString("userId");
		// A non-blank userId means an edit; blank or missing means a new user.
		if(userId != null && userId.trim().length() != 0)
			updateUser(user);
		else
			addUser(user);
	}
	
	/*
	 * 获取用户的默认密码
	 */
	private String getUserDefaultPassword(){
		// Encrypts the configured default password constant with the shared CommonUtil encryption.
		return CommonUtil.encrypt(CommonUtil.USER_DEFAULT_PASSWORD);
	}
	
	private void addUser(DataObject user) throws BizException {
		//入口页面录入密码和密码确认更新到input004中
		String pwd = MFormContext.getParameter("input004");
		//设置密码
		user.setString("password", CommonUtil.encrypt(pwd));
		String depId = user.getString("depId");

		String logonName = (String) user.get("logonName");
		String id = (String) user.get("userId");
		// Checks the logon name against other non-deleted users; a new user has no id, so every
		// live user is compared.
		boolean isDuplicate = isDuplicateUserId(logonName, id);
		if(!isDuplicate){
			//设置所属组织机构
			DataService db = getDataService();
			DataObject parentDept = db.load("foundation.org.Department", depId);
			// orgId resolution: if the department is the root or itself an organisation, that
			// department is the org; otherwise getTopOrg walks up from its parent to the nearest
			// organisation.
			if(!CommonUtil.ORG_ROOT.equals(depId) && parentDept.getInt("depType") != CommonUtil.DEP_TYPE_ORG){
				//get top orgnization's depId
				DataObject topOrg = getTopOrg(parentDept.getString("parentId")); 
				if(topOrg != null){
					user.setString("orgId", topOrg.getString("sequenceId"));
				}
			}else{
				//top orgnization
				user.setString("orgId", parentDept.getString("sequenceId"));
			}
			//数据保存到数据库
			db.save(user);
			
			//update department's containerType
			if(parentDept.getInt("depType") == CommonUtil.DEP_TYPE_ORG 
					&& parentDept.getInt("containerType") != 2){
				parentDept.setInt("containerType", 2);
			}
			db.saveOrUpdate(parentDept);
			
			//save relationship between user & department
			DataObject userInDep = DataObjectHelper.getDataObjectOfEntity("foundation.org.UserInOrg");
			userInDep.setString("userId", user.getString("userId"));
			userInDep.setString("depId", user.getString("depId"));
			// The link row carries the main-job flag as 1 or 0 and is appended after the largest
			// existing userIndex in the department.
			userInDep.setInt("isMainJob", user.getBoolean("isMainJob")?1:0);
			userInDep.setInt("userIndex", getUserNextIndex(user.getString("depId")));
			db.save(userInDep);
			
			/*查看企业微信是否开启
			 * 1:获取企业微信用户管理接口
			 * 2:添加用户*/
			if(WXUtils.isWXEnable()){
				WXUserMgrHelper  helper = new WXUserMgrHelper();
				String userId = user.getString("userId");
				String userName = user.getString("userName");
				String mobile = user.getString("mobile");
				String email = user.getString("email");
				String wsId = user.getString("wsId");
				helper.addUser(userId, userName, mobile, email, wsId);
			}
			
		}else{
			// The encrypted password is cleared from the DataObject before code 203 is thrown, so
			// it does not travel back with the form.
			user.setString("password", null);
			throw new BizException(203);
		}
	}
	
	private void updateUser(DataObject user) throws BizException {
		DataService db = getDataService();
		
		String logonName = (String) user.get("logonName");
		String userId = user.getString("userId");
		boolean isDuplicate = isDuplicateUserId(logonName, userId);
		if(!isDuplicate){
			// The old main-job state is read before any update, since the later updates overwrite
			// the link this lookup reads.
			boolean oldIsMainJob = isMainJob(user.getString("depId"),userId);
			
			//如果是编辑操作，则不需要对密码进行更新，密码直接从数据库中获取
			String sql = "select PASSWORD from mf_org_user where USER_ID = '"+escapeHql(userId)+"'";
			List list = db.querySqlList(sql, null, null);
			String pwd = list.get(0).toString();
			user.setString("password", pwd);
			db.update(user);
			
			// Becoming main job here demotes the user's links in every other department to
			// part-time, leaving one main-job link.
			if(!oldIsMainJob && user.getBoolean("isMainJob")){
				//update all old mainJob user to parttime
				StringBuffer sb = new StringBuffer();
				sb.append("update  foundation.org.UserInOrg set isMainJob=0 where depId!='");
				sb.append(user.getString("depId"));
				sb.append("' and userId='");
				sb.append(user.get("userId"));
				sb.append("'");
				db.executeUpdate(sb.toString(),null);
			}
			
			//update user to main job
			StringBuffer sb = new StringBuffer();
			// The link for this department then takes the form's isMainJob value as 1 or 0.
			sb.append("update foundation.org.UserInOrg set isMainJob=");
			sb.append(user.getBoolean("isMainJob")?1:0);
			sb.append(" where depId='");
			sb.append(user.getString("depId"));
			sb.append("' and userId='");
			sb.append(user.get("userId"));
			sb.append("'");
			
			db.executeUpdate(sb.toString(),null);
			
			/*查看企业微信是否开启
			 * 1:获取企业微信用户管理接口
			 * 2:更新用户*/
			if(WXUtils.isWXEnable()){
				WXUserMgrHelper  helper = new WXUserMgrHelper();
				String userName = user.getString("userName");
				String mobile = user.getString("mobile");
				String email = user.getString("email");
				String wsId = user.getString("wsId");
				helper.updateUser(userId, userName,  mobile, email, wsId);
			}
		
		}else{
			throw new BizException(203);
		}
		
	}
		
	public void deleteUser(String depId, String userId) {
		//为true 则 忽略depId参数直接删除用户
		boolean isMainJob = isMainJob(depId,userId);
		DataService db = getDataService();
		DataObject user = db.load("foundation.org.User", userId);
		//update user's index in orgnization
		updateUserIndexForDelete(depId, userId);
		
		// A main-job user loses every department link, admin entry and role link, and the loaded
		// row is marked deleted and invalid; a part-time user only loses the link to depId.
		if(isMainJob){ //directly delete user
			
			StringBuffer hql = new StringBuffer();
			hql.append("DELETE FROM foundation.org.UserInOrg WHERE userId='").append(userId).append("'");
			db.executeDelete(hql.toString(), null);
			
			hql = new StringBuffer();
			hql.append("DELETE FROM foundation.org.AdminOfOrg WHERE userId='").append(userId).append("'");
			db.executeDelete(hql.toString(), null);
			
			hql = new StringBuffer();
			hql.append("DELETE FROM foundation.org.UserHasRole WHERE userId='").append(userId).append("'");
			db.executeDelete(hql.toString(), null);
			
			user.set("isDeleted", 1);
			user.set("isInvalidation", 1);
			
		}else{ //parttime user
			StringBuffer hql = new StringBuffer();
			hql.append("DELETE FROM foundation.org.UserInOrg WHERE userId='").append(userId).append("'");
			hql.append(" AND depId='").append(depId).append("'");
			
			db.executeDelete(hql.toString(), null);
		}
		
		// The loaded user row is saved in both branches; for a part-time removal its fields are
		// unchanged.
		db.update(user);
		
		//update department container type
		updateOrgContainerType(depId, CommonUtil.DEP_CONTAINER_TYPE_DEFAULT_VALUE);
		
		/**
		 * 查看企业微信是否开启
		 * 1:获取企业微信用户管理接口
		 * 2:删除用户
		 */
		if(WXUtils.isWXEnable()){
			WXUserMgrHelper  helper = new WXUserMgrHelper();
			helper.deleteUser(userId);
		}
	}

	/**
	 * MAX(userIndex)+1 in the department, or 0 when it has no links; for links at 0..3 the next is
	 * 4.
	 */
	private int getUserNextIndex(String depId){
		int index = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT MAX(userIndex) FROM foundation.org.UserInOrg WHERE depId='");
		sb.append(depId);
		sb.append("'");
		DataService dataService = getDataService();
		Object result = dataService.queryValue(sb.toString(),null);
		if(result != null){
			index = Integer.parseInt(result.toString()) + 1;
		}
		return index;
	}
	
	private void updateUserIndexForDelete(String depId, String userId){
		DataService dataService = getDataService();
		
		//update user sort
		StringBuffer hql = new StringBuffer();			
		hql.append("SELECT userIndex FROM foundation.org.UserInOrg WHERE depId='");
		hql.append(depId);
		hql.append("' AND userId='");
		hql.append(userId);
		hql.append("'");
		// Nothing is shifted when the user has no link in the department.
		Object indexObj = dataService.queryObject(hql.toString(),null);
		if(indexObj != null){
			int index = Integer.parseInt(indexObj.toString());
			hql= new StringBuffer();			
			// Every user after the removed one moves up a place: removing index 1 from 0..3 turns
			// 2 and 3 into 1 and 2.
			hql.append("UPDATE foundation.org.UserInOrg SET userIndex=userIndex-1 WHERE depId='");
			hql.append(depId);
			hql.append("' AND userIndex>");
			hql.append(index);
			dataService.executeUpdate(hql.toString(),null);
		}
	}
	
	private boolean isMainJob(String depId, String userId){
		DataService db = getDataService();
		
		StringBuffer sb = new StringBuffer();
		sb.append("select isMainJob from foundation.org.UserInOrg where depId='");
		sb.append(depId);
		sb.append("'");
		sb.append(" and userId='");
		sb.append(userId);
		sb.append("'");
		Object result = db.queryObject(sb.toString(), null);
		// True when the stored flag reads as "true" in any letter case or parses as 1; no link row
		// gives false.
		if(result !=null 
				&& ("true".equalsIgnoreCase(result.toString().toLowerCase())
						||  Integer.parseInt(result.toString())==1)){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean moveUserDown(String depId,String userId) {
		DataService dataService = getDataService();
		
		StringBuffer hql = new StringBuffer();
		// The user's own link in the department is loaded first; without one the method returns
		// false.
		hql.append("FROM foundation.org.UserInOrg WHERE depId='");
		hql.append(depId);
		hql.append("' AND userId='");
		hql.append(userId);
		hql.append("'");
		
		DataObject userInOrg = null;
		List list = dataService.queryList(hql.toString(), null);
		if(list != null && list.size() > 0){
			userInOrg = (DataObject)list.get(0);
		}
		
		if(userInOrg != null){
			//move downward
			int index = userInOrg.getInt("userIndex");
			
			hql= new StringBuffer();
			hql.append("FROM foundation.org.UserInOrg WHERE depId='");
			hql.append(depId);
			hql.append("' AND userIndex=");
			// Nearest larger userIndex in the same department; with links at 0, 1 and 4 and this
			// user at 1, the target is the link at 4.
			hql.append("(SELECT MIN(userIndex) FROM foundation.org.UserInOrg WHERE depId='");
			hql.append(depId);
			hql.append("' AND userIndex>");
			hql.append(index);
			hql.append(")");
			List queryResult = dataService.queryList(hql.toString(),null);
			DataObject targetOrg = null;
			if (queryResult != null && queryResult.size() > 0)
				targetOrg = (DataObject) queryResult.get(0);
			if(targetOrg != null){
				//set index
				hql = new StringBuffer();
				hql.append("UPDATE foundation.org.UserInOrg SET userIndex=");
				hql.append(index);
				hql.append(" WHERE depId='");
				hql.append(targetOrg.getString("depId"));
				hql.append("' ");
				hql.append(" AND userId='");
				hql.append(targetOrg.getString("userId"));
				hql.append("' ");
				// The neighbour is matched by both depId and userId, since link rows have no
				// single id used here; the second update follows only if exactly one row changed.
				int result = dataService.executeUpdate(hql.toString(),null);
				if(result==1){
					hql = new StringBuffer();
					hql.append("UPDATE foundation.org.UserInOrg SET userIndex=");
					hql.append(targetOrg.getInt("userIndex"));
					hql.append(" WHERE depId='");
					hql.append(depId);
					hql.append("' ");
					hql.append(" AND userId='");
					hql.append(userId);
					hql.append("' ");
					dataService.executeUpdate(hql.toString(),null);
					return true;
				}
			}
		}
		return false;
	}

	public boolean moveUserUp(String depId,String userId) {
		DataService dataService = getDataService();
		
		StringBuffer hql = new StringBuffer();
		hql.append("FROM foundation.org.UserInOrg WHERE depId='");
		hql.append(depId);
		hql.append("' AND userId='");
		hql.append(userId);
		hql.append("'");
		
		DataObject userInOrg = null;
		List list = dataService.queryList(hql.toString(), null);
		if(list != null && list.size() > 0){
			userInOrg = (DataObject)list.get(0);
		}
		
		if(userInOrg != null){
			int index = userInOrg.getInt("userIndex");
			// Index 0 is already first in the department.
			if(index>0){
				//move upward
				hql = new StringBuffer();
				hql.append("FROM foundation.org.UserInOrg WHERE depId='");
				hql.append(depId);
				hql.append("' AND userIndex=");
				// Nearest smaller userIndex in the department becomes the swap partner.
				hql.append("(SELECT MAX(userIndex) FROM foundation.org.UserInOrg WHERE depId='");
				hql.append(depId);
				hql.append("' AND userIndex<");
				hql.append(index);
				hql.append(")");
				List queryResult = dataService.queryList(hql.toString(),null);
				DataObject targetOrg = null;
				if (queryResult != null && queryResult.size() > 0)
					targetOrg = (DataObject) queryResult.get(0);
				if(targetOrg != null){
					//set index
					hql = new StringBuffer();
					hql.append("UPDATE foundation.org.UserInOrg SET userIndex=");
					hql.append(index);
					hql.append(" WHERE depId='");
					hql.append(targetOrg.getString("depId"));
					hql.append("' ");
					hql.append(" AND userId='");
					hql.append(targetOrg.getString("userId"));
					hql.append("' ");
					// Same guarded two-step swap as moving down.
					int result = dataService.executeUpdate(hql.toString(),null);
					if(result==1){
						hql = new StringBuffer();
						hql.append("UPDATE foundation.org.UserInOrg SET userIndex=");
						hql.append(targetOrg.getInt("userIndex"));
						hql.append(" WHERE depId='");
						hql.append(depId);
						hql.append("' ");
						hql.append(" AND userId='");
						hql.append(userId);
						hql.append("' ");
						dataService.executeUpdate(hql.toString(),null);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public void addParttimeUser(String depId, String userIds)
			throws BizException {
		boolean result = true;
		String message = "添加兼职人员成功！";
		try
		{
			DataService db = getDataService();
			
			boolean flag = false;//userId exist flag
			if(userIds != null){
				// userIds is a comma-separated list; blank entries are skipped.
				String[] users = userIds.split(",");
				
				if(users != null && users.length > 0){
					DataObject userInOrg = null;
					List userInOrgs = new ArrayList();
					// Indexes are handed out consecutively from the department's next free slot:
					// next index 5 with users "a,b" gives 5 and 6.
					int index = getUserNextIndex(depId);
					for(int i=0;i<users.length;i++){
						if(users[i]!=null && users[i].trim().length() > 0){
							String userId = users[i];
							// A user already linked to the department in any role is skipped and
							// only remembered through flag.
							boolean isDuplicate = idDuplicateParttimeUser(userId,depId);
							if(!isDuplicate){
								userInOrg = DataObjectHelper.getDataObjectOfEntity("foundation.org.UserInOrg");
								userInOrg.setString("userId", userId);
								userInOrg.setString("depId", depId);
								userInOrg.setInt("isMainJob",0);
								userInOrg.setInt("userIndex", index++);
								userInOrgs.add(userInOrg);
							}else{
								if(!flag){
									flag = true;
								}
							}
						}
					}
					if(userInOrgs.size()>0){
						// New links are saved in one batch and an organisation department then
						// gets containerType 2.
						db.saveBatch(userInOrgs);
						//update department container type
						updateOrgContainerType(depId, 2);
					}else{
						// The failure message appears only when nothing was saved and at least one
						// entry was a duplicate; an input with no usable ids still reports
						// success.
						if(flag){
							result =false;
							message = "无有效的兼职人员调整！";
						}
					}
				}
			}
		}catch(Exception e){
			// Any exception turns into a failure message; the reply is written after the try in
			// every case.
			e.printStackTrace();
			result =false;
			message = "添加兼职人员异常，请联系管理员！";
		}
		
		responseAjax(result,message);
	}

	public DataObject loadUser(String userId, String depId) {
		DataService dataService = getDataService();
		// isMainJob is set on the loaded user for the requested department only, so the same user
		// shows different values per department.
		DataObject user = dataService.load("foundation.org.User", userId);
		
		boolean isMainJob = isMainJob(depId, userId);
		user.setBoolean("isMainJob", isMainJob);
		
		return user;
	}

	public void transferUser(String userId, String depId, String targetDepId) {
		boolean result = true;
		String message = "调整人员成功！";
		try
		{
			if(depId==null || targetDepId==null){
				result =false;
				message = "无效的调整目标部门！";
			}else{
				// Moving within the same department is rejected with the invalid-target message.
				if(depId.equals(targetDepId)){
					result =false;
					message = "无效的调整目标部门！";
				}else{
					DataService ds = getDataService();
					
					DataObject targetDep = ds.load("foundation.org.Department", targetDepId);
					
					// An organisation whose containerType is 1 refuses users, matching the check
					// in validateOrgContainerType.
					if(targetDep.getInt("depType")==CommonUtil.DEP_TYPE_ORG
							&& targetDep.getInt("containerType") == 1){
						//the target orgnization already contains orgnizations
						result =false;
						message = "该机构下无法添加人员！";
					}else{
						boolean isDuplicate = idDuplicateParttimeUser(userId, targetDepId);
						if(isDuplicate){
							result =false;
							message = "调整目标部门下已存在此人员！";
						}else{
							//get user fromer department main job information
							StringBuffer hql = new StringBuffer();
							hql.append("SELECT isMainJob FROM foundation.org.UserInOrg where depId='");
							hql.append(depId);
							hql.append("' AND userId='");
							hql.append(userId);
							hql.append("'");
							// The user's main-job value in the source department is carried over
							// to the new link.
							int userIsMainJob = Integer.parseInt(ds.queryValue(hql.toString(), null).toString());
							
							//remove user from department
							hql = new StringBuffer();
							hql.append("DELETE FROM foundation.org.UserInOrg WHERE depId='");
							hql.append(depId);
							hql.append("' AND userId='");
							hql.append(userId);
							hql.append("'");
							int delFlag = ds.executeDelete(hql.toString(),null);
							
							// The source department's container type is rechecked only when
							// exactly one link row was removed.
							if(delFlag == 1)
								updateOrgContainerType(depId, CommonUtil.DEP_CONTAINER_TYPE_DEFAULT_VALUE);
							
							//add user to the target department
							DataObject userInOrg = DataObjectHelper.getDataObjectOfEntity("foundation.org.UserInOrg");
							userInOrg.setString("userId", userId);
							userInOrg.setString("depId", targetDepId);
							userInOrg.setInt("isMainJob", userIsMainJob);
							// The moved user is appended at the end of the target department's
							// ordering.
							userInOrg.setInt("userIndex", getUserNextIndex(targetDepId));
							ds.save(userInOrg);
							
							//update target department container type
							if(targetDep.getInt("depType") == CommonUtil.DEP_TYPE_ORG ){
								targetDep.setInt("containerType", 2);
								ds.update(targetDep);
							}
						}
					}
				}
			}
		}catch(Exception e){
			// Failures inside the try, such as a missing target department or source link, become
			// the generic failure message without a stack trace.
			result =false;		
			message = "调整人员失败，请联系管理员！";
		}
		
		responseAjax(result,message);
	}
	
	public void transferOrg(String depId, String parentDepId,String targetDepId) {
		boolean result = true;
		String message = "调整部门成功！";
		try
		{
			if(parentDepId==null || targetDepId==null){
				result =false;
				message = "无效的调整目标部门！";
			}else{
				// parentDepId is the department's current parent; choosing it again as the target
				// is rejected.
				if(parentDepId.equals(targetDepId)){
					result =false;
					message = "无效的调整目标部门！";
				}else{
					DataService ds = getDataService();
					//load department
					DataObject department = ds.load("foundation.org.Department", depId);
					DataObject targetParentDep = ds.load("foundation.org.Department", targetDepId);

					String oldDeptId = department.getString("depId");
					String newParentDeptId = targetParentDep.getString("depId");
					
					// Refuses moving a department under itself or its own descendants, since their
					// internal numbers start with its own: "0103" cannot go under "010305".
					if(newParentDeptId.startsWith(oldDeptId)){
						result =false;
						message = "无效的调整目标部门！";
					}else{
						boolean flag = true;
						// An organisation can go only under an organisation whose containerType is
						// not 2; a department cannot go under an organisation whose containerType
						// is 1.
						if(department.getInt("depType")==CommonUtil.DEP_TYPE_ORG){
							if(targetParentDep.getInt("depType")==CommonUtil.DEP_TYPE_DEP){
								result =false;
								message = "机构无法调整到部门下！";
								flag = false;
							}else if(targetParentDep.getInt("containerType")== 2){
								result =false;
								message = "目标机构下已包含部门或用户，无法调整到机构下！";
								flag = false;
							}
						}else{
							if(targetParentDep.getInt("depType")==CommonUtil.DEP_TYPE_ORG
									&& targetParentDep.getInt("containerType")== 1){
								result =false;
								message = "目标机构下已包含机构，无法调整到机构下！";
								flag = false;
							}
						}
						
						if(flag){
							//load parent department
							DataObject parentDep = ds.load("foundation.org.Department", parentDepId);
							String oldParentDeptId = parentDep.getString("depId");
							if(CommonUtil.ORG_ROOT.equals(oldParentDeptId))
								oldParentDeptId = "";
							//get old internal number
							String internalNumber = oldDeptId.substring(oldParentDeptId.length());
							
							//generate department id
							if(CommonUtil.ORG_ROOT.equals(newParentDeptId))
								newParentDeptId = "";
							// New number is the new parent's prefix plus that segment: "02" + "03"
							// gives "0203".
							String newDeptId = newParentDeptId + internalNumber;
							
							//check if department id already exist under new parent department
							boolean isDuplicate = isDuplicateDeptId(newDeptId,depId);
							if(isDuplicate){
								result =false;
								message = "调整目标部门下已存在相同内部码的部门！";
							}else{
								//update department's parent id
								StringBuffer hql = new StringBuffer();
								hql.append("UPDATE foundation.org.Department SET parentId='");
								hql.append(targetDepId);
								hql.append("' WHERE sequenceId='");
								hql.append(depId);
								hql.append("'");
								// Parent is changed first; the number rewrite and container-type
								// updates follow only if exactly one row was updated.
								int updateFlag = ds.executeUpdate(hql.toString(), null);
								if(updateFlag == 1){
									//rewrite the internal number prefix of the department and all its descendants
									boolean isHSQL = false;
									String hql2 = null;
									if(isHSQL){
										hql2 = "update foundation.org.Department set depId='" + newDeptId + "'+substr(depId,length('"+oldDeptId+"')+1) "
										+"where depId like '" + oldDeptId + "%'";
									}else{
										// Rewrites this department and every descendant by prefix:
										// substr from length('0103')+1 keeps the tail, so "010305"
										// becomes "0203" + "05".
										hql2 = "update foundation.org.Department set depId=concat('" + newDeptId + "',substr(depId,length('"+oldDeptId+"')+1)) "
										+"where depId like '" + oldDeptId + "%'";
									}
									ds.executeUpdate(hql2, null);
									
									//更新本级部门的内部码
									String hql3 = "update foundation.org.Department set depId='"+newDeptId+"' where sequenceId='"+depId+"'";
									// The department's own number is then set explicitly to the
									// new value.
									ds.executeUpdate(hql3, null);
									//update containerType of previous parent department 
									updateOrgContainerType(parentDep, CommonUtil.DEP_CONTAINER_TYPE_DEFAULT_VALUE);
									
									//update containerType of new parent department
									if(targetParentDep.getInt("depType")==CommonUtil.DEP_TYPE_ORG
											&& targetParentDep.getInt("containerType") != department.getInt("depType")){
										targetParentDep.setInt("containerType", department.getInt("depType"));
										ds.update(targetParentDep);
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result =false;		
			message = "调整部门失败，请联系管理员！";
		}
		
		responseAjax(result,message);
	}
	
	public void addUserHasRole(String userId, String roleIds)
			throws BizException {
		boolean result = true;
		String message = "添加角色成功！";
		try {
			if ((userId == null) || (userId.trim().length() <= 0) || (roleIds == null)
					|| (roleIds.trim().length() <= 0)) {
				result = false;
				message = "无有效的角色！";
			} else {
				// Role links added here are tied to the default limit department from CommonUtil.
				String limitDepId = CommonUtil.USER_HAS_ROLE_DEP_DEFAULT_ID;
				String[] roles = roleIds.split(",");
				boolean flag = false;
				if (roles.length > 0) {
					DataService ds = getDataService();
					DataObject userHasRole = null;
		
					List userHasRoles = new ArrayList();
					for (int i = 0; i < roles.length; ++i) {
						String roleId = roles[i];
						if ((roleId != null) && (roleId.trim().length() > 0)) {
							// A role the user already holds for that limit department is skipped
							// and remembered through flag.
							boolean isDuplicate = isDuplicateUserHasRole(userId, roleId, limitDepId);
							if (!(isDuplicate)) {
								userHasRole = DataObjectHelper
										.getDataObjectOfEntity("foundation.org.UserHasRole");
								userHasRole.setString("userId", userId);
								userHasRole.setString("roleId", roleId);
								userHasRole.setString("limitDepId", limitDepId);
								userHasRoles.add(userHasRole);
							} else if (!flag) {
								flag = true;
							}
						}
					}
					
					// Non-duplicates are saved in one batch; the failure message is used only when
					// nothing was saved and some entry was a duplicate.
					if (userHasRoles.size() > 0) {
						ds.saveBatch(userHasRoles);
					} else if (flag) {
						result = false;
						message = "无有效的角色或者该用户已包含此角色！";
					}
				} else {
					result = false;
					message = "无有效的角色！";
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			result =false;
			message = "添加角色失败，请联系管理员！";
		}

		responseAjax(result,message);
	}

	public void limitUserHasRole(String userId,	String roleAndOldDepIds,String depId) {
		boolean result = true;
		String message = "修改限定部门成功！";
		try
		{
			if(userId==null || userId.trim().length()<=0 || roleAndOldDepIds==null || roleAndOldDepIds.trim().length()<=0){
				result =false;
				message = "无有效的用户包含角色设置限定部门！";
			}else{
				// Entries look like "roleId#oldDepId"; entries without "#" are skipped, and one
				// like "r1#" splits to a single element so reading ids[1] throws and the catch
				// reports failure.
				String[] roleAndDeps = roleAndOldDepIds.split(",");
				if(roleAndDeps.length>0){
					DataService ds = getDataService();
					StringBuffer condition = new StringBuffer();
					for(int i=0;i<roleAndDeps.length;i++){
						String roleAndDep = roleAndDeps[i];
						if(roleAndDep!=null && roleAndDep.trim().length()>0 
								&& roleAndDep.indexOf("#") != -1){
							String[] ids = roleAndDep.split("#");
							String roleId = ids[0];
							String oldDepId = ids[1];
							if(condition.length()>0)
								condition.append(" OR ");
							// Each entry becomes a bracketed triple ORed with the others, e.g.
							// "(userId='u' AND roleId='r1' AND limitDepId='d1') OR (...)", so one
							// update moves all selected links to depId.
							condition.append("(");
							condition.append("userId='");
							condition.append(userId);
							condition.append("' AND ");
							condition.append("roleId='");
							condition.append(roleId);
							condition.append("' AND ");
							condition.append("limitDepId='");
							condition.append(oldDepId);
							condition.append("')");
						}
					}
					
					if(condition.length()>0){
						StringBuffer hql = new StringBuffer();
						hql.append("UPDATE foundation.org.UserHasRole SET limitDepId='");
						hql.append(depId);
						hql.append("' WHERE ");
						hql.append(condition);
						ds.executeUpdate(hql.toString(), null);
					}else{
						result =false;
						message = "无有效的用户包含角色设置限定部门！";
					}
				}else{
					result =false;
					message = "无有效的用户包含角色设置限定部门！";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result =false;
			message = "修改限定部门失败，请联系管理员！";
		}
		
		responseAjax(result,message);
	}

	public void deleteUserHasRole(String userId, String roleAndDepIds) {
		boolean result = true;
		String message = "删除用户包含角色成功！";
		try
		{
			if(userId==null || userId.trim().length()<=0 || roleAndDepIds==null || roleAndDepIds.trim().length()<=0){
				result =false;
				message = "无有效的用户包含角色删除！";
			}else{
				String[] roleAndDeps = roleAndDepIds.split(",");
				if(roleAndDeps.length>0){
					DataService ds = getDataService();
					StringBuffer condition = new StringBuffer();
					for(int i=0;i<roleAndDeps.length;i++){
						String roleAndDep = roleAndDeps[i];
						if(roleAndDep!=null && roleAndDep.trim().length()>0 
								&& roleAndDep.indexOf("#") != -1){
							String[] ids = roleAndDep.split("#");
							// Here each part and the user id pass through escapeHql before being
							// placed in the quoted condition.
							String roleId = escapeHql(ids[0]);
							String oldDepId = escapeHql(ids[1]);
							if(condition.length()>0)
								condition.append(" OR ");
							condition.append("(");
							condition.append("userId='");
							condition.append(escapeHql(userId));
							condition.append("' AND ");
							condition.append("roleId='");
							condition.append(roleId);
							condition.append("' AND ");
							condition.append("limitDepId='");
							condition.append(oldDepId);
							condition.append("')");
						}
					}
					
					if(condition.length()>0){
						StringBuffer hql = new StringBuffer();
						// One delete removes every matched user/role/limit-department triple.
						hql.append("DELETE FROM foundation.org.UserHasRole WHERE ");
						hql.append(condition);
						ds.executeDelete(hql.toString(), null);
					}else{
						result =false;
						message = "无有效的用户包含角色删除！";
					}
				}else{
					result =false;
					message = "无有效的用户包含角色删除！";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result =false;
			message = "删除用户包含角色失败，请联系管理员！";
		}
		
		responseAjax(result,message);
	}

	public void addRoleHasUser(String roleId, String userIds)
			throws BizException {
		boolean result = true;
		String message = "添加用户成功!";
		try {
			if ((roleId == null) || (roleId.trim().length() <= 0) || (userIds == null)
					|| (userIds.trim().length() <= 0)) {
				result = false;
				message = "无有效的用户！";
			} else {
				//get default company department's id
				String limitDepId = MFSystemProperties.getInstance().getOrganizationTable().getRoleParentIdDefault();
				
				String[] users = userIds.split(",");
				boolean flag = false;
				if (users.length > 0) {
					DataService ds = getDataService();
					DataObject userHasRole = null;
		
					List userHasRoles = new ArrayList();
					
					//get max index of user in one same role
					int userIndex = 0;
					// New members are appended after the role's current largest userIndex, or
					// start at 0 when the role has none.
					Object index = ds.queryValue("select max(userIndex) from "+
							"foundation.org.UserHasRole where roleId = '" + roleId + "'",null);
					if(index != null){
						userIndex = Integer.valueOf(index.toString()).intValue() + 1;
					}
					
					for (int i = 0; i < users.length; ++i) {
						String userId = users[i];
						if ((userId != null) && (userId.trim().length() > 0)) {
							boolean isDuplicate = isDuplicateUserHasRole(userId, roleId, limitDepId);
							if (!(isDuplicate)) {
								userHasRole = DataObjectHelper
										.getDataObjectOfEntity("foundation.org.UserHasRole");
								userHasRole.setString("userId", userId);
								userHasRole.setString("roleId", roleId);
								userHasRole.setString("limitDepId", limitDepId);
								userHasRole.setInt("userIndex", userIndex);
								userHasRoles.add(userHasRole);
								// The index advances only for saved entries, so skipped duplicates
								// leave no gaps.
								++userIndex;
							} else if (!flag) {
								flag = true;
							}
						}
					}
					
					if (userHasRoles.size() > 0) {
						ds.saveBatch(userHasRoles);
					} else if (flag) {
						result = false;
						message = "无有效的用户或者该角色已包含此用户！";
					}
				} else {
					result = false;
					message = "无有效的用户！";
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			result =false;
			message = "添加角色包含用户失败，请联系管理员！";
		}

		responseAjax(result,message);
	}

	public void moveUpUserInRole() {
		DataService dataService = getDataService();
		
		// Both ids come from request parameters and are escaped before use; the method writes no
		// reply.
		String roleId = escapeHql(MFormContext.getParameter("roleId"));
		String userId = escapeHql(MFormContext.getParameter("userId"));
		
		StringBuffer hql = new StringBuffer();
		hql.append("FROM foundation.org.UserHasRole WHERE roleId='");
		hql.append(roleId);
		hql.append("' AND userId='");
		hql.append(userId);
		hql.append("'");
		
		DataObject userInRole = null;
		List list = dataService.queryList(hql.toString(), null);
		if(list != null && list.size() > 0){
			userInRole = (DataObject)list.get(0);
		}
		
		if(userInRole != null){
			int index = userInRole.getInt("userIndex");
			if(index>0){
				//move upward
				hql = new StringBuffer();
				hql.append("FROM foundation.org.UserHasRole WHERE roleId='");
				hql.append(roleId);
				hql.append("' AND userIndex=");
				// Nearest smaller userIndex inside the role gives the swap partner; index 0 or no
				// partner leaves everything as is.
				hql.append("(SELECT MAX(userIndex) FROM foundation.org.UserHasRole WHERE roleId='");
				hql.append(roleId);
				hql.append("' AND userIndex<");
				hql.append(index);
				hql.append(")");
				List queryResult = dataService.queryList(hql.toString(),null);
				DataObject targetOrg = null;
				if (queryResult != null && queryResult.size() > 0)
					targetOrg = (DataObject) queryResult.get(0);
				if(targetOrg != null){
					//set index
					hql = new StringBuffer();
					hql.append("UPDATE foundation.org.UserHasRole SET userIndex=");
					hql.append(index);
					hql.append(" WHERE roleId='");
					hql.append(targetOrg.getString("roleId"));
					hql.append("' ");
					hql.append(" AND userId='");
					hql.append(targetOrg.getString("userId"));
					hql.append("' ");
					// Guarded two-step swap by roleId and userId, as in the department user moves.
					int result = dataService.executeUpdate(hql.toString(),null);
					if(result==1){
						hql = new StringBuffer();
						hql.append("UPDATE foundation.org.UserHasRole SET userIndex=");
						hql.append(targetOrg.getInt("userIndex"));
						hql.append(" WHERE roleId='");
						hql.append(roleId);
						hql.append("' ");
						hql.append(" AND userId='");
						hql.append(userId);
						hql.append("' ");
						dataService.executeUpdate(hql.toString(),null);
					}
				}
			}
		}
	}
	
	public void moveDownUserInRole() {
		DataService dataService = getDataService();
		
		String roleId = escapeHql(MFormContext.getParameter("roleId"));
		String userId = escapeHql(MFormContext.getParameter("userId"));
		
		StringBuffer hql = new StringBuffer();
		hql.append("FROM foundation.org.UserHasRole WHERE roleId='");
		hql.append(roleId);
		hql.append("' AND userId='");
		hql.append(userId);
		hql.append("'");
		
		DataObject userInOrg = null;
		List list = dataService.queryList(hql.toString(), null);
		if(list != null && list.size() > 0){
			userInOrg = (DataObject)list.get(0);
		}
		
		if(userInOrg != null){
			//move downward
			int index = userInOrg.getInt("userIndex");
			
			hql= new StringBuffer();
			hql.append("FROM foundation.org.UserHasRole WHERE roleId='");
			hql.append(roleId);
			hql.append("' AND userIndex=");
			// Nearest larger userIndex inside the role; a last member finds none and nothing
			// changes.
			hql.append("(SELECT MIN(userIndex) FROM foundation.org.UserHasRole WHERE roleId='");
			hql.append(roleId);
			hql.append("' AND userIndex>");
			hql.append(index);
			hql.append(")");
			List queryResult = dataService.queryList(hql.toString(),null);
			DataObject targetOrg = null;
			if (queryResult != null && queryResult.size() > 0)
				targetOrg = (DataObject) queryResult.get(0);
			if(targetOrg != null){
				//set index
				hql = new StringBuffer();
				hql.append("UPDATE foundation.org.UserHasRole SET userIndex=");
				hql.append(index);
				hql.append(" WHERE roleId='");
				hql.append(targetOrg.getString("roleId"));
				hql.append("' ");
				hql.append(" AND userId='");
				hql.append(targetOrg.getString("userId"));
				hql.append("' ");
				int result = dataService.executeUpdate(hql.toString(),null);
				if(result==1){
					hql = new StringBuffer();
					hql.append("UPDATE foundation.org.UserHasRole SET userIndex=");
					hql.append(targetOrg.getInt("userIndex"));
					hql.append(" WHERE roleId='");
					hql.append(roleId);
					hql.append("' ");
					hql.append(" AND userId='");
					hql.append(userId);
					hql.append("' ");
					dataService.executeUpdate(hql.toString(),null);
				}
			}
		}
	}
	
	public void limitRoleHasUser(String roleId,	String userAndOldDepIds,String depId) {
		boolean result = true;
		String message = "修改限定部门成功！";
		try
		{
			if(roleId==null || roleId.trim().length()<=0 || userAndOldDepIds==null || userAndOldDepIds.trim().length()<=0){
				result =false;
				message = "无有效的角色包含用户设置限定部门！";
			}else{
				// Entries look like "userId#oldDepId" for the given role and are combined into one
				// OR condition as in limitUserHasRole.
				String[] userAndDeps = userAndOldDepIds.split(",");
				if(userAndDeps.length>0){
					DataService ds = getDataService();
					StringBuffer condition = new StringBuffer();
					for(int i=0;i<userAndDeps.length;i++){
						String userAndDep = userAndDeps[i];
						if(userAndDep!=null && userAndDep.trim().length()>0 
								&& userAndDep.indexOf("#") != -1){
							String[] ids = userAndDep.split("#");
							String userId = ids[0];
							String oldDepId = ids[1];
							if(condition.length()>0)
								condition.append(" OR ");
							condition.append("(");
							condition.append("userId='");
							condition.append(userId);
							condition.append("' AND ");
							condition.append("roleId='");
							condition.append(roleId);
							condition.append("' AND ");
							condition.append("limitDepId='");
							condition.append(oldDepId);
							condition.append("')");
						}
					}
					
					if(condition.length()>0){
						StringBuffer hql = new StringBuffer();
						hql.append("UPDATE foundation.org.UserHasRole SET limitDepId='");
						hql.append(depId);
						hql.append("' WHERE ");
						hql.append(condition);
						ds.executeUpdate(hql.toString(), null);
					}else{
						result =false;
						message = "无有效的角色包含用户设置限定部门！";
					}
				}else{
					result =false;
					message = "无有效的角色包含用户设置限定部门！";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result =false;
			message = "修改限定部门失败，请联系管理员！";
		}
		
		responseAjax(result,message);
	}

	public void deleteRoleHasUser(String roleId, String userAndDepIds) {
		boolean result = true;
		String message = "删除角色包含用户成功！";
		try
		{
			if(roleId==null || roleId.trim().length()<=0 || userAndDepIds==null || userAndDepIds.trim().length()<=0){
				result =false;
				message = "无有效的角色包含用户删除！";
			}else{
				// Same "userId#oldDepId" parsing as limitRoleHasUser, feeding a single delete.
				String[] userAndDeps = userAndDepIds.split(",");
				if(userAndDeps.length>0){
					DataService ds = getDataService();
					StringBuffer condition = new StringBuffer();
					for(int i=0;i<userAndDeps.length;i++){
						String userAndDep = userAndDeps[i];
						if(userAndDep!=null && userAndDep.trim().length()>0 
								&& userAndDep.indexOf("#") != -1){
							String[] ids = userAndDep.split("#");
							String userId = ids[0];
							String oldDepId = ids[1];
							if(condition.length()>0)
								condition.append(" OR ");
							condition.append("(");
							condition.append("userId='");
							condition.append(userId);
							condition.append("' AND ");
							condition.append("roleId='");
							condition.append(roleId);
							condition.append("' AND ");
							condition.append("limitDepId='");
							condition.append(oldDepId);
							condition.append("')");
						}
					}
					
					if(condition.length()>0){
						StringBuffer hql = new StringBuffer();
						hql.append("DELETE FROM foundation.org.UserHasRole WHERE ");
						hql.append(condition);
						ds.executeDelete(hql.toString(), null);
					}else{
						result =false;
						message = "无有效的角色包含用户删除！";
					}
				}else{
					result =false;
					message = "无有效的角色包含用户删除！";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result =false;
			message = "删除角色包含用户失败，请联系管理员！";
		}
		
		responseAjax(result,message);
	}
	
	public void validateOrgContainerType(String orgId, String type) {
		boolean result = true;
		String message = "";
		
		if(orgId!=null && orgId.trim().length() > 0){
			DataService ds = getDataService();
			DataObject org = ds.load("foundation.org.Department", orgId);
			// containerType 0 accepts any kind of child; otherwise the requested type string must
			// match the stored value read as a string.
			if(org.getInt("containerType") != 0 
					&& !type.equals(org.getString("containerType"))){
				result =false;
				// Type "1" asks to add an organisation; any other value is treated as adding
				// departments or users.
				if(type.equals("1")){
					message = "该机构下已经添加部门或人员，不允许再添加机构！";
				}else{
					message = "该机构下已经添加机构，不允许再添加部门或人员！";
				}
			}
		}
		
		responseAjax(result,message);
	}
	
	public void updateUserPassword(String oldPassword, String newPassword) {
		boolean result = true;
		String message = "修改成功！";
		
		// Checks run in order: empty old, empty new, identical passwords, then a match against the
		// stored encrypted value.
		if(oldPassword==null || oldPassword.trim().length()==0){
			result = false;
			message = "原密码不能为空！";
		}else if(newPassword==null || newPassword.trim().length()==0){
			result = false;
			message = "新密码不能为空！";
		}else if(oldPassword.equals(newPassword)){
			result = false;
			message = "新密码不能与原密码相同！";
		}else{
			MFUser user = MFormContext.getUser();
			DataService ds = getDataService();
			
			String userId = user.getUserId();
			//获取用户对象
			DataObject userObj = ds.load("foundation.org.User", userId);
			
			String password = userObj.getString("password");
			// The old password is verified by encrypting it and comparing with the stored value,
			// then the new one is stored encrypted.
			if(password.equals(CommonUtil.encrypt(oldPassword))){
				userObj.setString("password", CommonUtil.encrypt(newPassword));
				ds.update(userObj);
			}else{
				result = false;
				message = "输入原密码不正确，请重新输入！";
			}
		}
				
		responseAjax(result,message);
	}
	
	/**
	 * user have role
	 * @param userId
	 * @param roleId
	 * @param depId
	 * @return
	 */
	private boolean isDuplicateUserHasRole(String userId, String roleId, String depId){
		DataService ds = getDataService();
		
		StringBuffer hql = new StringBuffer();
		hql.append("SELECT COUNT(*) FROM foundation.org.UserHasRole WHERE userId='");
		hql.append(userId);
		hql.append("' AND roleId='");
		hql.append(roleId);
		hql.append("' AND limitDepId='");
		hql.append(depId);
		hql.append("'");
		
		// A count above zero means the user already has the role for that limit department; a null
		// result counts as no duplicate.
		Object result = ds.queryValue(hql.toString(), null);
		if(result != null){
			int count = Integer.parseInt(result.toString());
			if(count > 0)
				return true;
		}
		
		return false;
	}
	
	private void responseAjax(boolean result,String message){
		//build the responseMessage needed by ajax success
		ToolMgr toolMgr = (ToolMgr)MFormContext.getService("ToolMgr");
		// Writes a single-quoted JSON-like object with result and message through the ToolMgr
		// service; the message is inserted as given.
		toolMgr.responseJsonData("{'result':"+result+",'message':'"+message+"'}");
	}
	
	private boolean isDuplicateUserId(String logonName, String id){
		List params = new ArrayList();
		StringBuffer sb = new StringBuffer();
		sb.append("select count(*) from foundation.org.User where logonName=?");
		params.add(logonName);
		if(id != null && id.trim().length() > 0){
			sb.append(" and userId!=?");
			params.add(id);
		}
		// Only non-deleted users are compared, so a soft-deleted user's logon name can be reused.
		sb.append(" and isDeleted = 0 ");
		
		DataService das = getDataService();
		List list = das.queryList(sb.toString(),params.toArray());  
		Object result = null;
		// An empty result list is reported as duplicate, as in the other count checks.
		if(list != null && list.size() > 0){
			result = list.get(0);
			if(((Long)result).longValue() == 0){
				return false;
			}
		}
		return true;
	}
	
	private boolean idDuplicateParttimeUser(String userId, String depId){
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT COUNT(*) FROM foundation.org.UserInOrg WHERE userId='");
		sb.append(userId);
		sb.append("'");
		sb.append(" AND depId='");
		sb.append(depId);
		sb.append("'");
		
		DataService das = getDataService();
		Object result = das.queryObject(sb.toString(),null);
		// False only for a count of exactly zero; a null result is treated as already linked.
		if(result != null && Long.parseLong(result.toString()) == 0){
			return false;
		}
		return true;
	}

	/**
	 * Get the top orgnization's depId by recursive call
	 * @param depId
	 * @return
	 */
	private DataObject getTopOrg(String depId){
		DataService db = getDataService();
		DataObject dept = db.load("foundation.org.Department", depId);
		// Stops at the root marker or at the first organisation-type department; otherwise
		// recurses to the parent.
		if(CommonUtil.ORG_ROOT.equals(depId) || dept.getInt("depType")==CommonUtil.DEP_TYPE_ORG){
			return dept;
		}else{
			return getTopOrg(dept.getString("parentId"));
		}
	}
	
	public void saveAdminOfOrgInfo(String orgId, String userId) {
		DataService db = getDataService();
		// Blank ids, or a userId with no User row, produce no reply at all.
		if(orgId != null && orgId.trim().length() > 0
				&& userId != null && userId.trim().length() > 0){
			//判断是否已经添加了此管理员
			boolean isDuplicate = isDuplicateAdminOfOrg(orgId,userId);
			// An existing admin entry for the pair is reported as a failure instead of adding a
			// second one.
			if(isDuplicate){
				responseAjax(false,"该人员已是该机构的管理员，不能重复添加!");
			}else{
				DataObject user = db.load("foundation.org.User", userId);
				if(user != null){
					String userName = user.getString("userName");
					DataObject adminOfOrg = CommonServiceHelper.createDataObject("foundation.org.AdminOfOrg");
					adminOfOrg.set("orgId",orgId);
					adminOfOrg.set("userId", userId);
					adminOfOrg.set("userName", userName);
					db.save(adminOfOrg);
					responseAjax(true,"添加管理员成功!");
				}
			}
		}
	}
	
	private boolean isDuplicateAdminOfOrg(String orgId, String userId){
		DataService db = getDataService();
		String hql = "from foundation.org.AdminOfOrg where orgId='"+orgId+"' and userId='"+userId+"'";
		DataObject admin = (DataObject)db.queryObject(hql, null);
		
		if(admin != null){
			return true;
		}else{
			return false;
		}
	}
	
	public void deleteAdminOfOrg(String orgId, String userIds) {
		DataService db = getDataService();
		if(orgId != null && orgId.trim().length() > 0 
				&& userIds != null && userIds.trim().length() > 0){
			String userCondition = getUserCondition(userIds);
			// Removes the listed users as admins of the organisation; no reply is written.
			String hql = "delete from foundation.org.AdminOfOrg where orgId = '"+ orgId +"' and userId in" + userCondition;
			db.executeDelete(hql, null);
		}
	}
	
	private String getUserCondition(String userIds) {
		String[] userArr = userIds.split(",");
		StringBuffer str = new StringBuffer();
		//通过','分隔
		if(userArr != null && userArr.length > 0){
			str.append("(");
			for(String userId : userArr){
				str.append("'");
				str.append(userId);
				str.append("'");
				// A comma follows every entry except the one equal to the last element: "a,b"
				// gives "('a','b')".
				if(!userId.equals(userArr[userArr.length - 1])){
					str.append(",");
				}
			}
			str.append(")");
		}
		return str.toString();
	}
	
	public void checkLogonName() {
		DataService db = getDataService();
		ToolMgr toolMgr = (ToolMgr)MFormContext.getService("ToolMgr");
		String logonName = escapeHql(MFormContext.getParameter("logonName"));
		String currentUserId = escapeHql(MFormContext.getParameter("currentUserId"));
		String hql = "from foundation.org.User where logonName='" + logonName + "' and isDeleted = 0";
		// When editing, the current user is excluded so keeping one's own logon name passes.
		if(currentUserId != null && currentUserId.trim().length() > 0){
			hql += " and userId != '"+currentUserId+"'";
		}
		DataObject dataObject = (DataObject)db.queryObject(hql.toString(), null);
		
		//已存在该登陆名
		if(dataObject != null){
			String userId = dataObject.getString("userId");
			String userName = dataObject.getString("userName");
			//根据用户ID获取用户所在的部门信息
			DataObject userOrg = (DataObject)db.queryObject("from foundation.org.UserInOrg where userId = '"+userId+"'", null);
			String depId = userOrg.getString("depId"); //机构ID
			String depName = (String)db.queryValue("select depName from foundation.org.Department where sequenceId = '"+depId+"'", null);
			String result = "{'flag':'false','userName':'"+userName+"','depName':'"+depName+"'}";
			toolMgr.responseJsonData(result);
		} else {
			// flag true means the logon name is free.
			String result = "{'flag':'true'}";
			toolMgr.responseJsonData(result);
		}
		
	}
	
	public void checkUserNo(){
		DataService db = getDataService();
		ToolMgr toolMgr = (ToolMgr)MFormContext.getService("ToolMgr");
		String userNo = escapeHql(MFormContext.getParameter("userNo"));
		String currentUserId = escapeHql(MFormContext.getParameter("currentUserId"));
		String hql = "from foundation.org.User where userNo='" + userNo + "' and isDeleted = 0";
		if(currentUserId != null && currentUserId.trim().length() > 0){
			// Same exclusion of the current user as in checkLogonName, applied to userNo.
			hql += " and userId != '"+currentUserId+"'";
		}
		DataObject dataObject = (DataObject)db.queryObject(hql.toString(), null);
		
		//已存在该用户编号
		if(dataObject != null){
			String userId = dataObject.getString("userId");
			String userName = dataObject.getString("userName");
			//根据用户ID获取用户所在的部门信息
			DataObject userOrg = (DataObject)db.queryObject("from foundation.org.UserInOrg where userId = '"+userId+"'", null);
			String depId = userOrg.getString("depId"); //机构ID
			String depName = (String)db.queryValue("select depName from foundation.org.Department where sequenceId = '"+depId+"'", null);
			// A clash reply carries the owning user's name and a department name for display;
			// otherwise flag is true.
			String result = "{'flag':'false','userName':'"+userName+"','depName':'"+depName+"'}";
			toolMgr.responseJsonData(result);
		} else {
			String result = "{'flag':'true'}";
			toolMgr.responseJsonData(result);
		}
	}

}

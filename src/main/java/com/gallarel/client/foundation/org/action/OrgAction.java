/*
 * Serves as the callback target for the role, organization and user trees. Load methods return the
 * child DataObjects of a node and treat MatrixClientTreeNode.RootNodeId as a request for the
 * tree's root entity. Remove and move methods delegate to a new OrgServiceImpl and report success
 * as a boolean. Each query goes through the DataService looked up from MFormContext on every call.
 * Private helpers read the user's roles, the departments they administer and the users of a
 * department, attaching each user's main-job flag.
 */
package com.gallarel.client.foundation.org.action;

import com.gallarel.api.identity.MFUser;
import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.client.foundation.org.service.OrgService;
import com.gallarel.client.foundation.org.service.OrgServiceImpl;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.model.component.composite.DynamicTreeNode;
import com.gallarel.form.model.component.composite.MatrixClientTreeNode;
import com.gallarel.form.model.component.composite.MatrixTreeNode;
import com.gallarel.form.model.component.composite.Tree;
import com.gallarel.form.model.component.composite.TreeNode;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrgAction{
	
	/**
	 * 查询用户是否担任过管理部门的权限
	 * @param user 用户
	 * @return
	 */
	private List queryHasSecOrg(MFUser user){
		// Returns the non-deleted departments whose ids appear in the user's AdminOfOrg records,
		// or null when the user is null, has no such record or none of those departments remain.
		DataService dataService = (DataService) MFormContext.getService("DataService");
		if(user!=null){
			String userId = user.getUserId();
			String hql = "from foundation.org.AdminOfOrg where userId='"+userId+"'";
			List<DataObject> adminOfOrgList = dataService.queryList(hql, null);
			StringBuffer condition = new StringBuffer();
			if(adminOfOrgList!=null&&adminOfOrgList.size()>0){
				condition.append("(");
				// Builds a quoted list such as ('d1','d2'); the comma is skipped for any element
				// equal to the last element of the list.
				for(DataObject adminOfOrg :adminOfOrgList){
					condition.append("'");
					condition.append(adminOfOrg.getString("depId"));
					condition.append("'");
					if(!adminOfOrg.equals(adminOfOrgList.get(adminOfOrgList.size()-1))){
						condition.append(",");
					}
				}
				condition.append(")");
			}
			// condition is never null here, so this test only checks whether the list was built.
			if(condition!=null&&condition.toString().trim().length()>0){
				String queryDepHql = "from foundation.org.Department where isDeleted=0 AND  depId in" + condition;
				List depList = dataService.queryList(queryDepHql,null);
				if(depList!=null&&depList.size()>0){
					return depList;
				}
			}
		}
		return null;
	}
	/**
	 * 装载角色树形ROOT节点
	 * @param mtn
	 * @param tree
	 * @param dtn
	 * @return
	 */
	public List loadRoleChildren(MatrixClientTreeNode mtn, Tree tree,DynamicTreeNode dtn){
		List result = new ArrayList();
		// For the root node the single role named by the tree's root entity id is returned; for
		// other nodes role categories (isRoleType=0) come first and then roles (isRoleType=1)
		// under that parent, each group sorted by roleIndex.
		if(MatrixClientTreeNode.RootNodeId.equals(mtn.getEntityId())){
			//装载树形结构的Root节点
			DataObject role = getDataService().load("foundation.org.Role", dtn.getRootEntityId());
			result.add(role);
		}else{
			//装载树形结构的非Root节点			
			String hql = "FROM foundation.org.Role WHERE parentId=? AND isRoleType=0 ORDER BY roleIndex";
			List roleCatalogs = getDataService().queryList(hql, new Object[]{mtn.getEntityId()});
			if(roleCatalogs!=null){
				result.addAll(roleCatalogs);
			}
			hql = "FROM foundation.org.Role WHERE parentId=? AND isRoleType=1 ORDER BY roleIndex";			
			List roles = getDataService().queryList(hql, new Object[]{mtn.getEntityId()});
			if(roles!=null){
				result.addAll(roles);
			}
		}
		return result;
	}
	/**
	 * 删除角色目录树形节点
	 * @param mtn
	 * @param parentNode
	 * @param tree
	 * @return
	 */
	public boolean removeRoleTreeNode(MatrixClientTreeNode mtn, MatrixClientTreeNode parentNode, Tree tree){
		boolean result = true;
		String roleId = mtn.getEntityId();
		// A null or blank id, or any exception from deleteRole, is reported as false; the
		// exception itself is discarded.
		if(roleId!=null&&roleId.trim().length()>0){
			try {
				OrgService service = new OrgServiceImpl();
				service.deleteRole(roleId);	
			} catch (Exception e) {
				result = false;
			}
		}else{
			result = false;
		}
		return result;
	}
	/**
	 * TreeNode向上移动之后，会调用此方法完成对其后台数据的移动操作。
	 * @param mtn
	 * @param previousmtn 前一个MatrixClientTreeNode节点信息
	 * @param parentmtn 父节点信息
	 * @param tree
	 * @return
	 */
	public boolean moveUpRoleTreeNode(MatrixClientTreeNode mtn, MatrixClientTreeNode previousmtn, MatrixClientTreeNode parentmtn, Tree tree){
		// Only the moved node's entity id is used; the neighbour, parent and tree arguments are
		// not read.
		OrgService service = new OrgServiceImpl();
		return service.moveRoleUp(mtn.getEntityId());
	}	
	/**
	 * TreeNode向下移动之后，会调用此方法完成对其后台数据的移动操作。
	 * @param mtn
	 * @param nextmtn 后一个MatrixClientTreeNode节点信息
	 * @param parentmtn 父节点信息
	 * @param tree
	 * @return
	 */
	public boolean moveDownRoleTreeNode(MatrixClientTreeNode mtn, MatrixClientTreeNode nextmtn, MatrixClientTreeNode parentmtn, Tree tree){
		OrgService service = new OrgServiceImpl();
		return service.moveRoleDown(mtn.getEntityId());		
	}

	/**
	 * 判断当前用户是否系统管理员权限
	 * @param user 用户
	 * @return
	 */
	private boolean IsSystemAdmin(MFUser user){
		// Checks the ids from getRoleIds, not getTotalRoleIds, against
		// CommonUtil.SYSTEM_ADMIN_ROLE; a null user or an empty role list yields false.
		boolean isAdmin = false;
		if(user != null){
			List<String> roleList = user.getRoleIds();
			if(roleList != null && roleList.size()>0){
				for(String role :roleList){
					if(CommonUtil.SYSTEM_ADMIN_ROLE.equals(role)){
						isAdmin = true;
						break;
					}
				}
			}
		}
		return isAdmin;
	}
	
	
	/**
	 * 判断是否为分级管理员
	 * @return 是否权限
	 */
	private boolean isSubSysAdmin(){
		// Reads the current user from MFormContext instead of taking a parameter, and tests for
		// the literal role id SubSysAdmin.
		MFUser user = MFormContext.getUser();
		if(user != null){
			List roleList = user.getRoleIds();
			if(roleList != null && roleList.size() > 0)
			{
				if(roleList.contains("SubSysAdmin"))
				{
					return true;
				}
			}
		}
		return false;
	}
/**
 * 加载组织下所有节点（用户、部门）
 * @param mtn
 * @param tree
 * @param dtn
 * @return
 */
	public List loadOrgChildren(MatrixClientTreeNode mtn, Tree tree,DynamicTreeNode dtn){
		List result = new ArrayList();
		// For the root, the department stored as the current user's orgId is shown, so with no
		// user, no orgId or no such department the list is empty; other nodes get their
		// non-deleted child departments in depIndex order.
		if(MatrixClientTreeNode.RootNodeId.equals(mtn.getEntityId())){
			//装载树形结构的Root节点
			MFUser user = MFormContext.getUser();
			if(user != null){
				String userId = user.getUserId();
				String hql = "select orgId from foundation.org.User where userId='" + userId+ "'";
				Object orgId = getDataService().queryObject(hql, null);
				if(orgId != null){
					DataObject org = getDataService().load("foundation.org.Department", orgId.toString());
					if(org != null){
						result.add(org);
					}
				}
			}
		}else{
			//装载树形结构的非Root节点
			String hql = "FROM foundation.org.Department WHERE isDeleted=0 AND parentId=? ORDER BY depIndex";
			List orgs = getDataService().queryList(hql, new Object[]{mtn.getEntityId()});			
			if(orgs!=null){
				result.addAll(orgs);
			}
		}
		return result;
	}
	/**
	 * 加载节点下部门
	 * @param mtn
	 * @param tree
	 * @param dtn
	 * @return
	 */
		public List loadOrgChildren1(MatrixClientTreeNode mtn, Tree tree,DynamicTreeNode dtn){
			List result = new ArrayList();
			// Unlike loadOrgChildren, the root comes from the tree's root entity id and children
			// are limited to depType=1.
			if(MatrixClientTreeNode.RootNodeId.equals(mtn.getEntityId())){
				//装载树形结构的Root节点
				DataObject org = getDataService().load("foundation.org.Department", dtn.getRootEntityId());
				if(org != null){
					result.add(org);
				}
			}else{
				//装载树形结构的非Root节点
				String hql = "FROM foundation.org.Department WHERE isDeleted=0 AND parentId=? and depType=1  ORDER BY depIndex";
				List orgs = getDataService().queryList(hql, new Object[]{mtn.getEntityId()});
				if(orgs!=null){
					result.addAll(orgs);
				}
				 
			}
			return result;
		}
	/**
	 * 加载所钻取组织的用户
	 * 
	 * @param mtn
	 * @param tree
	 * @param dtn
	 * @return 用户数据
	 */
	public List loadUserChildren(MatrixClientTreeNode mtn, Tree tree,DynamicTreeNode dtn){
		List result = new ArrayList();
		String depId = mtn.getEntityId();
		// getUsersOfOrg returns null for a blank id or no members, which becomes an empty list
		// here.
		List users = this.getUsersOfOrg(depId);
		if (users !=null){
			result.addAll(users);
		}
		return result;
	}
	/**
	 * 删除本地机构树形节点
	 * @param mtn
	 * @param parentNode
	 * @param tree
	 * @return
	 */
	public boolean removeOrgTreeNode(MatrixClientTreeNode mtn, MatrixClientTreeNode parentNode, Tree tree){
		boolean result = true;
		String orgId = mtn.getEntityId();
		if(orgId!=null&&orgId.trim().length()>0){
			// Failures from deleteOrg are printed and reported as false, as is a blank id.
			try {
				OrgService service = new OrgServiceImpl();
				service.deleteOrg(orgId);	
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}else{
			result = false;
		}
		return result;
	}
	/**
	 * TreeNode向上移动之后，会调用此方法完成对其后台数据的移动操作。
	 * @param mtn
	 * @param previousmtn 前一个MatrixClientTreeNode节点信息
	 * @param parentmtn 父节点信息
	 * @param tree
	 * @return
	 */
	public boolean moveUpOrgTreeNode(MatrixClientTreeNode mtn, MatrixClientTreeNode previousmtn, MatrixClientTreeNode parentmtn, Tree tree){
		// The tree's current node tells which node definition raised the event: its component id
		// when set, else its own id, is looked up to find the DynamicTreeNode whose entity type
		// decides the move.
		MatrixTreeNode treeNode = tree.getCurrentTreeNode();
		String key = treeNode.getId();
		if(treeNode.getComponentId() != null)
			key = treeNode.getComponentId();
		TreeNode componentNode = tree.getTreeNodeById(key);
		if(componentNode instanceof DynamicTreeNode){
			OrgService service = new OrgServiceImpl();						
			DynamicTreeNode node = (DynamicTreeNode)componentNode;
			// Departments move among their siblings by their own id, while users move within the
			// parent department, so the parent's entity id is passed too; any other node or entity
			// type returns false.
			if("foundation.org.Department".equals(node.getEntityType())){
				return service.moveOrgUp(mtn.getEntityId());
			}else if("foundation.org.User".equals(node.getEntityType())){
				return service.moveUserUp(parentmtn.getEntityId(), mtn.getEntityId());
			}
		}
		return false;
	}	
	/**
	 * TreeNode向下移动之后，会调用此方法完成对其后台数据的移动操作。
	 * @param mtn
	 * @param nextmtn 后一个MatrixClientTreeNode节点信息
	 * @param parentmtn 父节点信息
	 * @param tree
	 * @return
	 */
	public boolean moveDownOrgTreeNode(MatrixClientTreeNode mtn, MatrixClientTreeNode nextmtn, MatrixClientTreeNode parentmtn, Tree tree){
		// Resolves the node type the same way as moveUpOrgTreeNode and calls the matching
		// down-move.
		MatrixTreeNode treeNode = tree.getCurrentTreeNode();
		String key = treeNode.getId();
		if(treeNode.getComponentId() != null)
			key = treeNode.getComponentId();
		TreeNode componentNode = tree.getTreeNodeById(key);
		if(componentNode instanceof DynamicTreeNode){
			OrgService service = new OrgServiceImpl();						
			DynamicTreeNode node = (DynamicTreeNode)componentNode;
			if("foundation.org.Department".equals(node.getEntityType())){
				return service.moveOrgDown(mtn.getEntityId());
			}else if("foundation.org.User".equals(node.getEntityType())){
				return service.moveUserDown(parentmtn.getEntityId(), mtn.getEntityId());
			}
		}
		return false;
	}
	/**
	 * 从所属部门中删除用户树形节点
	 * @param mtn
	 * @param parentNode
	 * @param tree
	 * @return
	 */
	public boolean removeUserTreeNode(MatrixClientTreeNode mtn, MatrixClientTreeNode parentNode, Tree tree){
		boolean result = true;
		String userId = mtn.getEntityId();
		String depId = parentNode.getEntityId();
		// Both the user id and the parent department id must be non-blank, because deleteUser is
		// given both; otherwise, or on any exception, false is returned.
		if(userId!=null && userId.trim().length()>0 && depId!=null && depId.trim().length()>0){
			try {
				OrgService service = new OrgServiceImpl();
				service.deleteUser(depId, userId);	
			} catch (Exception e) {
				result = false;
			}
		}else{
			result = false;
		}
		return result;
	}
	/**
	 * 获得本用户担任管理员的部门
	 * @param userId
	 * @return
	 */
	private List getAdminOrgsByUser(String userId){
		if(userId !=null && userId.trim().length()>0){
			DataService ds = this.getDataService();
			StringBuffer hql = new StringBuffer();
			// Joins departments to AdminOfOrg by d.sequenceId = a.orgId and keeps the non-deleted
			// departments in depIndex order; a blank user id returns null instead of an empty
			// list.
			hql.append("SELECT d FROM foundation.org.Department d,foundation.org.AdminOfOrg a WHERE d.sequenceId=a.orgId ");
			hql.append(" AND a.userId=? AND d.isDeleted=0 order by d.depIndex" );
			Object[] params = {userId};
			List result = ds.queryList(hql.toString(), params);
			return result;
		}else{
			return null;
		}
	}
	/**
	 * 得到组织用户
	 * @param depId
	 * @return 组织用户数据
	 */
	private List getUsersOfOrg(String depId){
		if(depId != null && depId.trim().length() > 0){
			DataService ds = this.getDataService();
			StringBuffer hql = new StringBuffer();
			// Each row is [User, isMainJob] taken from UserInOrg, ordered by the user's position
			// in that department.
			hql.append("SELECT u,uid.isMainJob FROM foundation.org.User u, foundation.org.UserInOrg uid ");
			hql.append(" WHERE u.userId=uid.userId AND uid.depId=? AND u.isDeleted=0 order by uid.userIndex " );
			List result = ds.queryList(hql.toString(), new Object[]{depId});
			if (result != null && result.size() > 0) {//生成新的DataObject
				List users = new ArrayList();
				Iterator it = result.iterator();
				while(it.hasNext()){
					Object [] userInfo = (Object[]) it.next();
					DataObject user = (DataObject)userInfo[0];
					// isMainJob is stored on the user as true only when the integer is 1; a null
					// value would fail the unboxing, so the column must be set for every
					// membership.
					user.setBoolean("isMainJob",(((Integer)userInfo[1]).intValue() ==1));
					users.add(user);
				}
				return users;
			}
		}
		// null, not an empty list, means a blank id or no member users.
		return null;
	}	
	/**
	 * 获得数据服务
	 * @return
	 */
	private DataService getDataService(){
		// The service is looked up on each call, so nothing is cached on the action.
		DataService dataService = (DataService) MFormContext.getService("DataService");
		return dataService;
	}
}

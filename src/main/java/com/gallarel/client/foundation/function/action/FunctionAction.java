/*
 * Tree callbacks for the function tree: loading children, deleting nodes, moving them up or down
 * through FunctionService, and building the set of functions a user may see. The default loading
 * path queries one level per expansion and filters by the user's roles in HQL, always including
 * default functions. The custom path loads every function once and builds an authorized copy of
 * the tree in memory. That copy hangs from a fixed root (configRoot for system administrators,
 * bizRoot otherwise) and is converted to nested tree nodes in one pass.
 */
package com.gallarel.client.foundation.function.action;

import com.gallarel.api.identity.MFUser;
import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.client.foundation.function.service.FunctionService;
import com.gallarel.client.foundation.function.service.FunctionServiceImpl;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.model.component.composite.DynamicTreeNode;
import com.gallarel.form.model.component.composite.MatrixClientTreeNode;
import com.gallarel.form.model.component.composite.Tree;
import com.gallarel.form.util.DataObjectHelper;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FunctionAction {
    /**
     * 加载某个节点的孩子
     * 
     * @param mtn
     *            点击的节点
     * @param tree
     *            目标树
     * @param dtn
     *            动态树节点
     * @return
     */
    public List loadChildren(MatrixClientTreeNode mtn, Tree tree, DynamicTreeNode dtn) {
        // Returns raw DataObjects. For the virtual root node this is the single function named by
        // the dynamic node's root entity id. Otherwise it is the clicked function's direct
        // children ordered by functionIndex, or an empty list when the query returns null.
        List result = new ArrayList();
        String functionId = null;
        FunctionService service = new FunctionServiceImpl();
        if (MatrixClientTreeNode.RootNodeId.equals(mtn.getEntityId())) {
            functionId = dtn.getRootEntityId();
            DataObject function = service.loadFunction(functionId);
            result.add(function);
        } else {
            functionId = mtn.getEntityId();
            // 从数据库中取出对应值
            DataService dataService = getDataService();
            List functions = dataService.queryList("FROM foundation.function.Function WHERE parentId=? ORDER BY functionIndex", new Object[] { functionId });
            if(functions!=null){
               result.addAll(functions);
           }
        }
        return result;
    }
    /**
     * 加载可以给用户分配的功能
     * 
     * @param mtn
     *            点击的节点
     * @param tree
     *            目标树
     * @param dtn
     *            动态树节点
     * @return
     */
    public List loadFunctionForUser(MatrixClientTreeNode mtn, Tree tree, DynamicTreeNode dtn) {
        // loadAllChildren selects the in-memory build of the full authorized tree, which returns
        // nested tree nodes. Otherwise one level of DataObjects is queried for the clicked node.
        Date date1=new Date();
        List functions = null;
        if (dtn.isLoadAllChildren()) {
            functions=loadChildrenFunctionByCustom(mtn,tree,dtn);
            // 加载所有的孩子
        } else {
            functions =	loadChildrenFunctionByDefault(mtn,tree,dtn);
        }
        Date date2=new Date();
        return functions;
    }
    /**
     * 删除树上的节点
     * 
     * @param mtn
     *            当前要删除的节点
     * @param parentNode
     *            节点的parentNode
     * @param tree
     *            对应树
     * @return
     */
    public boolean removeTreeNode(MatrixClientTreeNode mtn, MatrixClientTreeNode parentNode, Tree tree) {
        // Returns false without deleting when the entity id is null or blank, and false when
        // deleteFunction throws; otherwise returns true.
        boolean result = true;
        String functionId = mtn.getEntityId();
        if (functionId != null && functionId.trim().length() > 0) {
            try {
                FunctionService service = new FunctionServiceImpl();
                service.deleteFunction(functionId);
            } catch (Exception e) {
                
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
    /**
     * 将树上的节点上移
     * 
     * @param mtn
     *            当前节点
     * @param previousmtn
     *            前面的节点
     * @param parentmtn
     *            父节点
     * @param tree
     *            树
     * @return
     */
    public boolean moveUpTreeNode(MatrixClientTreeNode mtn, MatrixClientTreeNode previousmtn, MatrixClientTreeNode parentmtn, Tree tree) {
        // Only this node's entity id reaches FunctionService.moveUp, and its boolean result is
        // returned as is; moveDownTreeNode does the same with moveDown.
        FunctionService service = new FunctionServiceImpl();
        return service.moveUp(mtn.getEntityId());
    }
    /**
     * 将树上的节点下移
     * 
     * @param mtn
     *            当前节点
     * @param nextmtn
     *            后面的节点
     * @param parentmtn
     *            父节点
     * @param tree
     *            树
     * @return
     */
    public boolean moveDownTreeNode(MatrixClientTreeNode mtn, MatrixClientTreeNode nextmtn, MatrixClientTreeNode parentmtn, Tree tree) {
        FunctionService service = new FunctionServiceImpl();
        return service.moveDown(mtn.getEntityId());
    }
    
    /**
     * Queries every function once, ordered by functionIndex, and builds the authorized copy of the
     * whole tree. Administrators pass an empty role list, which the builder's administrator branch
     * does not read. The result is the copy's top-level children as tree nodes, or an empty list
     * when the user has neither granted nor default functions.
     */
    public List loadChildrenFunctionByCustom(MatrixClientTreeNode mtn, Tree tree, DynamicTreeNode dtn){
        StringBuffer hql = new StringBuffer();
        hql.append("from foundation.function.Function order by functionIndex");
        // 查询所有功能
        DataService ds = getDataService();
        List<DataObject> totalFunctions = ds.queryList(hql.toString(), null);
        DataObject functions = null;
        // 系统管理员
        if (CommonUtil.isSystemAdmin()) {
            functions = queryFunctionsOnAuthorizedRoles(totalFunctions,new ArrayList());
        } else {
            MFUser user = MFormContext.getUser();
            List roles = user.getRoleIds();
            // 普通用户
            functions = queryFunctionsOnAuthorizedRoles(totalFunctions, roles);
        }
        
        List functionList = new ArrayList();
        if (functions != null) {
            List children = functions.getList("children");
            List childrenList = transferFunctionToTreeNode(totalFunctions,children);
            functionList.addAll(childrenList);
        }
        return functionList;
    }
    
    private List loadChildrenFunctionByDefault(MatrixClientTreeNode mtn, Tree tree, DynamicTreeNode dtn){
        // The virtual root maps to the dynamic node's root entity id, so the first expansion lists
        // that function's children rather than the root function itself.
        String functionId = null;
        if (MatrixClientTreeNode.RootNodeId.equals(mtn.getEntityId())) {
            functionId = dtn.getRootEntityId();
        } else {
            functionId = mtn.getEntityId();
        }
        List result = null;
      //系统管理员
        if (CommonUtil.isSystemAdmin()) {
            result = queryFunctionsOnAuthorizedRoles(null,functionId);
        } else {
            MFUser user = MFormContext.getUser();
            List roles = user.getRoleIds();
            //普通用户
            result = queryFunctionsOnAuthorizedRoles(roles,functionId);
        }
        return result;
    }
    /**
     * 将数据库中获得的授权功能JavaBean转换为树的节点显示
     * @param totalFunctions所需要转换的功能Bean
     * @return已转换为树的节点功能list
     */
    private List transferFunctionToTreeNode(List totalFunctions,List<DataObject> functions) {
        // Catalog entries get the folder icon and are expandable. Their children come from the
        // copy's children list, taken only when the full list shows that the original has children
        // by parentId. Other entries become leaves linking to functionValue with href target
        // "target". Each node uses the functionId as both its id and its entity id.
        List resultList = new ArrayList();
        if (functions == null || functions.size() <= 0) return resultList;
        for (Iterator iterator = functions.iterator(); iterator.hasNext();) {
            DataObject function = (DataObject) iterator.next();
            MatrixClientTreeNode mctn = MatrixClientTreeNode.getInstance();
            resultList.add(mctn);
            mctn.setText(function.getString("functionName"));
            mctn.setEntityId(function.getString("functionId"));
            mctn.setId(function.getString("functionId"));
            mctn.setIcon(function.getString("sIconUrl"));
            if(function.getBoolean("isCatalog")){
                mctn.setIcon("/resource/images/folder.gif");
                mctn.setExpandable("true");
                List childFunctions = new ArrayList();
                List children = getFunctionChildren(totalFunctions,function.getString("functionId"));
                if (children != null && children.size() > 0) {
                    childFunctions.addAll(function.getList("children"));
                }
                mctn.setChildren(transferFunctionToTreeNode(totalFunctions,childFunctions));
            }else{
                mctn.setExpandable("false");
                mctn.setHrefTarget("target");
                mctn.setHref(function.getString("functionValue"));
            }
        }

        return resultList;
    }
    /**
     * 获取基础数据服务
     * 
     * @return
     */
    private DataService getDataService() {
        DataService dataService = (DataService) MFormContext.getService("DataService");
        return dataService;
    }

    /**
     * 根据功能，获得该功能的所有孩子
     * @param functionId指定的父节点
     * @return该父节点的所有孩子
     */
    private List getFunctionChildren(List functions,String functionId) {
        // Linear scan that keeps input order, so the functionIndex-ordered list yields children in
        // display order; returns an empty list when none match.
        List list = new ArrayList();
        for (Iterator iter = functions.iterator(); iter.hasNext();) {
            DataObject function = (DataObject) iter.next();
            if (functionId.equals(function.getString("parentId"))) {
                list.add(function);
            }
        }

        return list;
    }
    /***
     * 根据当前用户的权限,获取相应的功能树
     * @param totalFunctions所有功能对应的javabean
     * @return
     */
    private DataObject queryFunctionsOnAuthorizedRoles(List<DataObject> functions,List roles) {
        // Builds a detached, pruned copy of the function tree. Administrators get every loaded
        // function id as authorized and the configRoot subtree. Other users get ids granted to any
        // of their roles through RoleHasFunction, plus functions whose isDefault is 1 or true in
        // any case, under bizRoot. The result is null when both sets are empty.
        DataService ds = getDataService();
        // 系统管理员,获取所有在framework下的数据
        if (CommonUtil.isSystemAdmin()) {
            //获得原先的功能ID
            List authorizedFunctionIds = new ArrayList();
            for (Iterator iterator = functions.iterator(); iterator.hasNext();) {
                DataObject object = (DataObject) iterator.next();
                authorizedFunctionIds.add(object.getString("functionId"));
            }
            String rootId = "configRoot";
            DataObject rootFunction = ds.load("foundation.function.Function", rootId);
            DataObject newRoot = cloneDataObject(rootFunction);
            handleFunctionChildren(functions,newRoot, rootFunction, authorizedFunctionIds);
            return newRoot;
        }
        // 普通用户,找出该用户的所关联的所有功能
        StringBuffer hql = new StringBuffer();
        List<DataObject> roleHasFunctions = ds.queryList("from foundation.function.RoleHasFunction", null);
        //获取该用户所关联的所有授权功能
        List authorizedFunctionIds = new ArrayList();
        // Each role grant is compared with every function, so the cost is grants times functions.
        // An id granted through several roles is added more than once, which does no harm because
        // the list is only tested with contains.
        for (DataObject o : roleHasFunctions) {
            String roleId = o.getString("roleId");
            for (DataObject function : functions) {
                if (function.getString("functionId").equals(o.getString("functionId"))  ) {
                    if(roles.contains(o.getString("roleId"))){
                        authorizedFunctionIds.add(function.getString("functionId"));
                    }
                }
            }
        }
        //默认设置为可授权的功能ID
        List defaultFunctionIds = new ArrayList();
        for (DataObject function : functions) {
            String isDefault = function.getString("isDefault");
            if ("1".equals(isDefault) || "true".equalsIgnoreCase(isDefault)) {
                defaultFunctionIds.add(function.getString("functionId"));
            }
        }
        //系统默认权限或用户拥有的授权权限
        if ((authorizedFunctionIds != null && authorizedFunctionIds.size() != 0)||(defaultFunctionIds != null && defaultFunctionIds.size() != 0)) {
            Iterator it = defaultFunctionIds.iterator();
            while(it.hasNext()){
                authorizedFunctionIds.add(it.next());
            }
            String rootId = "bizRoot";
            DataObject rootFunction = ds.load("foundation.function.Function", rootId);
            DataObject newRoot = cloneDataObject(rootFunction);
            handleFunctionChildren(functions,newRoot, rootFunction, authorizedFunctionIds);
            return newRoot;
        }
        
        return null;
    }
    /**
     * 将原有的DataObject复制一份出来,防止由于原有DataObject与数据库联系紧密导致其变化而引起数据的推送
     * @param orignalObj需要复制的对象
     * @return复制后新的DataObject
     */
    private DataObject cloneDataObject(DataObject orignalObj){
        // Copies only id, name, catalog flag, value and the two icon URLs. parentId, order and
        // children are not carried, so the copy has no children until handleFunctionChildren sets
        // them.
        DataObject newObj = DataObjectHelper.getDataObjectOfEntity("foundation.function.Function");
        newObj.setString("functionId", orignalObj.getString("functionId"));
        newObj.setString("functionName", orignalObj.getString("functionName"));
        newObj.setString("isCatalog", orignalObj.getString("isCatalog"));
        newObj.setString("functionValue", orignalObj.getString("functionValue"));
        newObj.setString("lIconUrl", orignalObj.getString("lIconUrl"));
        newObj.setString("sIconUrl", orignalObj.getString("sIconUrl"));
        return newObj;
    }
    /**
     * 处理功能的子功能
     * @param newRoot新的根节点
     * @param function需要获取孩子的节点
     * @param authorizedFunctionIds有权限的功能
     */
    private void  handleFunctionChildren(List functions,DataObject newRoot,DataObject function,List authorizedFunctionIds){
        // For a catalog, copies the authorized direct children from the full list in order,
        // recursing into authorized sub-catalogs, and always sets the children list, even when
        // empty. A catalog that is not authorized is dropped with its whole subtree, even if some
        // descendants are authorized. The starting root is not checked. If the node passed in is
        // not a catalog, its list holds its own copy when authorized, else nothing.
        List functionList = new ArrayList();
        if (function.getBoolean("isCatalog")) {
            List children = getFunctionChildren(functions,function.getString("functionId"));
            if (children != null && children.size() > 0) {
                for (Iterator iterator2 = children.iterator(); iterator2.hasNext();) {
                    DataObject childFunction = (DataObject) iterator2.next();
                    if(childFunction!=null){
                        if (childFunction.getBoolean("isCatalog")) {
                            if(authorizedFunctionIds.contains(childFunction.getString("functionId"))){
                                DataObject newChild = cloneDataObject(childFunction);
                                handleFunctionChildren(functions,newChild,childFunction, authorizedFunctionIds);
                                functionList.add(newChild);
                            }
                        }else {
                            if(authorizedFunctionIds.contains(childFunction.getString("functionId"))){
                                DataObject newChild = cloneDataObject(childFunction);
                                functionList.add(newChild);
                            }
                        }
                    }
                }
                newRoot.setList("children", functionList);
            } else {
                newRoot.setList("children", functionList);
            }
        }else {
            if (authorizedFunctionIds.contains(function.getString("functionId"))) {
                DataObject newChild = cloneDataObject(function);
                functionList.add(newChild);
                newRoot.setList("children", functionList);
            }else {
                newRoot.setList("children", functionList);
            }
        }
    }
    
    /**
     * Returns one level of children for parentId, and administrators get all of them. With roles,
     * the HQL reads parentId=? and (functionId in the granted ids, or isDefault=1). The grant
     * condition starts from 1!=1, so each non-blank role adds an or term and a bind parameter in
     * the same order. Roles [r1, "", r2] give params [parentId, r1, r2] and (1!=1 or rhf.roleId=?
     * or rhf.roleId=?). With only blank roles the subquery matches nothing, leaving just the
     * defaults.
     */
    private List queryFunctionsOnAuthorizedRoles(List roles,String parentId){
        DataService ds = getDataService();
        StringBuffer hql = new StringBuffer();
        // 管理员,获取所有在framework下的数据
        if (CommonUtil.isSystemAdmin()) {
            hql.append("from foundation.function.Function f where f.parentId=? order by f.functionIndex");
        } else {
            if (roles != null && roles.size() > 0) {
                // 查询参数: parentId 在前, 之后依次为各角色ID
                List params = new ArrayList();
                params.add(parentId);
                hql.append(" from foundation.function.Function f1 where f1.parentId=? ");
                hql.append(" and (f1.functionId in(");
                hql.append("select f.functionId from foundation.function.Function f,foundation.function.RoleHasFunction rhf where f.functionId=rhf.functionId and (1!=1");
                for(Iterator iter=roles.iterator();iter.hasNext();){
                    String roleId = (String)iter.next();
                    if (roleId != null && roleId.trim().length() > 0) {
                        hql.append(" or ");
                        hql.append("rhf.roleId=?");
                        params.add(roleId);
                    }
                }
                hql.append(")");
                hql.append(") or (f1.isDefault=1) )");
                hql.append(" order by f1.functionIndex");
                return ds.queryList(hql.toString(), params.toArray());
            } else {
                // Without roles, only default functions under the parent are listed; this query
                // and the administrator query share the single-parameter call below.
                hql.append("from foundation.function.Function f where f.isDefault=1 and f.parentId=? order by f.functionIndex");
            }
        }

        return ds.queryList(hql.toString(), new Object[] { parentId });
    }
}

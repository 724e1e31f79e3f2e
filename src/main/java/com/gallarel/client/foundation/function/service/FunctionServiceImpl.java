/*
 * Maintains a tree of function records through the DataService looked up from MFormContext, along
 * with the links between roles and functions. Each record has a parent id, a sibling position
 * functionIndex, and catalog and default flags. Saving goes to add or update depending on whether
 * functionId is blank; both paths reject a duplicate name under one parent and push the default
 * flag up or down the ancestor chain. Deleting removes a subtree depth first, prunes role links,
 * and closes the gap in sibling positions. Granting a role climbs ancestors adding links, revoking
 * climbs removing parent links, and mutating paths end by stamping the current time into one
 * mf_function row.
 */
package com.gallarel.client.foundation.function.service;

import com.gallarel.app.api.AppContext;
import com.gallarel.app.api.BizException;
import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.commonservice.tool.ToolMgr;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.util.DataObjectHelper;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FunctionServiceImpl implements FunctionService {

    /**
     * The service is looked up by name on every call rather than held in a field, so each method
     * fetches it again.
     */
    private DataService getDataService() {
        DataService dataService = (DataService) MFormContext.getService("DataService");
        return dataService;
    }

    /**
     * Query caching is switched off around the lookup so the read sees rows written earlier in the
     * same flow, and the caller's setting is restored afterwards. The first match is returned, or
     * null when nothing matches.
     */
    public DataObject loadFunction(String functionId) {
        DataService dataService = getDataService();
        boolean flag = AppContext.isQueryCached();
        AppContext.setQueryCachedFlag(false);
        List functions = dataService.queryList(
            "from foundation.function.Function where functionId=?", new Object[]{functionId});
        DataObject function = null;
        if (functions != null && functions.size() > 0) {
            function = (DataObject) functions.get(0);
        }
        AppContext.setQueryCachedFlag(flag);
        return function;
    }

    /**
     * A null argument does nothing at all, not even the timestamp update.
     */
    public void saveFunction(DataObject function) throws BizException {
        if (function != null) {
            String functionId = function.getString("functionId");
            // A null or whitespace-only id marks a new record, which addFunction places at the end
            // of its siblings; any other id is treated as an existing record.
            if (functionId == null || functionId.trim().length() == 0) {
                addFunction(function);
            }
            else {
                updateFunction(function);
            }
            updateLastUpdateDate();
        }
    }

    /**
     * The order of steps matters: flag handling, subtree removal, sibling reindexing, timestamp.
     * Both parentId and functionIndex must be read before the node is deleted, because the record
     * is gone afterwards.
     */
    public void deleteFunction(String functionId) {
        DataService dataService = getDataService();

        // 1.得到该该节点
        DataObject function = loadFunction(functionId);
        if (function == null) {
            return;
        }
        // 取得属性
        boolean isDefault = function.getBoolean("isDefault");
        String parentId = function.getString("parentId");
        int index = function.getInt("functionIndex");
        boolean isCatalog = function.getBoolean("isCatalog");

        // 如果该节点为默认功能，则要修改其父节点为非默认功能项。
        if (isDefault) {
            function.setBoolean("isDefault", false);
            dataService.update(function);
            if (parentId != null && !parentId.equals(CommonUtil.FUNCTION_ROOT)) {
                deleteParentIsDefault(parentId, functionId);
            }
        }

        // 2.删除该节点的所有子节点
        deleteFunction(function);

        // 3.更新原位置的index
        updateIndexForDelete(parentId, index, isCatalog);

        updateLastUpdateDate();
    }

    /**
     * roleIds is a comma-separated list. For each role, a link is added to fncId and then to each
     * ancestor in turn. The climb stops at the first level that already has a link, or after
     * linking the node whose parent is the root; the root itself is never linked. Example: C under
     * P, P under the root, roles "r1,r2" with none linked. Each role gets a link to C, then to P,
     * then stops.
     */
    public void addRolesHasFunction(String fncId, String roleIds) {
        if (roleIds == null || roleIds.equals("")) {
            return;
        }

        String[] ids = roleIds.split(",");
        DataService dataService = getDataService();

        String functionId = "";
        String currentId = "";
        DataObject function = null;
        int l = ids.length;
        for (int i = 0; i < l; i++) {
            // Reset for every role, because the inner loop overwrites functionId as it climbs.
            functionId = fncId;
            while (true) {
                currentId = functionId;
                String hql = "from foundation.function.RoleHasFunction r where r.roleId=? and r.functionId=?";
                List list = dataService.queryList(hql, new Object[]{ids[i], currentId});
                if (list == null || list.size() == 0) {
                    DataObject roleHasFunction = DataObjectHelper
                            .getDataObjectOfEntity("foundation.function.RoleHasFunction");
                    roleHasFunction.setString("functionId", currentId);
                    roleHasFunction.setString("roleId", ids[i]);
                    dataService.save(roleHasFunction);
                    // The function record is loaded only to learn its parent for the next level
                    // up.
                    function = dataService.load("foundation.function.Function",
                            currentId);
                    String parentId = function.getString("parentId");
                    if (!parentId.equals(CommonUtil.FUNCTION_ROOT)) {
                        functionId = parentId;
                    }
                    else {
                        break;
                    }
                }
                else {
                    break;
                }
            }

        }
        // The result goes back as the JSON text "true" through ToolMgr rather than as a return
        // value.
        updateLastUpdateDate();
        ToolMgr toolMgr = (ToolMgr) MFormContext.getService("ToolMgr");
        toolMgr.responseJsonData("true");
    }

    /**
     * Revokes each listed role from fncId, then decides whether the parent's link for that role
     * must go too. The parent link is removed only when fncId has no siblings or no sibling still
     * holds the role. Example: P has children C and D, and r is linked to P, C and D. Revoking r
     * from C keeps P, because D still holds r. Revoking r from D afterwards finds no sibling
     * linked, so P's link is passed to the list overload, which keeps climbing.
     */
    public void deleteRoleHasFunction(String fncId, String roleIds) {

        if (roleIds == null || roleIds.equals("")) {
            return;
        }

        String[] ids = roleIds.split(",");
        DataService dataService = getDataService();

        // fncId never changes across roles; only the direct parent is checked here, and any
        // further climbing happens in the list overload.
        String currentId = fncId;
        int l = ids.length;
        if (l > 0) {
            for (int i = 0; i < ids.length; i++) {
                String roleId = ids[i];
                // Blank entries are skipped, so "r1,,r2" processes r1 and r2 only.
                if (roleId == null || roleId.trim().length() == 0) {
                    continue;
                }

                StringBuffer hql = new StringBuffer();
                hql.append("delete from foundation.function.RoleHasFunction r where r.functionId=?");
                hql.append(" and r.roleId=?");
                dataService.executeDelete(hql.toString(), new Object[]{currentId, roleId});

                DataObject function = dataService.load("foundation.function.Function",
                        currentId);
                String parentId = function.getString("parentId");

                if (parentId.equals(CommonUtil.FUNCTION_ROOT)) {// 如果该功能是根目录，则不处理
                    continue;
                }

                // Siblings are the other records sharing this parent.
                String hql0 = "from foundation.function.Function f where f.functionId<>? and f.parentId=?";
                List siblings = dataService.queryList(hql0, new Object[]{currentId, parentId});
                // 当为第一个子功能的时候为空。
                if (siblings == null || siblings.size() == 0) {
                    String hql1 = "from foundation.function.RoleHasFunction r where r.roleId=? and r.functionId=?";
                    List parentLinks = dataService.queryList(hql1, new Object[]{roleId, parentId});
                    if (parentLinks == null || parentLinks.size() == 0) {
                        continue;
                    }
                    deleteRoleHasFunction(parentLinks);
                    continue;
                }

                // flag starts true and turns false at the first sibling still linked to the role.
                // When every sibling has been checked without a link, count equals the list size
                // and flag stays true.
                boolean flag = true;
                int count = 0;
                // 取出所有子功能，如果子功能没有用该角色在RoleHasFunction中注册，则清除父的注册。
                for (Iterator siblingIter = siblings.iterator(); siblingIter.hasNext();) {
                    DataObject f = (DataObject) siblingIter.next();
                    String functionId = f.getString("functionId");
                    StringBuffer hql_1 = new StringBuffer();
                    hql_1
                            .append("from foundation.function.RoleHasFunction r where r.functionId=? and r.roleId=?");

                    List list = dataService.queryList(hql_1.toString(), new Object[]{functionId, roleId});
                    if (list != null && list.size() != 0) {
                        flag = false;
                        break;
                    }
                    count++;
                    if (count == siblings.size()) {
                        flag = true;
                        break;
                    }
                }
                // Removal goes through the list overload so that ancestors further up are pruned
                // the same way.
                if (flag) {
                    String hql2 = "from foundation.function.RoleHasFunction r where r.roleId=? and r.functionId=?";
                    List parentLinks = dataService.queryList(hql2, new Object[]{roleId, parentId});
                    if (parentLinks == null || parentLinks.size() == 0) {
                        continue;
                    }
                    deleteRoleHasFunction(parentLinks);
                }
            }
        }

        updateLastUpdateDate();
        ToolMgr toolMgr = (ToolMgr) MFormContext.getService("ToolMgr");
        toolMgr.responseJsonData("true");
    }

    /**
     * Deletes each given link row, then applies the sibling rule one level up. If the row's
     * function has no siblings, or none of them holds that role, the parent's link for the role is
     * fetched and this method recurses on it. Removal therefore climbs until a level where a
     * sibling keeps the role, where no parent link exists, or where the parent is the root.
     * deleteFunction also uses this method for every link of a node being deleted.
     */
    private void deleteRoleHasFunction(List roleHasFunctions) {
        if (roleHasFunctions == null || roleHasFunctions.size() == 0) {
            return;
        }

        String functionId = "";
        String roleId = "";
        String parentId = "";
        String hql0 = "";
        String currentId = "";
        DataService dataService = getDataService();
        DataObject function = null;

        if (roleHasFunctions == null || roleHasFunctions.size() == 0) {
            return;
        }

        for (Iterator it = roleHasFunctions.iterator(); it.hasNext();) {
            DataObject roleHasFunction = (DataObject) it.next();
            roleId = roleHasFunction.getString("roleId");
            functionId = roleHasFunction.getString("functionId");
            dataService.delete(roleHasFunction);
            currentId = functionId;
            // The function is loaded after its link is deleted. deleteFunction removes links
            // before deleting the node, so the record still exists at this point.
            function = dataService.load("foundation.function.Function", currentId);
            parentId = function.getString("parentId");
            if (parentId.equals(CommonUtil.FUNCTION_ROOT)) {// 如果该功能是根目录，则不处理
                continue;
            }

            hql0 = "from foundation.function.Function f where f.functionId<>?"
                    + " and f.parentId=?";
            List siblings = dataService.queryList(hql0, new Object[]{currentId, parentId});
            // 取出所有子功能，如果子功能没有用该角色在RoleHasFunction中注册，则清除父的注册。
            int count = 0;
            // 当为第一个子功能的时候为空。
            if (siblings == null || siblings.size() == 0) {

                // With no siblings, nothing else can justify the parent keeping the role, so the
                // parent's link is removed unconditionally.
                currentId = parentId;
                String hql2 = "from foundation.function.RoleHasFunction r where r.roleId=?"
                        + " and r.functionId=?";
                List parentLinks = dataService.queryList(hql2, new Object[]{roleId, currentId});
                if (parentLinks == null || parentLinks.size() == 0) {
                    continue;
                }
                deleteRoleHasFunction(parentLinks);
            }
            else {
                for (Iterator siblingIter = siblings.iterator(); siblingIter.hasNext();) {
                    DataObject f = (DataObject) siblingIter.next();
                    String fId = f.getString("functionId");
                    String hql1 = "from foundation.function.RoleHasFunction r where r.functionId=?"
                            + " and r.roleId=?";
                    List list = dataService.queryList(hql1, new Object[]{fId, roleId});
                    if (list != null && list.size() != 0) {
                        // One linked sibling is enough to keep the parent's link, so the rest are
                        // not checked.
                        break;
                    }

                    // The parent is handled only after the last sibling has been checked, when
                    // count equals the list size.
                    count++;
                    if (count == siblings.size()) {
                        currentId = parentId;
                        String hql2 = "from foundation.function.RoleHasFunction r where r.roleId=?"
                                + " and r.functionId=?";

                        List parentLinks = dataService.queryList(hql2, new Object[]{roleId, currentId});
                        if (parentLinks == null || parentLinks.size() == 0) {
                            break;
                        }
                        deleteRoleHasFunction(parentLinks);
                    }
                }
            }
        }
        // Runs once per call, including each recursive level.
        updateLastUpdateDate();

    }

    /**
     * Swaps the node with its previous sibling. Example: the node is at 3 under parent P. The
     * sibling at 2 is first moved to 3, and only if exactly one row changed is this node set to 2.
     * Index 0, or no sibling at index minus 1, returns false.
     */
    public boolean moveUp(String functionId) {
        DataObject function = loadFunction(functionId);
        if (function != null) {
            DataService dataService = getDataService();
            int index = function.getInt("functionIndex");
            if (index > 0) {
                StringBuffer hql = new StringBuffer();
                hql.append("UPDATE foundation.function.Function SET functionIndex=");
                hql.append(index);
                hql.append(" WHERE parentId=?");
                hql.append(" AND functionIndex=");
                hql.append(index - 1);
                int result = dataService.executeUpdate(hql.toString(),
                        new Object[]{function.getString("parentId")});
                // Requiring exactly one updated row keeps the node in place when no sibling held
                // the target position.
                if (result == 1) {
                    hql = new StringBuffer();
                    hql.append("update foundation.function.Function set functionIndex=");
                    hql.append(index - 1);
                    hql.append(" where functionId=?");
                    dataService.executeUpdate(hql.toString(), new Object[]{functionId});
                    updateLastUpdateDate();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirror of moveUp with no upper bound check. For the last sibling the first update matches no
     * row, so nothing changes and false is returned.
     */
    public boolean moveDown(String functionId) {
        DataObject function = loadFunction(functionId);
        if (function != null) {
            DataService dataService = getDataService();
            int index = function.getInt("functionIndex");

            StringBuffer hql = new StringBuffer();
            hql.append("UPDATE foundation.function.Function SET functionIndex=");
            hql.append(index);
            hql.append(" WHERE parentId=?");
            hql.append(" AND functionIndex=");
            hql.append(index + 1);
            int result = dataService.executeUpdate(hql.toString(),
                    new Object[]{function.getString("parentId")});
            if (result == 1) {
                hql = new StringBuffer();
                hql.append("UPDATE foundation.function.Function SET functionIndex=");
                hql.append(index + 1);
                hql.append(" WHERE functionId=?");
                dataService.executeUpdate(hql.toString(), new Object[]{functionId});
                updateLastUpdateDate();
                return true;
            }
        }
        return false;
    }

    /**
     * 删除节点时，更新index值
     *
     * @param parentId
     *            父节点
     * @param delIndex
     *            删除节点的index
     * @param isCatalog
     *            true 则是目录
     */
    private void updateIndexForDelete(String parentId, int delIndex, boolean isCatalog) {
        DataService dataService = getDataService();
        StringBuffer hql = new StringBuffer();
        // Every sibling after the deleted position shifts down by one, so positions under the
        // parent stay contiguous. Descendants of the deleted node are not reindexed, since the
        // whole subtree is gone.
        hql
                .append("update foundation.function.Function set functionIndex=functionIndex-1 where parentId=?");
        hql.append(" and functionIndex>");
        hql.append(delIndex);
        dataService.executeUpdate(hql.toString(), new Object[]{parentId});
    }

    /**
     * 删除该节点，如果该节点为目录，则递归删除其所有子节点
     *
     * @param function
     */
    private void deleteFunction(DataObject function) {
        // Depth first: a catalog's children are deleted before the node, then the node's role
        // links, then the record itself. Non-catalog nodes are not searched for children. Each
        // level stamps the timestamp again.
        DataService dataService = getDataService();
        String functionId = function.getString("functionId");
        boolean isCatalog = function.getBoolean("isCatalog");

        // 删除所有子节点
        if (isCatalog) {
            String hql = "from foundation.function.Function f where f.parentId=?";
            List children = dataService.queryList(hql, new Object[]{functionId});
            if (children != null && children.size() != 0) {
                for (Iterator it = children.iterator(); it.hasNext();) {
                    DataObject child = (DataObject) it.next();
                    deleteFunction(child);
                }
            }
        }

        // 删除自己
        String hql = "from foundation.function.RoleHasFunction r where r.functionId=?";
        // Links go through the list overload, which may also remove ancestor links whose only
        // remaining justification was this node. Because children are processed first, a child's
        // link removal can already have pruned this node's link for a role.
        List roleHasFunctions = dataService.queryList(hql, new Object[]{functionId});
        if (roleHasFunctions != null && roleHasFunctions.size() != 0) {
            deleteRoleHasFunction(roleHasFunctions);
        }

        // The record is deleted only after its links, which the list overload needs in order to
        // load it.
        dataService.delete(function);
        updateLastUpdateDate();
    }

    /**
     * 修改节点
     *
     * @param function
     */
    private void updateFunction(DataObject function) throws BizException {
        // Catalogs and leaves are updated differently. For a catalog, the stored record is
        // reloaded and only the name, description and the two icon URLs are copied across. Its
        // parent, position and default flag in the input are therefore ignored. A leaf is saved
        // whole and its default flag is then pushed to its ancestors.
        boolean isCatalog = function.getBoolean("isCatalog");
        DataService dataService = getDataService();

        if (isCatalog) {
            DataObject functionCatalog = loadFunction(function.getString("functionId"));
            // The new name is set before the duplicate check, so the check uses the stored
            // parentId together with the incoming name.
            functionCatalog.set("functionName", function.getString("functionName"));
            // 如果存在同名及同父同类的功能，不允许空间名
            boolean isDuplicate = isDuplicateFunction(functionCatalog);
            if (isDuplicate) {
                // Thrown before dataService.update, so nothing is written.
                throw new BizException(207);
            }

            functionCatalog.set("functionDesc", function.getString("functionDesc"));
            functionCatalog.set("lIconUrl", function.getString("lIconUrl"));
            functionCatalog.set("sIconUrl", function.getString("sIconUrl"));
            dataService.update(functionCatalog);
        }
        else {
            // 如果存在同名及同父同类的功能，不允许空间名
            boolean isDuplicate = isDuplicateFunction(function);
            if (isDuplicate) {
                throw new BizException(207);
            }
            // The leaf is saved before the flag walk, so the ancestor queries see its new
            // isDefault value.
            dataService.saveOrUpdate(function);
            boolean isDefault = function.getBoolean("isDefault");
            // True marks ancestors default up the chain; false clears ancestors upward while none
            // of their other children is default.
            if (isDefault) {
                addParentIsDefault(function.getString("parentId"));
            }
            else {
                deleteParentIsDefault(function.getString("parentId"), function
                        .getString("functionId"));
            }

        }
        updateLastUpdateDate();
    }

    /**
     * 新加子功能后,根据是否为默认功能，修改其父
     *
     * @param function
     */
    private void addFunction(DataObject function) throws BizException {
        // The position comes from a count of existing children taken before the save, so the new
        // node is not counted. Example: with three children under the parent, the count is 3 and
        // the new node gets functionIndex 4.
        if (function != null) {
            DataService dataService = getDataService();

            // 如果存在同名及同父同类的功能，不允许空间名
            boolean isDuplicate = isDuplicateFunction(function);
            if (isDuplicate) {
                throw new BizException(207);
            }

            String parentId = function.getString("parentId");
            int index = getNextIndexOfPrent(parentId, function.getBoolean("isCatalog"));
            function.setInt("functionIndex", index + 1);

            dataService.save(function);
            boolean isDefault = function.getBoolean("isDefault");
            // Only a default node changes its ancestors; a new non-default node leaves them
            // untouched.
            if (isDefault) {
                // 该子功能项为默认功能项，更新其父节点
                addParentIsDefault(parentId);
            }
        }
        updateLastUpdateDate();
    }

    /**
     * 同名及同父同类的功能只能有一个
     *
     * @param function
     * @return
     */
    private boolean isDuplicateFunction(DataObject function) {
        // Counts records with the same name, adding the parent condition only when parentId is
        // non-blank. With a blank parent, the name is checked across all functions. The own-id
        // exclusion is added only when an id is set, so an updated record never matches itself.
        String functionId = function.getString("functionId");
        String functionName = (String) function.get("functionName");
        String parentId = function.getString("parentId");

        List params = new ArrayList();
        StringBuffer sb = new StringBuffer();
        sb.append("select count(*) from foundation.function.Function where functionName=?");
        params.add(functionName);
        if (parentId != null && parentId.trim().length() > 0) {
            sb.append(" and parentId=?");
            params.add(parentId);
        }
        if (functionId != null && functionId.trim().length() > 0) {
            sb.append(" and functionId!=?");
            params.add(functionId);
        }
        DataService dataService = getDataService();
        List list = dataService.queryList(sb.toString(), params.toArray());
        Object result = null;
        if (list != null && list.size() > 0) {
            result = list.get(0);
            // The count is read as a Long, and zero means the name is free.
            if (((Long) result).longValue() == 0) {
                return false;
            }
            else {
                return true;
            }
        }
        // An empty result is treated as a duplicate, so the save is refused.
        return true;
    }

    /**
     * 删除子功能项为默认功能项时对其父的处理
     *
     * @param parentId
     */
    private void deleteParentIsDefault(String parentId, String functionId) {
        // Clears default flags upward until a level where another child keeps its parent default.
        // Example: A is default under the root, B is default under A, and C under B is being
        // cleared. The call (B, C) finds no other default child of B, so B is cleared; then A has
        // no other default child besides B, so A is cleared. The walk stops at the root.
        if (parentId == null || parentId.trim().length() == 0 || parentId.equals(CommonUtil.FUNCTION_ROOT)) {
            return;
        }

      String currentId = functionId;
      String currentPid = parentId;
      DataService dataService = getDataService();
      DataObject parent = null;
      boolean flag = true;
      List list = null;
      boolean t = AppContext.isQueryCached();
      // Caching is disabled for the whole walk so each level's query sees flags cleared at the
      // level below; the caller's setting is restored at the end.
      AppContext.setQueryCachedFlag(false);
      while (flag) {
          //currentPid为父，为根时退出
          if(currentPid == null || currentPid.equals(CommonUtil.FUNCTION_ROOT)){
              break;
          }
          //获取父对象
          parent = loadFunction(currentPid);
          //如果没有这个父对象，或者非默认子项
          if(parent == null || !parent.getBoolean("isDefault")){
              break;
          }
          
          //判断父对象的子项中是否有默认的
          String hql = "from foundation.function.Function f";
          hql += " where f.functionId<>?";
          hql += " and f.parentId=?";
          // The stored flag is compared as 1, so only rows flagged default count.
          hql += " and f.isDefault=1";
          list = dataService.queryList(hql,new Object[]{currentId, currentPid});
          if(list != null && list.size() != 0){
              break;
          }
        
          // The parent's ids are read before it is updated, making it the current child for the
          // next level.
          currentId = parent.getString("functionId");
          currentPid = parent.getString("parentId");
          parent.setBoolean("isDefault", false);
          dataService.update(parent);
      }
      AppContext.setQueryCachedFlag(t);
    }

    /**
     * 增加子功能项为默认功能项时对其父的处理
     *
     * @param parentId
     */
    private void addParentIsDefault(String parentId) {
        // Marks ancestors default upward until one is already default, is missing, or is the root.
        // Example: B under A under the root, neither default. The call with B sets B, then A, then
        // stops at the root.
        if (parentId == null || parentId.trim().length() == 0) {
            return;
        }
        String currentId = parentId;
        DataObject parent = null;
        DataService dataService = getDataService();
        boolean flag = true;
        while (flag) {
            
            //父为空或为根时，退出
            if(currentId == null || currentId.equals(CommonUtil.FUNCTION_ROOT)){
                break;
            }
            //获取父对象
            parent = loadFunction(currentId);
            //如果没有这个父对象，或者是默认子项
            if(parent == null || parent.getBoolean("isDefault")){
                break;
            }
            
            // The next parent id is read before this level's update is saved.
            currentId = parent.getString("parentId");
            parent.setBoolean("isDefault", true);
            dataService.update(parent);
        }
    }

    /**
     * 同一父目录下功能的最大index
     *
     * @param parentId
     * @param isCatalog
     * @return
     */
    private int getNextIndexOfPrent(String parentId, boolean isCatalog) {
        // Returns the number of children under the parent regardless of isCatalog, or 0 when the
        // query yields no row or a null value. Parsing through toString accepts any numeric type
        // the count comes back as.
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT COUNT(*) FROM foundation.function.Function WHERE parentId=?");
        DataService dataService = getDataService();

        List list = dataService.queryList(sb.toString(), new Object[]{parentId});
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
     * 刷新更新version
     */
    private void updateLastUpdateDate() {
        // Writes System.currentTimeMillis() into M_LAST_UPDATE_TIME of the mf_function row whose
        // id is the configured department parent default. Plain SQL is used instead of an entity
        // update, and each call overwrites the value with the latest time, so recursive paths
        // stamp it repeatedly within one operation.
        DataService dataService = getDataService();
        String depRootId=MFSystemProperties.getInstance().getOrganizationTable().getDepParentIdDefault();
        String sql="update mf_function set M_LAST_UPDATE_TIME="+System.currentTimeMillis()+" where m_function_id='"+depRootId+"'";
        dataService.executeSql(sql,null,null);
    }

}

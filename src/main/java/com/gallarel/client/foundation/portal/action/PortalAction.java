/*
 * Handles the web requests behind portal management: listing, creating, editing, deleting and
 * reordering portals, keeping their access entries, previewing their modules and sending dashboard
 * counts. Each public method reads parameters from the request and response that BaseAction
 * supplies. It stores data through PortalService, PartsService or the DataService looked up from
 * MFormContext. It then either writes a JSON or plain-text body and returns null or a name, or
 * sets request attributes and returns a view name. One fixed portal uuid acts as the shared
 * default portal throughout: listings include it, deletion refuses it, a phase-5 save copies it
 * into a personal portal, and users who own no portal fall back to it.
 */
package com.gallarel.client.foundation.portal.action;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.template.activity.ActivityTemplate;
import com.gallarel.api.util.Page;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.client.foundation.portal.model.PortalConverterHelper;
import com.gallarel.client.foundation.portal.model.PortalDisplayModel;
import com.gallarel.client.foundation.portal.model.PortletInfo;
import com.gallarel.client.foundation.portal.service.PartsService;
import com.gallarel.client.foundation.portal.service.PortalService;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.extention.DBHelper;
import com.gallarel.extention.SessionContextHolder;
import com.gallarel.form.api.MFormContext;
import com.gallarel.template.object.process.WorkflowProcess;

import commonj.sdo.DataObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * Prototype scope makes Spring build a new instance on every lookup of this bean, rather than
 * sharing one instance.
 */
@Controller
@Scope("prototype")
public class PortalAction extends BaseAction {
    /**
     * Injected service behind portal queries, saves, updates, deletes, ordering and access
     * entries; it can also be replaced through the setter further down.
     */
    @Resource
    private PortalService portalService;
    /**
     * Used only by savePortal, to read the default portal's module rows and save copies of them
     * for a new portal.
     */
    @Resource
    private PartsService partsService;

    /**
     * 门户设置基本属性
     */
    public String getPortalBasicItem() {
        // Returns only the view name; the portal's basic settings page needs no request
        // attributes.
        return "portalBasic";
    }

    public String copyDefaultPortal() {
        return null;
    }

    /**
     * 查询所有门户
     */
    public String h5FindAllPortal() {
        // Sets the content type and request encoding before any parameter is read, so that a
        // non-ASCII title filter decodes as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        try {
            request.setCharacterEncoding("utf-8");
        } catch (UnsupportedEncodingException unsupportedException) {
            unsupportedException.printStackTrace();
        }
        // Defaults: page 1 and 10 rows per page. Start is 1 until an offset or a page number
        // replaces it.
        int curPageNum = 1;
        int totalPageNum = 0;
        int pageSize = 10;
        int start = 1;
        String dataGridId = request.getParameter("dataGridId");

        String curPageNumStr = request.getParameter("brpageDataGrid001_page");
        String filterStr = request.getParameter("title");
        String offset = request.getParameter("offset");
        // An explicit offset sets the start row directly and takes priority over the page number
        // (see the check further down).
        if (offset != null && !"".equals(offset)) {
            start = Integer.parseInt(offset);
        }
        // The page number is taken from the start row while pageSize is still the default 10,
        // before any per-page parameter is read. For example, offset 20 gives 20/10+1 = 3, and
        // this value is the "page" sent back.
        int page = start / pageSize + 1;
        // The per-page parameter name is built from the grid id, e.g.
        // "grid1_brpageDataGrid001_dynamic_perpage_count". A value of "0" counts as absent, so the
        // default size stays.
        String pageSizeStr = request.getParameter(dataGridId + "_"
                + "brpageDataGrid001_dynamic_perpage_count");
        if ("0".equals(pageSizeStr)) {
            pageSizeStr = null;
        }
        if (curPageNumStr != null && curPageNumStr.length() > 0) {
            curPageNum = Integer.parseInt(curPageNumStr.trim());
        }
        if (pageSizeStr != null && pageSizeStr.trim().length() > 0) {
            pageSize = Integer.parseInt(pageSizeStr.trim());
        }
        // Without an offset the start row comes from the page number: page 3 with 20 rows per page
        // gives (3-1)*20 = 40.
        if (offset == null || "".equals(offset)) {
            start = (curPageNum - 1) * pageSize;
        }
        // Sorts by portal index ascending unless BaseAction's getDataGridSortFilter returns a
        // non-blank sort clause for this grid.
        String sortStr = " index ASC ";
        String sortFilter = "";
        String filterStr2 = "";
        sortFilter = getDataGridSortFilter(dataGridId);
        if (sortFilter != null && sortFilter.trim().length() > 0) {
            sortStr = sortFilter;
        }
        Page portalPage;
        try {
            String type = request.getParameter("type");

            // A page size of -1 selects the unpaged queryAll branch. Both branches build the same
            // extra filter.
            if (pageSize != -1) {

                // Any type other than "1" or "3", including null and "2", limits the list to the
                // current user's own type-2 portals. Types 1 and 3 list all portals of those two
                // types. The fragment starts with " and" when a title filter is also passed to the
                // service, and with " where" when it is not.
                if (!("1".equals(type)) && !("3".equals(type))) {
                    if (filterStr != null && filterStr.trim().length() > 0) {
                        filterStr2 += " and (type=2 and userId='"
                                + MFormContext.getUser().getUserId() + "'";
                    } else {
                        filterStr2 += " where (type=2 and userId='"
                                + MFormContext.getUser().getUserId() + "'";
                    }
                } else {
                    if (filterStr != null && filterStr.trim().length() > 0) {
                        // 所有门户
                        filterStr2 += " and (type=1  or type=3";
                    } else {
                        filterStr2 += " where (type=1  or type=3";
                    }
                }

                // Closes the parenthesis opened above and ORs in the default portal, so it always
                // matches. For type 2, no title and user u1, the result is " where (type=2 and
                // userId='u1' or uuid='…')"; because "and" binds tighter than "or", the default
                // row matches on its own.
                filterStr2 += " or uuid='402880e65fc3ce05015fc3fc2b3c0001')";

                portalPage = this.portalService.queryByPage(filterStr,
                        filterStr2, sortStr, start, pageSize);
            } else {

                if (!("1".equals(type)) && !("3".equals(type))) {
                    if (filterStr != null && filterStr.trim().length() > 0) {
                        filterStr2 += " and (type=2 and userId='"
                                + MFormContext.getUser().getUserId() + "'";
                    } else {
                        filterStr2 += " where (type=2 and userId='"
                                + MFormContext.getUser().getUserId() + "'";
                    }
                } else {
                    if (filterStr != null && filterStr.trim().length() > 0) {
                        // 所有门户
                        filterStr2 += " and (type=1 or type=3";
                    } else {
                        filterStr2 += " where (type=1 or type=3";
                    }
                }

                // Same closing OR as the paged branch, so the default portal also appears in the
                // unpaged list.
                filterStr2 += " or uuid='402880e65fc3ce05015fc3fc2b3c0001')";
                portalPage = this.portalService.queryAll(filterStr, filterStr2,
                    sortStr);
            }
            String action = request.getParameter("DataGrid001" + "_"
                    + "brpageDataGrid001_dynamic_perpage_count");
            // Page data now comes from the service's Page object. The "page" value in the reply is
            // still the one computed earlier from the offset.
            curPageNum = portalPage.getCurrentPageNumber();
            totalPageNum = portalPage.getTotalPageNumber();
            pageSize = portalPage.getPageSize();
            Long totalSize = portalPage.getTotalSize();
            StringBuilder json = new StringBuilder();
            JSONArray rows = new JSONArray();
            List<DataObject> lists = portalPage.getDataList();
            // When type is "2" and the result holds more than one row, the default portal is
            // skipped and the total is reduced by one. A user therefore sees the default portal
            // only when it is the only row returned.
            for (DataObject list : lists) {
                if (lists.size() > 1
                        && "402880e65fc3ce05015fc3fc2b3c0001".equals(list
                                .getString("uuid")) && "2".equals(type)) {
                    totalSize = totalSize - 1;
                    continue;
                }
                // Each row carries uuid, title, layout, index, status and type. Status is sent as
                // a string.
                JSONObject row = new JSONObject();
                row.put("uuid", list.getString("uuid"));
                row.put("title", list.getString("title"));
                row.put("layout", list.getInt("layout"));
                row.put("index", list.getInt("index"));
                row.put("status", String.valueOf(list.getInt("status")));
                row.put("type", list.getString("type"));
                rows.add(row);
            }
            // The rows array is turned into text and stored under "rows", next to "page" and
            // "total", in the single object written to the response.
            json.append(rows.toString());
            StringBuffer resultSB = null;
            PrintWriter out = response.getWriter();
            JSONArray jsonarr = JSONArray.fromObject(json.toString());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page);
            jsonObject.put("total", totalSize);
            jsonObject.put("rows", json.toString());
            out.write(jsonObject.toString());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null because the body has already been written; no view is rendered.
        return null;
    }

    /**
     * 查询所有门户
     */
    public String findAllPortal() {
        // Passes the current phase id to the list view; savePortal later behaves differently when
        // the phase is 5.
        int phaseId = MFormContext.getPhaseId();
        MFormContext.setRequestAttribute("phaseId", phaseId);
        return "h5PortalList";
    }

    /**
     * 添加门户
     */
    public String addPortal() {
        // A new portal form starts with layout 3 and status 0, which means enabled according to
        // the note in savePortal. The requested type is passed through unchanged.
        String type = request.getParameter("type");
        request.setAttribute("layout", "3");
        request.setAttribute("status", "0");
        request.setAttribute("type", type);
        return "h5AddPortal";
    }

    /**
     * 验证/判断该门户能不能新增
     */
    public void validataPortal() {
        // Writes "true" or "false" as plain text. Only a new portal (blank uuid) of type 2 is
        // checked: it is refused when the current user already has any row in MF_PORTAL.
        String uuid = this.request.getParameter("uuid");
        String type = this.request.getParameter("type");
        // The type parameter must be numeric. A missing or non-numeric value makes parseInt throw
        // NumberFormatException before anything is written.
        int typeValue = Integer.parseInt(type);
        String flag = "true";
        if (uuid == null || uuid.trim().equals("")) {
            if (typeValue == 2) {
                String userId = MFormContext.getUser().getUserId();
                DataService dataService = (DataService) MFormContext
                        .getService("DataService");
                String sql = "select count(*) from MF_PORTAL where M_USER_ID ='"
                        + userId + "'";
                // The count comes back as an object, so it is read through its string form.
                Integer count = Integer
                        .parseInt(dataService.querySqlValue(sql, null, null)
                                .toString());
                if (count > 0) {
                    flag = "false";
                }

            }
        }
        try {
            PrintWriter out = this.response.getWriter();
            out.write(flag);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存或修改门户
     */
    public String savePortal() {
        // Saves a portal in one of three ways, chosen by uuid, phase and role; each path ends in
        // the h5SavePortal view.
        String uuid = request.getParameter("uuid");
        String title = request.getParameter("title");
        String type = request.getParameter("type");
        String depId = request.getParameter("depId");
        // A type-1 portal has no owning department, so any submitted depId is dropped.
        if ("1".equals(type)) {
            depId = "";
        }
        // Layout and status must be present and numeric, or parseInt throws.
        int layout = Integer.parseInt(request.getParameter("layout"));
        int status = Integer.parseInt(request.getParameter("status"));// 状态，0启用。1>停用。
        // A blank type is treated as 1.
        int typeValue = 1;
        if (type != null && type.trim().length() > 0) {
            typeValue = Integer.parseInt(type);
        }
        List roleIds = MFormContext.getUser().getRoleIds();
        int phaseId = MFormContext.getPhaseId();
        // In phase 5, a new portal or an edit of the default portal always creates a fresh
        // personal portal; the default portal itself is never updated here.
        if ((uuid == null || uuid.equals("") || "402880e65fc3ce05015fc3fc2b3c0001"
                .equals(uuid)) && phaseId == 5) {
            String userId = MFormContext.getUser().getUserId();

            DataObject dataObj = CommonServiceHelper
                    .createDataObject("com.gallarel.client.foundation.portal.model.Portal");
            DataObject defaultDataObject = portalService
                    .findPortalObjById("402880e65fc3ce05015fc3fc2b3c0001");
            // Keeping the default portal's title would make the copy look identical to it, so that
            // title is replaced with the fixed title "个人默认门户" (personal default portal).
            String defaultTitle = defaultDataObject.getString("title");
            if (title.equals(defaultTitle)) {
                dataObj.set("title", "个人默认门户");
            } else {
                dataObj.set("title", title);
            }

            dataObj.set("layout", layout);
            dataObj.set("status", status);
            // A copy made from the default portal is always type 2 and is owned by the current
            // user, whatever type was submitted.
            if("402880e65fc3ce05015fc3fc2b3c0001".equals(uuid)){
            	dataObj.set("type", 2);
            }else{
            	dataObj.set("type", typeValue);
            }
            // The userId column holds the owner: the user id for personal (type 2) portals and the
            // department id for type 3.
            if (typeValue == 2
                    || "402880e65fc3ce05015fc3fc2b3c0001".equals(uuid)) {
                dataObj.set("userId", userId);
            } else if (typeValue == 3) {
                dataObj.set("userId", depId);
            }
            // After the save, the portal's uuid is read back from the same data object and used as
            // the portalId of each copied module row.
            portalService.savePortal(dataObj);
            //如果修改的是默认门户，将默认门户的模块复制到新建的门户。
            if("402880e65fc3ce05015fc3fc2b3c0001".equals(uuid)){
            	String newUuid = dataObj.getString("uuid");
            	// Copies every module row of the default portal, with its part id, size, index and
            	// grid span, so the new portal starts with the same content.
            	List<DataObject> parts = partsService.getPartsUUIDByportalUUID("402880e65fc3ce05015fc3fc2b3c0001");
            	for(int i=0;i<parts.size();i++){
            		DataObject dataObject = parts.get(i);
            		DataObject portalAndParts = CommonServiceHelper
                            .createDataObject("com.gallarel.client.foundation.portal.model.PortalHasParts");
            		portalAndParts.set("portalId", newUuid);
            		portalAndParts.set("partId", dataObject.get("partId"));
            		portalAndParts.set("width", dataObject.get("width"));
            		portalAndParts.set("height", dataObject.get("height"));
            		portalAndParts.set("index", dataObject.get("index"));
            		portalAndParts.set("rows", dataObject.get("rows"));
            		portalAndParts.set("cols", dataObject.get("cols"));
            		partsService.saveParts(portalAndParts);
            	}
            	return "h5SavePortal";
            }
        } else if ((uuid == null || uuid.equals("")) && (roleIds.contains(CommonUtil.SYSTEM_ADMIN_ROLE) || roleIds
                .contains("SubSysAdmin"))) {
            // 管理员添加门户不分配权限。portal表中添加数据。

            DataObject dataObj = CommonServiceHelper
                    .createDataObject("com.gallarel.client.foundation.portal.model.Portal");
            dataObj.set("title", title);
            dataObj.set("layout", layout);
            dataObj.set("status", status);
            dataObj.set("type", typeValue);
            dataObj.set("userId", depId);
            portalService.savePortal(dataObj);
        } else if (!portalService.isOthersPortal(uuid)) {
            portalService.updatePotal(uuid, title, layout, status,
                    Integer.parseInt(type), depId);
        }

        return "h5SavePortal";
    }

    /**
     * 删除门户
     */
    public String deletePortal() {
        // Takes a comma-separated list of ids and deletes all of them or none. If any id is the
        // default portal, the reply is 'default'; if any is another user's portal, the reply is
        // false, and nothing is deleted in either case.
        PrintWriter out = null;
        String data = "{'result':true}";
        String portalIds = request.getParameter("portalId");
        // For example, "a,b" is checked in order a, then b. The first refused id stops the loop,
        // and deletePortals is called only when every id passed.
        String[] idArr = portalIds.split(",");
        boolean flag = true;
        for (int i = 0; i < idArr.length; i++) {
            if ("402880e65fc3ce05015fc3fc2b3c0001".equals(idArr[i])) {
                data = "{'result':'default'}";
                flag = false;
                break;
            }
            if (portalService.isOthersPortal(idArr[i])) {
                data = "{'result':false}";
                flag = false;
                break;
            }
        }
        if (flag) {
            portalService.deletePortals(idArr);
        }
        try {
            out = response.getWriter();
            // The reply is a single-quoted object such as {'result':true}, written as plain text
            // rather than built with the JSON library.
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        out.close();
        return "deletePortal";
    }

    /**
     * 将选中的门户上移一位
     */
    public String movePortalUp() {
        // Passes both neighbouring uuids to the service, which performs the swap. The reply is
        // always {'result':true} unless an exception is thrown, in which case nothing is written.
        String lastUuid = request.getParameter("lastUuid");
        String nextUuid = request.getParameter("nextUuid");
        String data = "{'result':true}";
        try {
            portalService.movePortalUp(lastUuid, nextUuid);
            PrintWriter out = response.getWriter();
            out.write(data);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "movePortalUp";
    }

    /**
     * 将选中的门户下移一位
     */
    public String movePortalDown() {
        // Same reply rules as movePortalUp. The parameters are read in the opposite order but
        // passed to the service in the same (last, next) order.
        String nextUuid = request.getParameter("nextUuid");
        String lastUuid = request.getParameter("lastUuid");
        String data = "{'result':true}";
        try {
            portalService.movePortalDown(lastUuid, nextUuid);
            PrintWriter out = response.getWriter();
            out.write(data);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "movePortalDown";
    }

    /**
     * 跳转到修改门户页面
     */
    public String updatePortal() {
        // Loads the portal and copies its fields into request attributes for the edit form. flag
        // "1" selects the setContent view instead of the edit view.
        String flag = request.getParameter("flag");
        String portalId = request.getParameter("portalId");
        String type = request.getParameter("type");
        DataObject portal = portalService.findPortalObjById(portalId);
        String depId = null;
        String depName = null;
        // Only department portals (type "3") store a department id in userId, so the department
        // name is looked up only for them.
        if ("3".equals(type)) {
            depId = portal.getString("userId");
            depName = getDepName(depId);
        }
        String title = portal.getString("title");
        String layout = portal.getString("layout");
        String partSize = portal.getString("partSize");
        String status = portal.getString("status");
        String model = portal.getString("model");
        request.setAttribute("title", title);
        request.setAttribute("layout", layout);
        request.setAttribute("partSize", partSize);
        request.setAttribute("status", status);
        request.setAttribute("model", model);
        request.setAttribute("type", type);
        request.setAttribute("portalId", portalId);
        request.setAttribute("depId", depId);
        request.setAttribute("depName", depName);
        if ("1".equals(flag)) {
            return "setContent";
        } else {
            return "h5UpdatePortal";
        }

    }

    /**
     * Returns the department name for the given sequence id, or null when the id is blank or no
     * name is found.
     */
    private String getDepName(String depId) {
        if (depId != null && depId.trim().length() > 0) {
            String hql = "select depName from Department where sequenceId='"
                    + depId + "'";
            DataService dataService = (DataService) MFormContext
                    .getService("DataService");
            Object depName = dataService.queryValue(hql, null);

            if (depName != null) {
                return (String) depName;
            }
        }
        return null;
    }

    /***
     * h5门户查询所有设置数据
     * 
     */
    public String h5AuthList() {
        // Builds a list of access entries by hand with single quotes; a portal with no entries
        // gives "[]".
        response.setContentType("text/html;charset=utf-8");
        try {
            request.setCharacterEncoding("utf-8");
        } catch (UnsupportedEncodingException unsupportedException) {
            unsupportedException.printStackTrace();
        }
        String portaluuid = request.getParameter("portaluuid");
        List<DataObject> lists = portalService.findAuthByTPortalId(portaluuid);

        StringBuilder json = new StringBuilder();
        json.append("[");
        for (DataObject list : lists) {
            // The entry that equals the last list item is written without a trailing comma, so the
            // array text stays closed properly.
            if (list.equals(lists.get(lists.size() - 1))) {
                json.append("{'portaluuid':'" + list.getString("portaluuid"));
                json.append("',");
                json.append("'type':'" + list.getString("type"));
                json.append("',");
                json.append("'depName':'" + list.getString("depName"));
                json.append("',");
                json.append("'uuid':'" + list.getString("uuid"));
                json.append("',");
                json.append("'roleName':'" + list.getString("roleName"));
                json.append("',");
                json.append("'userName':'" + list.getString("userName"));
                json.append("'}");
            } else {
                json.append("{'portaluuid':'" + list.getString("portaluuid"));
                json.append("',");
                json.append("'type':'" + list.getString("type"));
                json.append("',");
                json.append("'depName':'" + list.getString("depName"));
                json.append("',");
                json.append("'uuid':'" + list.getString("uuid"));
                json.append("',");
                json.append("'roleName':'" + list.getString("roleName"));
                json.append("',");
                json.append("'userName':'" + list.getString("userName"));
                json.append("'},");
            }
        }
        json.append("]");
        StringBuffer resultSB = null;
        try {
            PrintWriter out = response.getWriter();
            JSONObject jsonObject = new JSONObject();
            // The hand-built array text is stored under "rows" in a JSON object, and that object
            // is the response body.
            jsonObject.put("rows", json.toString());
            out.write(jsonObject.toString());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String dataGridId = request.getParameter("dataGridId");
        // The same text is also set as a request attribute, although the body has already been
        // written and the method returns null.
        request.setAttribute("lists", json);
        return null;
    }

    /***
     * 查询所有设置数据
     * 
     */
    public String authList() {
        // Only passes the portal uuid on to the access-list view, which fetches its rows
        // separately.
        String portaluuid = request.getParameter("portaluuid");
        this.request.setAttribute("portaluuid", portaluuid);
        return "h5authList";
    }

    /**
     * 选择权限类型
     */
    public String selectAuth() {
        return "selectAuth";
    }

    /**
     * Deletes the access entries listed in the comma-separated uuids parameter and replies
     * {'result':true} once deleteAuth returns.
     */
    public String deleteAuth() {
        boolean flag = true;
        String result = "{'result':" + flag + "}";
        String uuids = request.getParameter("uuids");
        String[] uuidArr = uuids.split(",");
        portalService.deleteAuth(uuidArr);
        try {
            PrintWriter out = response.getWriter();
            out.write(result);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 添加权限设置
     */
    public String saveAuth() {
        // Reads a JSON object from the "data" parameter. Type codes: 4 means department plus role,
        // 3 role, 2 department, and any other value a single user.
        String synJson = request.getParameter("data");
        JSONObject jsonObj = JSONObject.fromObject(synJson);
        String type = jsonObj.get("type").toString();
        String depId;
        String userId;
        String roleId;
        String depName;
        String userName;
        String roleName;
        // Columns that the chosen type does not use are set to "", so every saved row has all six
        // name and id fields filled.
        if ("4".equals(type)) {
            depName = jsonObj.getString("depName");
            depId = jsonObj.getString("depId");
            roleName = jsonObj.getString("roleName");
            roleId = jsonObj.getString("roleId");
            userName = "";// 用户名
            userId = "";
        } else if ("3".equals(type)) {
            roleName = jsonObj.getString("roleName");
            roleId = jsonObj.getString("roleId");
            userName = "";// 用户名
            userId = "";
            depName = "";// 部门
            depId = "";
        } else if ("2".equals(type)) {
            depName = jsonObj.getString("depName");
            depId = jsonObj.getString("depId");
            userName = "";// 用户名
            userId = "";
            roleName = "";
            roleId = "";
        } else {
            roleName = "";
            roleId = "";
            depName = "";// 部门
            depId = "";
            userName = jsonObj.getString("userName");
            userId = jsonObj.getString("userId");
        }
        String portaluuid = jsonObj.getString("portaluuid");

        DataObject dataObj = CommonServiceHelper
                .createDataObject("com.gallarel.client.foundation.portal.model.PortalAuth");
        // The type is saved as an integer, so a non-numeric type throws. Only IOException is
        // caught below, so other exceptions propagate.
        dataObj.set("type", Integer.parseInt(type));
        dataObj.set("userName", userName);
        dataObj.set("depName", depName);
        dataObj.set("roleName", roleName);
        dataObj.set("portaluuid", portaluuid);
        dataObj.set("userId", userId);
        dataObj.set("depId", depId);
        dataObj.set("roleId", roleId);

        try {
            portalService.saveAuth(dataObj);
            PrintWriter out = response.getWriter();
            String result = "{'message':true}";
            out.write(result);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "saveAuth";
    }
    
    /**
     * 保存权限的多个组合条件
     */
    public String saveAuth0() {
        // Saves several access entries from one request. allIds holds groups separated by ";",
        // each in the form "ids:type". allNames holds one name per group, separated by "、", in the
        // same order.
        String synJson = request.getParameter("data");
        JSONObject jsonObj = JSONObject.fromObject(synJson);
        String allIds=jsonObj.get("allIds").toString();
        String[] allIdgroups=allIds.split(";");
        String allNames=jsonObj.get("allNames").toString();
        String[] allName = allNames.split("、");
        // n points at the next unused name. Each group uses exactly one name, so names and groups
        // stay aligned only when both lists have the same number of entries.
        int n=0;//allName 中当前使用到的下标
		try{
        for(int j=0;j<allIdgroups.length;j++){
        	String[] allId=allIdgroups[j].split(":");
        	DataObject dataObj;
        	String type = allId[1];
            String depId;
            String userId;
            String roleId;
            String depName;
            String userName;
            String roleName;
            // For type 4 both ids and names are pairs. With allIds "d1,r1:4;d2:2" and allNames
            // "Sales Manager、Finance", group 0 gives depId d1, roleId r1, depName "Sales",
            // roleName "Manager" (split on a space), and group 1 gives depId d2, depName
            // "Finance".
            if ("4".equals(type)) {//岗位权限
            	String[] ids=allId[0].split(",");//部门/角色ID
            	String[] name=allName[n].split(" ");//部门/角色名字
                depName = name[0];
                depId = ids[0];
                roleName = name[1];
                roleId = ids[1];
                userName = "";
                userId = "";
                n++;
            } else if ("3".equals(type)) {//角色权限
                roleName = allName[n++];
                roleId = allId[0];
                userName = "";
                userId = "";
                depName = "";
                depId = "";
            } else if ("2".equals(type)) {//部门权限
                depName = allName[n++];
                depId = allId[0];
                userName = "";
                userId = "";
                roleName = "";
                roleId = "";
            } else {//人员权限
                roleName = "";
                roleId = "";
                depName = "";
                depId = "";
                userName = allName[n++];
                userId = allId[0];
            }
            // Every group is saved against the same portal uuid, with one saveAuth call per group.
            String portaluuid = jsonObj.getString("portaluuid");
            dataObj = CommonServiceHelper
                    .createDataObject("com.gallarel.client.foundation.portal.model.PortalAuth");
            dataObj.set("type", Integer.parseInt(type));
            dataObj.set("userName", userName);
            dataObj.set("depName", depName);
            dataObj.set("roleName", roleName);
            dataObj.set("portaluuid", portaluuid);
            dataObj.set("userId", userId);
            dataObj.set("depId", depId);
            dataObj.set("roleId", roleId);
            portalService.saveAuth(dataObj);
        }
            // The success reply is written only after every group has been saved.
            PrintWriter out = response.getWriter();
            String result = "{'message':true}";
            out.write(result);
            out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return "saveAuth";
    }

    /**
     * 设置门户内容
     */
    public String setPortalContent() {

        // Shows the content editor for the selected portal. It returns null, so no view is
        // rendered, when the id is blank or no portal is found.
        String portalId = request.getParameter("selectedPortalId");
        if (portalId != null && portalId.trim().length() > 0) {
            DataObject portal = portalService.findPortalObjById(portalId);
            if (portal != null) {
                request.setAttribute("portalInfo", portal);
                return "setPortalContent";
            }
        }

        return null;
    }

    /**
     * h5预览个人门户
     */
    public String previewMyPortal() {
        // Finds the first portal available to the current user by user id, department ids and role
        // ids, with the department flag off. firstPortalHasParts then supplies the portal id whose
        // modules are shown.
        MFUser curUser = CommonServiceHelper.getUser();
        String curUserId = curUser.getUserId();
        List<String> curUserDepIds = curUser.getDepIds();
        List<String> curUserRoleIds = curUser.getRoleIds();
        String firstPortalId = portalService.getMyPortalByUserId(curUserId,
                curUserDepIds, curUserRoleIds, false);

        String portalId = null;
        if (firstPortalId != null && firstPortalId.trim().length() > 0) {
            DataObject firstPortalHasAuthAndParts = portalService
                    .firstPortalHasParts(firstPortalId);
            if (firstPortalHasAuthAndParts != null) {
                portalId = firstPortalHasAuthAndParts.getString("portalId");
            }
        }
        String partsItems = null;
        // With no portal found, partsItems is the text "[]", so the preview page still gets an
        // empty module list.
        if (portalId != null && portalId.trim().length() > 0) {
            partsItems = portalService.constractPartsItems(portalId);
        } else {
            partsItems = "[]";
        }

        request.setAttribute("partsItems", partsItems);
        return "preview";
    }

    /**
     * 线上办公 预览门户
     */
    public String previewOfficePortal() {
        // Has two paths: without a portalId, the user's portal is resolved first; with one, that
        // portal is shown directly. Both turn module rows into PortletInfo objects laid out in the
        // portal's column count.
        String isPerson = request.getParameter("isPerson");
        String portalId = request.getParameter("portalId");
        String isDep = request.getParameter("isDep");
        if (portalId == null || portalId.length() == 0) {// 首先获取门户组
            MFUser curUser = CommonServiceHelper.getUser();
            String curUserId = curUser.getUserId();
            List<String> curUserDepIds = curUser.getDepIds();
            List<String> curUserRoleIds = curUser.getRoleIds();
            // Any case of "true" in isDep turns on department-portal lookup here. Later, only the
            // exact lowercase "true" adds isDep to module URLs.
            String firstPortalId = portalService.getMyPortalByUserId(curUserId,
                    curUserDepIds, curUserRoleIds,
                    "true".equalsIgnoreCase(isDep));

            if (firstPortalId != null && firstPortalId.trim().length() > 0) {
                DataObject firstPortalHasAuthAndParts = portalService
                        .firstPortalHasParts(firstPortalId);
                if (firstPortalHasAuthAndParts != null) {
                    portalId = firstPortalHasAuthAndParts
                            .getString("portalId");
                }
            }
            if (portalId != null && portalId.trim().length() > 0) {
                request.setAttribute("portalId", portalId);
                List<PortletInfo> portletInfos = new ArrayList<PortletInfo>();
                DataService dataService = (DataService) MFormContext
                        .getService("DataService");
                // Module rows come in mindex order, which sets their order in the layout.
                String hql = "from com.gallarel.client.foundation.portal.model.QueryParts where portalId='"
                        + portalId + "' order by mindex asc ";
                List list = dataService.queryList(hql, null);
                int cols = 1;
                DataObject poObj;
                String pohql = "from com.gallarel.client.foundation.portal.model.Portal  where uuid='"
                        + portalId + "' ";
                poObj = (DataObject) dataService.queryObject(pohql, null);
                // The portal's layout value is the column count handed to PortalConverterHelper.
                cols = poObj.getInt("layout");
                request.setAttribute("layout", cols);

                if (list != null && list.size() != 0) {
                    for (int i = 0; i < list.size(); i++) {
                        DataObject part = (DataObject) list.get(i);
                        PortletInfo portlet = new PortletInfo();

                        String partId = part.getString("partId");
                        String title = part.getString("partName");
                        String width = part.getString("width");
                        String height = part.getString("height");
                        String urlValue = part.getString("urlValue");
                        String more = part.getString("more");
                        int rowSpan = part.getInt("rows");
                        int colSpan = part.getInt("cols");
                        // Adds isDep to both module URLs, starting with "?" or "&" depending on
                        // whether a query string already exists: "/a.do" becomes
                        // "/a.do?isDep=true", and "/a.do?x=1" becomes "/a.do?x=1&isDep=true".
                        if (isDep != null && "true".equals(isDep)) {
                            request.setAttribute("isDep", isDep);
                            if (urlValue.contains("?")) {
                                urlValue += "&isDep=" + isDep;
                            } else {
                                urlValue += "?isDep=" + isDep;
                            }
                            if (more.contains("?")) {
                                more += "&isDep=" + isDep;
                            } else {
                                more += "?isDep=" + isDep;
                            }
                        }
                        portlet.setPortletId(partId);
                        portlet.setUrl(urlValue);
                        portlet.setTitle(title);
                        portlet.setMoreUrl(more);
                        portlet.setWidth(width);
                        portlet.setHeight(height);
                        portlet.setColSpan(colSpan);
                        portlet.setRowSpan(rowSpan);
                        portletInfos.add(portlet);
                    }
                    // convertModel spreads the modules over the given number of columns and
                    // returns them grouped into rows for the view.
                    PortalConverterHelper helper = new PortalConverterHelper();
                    PortalDisplayModel model = helper.convertModel(portletInfos,
                            cols);
                    List newPortlets = model.getRowPortlets();
                    request.setAttribute("portlets", newPortlets);
                    return "previewOffice";
                } else {
                    // flag "false" tells the view that the portal has no modules. "blank" below
                    // means no portal could be resolved at all.
                    request.setAttribute("flag", "false");
                    return "previewOffice";
                }
            }
            return "blank";
        } else {
            request.setAttribute("portalId", portalId);
            List<PortletInfo> portletInfos = new ArrayList<PortletInfo>();
            DataService dataService = (DataService) MFormContext
                    .getService("DataService");
            List list = null;
            int cols = 1;
            // When the given portal is not found, list stays null and the view gets flag "false"
            // instead of modules.
            DataObject poObj = portalService.findPortalObjById(portalId);
            if (poObj != null) {
                cols = poObj.getInt("layout");
                request.setAttribute("layout", cols);
                String hql = "from com.gallarel.client.foundation.portal.model.QueryParts where portalId='"
                        + poObj.getString("uuid") + "' order by mindex asc ";
                list = dataService.queryList(hql, null);
            }

            if (list != null && list.size() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    DataObject part = (DataObject) list.get(i);
                    PortletInfo portlet = new PortletInfo();

                    String partId = part.getString("partId");
                    String title = part.getString("partName");
                    String width = part.getString("width");
                    String height = part.getString("height");
                    String urlValue = part.getString("urlValue");
                    String more = part.getString("more");
                    int rowSpan = part.getInt("rows");
                    int colSpan = part.getInt("cols");
                    if (isDep != null && "true".equals(isDep)) {
                        request.setAttribute("isDep", isDep);
                        if (urlValue.contains("?")) {
                            urlValue += "&isDep=" + isDep;
                        } else {
                            urlValue += "?isDep=" + isDep;
                        }
                        if (more.contains("?")) {
                            more += "&isDep=" + isDep;
                        } else {
                            more += "?isDep=" + isDep;
                        }
                        // Also adds the portal's owner id as depId, after isDep, so the URL always
                        // has a query string by now: "/a.do" becomes "/a.do?isDep=true&depId=D1".
                        if ("true".equals(isDep)) {
                            urlValue += "&depId=" + poObj.getString("userId");
                            more += "&depId=" + poObj.getString("userId");
                        }
                    }
                    portlet.setPortletId(partId);
                    portlet.setUrl(urlValue);
                    portlet.setTitle(title);
                    portlet.setMoreUrl(more);
                    portlet.setWidth(width);
                    portlet.setHeight(height);
                    portlet.setColSpan(colSpan);
                    portlet.setRowSpan(rowSpan);
                    portletInfos.add(portlet);
                }
                PortalConverterHelper helper = new PortalConverterHelper();
                PortalDisplayModel model = helper.convertModel(portletInfos,
                        cols);
                List newPortlets = model.getRowPortlets();
                request.setAttribute("portlets", newPortlets);
                return "previewOffice";
            } else {
                request.setAttribute("flag", "false");
                return "previewOffice";
            }
        }
    }

    /**
     * 线上办公 预览个人门户
     */
    public String previewPersionOfficePortal() {

        // Shows the current user's own portal chosen by getCurUserPortal. "blank" is returned when
        // that finds none.
        List<PortletInfo> portletInfos = new ArrayList<PortletInfo>();
        DataService dataService = (DataService) MFormContext
                .getService("DataService");
        DataObject poObj = getCurUserPortal();

        if (poObj != null) {
            String portalId = poObj.getString("uuid");
            String hql = "from com.gallarel.client.foundation.portal.model.QueryParts where portalId='"
                    + portalId + "' order by mindex asc ";

            List list = dataService.queryList(hql, null);
            int cols = 1;
            cols = poObj.getInt("layout");
            request.setAttribute("layout", cols);

            // Only a null list skips the converter and uses an empty list. An empty list still
            // goes through convertModel with no modules.
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    DataObject part = (DataObject) list.get(i);
                    PortletInfo portlet = new PortletInfo();

                    String partId = part.getString("partId");
                    String title = part.getString("partName");
                    String width = part.getString("width");
                    String height = part.getString("height");
                    String urlValue = part.getString("urlValue");
                    String more = part.getString("more");
                    int rowSpan = part.getInt("rows");
                    int colSpan = part.getInt("cols");
                    portlet.setPortletId(partId);
                    portlet.setUrl(urlValue);
                    portlet.setTitle(title);
                    portlet.setMoreUrl(more);
                    portlet.setWidth(width);
                    portlet.setHeight(height);
                    portlet.setColSpan(colSpan);
                    portlet.setRowSpan(rowSpan);
                    portletInfos.add(portlet);
                }
                PortalConverterHelper helper = new PortalConverterHelper();
                PortalDisplayModel model = helper.convertModel(portletInfos,
                        cols);
                List newPortlets = model.getRowPortlets();
                request.setAttribute("portlets", newPortlets);
                return "previewOffice";
            } else {
                List newPortlets = new ArrayList();
                request.setAttribute("portlets", newPortlets);
                return "previewOffice";
            }
        } else {
            return "blank";
        }
    }

    /**
     * Returns the user's highest-index enabled (status 0) portal that has at least one module. For
     * example, with portals at index 5 (no modules) and index 2 (two modules), the index-2 portal
     * is returned.
     */
    private DataObject getCurUserPortal() {
        DataService dataService = (DataService) MFormContext
                .getService("DataService");
        MFUser curUser = MFormContext.getUser();
        String curUserId = curUser.getUserId();
        String hql = "from com.gallarel.client.foundation.portal.model.Portal "
                + "where userId='" + curUserId
                + "' and status=0 order by index desc";
        List<DataObject> myPortalList = dataService.queryList(hql, null);
        if (myPortalList != null && myPortalList.size() > 0) {
            for (DataObject myPortal : myPortalList) {//查询多个portal，返回第一个有模块的
                String portalId = myPortal.getString("uuid");
                List list = dataService
                        .queryList(
                                "from com.gallarel.client.foundation.portal.model.QueryParts where portalId='"
                                        + portalId + "'", null);
                if (list != null && list.size() > 0) {
                    return myPortal;
                }
            }
        } else {
            String getDefaultHql = "from com.gallarel.client.foundation.portal.model.Portal where uuid='402880e65fc3ce05015fc3fc2b3c0001'";
            DataObject dataObject = (DataObject) dataService.queryObject(
                    getDefaultHql, null);
            return dataObject;
        }
        return null;

    }

    /**
     * Getter and setter let the injected PortalService be read or replaced.
     */
    public PortalService getPortalService() {
        return portalService;
    }

    public void setPortalService(PortalService portalService) {
        this.portalService = portalService;
    }

    /**
     * 获取新建权限的时候，特别是和表单相关权限，在这里获取得到，新建表单权限的期间需要的参数
     */
	public void getDefaultPlateAction() {
        // Gathers what the page needs to create a form-related access entry: the form or editor
        // name, process id, start activity, access item id and base code. It writes them as a
        // single-quoted object, or "error1" on failure.
        try {
            DataService dataService = (DataService) MFormContext
                    .getService("DataService");
            String plateId = MFormContext.getParameter("plateId");
            String formWord = "";
            String pdid = MFormContext.getParameter("pdid");
            int wordType = 0;
            // With a template id, the template's flowUuid replaces any pdid parameter. The form
            // name is the template's form uuid when it contains a form, "WordPage" for word types
            // 1 and 2, "CkeditorList" for type 3, and "" otherwise.
            if (plateId != null && plateId.trim().length() != 0) {
                String hql = "from office.document.common.DocTemplateBO where mBizId=?";
                DataObject object = (DataObject) dataService.queryObject(hql,
                        new Object[] { plateId });
                if (object != null) {
                    int isContainForm = object.getInt("isContainForm");
                    wordType = object.getInt("wordType");
                    String formId = "";
                    if (isContainForm == 1) {// 是否包含表单，包含表单就设置那个表单ID
                        formId = object.getString("formUuid");
                        formWord = formId;
                    } else if (wordType == 1 || wordType == 2) {
                        formWord = "WordPage";
                    } else if (wordType == 3) {
                        formWord = "CkeditorList";
                    }
                    pdid = object.getString("flowUuid");
                }
            } else {
                // Without a template id, the editor list and the "defaultFlow" process are used,
                // and any pdid parameter is ignored.
                formWord = "CkeditorList";
                pdid = "defaultFlow";
            }
            TemplateMemoryStore templateQueryStore = TemplateDAO
                    .getTemplateQueryStore();

            Connection conn = DBHelper.getConnection();

            // The latest process template for pdid must exist; otherwise "error1" is written and
            // the method returns before reading any activity data.
            WorkflowProcess process = templateQueryStore.getLatestProcessTempl(
                    pdid, conn);
            if (process == null) {
                PrintWriter out = response.getWriter();
                out.write("error1");
                out.close();
                return;
            }

            // The start activity's template id leads, through the session's ExecutionService, to
            // its access item id. That id is used to load the ProcessAuthorizationGroup holding
            // baseCode, which stays "" when none is found.
            String adid = process.getStartActivityDID();
            String atid = process.getStartActivityTID();

            MFExecutionService service = (MFExecutionService) SessionContextHolder
                    .getSession().getAttribute("ExecutionService");
            ActivityTemplate actIns = service.getTemplateService()
                    .getActivityTemplateByATID(atid);
            String authId = actIns.getAuthItemId();

            DataObject authObj = dataService
                    .load("office.document.support.ProcessAuthorizationGroup", authId);
            String baseCode = "";
            if (authObj != null) {
                baseCode = authObj.getString("baseCode");
            }
            String returnObj = "{'formId':'" + formWord + "','pdid':'" + pdid
                    + "','adid':'" + adid + "','authId':'" + authId
                    + "','baseCode':'" + baseCode + "','wordType':'"
                    + wordType + "'}";

            PrintWriter out;
            out = response.getWriter();
            out.write(returnObj);

            return;
        } catch (Exception ex) {
            try {
                PrintWriter out = response.getWriter();
                String result = "error1";
                out.write(result);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * 统计各种业务的办理数目
     */
    public void statisticalIteams() {

        // Writes four counts as double-quoted JSON: the user's started flows with status 2 or 3,
        // those with status 2 only, tasks with status 1, 2 or 5 from the ExecutionService, and the
        // user's unread messages.
        DataService dataService = (DataService) MFormContext
                .getService("DataService");
        String userId = MFormContext.getUser().getUserId();
        MFormContext.getUser().getTotalRoleIds();
        MFormContext.getUser().getTotalDepIds();
        String hql = "select count(uuid) from office.flow.MoFlowBizInfo where starterId = '"
                + userId + "' " + "and (flowStatus = 2 or flowStatus = 3)";
        Long param1 = (Long) dataService.queryValue(hql, null);
        String hql2 = "select count(uuid) from office.flow.MoFlowBizInfo where starterId = '"
                + userId + "' " + "and (flowStatus = 2)";
        Long param2 = (Long) dataService.queryValue(hql2, null);
        MFExecutionService service = (MFExecutionService) SessionContextHolder
                .getSession().getAttribute("ExecutionService");
        Integer param3 = service
                .queryTaskCount("(status=1 or status=2 or status=5)");

        StringBuffer hql4 = new StringBuffer();
        hql4.append("FROM com.gallarel.client.foundation.message.model.Message");
        hql4.append(" WHERE userId = '").append(userId).append("' ");
        hql4.append("AND isReaded = 0");
        // Unread messages are counted by loading the matching rows and taking the list size, not
        // with a count query.
        List messageList = dataService.queryList(hql4.toString(), null);
        Integer param4 = messageList.size();

        String result = "{\"param1\":" + param1 + ",\"param2\":" + param2
                + ",\"param3\":" + param3 + ",\"param4\":" + param4 + "}";
        PrintWriter out = null;
        try {
            out = response.getWriter();
            out.write(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 个人统计各种业务的办理数目
     */
    public void statisticalPersonal() {
        // Personal counts: started flows with status 2 or 3, tasks with status 1, 2 or 5, tasks
        // with status 3, and started flows whose expiredTime is later than the database's now().
        String hql;
        DataService dataService = (DataService) MFormContext
                .getService("DataService");
        String userId = MFormContext.getUser().getUserId();
        hql = "select count(uuid) from office.flow.MoFlowBizInfo where starterId = '"
                + userId + "' " + "and (flowStatus = 2 or flowStatus = 3)";
        Long param1 = (Long) dataService.queryValue(hql, null);
        MFExecutionService service = (MFExecutionService) SessionContextHolder
                .getSession().getAttribute("ExecutionService");
        Integer param2 = service
                .queryTaskCount("(status=1 or status=2 or status=5)");
        Integer param3 = service.queryTaskCount("status=3");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateNowStr = sdf.format(new Date());
        hql = "select count(uuid) from office.flow.MoFlowBizInfo where starterId = '"
                + userId + "' " + "and expiredTime > now()";
        Long param4 = (Long) dataService.queryValue(hql, null);
        String result = "{\"param1\":" + param1 + ",\"param2\":" + param2
                + ",\"param3\":" + param3 + ",\"param4\":" + param4 + "}";
        PrintWriter out = null;
        try {
            out = response.getWriter();
            out.write(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 全局统计各种业务的办理数目
     */
    public void statisticalCompany() {
        // Counts over all flows regardless of starter: status 2 or 3, status 2, status 3, and not
        // yet expired. The first count equals the sum of the next two.
        String hql;
        DataService dataService = (DataService) MFormContext
                .getService("DataService");
        hql = "select count(uuid) from office.flow.MoFlowBizInfo where flowStatus = 2 or flowStatus = 3";
        Long param1 = (Long) dataService.queryValue(hql, null);
        hql = "select count(uuid) from office.flow.MoFlowBizInfo where flowStatus = 2";
        Long param2 = (Long) dataService.queryValue(hql, null);
        hql = "select count(uuid) from office.flow.MoFlowBizInfo where flowStatus = 3";
        Long param3 = (Long) dataService.queryValue(hql, null);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateNowStr = sdf.format(new Date());
        hql = "select count(uuid) from office.flow.MoFlowBizInfo where expiredTime > now()";
        Long param4 = (Long) dataService.queryValue(hql, null);
        String result = "{\"param1\":" + param1 + ",\"param2\":" + param2
                + ",\"param3\":" + param3 + ",\"param4\":" + param4 + "}";
        PrintWriter out = null;
        try {
            out = response.getWriter();
            out.write(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 统计各文档分类下的文档数目
     */
    public void statisticalDocs() {
        // Lists archive types with status 1 and seperManaCate 0, excluding the "我的文档" (my
        // documents) type, ordered by cOrder. Each type gets the number of archive entries whose
        // parentId is its mBizId.
        DataService dataService = (DataService) MFormContext
                .getService("DataService");
        StringBuffer hql = new StringBuffer();
        hql.append("FROM office.archive.document.ArciveType WHERE name<>'我的文档' and status=1 and seperManaCate=0  ");
        hql.append(" ORDER BY cOrder ");
        List<DataObject> subArchiveTypes = dataService.queryList(hql.toString(), null);
        StringBuffer result = new StringBuffer();
        result.append("{");
            result.append("\"data\":");
            result.append("[");
            	for (DataObject dataObject : subArchiveTypes) {
                    String mBizId = dataObject.getString("mBizId");
                    String name = dataObject.getString("name");
                    String countHql = "select count(uuid) from office.archive.document.ArchiveInsInfo where parentId = '"+ mBizId + "'";
                    Long count = (Long) dataService.queryValue(countHql, null);
                    // Each type becomes {"name":...,"value":n} followed by a comma; the comma
                    // after the last item is removed below.
                    result.append("{");
                    result.append("\"name\":\"" + name + "\",");
                    result.append("\"value\":" + count);
                    result.append("},");
				}
            	// 去掉最后一个多余的逗号
            	if (!subArchiveTypes.isEmpty()) {
            		result.deleteCharAt(result.length()-1);
            	}
            result.append("]");
        result.append("}");
        PrintWriter out = null;
        try {
            out = response.getWriter();
            out.write(result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

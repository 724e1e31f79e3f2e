/*
 * Serves the portal "parts" screens: it lists, adds, edits and deletes parts, and manages which
 * parts a portal shows, in what size and in what order. Each handler reads request parameters and
 * then calls PartsService or PortalService, or runs SQL through the DataService on
 * mf_portal_has_parts. Some handlers write JSON-like text to the response and return null. The
 * others copy values into request attributes and return a view name. In the handlers that can
 * change a portal's parts, a fixed portal id may first be copied to a new portal, and the response
 * then carries the new portal's id so later calls target the copy.
 */
package com.gallarel.client.foundation.portal.action;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.client.foundation.portal.service.PartsService;
import com.gallarel.client.foundation.portal.service.PortalService;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * Prototype scope gives each container lookup its own instance, so the inherited request and
 * response fields that every handler reads are not shared between instances.
 */
@Controller
@Scope("prototype")
public class PartsAction extends BaseAction{
	@Resource
	private PartsService partsService;
	@Resource
	private PortalService portalService;
	 	 	
	public PartsService getPartsService() {
		return partsService;
	}

	public void setPartsService(PartsService partsService) {
		this.partsService = partsService;
	}
	
	/**
	 * 转义SQL字符串值中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles backslashes and then single quotes so a value can sit inside a '...' SQL
		// literal. For example, O'Brien becomes O''Brien. Null passes through as null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * 转义单引号字符串值中的反斜杠和单引号
	 */
	private static String escapeQuoted(String value) {
		// Backslashes must be doubled before quotes are prefixed. In the other order, the
		// backslash added before each quote would itself be doubled. For example, it's becomes
		// it\'s and a\b becomes a\\b.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
    /**
     * DataGrid数据源
     * @return
     */
    public  String h5FindAllParts(){
    	// These are defaults used when the grid sends no paging parameters: page 1, 10 rows per
    	// page, starting at row 0.
    	int curPageNum = 1;
		int totalPageNum = 0;
		int pageSize = 10;
		Long totalSize = null;
		int start=0;
		
		response.setContentType("text/html;charset=utf-8");
		try {
			request.setCharacterEncoding("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String offset = request.getParameter("offset");//开始条数
		String portaluuid = request.getParameter("portalId");
		String filterStr = request.getParameter("title");
		String dataGridId = request.getParameter("dataGridId");
		String curPageNumStr =request.getParameter("brpageDataGrid001_page");//后台返回当前页数
		String pageSizeStr = request.getParameter("limit");
		
		// A limit of "0" is treated as absent, so pageSize keeps its default of 10. This also
		// keeps the division in the page calculation from ever dividing by zero through this
		// parameter.
		if("0".equals(pageSizeStr)) {
			pageSizeStr = null;
		}
		
		// This parse runs outside the try block, so a non-numeric page parameter throws
		// NumberFormatException out of the handler.
		if(curPageNumStr != null && curPageNumStr.length()>0) {
			curPageNum = Integer.parseInt(curPageNumStr.trim());
		}
		
		//获取页面参数并赋值
		if(pageSizeStr != null && pageSizeStr.trim().length()>0) {
			pageSize = Integer.parseInt(pageSizeStr.trim());
		}
		
		// offset is the zero-based row the grid wants first, and it is passed straight to
		// queryByPage as the start row.
		if(offset != null && !"".equals(offset)) {					
			start = Integer.parseInt(offset);			
		}
		
		//获取页数
		int page = start / pageSize + 1;
		
		//查询排序规则
		String sortFilter,sortStr="index ASC ";
		// A sort stored for this grid id replaces the default "index ASC" only when it is
		// non-blank.
		sortFilter = getDataGridSortFilter(dataGridId);
		
		if(sortFilter!=null && sortFilter.trim().length()>0){
			sortStr = sortFilter;
		}
		Page partsPage = null;
		
		//获取parts数据的page对象
    	try {
    		// A limit of -1 asks for every matching part in one Page, with no start row or size.
    		if(pageSize!=-1){
    			partsPage = partsService.queryByPage(portaluuid, filterStr, sortStr, start, pageSize);
    		}else{
    			partsPage=partsService.queryAll(portaluuid, filterStr, sortStr);
    		}
    		//获取参数
    		curPageNum=partsPage.getCurrentPageNumber();
    		totalPageNum=partsPage.getTotalPageNumber();
    		pageSize=partsPage.getPageSize();
    		totalSize=partsPage.getTotalSize();   	
    		
    		//二次包装Page拿到的DataObject		
			StringBuilder str = new StringBuilder();
			str.append("[");
			List<DataObject> lists = partsPage.getDataList();
			for (DataObject list : lists) {
				String height = list.getString("height");
				String width = list.getString("width");
				// Comparing with the last list element decides whether the object closes with "}"
				// or "},", so the final entry has no trailing comma.
				if(list.equals(lists.get(lists.size()-1))) {
					str.append("{'uuid':'" + list.getString("uuid"));
					str.append("',");
					str.append("'title':'" + escapeQuoted(list.getString("title")));
					str.append("',");
					str.append("'urlValue':'" + list.getString("urlValue"));
					str.append("',");
					str.append("'content':'" + escapeQuoted(list.getString("content")));
					str.append("',");
					str.append("'imgValue':'" + list.getString("imgValue"));
					str.append("',");
					str.append("'width':'" + (width == null ? "" : width ));
					str.append("',");
					str.append("'height':'" + (height == null ? "" : height));
					str.append("',");
					str.append("'index':" + list.getInt("index"));
					str.append(",");
					str.append("'rows':" + list.getInt("rows"));
					str.append(",");
					str.append("'cols':" + list.getInt("cols"));
					str.append(",");
					// status is written as a quoted string here, while index, rows and cols are
					// bare numbers.
					str.append("'status':'" + list.getInt("status"));
					str.append("'}");
				}else {
					str.append("{'uuid':'" + list.getString("uuid"));
					str.append("',");
					str.append("'title':'" + escapeQuoted(list.getString("title")));
					str.append("',");
					str.append("'urlValue':'" + list.getString("urlValue"));
					str.append("',");
					str.append("'content':'" + escapeQuoted(list.getString("content")));
					str.append("',");
					str.append("'imgValue':'" + list.getString("imgValue"));
					str.append("',");
					str.append("'width':'" + (width == null ? "" : width));
					str.append("',");
					str.append("'height':'" + (height == null ? "" : height));
					str.append("',");
					str.append("'index':" + list.getInt("index"));
					str.append(",");
					str.append("'rows':" + list.getInt("rows"));
					str.append(",");
					str.append("'cols':" + list.getInt("cols"));
					str.append(",");
					str.append("'status':'" + list.getInt("status"));
					str.append("'},");
				}
			}
			str.append("]");
			StringBuffer resultSB = null;
			//写入到前台
			PrintWriter out = response.getWriter();
			// The response has the form {"page":3,"total":42,"rows":"[...]"}. page is the value
			// computed from the offset, and total is the Page's total size.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("page",page);
			jsonObject.put("total",totalSize);
			jsonObject.put("rows",str.toString());
			out.write(jsonObject.toString());
			out.close();
			
 		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return null;
    }
    
    	 
	 /**
	  * Only the presence of portalId matters here, not its value: with it the selection view is
	  * chosen, and without it the parts list view is chosen.
	  */
	 public String findAllParts(){
		 String portaluuid = request.getParameter("portalId");
		 if(portaluuid != null) {
			 return "h5SelectParts";
		 }else {
			 return "h5PartsList";
		 }
		 
	 }
	 
	 /**
	 * 增加Parts
	 */
   public String addParts() {
   	   //设置默认值
   	   request.setAttribute("status", 0);
   	   // The add form opens with status preset to 0.
   	   return "addParts";
   }
   
    /**
     * 更新parts信息
     * @return
     */
    public String updateParts(){
    	// The part is loaded by uuid and its stored fields are copied to request attributes for
    	// the edit form. status and more are passed as strings, rows and cols as ints.
    	String uuid = request.getParameter("uuid");
    	// 获取uuid查询的结果集
    	DataObject dataObj=partsService.findPartObjById(uuid);
    	// 设置回显属性
    	request.setAttribute("title",dataObj.getString("title"));
        request.setAttribute("urlValue",dataObj.getString("urlValue"));
        request.setAttribute("content",dataObj.getString("content"));
        request.setAttribute("imgValue",dataObj.getString("imgValue"));
        request.setAttribute("width",dataObj.getString("width"));
        request.setAttribute("height",dataObj.getString("height"));
        request.setAttribute("status", dataObj.getString("status"));
        request.setAttribute("more", dataObj.getString("more"));
        request.setAttribute("rows", dataObj.getInt("rows"));
        request.setAttribute("cols", dataObj.getInt("cols"));
    	return "updateParts";
    }
    
    /**
     * 保存新增或修改后的parts
     * @return
     */
    public String saveParts(){
   	 	// A non-empty uuid means an existing part is updated. An empty or missing uuid means a new
   	 	// part is created.
   	 	String uuid = request.getParameter("uuid");
	   	String title = request.getParameter("title");
	   	String urlValue = request.getParameter("urlValue");
	   	String content = request.getParameter("content");
	   	String imgValue = request.getParameter("imgValue");
	   	String width = request.getParameter("width");
	   	String height = request.getParameter("height");
	   	String more = request.getParameter("more");
	   	String rowNum = request.getParameter("rows");
	   	//判断rows是否填写,不填写默认为1;
	   	if(rowNum==null || rowNum.trim().length()==0) {
	   		rowNum = "1";
	   	}
	   	String colNum = request.getParameter("cols");
	   	//判断cols是否填写，不填写默认为1；
	   	if(colNum==null || colNum.trim().length()==0) {
	   		colNum = "1";
	   	}
	   	// status is required. A missing or non-numeric value throws here, before anything is saved
	   	// or written.
	   	int status = Integer.parseInt(request.getParameter("status"));
	   	int index = this.partsService.getIndex();
	   	// The reply on a successful insert is {'result':true,'flag':true}. An update replies with
	   	// result false. A rejected duplicate title replies with flag false.
	   	String data = "{'result':true,'flag':true}";
	   	PrintWriter out = null;
	   	boolean flag = true;
	   	// Every part is loaded so the insert path can check title uniqueness. The index is taken
	   	// from the service on both paths, but only a new part uses it.
	   	List<DataObject> lists = partsService.findAllParts();
	   	if(!(uuid==null || "".equals(uuid))) {//保存修改后的parts信息
	   		try {
	   			data = "{'result':false,'flag':true}";
	   			// The update passes rows and cols as the defaulted strings and does not run the
	   			// title check.
	   			partsService.updateParts(uuid,title,width,height,urlValue,content,imgValue,status,more,rowNum,colNum);
	   			out = response.getWriter();
	   	   	    out.write(data);
	   	   	    out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	   	}else {//新增parts信息
	   		DataObject dataObj = CommonServiceHelper.createDataObject("com.gallarel.client.foundation.portal.model.Parts");
		   	dataObj.set("title",title);
		   	dataObj.set("urlValue",urlValue);
		   	dataObj.set("more",more == null ? "" : more);
		   	int rowNumValue = 1;
	    	try {
	    		// A non-numeric rows value is swallowed and 1 is kept. For example, "abc" stores 1
	    		// and "3" stores 3. cols below works the same way.
	    		rowNumValue = Integer.valueOf(rowNum);
	    	} catch (Exception e) {
	    	}
	    	int colNumValue = 1;
	    	try {
	    		colNumValue = Integer.valueOf(colNum);
	    	} catch (Exception e) {
	    	}
	      	dataObj.set("rows", rowNum == null ? 1 : rowNumValue);
	     	dataObj.set("cols", colNum == null ? 1 : colNumValue);
			dataObj.set("imgValue",imgValue == null ? "" : imgValue);
			dataObj.set("width",width == null ? "" :width);
			dataObj.set("height",height == null ? "" :height);
			dataObj.set("status",status);
			dataObj.set("index", index);
			try {
				out = response.getWriter();
				// The title check is an exact, case-sensitive equals against every existing part.
				// The first match stops the scan and blocks the save.
				for(DataObject list : lists) {
					if(list.getString("title").equals(title)){
						flag = false;
						break;
					}
				}
				if(flag) {
					partsService.saveParts(dataObj);
					out.write(data);
				}else {
					data = "{'result':true,'flag':false}";
					out.write(data);
				}
		   	    out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	   	return null;
    }
     
	/**
	 * 删除parts功能
	 * @return
	 */
	public String deleteParts(){
		PrintWriter out = null;
		String data = "{'result':true}";
		String uuids=request.getParameter("uuid");
		// Several parts can be deleted at once by passing their uuids comma-separated, as in
		// "a,b,c".
		String[] idArr=uuids.split(",");
		partsService.deleteParts(idArr);
		try {
			out = response.getWriter();
			out.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The writer is closed outside the try, after the body has been written. The returned view
		// name comes after that body.
		out.close();
		return "deleteParts";
	}
	
	/**
	 * 获取portalId下的所有Parts
	 * @return
	 * @throws IOException
	 */
	 public String h5FindPartsByPortalId() throws IOException{
		// The page's "DataGridId" parameter, with a capital D, is what this handler reads for the
		// stored sort. The default order is o.mindex ascending.
		response.setContentType("text/html;charset=utf-8");
    	try {
			request.setCharacterEncoding("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
    	//获取参数
    	String dataGridId = request.getParameter("DataGridId");
    	
		String sortStr = "o.mindex ASC",sortFilter;//默认排序字段和顺序
		sortFilter = getDataGridSortFilter(dataGridId);
		if(sortFilter != null && sortFilter.trim().length()>0) {
			sortStr = sortFilter;
		}
	
    	String portalId = request.getParameter("portalId");
		// These rows come from the portal-to-part link, so the uuid is taken from partId and the
		// title from partName. A null or empty list yields "[]".
		List<DataObject> lists = partsService.getListByPortalId(portalId, sortStr);
		
		StringBuilder str = new StringBuilder();
		str.append("[");
		if(lists != null && lists.size() > 0) {
			for (DataObject list : lists) {
				if(list.equals(lists.get(lists.size()-1))) {
					str.append("{'uuid':'" + list.getString("partId"));
					str.append("',");
					str.append("'title':'" + escapeQuoted(list.getString("partName")));
					str.append("',");
					str.append("'width':'" + list.getString("width"));
					str.append("',");
					str.append("'height':'" + list.getString("height"));
					str.append("',");
					str.append("'index':" + list.getInt("index"));
					str.append(",");
					str.append("'cols':" + list.getInt("cols"));
					str.append(",");
					str.append("'rows':" + list.getInt("rows"));
					str.append(",");
					// Unlike h5FindAllParts, status is written here as a bare number.
					str.append("'status':" + list.getInt("status"));
					str.append("}");
				}else {
					str.append("{'uuid':'" + list.getString("partId"));
					str.append("',");
					str.append("'title':'" + escapeQuoted(list.getString("partName")));
					str.append("',");
					str.append("'width':'" + list.getString("width"));
					str.append("',");
					str.append("'height':'" + list.getString("height"));
					str.append("',");
					str.append("'index':" + list.getInt("index"));
					str.append(",");
					str.append("'cols':" + list.getInt("cols"));
					str.append(",");
					str.append("'rows':" + list.getInt("rows"));
					str.append(",");
					str.append("'status':" + list.getInt("status"));
					str.append("},");
				}
			}
		}
		str.append("]");
		StringBuffer resultSB = null;
		//写入到前台
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		// Only the rows text is returned, under "rows". The same builder is also left in the
		// request as the "data" attribute.
		jsonObject.put("rows",str.toString());
		out.write(jsonObject.toString());
		out.close();
		request.setAttribute("data",str);
		return null;
	 }
	 
	 /**
	  * portalId and type are passed through to the content settings page unchanged.
	  */
	 public String findPartsByPortalId() throws IOException{
		String portalId = request.getParameter("portalId");
		String type = request.getParameter("type");
		request.setAttribute("portalId",portalId);
		request.setAttribute("type",type);
		return "h5SetPortalContentPage";
	 }
	 
	 
	 /**
	  * 保存选中的parts，并将portalId返回给移动端
	  * @return
	  */
	 public String saveSelectParts(){
		String type = request.getParameter("type");
		String portalId = request.getParameter("portalId");
		String json = request.getParameter("data");
		MFUser curUser = CommonServiceHelper.getUser();
		List<String> roleIds = curUser.getRoleIds();
		DataService dataService = (DataService)MFormContext.getService("DataService");		
		int phaseId = MFormContext.getPhaseId();
		// When the fixed portal id is sent and the phase id is 5, that portal is copied into a new
		// portal. The whole selection JSON is then stored against the copy, with no duplicate
		// check here.
		if("402880e65fc3ce05015fc3fc2b3c0001".equals(portalId) && phaseId == 5) {
			//以默认门户为模板复制出新的门户
			DataObject defaultPortal = this.portalService.findPortalObjById("402880e65fc3ce05015fc3fc2b3c0001");
			// The object is detached before its uuid is cleared. The uuid read back after save
			// becomes the portal id that the response returns.
			dataService.detach(defaultPortal);
			defaultPortal.set("uuid",null);
			defaultPortal.set("title","个人默认门户");
			defaultPortal.set("index",0);
			// type is required in this branch and must be numeric. Type 2 also records the current
			// user's id on the copy, and no other type adds a field.
			defaultPortal.set("type",Integer.parseInt(type));
			if(Integer.parseInt(type)==2){
				defaultPortal.set("userId",MFormContext.getUser().getUserId());
			}else if(Integer.parseInt(type)==3) {
				
			}
			dataService.save(defaultPortal);
			portalId = defaultPortal.getString("uuid");
			this.partsService.saveSelectParts(portalId, json);
		}else if(!this.portalService.isOthersPortal(portalId)) {
			List<DataObject> addList = new ArrayList<DataObject>();		
			// This loads the part ids already linked to the portal, so that re-selecting a part
			// does not create a second link row.
			String sql = "select M_PART_ID from mf_portal_has_parts where M_PORTAL_ID = '"+escapeSql(portalId)+"'";
			List queryList = dataService.querySqlList(sql, null, null);
			// A null maximum, meaning the portal has no links yet, leaves maxIndex at -1, so the
			// first new link gets index 0.
			String getIndexHql = "select max(index) from com.gallarel.client.foundation.portal.model.PortalHasParts where portalId = '"+escapeSql(portalId)+"'";
			Object  max = dataService.queryValue(getIndexHql, null);
			int maxIndex = -1;
			if(max != null) {
				maxIndex =  (Integer) dataService.queryValue(getIndexHql, null);
			}
			// Each array entry must carry a partId. Missing width and height default to "0", and
			// missing rows and cols default to 0.
			JSONArray jsonArr = JSONArray.fromObject(json);
			for(int i=0;i<jsonArr.size();i++) {
				boolean flag = true;
				DataObject dataObj = CommonServiceHelper.createDataObject("com.gallarel.client.foundation.portal.model.PortalHasParts");
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				String partId = jsonObj.getString("partId");
				String width = jsonObj.optString("width", null);
				String height = jsonObj.optString("height", null);
				String rows = jsonObj.optString("rows", null);
				String cols = jsonObj.optString("cols", null);
				//索引值加一
				int index = maxIndex + 1;
				maxIndex = index;
				if(queryList == null || queryList.size()==0 ) {
					dataObj.set("portalId",portalId);
					dataObj.set("partId",partId);
					dataObj.set("width",width == null ? "0" : width);
					dataObj.set("height",height == null ? "0" : height);
					dataObj.set("index",index);
					dataObj.set("rows",  rows == null ? 0 : Integer.valueOf(rows));
					dataObj.set("cols",  cols == null ? 0 : Integer.valueOf(cols));
					addList.add(dataObj);
				}else {
					// Part ids are compared exactly against each existing link. Any match marks
					// the entry as already present and leaves it out of addList.
					for(int x = 0;x < queryList.size();x++) {
						String partIdTemp = (String)queryList.get(x); 
						if(partIdTemp.equals(partId)) {
							flag = false;
						}
					}
					if(flag) {
						dataObj.set("portalId",portalId);
						dataObj.set("partId",partId);
						dataObj.set("width",width == null ? "0" : width);
						dataObj.set("height",height == null ? "0" : height);
						dataObj.set("index",index);
						dataObj.set("rows",  rows == null ? 0 : Integer.valueOf(rows));
						dataObj.set("cols",  cols == null ? 0 : Integer.valueOf(cols));
						addList.add(dataObj);
					}
				}
			}
			// All new links are written in one batch after the loop. An empty list is passed
			// through as it is.
			dataService.saveBatch(addList);
		}
 		PrintWriter writer;
 		try {
 			writer = response.getWriter();
 			// The portal id is written as raw text, not JSON. The client needs it because the id
 			// changes when the fixed portal was copied.
 			writer.write(portalId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	 }
	 /**
	  * 将content数据拿到前台进行数据回显
	  * @return
	  */
	 public String refreshtoEdit() {
		DataService dataService = (DataService)MFormContext.getService("DataService");
		String data = "{'result':true}";
 	    PrintWriter out = null;
		String type = request.getParameter("type");
		String partId = request.getParameter("partId");
		String portalId = request.getParameter("portalId");
		// The part must exist and must already be linked to the portal. Otherwise list.get(0) on
		// an empty result throws before any attribute is set.
		String sql1 = "select M_TITLE from mf_parts where M_UUID = '"+escapeSql(partId)+"'";
		List list = dataService.querySqlList(sql1, null, null);
		String title = (String)list.get(0); 
		String sql2 = "select * from mf_portal_has_parts where M_PORTAL_ID = '"+escapeSql(portalId)+"' and M_PART_ID = '"+escapeSql(partId)+"'";
		List list2 =dataService.querySqlList(sql2, null, null);
		// The select * columns are read by position: 2 is width, 3 is height, 5 is rows and 6 is
		// cols. editSelectParts and deleteSelectParts read the same columns in the same order.
		Object[] value = (Object[])list2.get(0);
		String width =  (String)value[2] ;
		String height = (String)value[3]  ;
		String rows = value[5].toString() ;
		String cols =value[6].toString() ;
	    request.setAttribute("title", title);
	    request.setAttribute("width",width);
	    request.setAttribute("height",height);
	    request.setAttribute("rows",rows);
	    request.setAttribute("cols",cols);
	    request.setAttribute("partId",partId);
	    request.setAttribute("portalId",portalId);
	    request.setAttribute("type",type);
		return "h5EditSelectParts";
	 }
	 
	 public String editSelectParts() {
		 DataService dataService = (DataService)MFormContext.getService("DataService");
		 String data = "[{'result':true}";
		 String type = request.getParameter("type");
		 String width = request.getParameter("width");
		 String height = request.getParameter("height");
		 String rowsTemp = request.getParameter("rows");
		 String colsTemp = request.getParameter("cols");
	     String partId = request.getParameter("partId");
		 String portalId = request.getParameter("portalId");
		 // As in saveParts, blank or missing rows and cols default to "1".
		 if(rowsTemp == null || rowsTemp.trim().length() == 0) {
			 rowsTemp = "1";
		 }
		 if(colsTemp == null || colsTemp.trim().length() == 0) {
			 colsTemp = "1";
		 }
		 // "[0-9]*" accepts digits only. For example, "2" passes, while "-1" or "2a" fails and the
		 // reply is result false with nothing changed. A digit string too large for int makes
		 // Integer.valueOf throw, and that is not caught in this handler.
		 Pattern pattern = Pattern.compile("[0-9]*"); 
		 boolean res = (pattern.matcher(rowsTemp).matches() && pattern.matcher(colsTemp).matches());
		 if(res && !this.portalService.isOthersPortal(portalId)) {
			 Integer rows = Integer.valueOf(rowsTemp);
			 Integer cols = Integer.valueOf(colsTemp);
			 MFUser curUser = CommonServiceHelper.getUser();
		     List<String> roleIds = curUser.getRoleIds();
	   		 // The copy is made only for the fixed portal id and only when the user holds neither
	   		 // the system admin role nor SubSysAdmin. Any other owned portal is updated in place.
	   		 if("402880e65fc3ce05015fc3fc2b3c0001".equals(portalId.toString()) && !roleIds.contains(CommonUtil.SYSTEM_ADMIN_ROLE) && !roleIds.contains("SubSysAdmin")) {
	   			//非管理员修改默认门户时，复制出新的门户再修改
	   			DataObject defaultPortal = this.portalService.findPortalObjById("402880e65fc3ce05015fc3fc2b3c0001");
	   			dataService.detach(defaultPortal);
				defaultPortal.set("uuid",null);
				defaultPortal.set("title","个人默认门户");
				defaultPortal.set("index",0);
				defaultPortal.set("type",Integer.parseInt(type));
				if(Integer.parseInt(type)==2){
					defaultPortal.set("userId",MFormContext.getUser().getUserId());
				}else if(Integer.parseInt(type)==3) {
					
				}
				dataService.save(defaultPortal);
				portalId = defaultPortal.getString("uuid");
	   			StringBuffer buffer = new StringBuffer();
	   			// The copy starts from every link row of the fixed portal. The edited part takes
	   			// the new width, height, rows and cols. Every other part keeps its stored values.
	   			// All parts keep their index.
	   			String sql = "select * from mf_portal_has_parts where M_PORTAL_ID = '402880e65fc3ce05015fc3fc2b3c0001'";
	   			List queryList = dataService.querySqlList(sql, null, null);
	   			buffer.append("[");
	   			for(int i=0;i<queryList.size();i++){
					Object[] object = (Object[])queryList.get(i);
					if(partId.equals((String)object[1])) {
					    buffer.append("{");
						buffer.append("'portalId':'" + portalId + "',");
						buffer.append("'partId':'" + partId + "',");
						// A null width or height is sent as an empty string in the rebuilt list.
						buffer.append("'width':'" + (width==null ? "" : width) + "',");
						buffer.append("'height':'" + (height==null ? "" : height) + "',");
						buffer.append("'index':" + object[4] + ",");
						buffer.append("'rows':" + rows + ",");
						buffer.append("'cols':" + cols);
					}else {
						buffer.append("{");
						buffer.append("'portalId':'" + portalId + "',");
						buffer.append("'partId':'" + (String)object[1] + "',");
						buffer.append("'width':'" + (((String)object[2])==null ? "" : (String)object[2]) + "',");
						buffer.append("'height':'" + (((String)object[3])==null ? "" : (String)object[3]) + "',");
						buffer.append("'index':" + object[4] + ",");
						buffer.append("'rows':" + object[5] + ",");
						buffer.append("'cols':" + object[6]);
					}
					if(i != queryList.size()-1){
						buffer.append("},");
					}else{
						buffer.append("}");
					}
				}
	   			buffer.append("]");
	   			String str = buffer.toString();
	   			// The rebuilt list is handed to partsService.saveSelectParts for the new portal
	   			// id, as in the copy branch of saveSelectParts.
	   			this.partsService.saveSelectParts(portalId, str);
	   		 }else {
	   			 // rows and cols are already validated as digits, so only width, height and the
	   			 // two ids go through escapeSql.
	   			 String sql = "update mf_portal_has_parts set M_WIDTH = '"+escapeSql(width)+"',"+"M_HEIGHT = '"+escapeSql(height)+"',"+"M_ROW_NUM = '"+rows+"',"+"M_COL_NUM = '"+cols+"'"+"where M_PORTAL_ID = '"+escapeSql(portalId)+"' and M_PART_ID = '"+escapeSql(partId)+"'";
	   		     dataService.executeSql(sql,null, null);
	   		 }
		 }else {
				data = "[{'result':false}";
		 }
		 try {
    		PrintWriter out = response.getWriter();
    		// The reply is completed into a two-element array. For example,
    		// [{'result':true},{'portalId':'abc'}]. After a copy, the id is the copy's uuid.
    		data = data + "," + "{'portalId':'" + portalId + "'}]";
   	    	out.write(data);
   	    	out.close();
		 } catch (IOException e) {
			e.printStackTrace();
		 }
		 return null;
	 }
	 
	 /**
	  * 删除已添加parts
	  * @return
	  */
	 
	  public String deleteSelectParts() {
			DataService dataService = (DataService)MFormContext.getService("DataService");
			String data = "[{'result':true}";
			String portalId = request.getParameter("portalId");
			String partIds = request.getParameter("partIds");
			String type = request.getParameter("type");
		    MFUser curUser = CommonServiceHelper.getUser();
			// A missing portalId or partIds, or a portal for which isOthersPortal is true, gives
			// result false with nothing deleted.
			if(portalId == null || partIds == null || this.portalService.isOthersPortal(portalId)) {
				data="[{'result':false}";
			}else {
				String[] idArr = partIds.split(",");
				List<String> roleIds = curUser.getRoleIds();
		   		// As in editSelectParts, the fixed portal id is copied for users without either
		   		// admin role, and the other branch deletes directly.
		   		if("402880e65fc3ce05015fc3fc2b3c0001".equals(portalId.toString()) && !roleIds.contains(CommonUtil.SYSTEM_ADMIN_ROLE) && !roleIds.contains("SubSysAdmin")) {
		   			//非管理员修改默认门户时，复制出新的门户再删除
		   			DataObject defaultPortal = this.portalService.findPortalObjById("402880e65fc3ce05015fc3fc2b3c0001");
		   			dataService.detach(defaultPortal);
					defaultPortal.set("uuid",null);
					defaultPortal.set("title","个人默认门户");
					defaultPortal.set("index",0);
					defaultPortal.set("type",Integer.parseInt(type));
					if(Integer.parseInt(type)==2){
						defaultPortal.set("userId",MFormContext.getUser().getUserId());
					}else if(Integer.parseInt(type)==3) {
						
					}
					dataService.save(defaultPortal);
					portalId = defaultPortal.getString("uuid");
		   			StringBuffer buffer = new StringBuffer();
		   			String sql = "select * from mf_portal_has_parts where M_PORTAL_ID = '402880e65fc3ce05015fc3fc2b3c0001'";
		   			List queryList = dataService.querySqlList(sql, null, null);
		   			buffer.append("[");
		   			for(int i=0;i<queryList.size();i++){
		   				String temp =null;
						Object[] object = (Object[])queryList.get(i);
						// temp ends up holding the row's part id only when that id appears in the
						// comma-separated list, so those rows are left out of the copy.
						for(int j = 0;j < idArr.length;j++) {
							if(idArr[j].equals((String)object[1])) {
								temp = idArr[j]; 
							}
						}
						if(temp==null || !temp.equals((String)object[1])) {
							buffer.append("{");
							buffer.append("'portalId':'" + portalId + "',");
							buffer.append("'partId':'" + (String)object[1] + "',");
							// In the rebuilt list, a null width or height becomes "0" here, not
							// the empty string used in editSelectParts.
							buffer.append("'width':'" + (((String)object[2])==null ? "0" : (String)object[2]) + "',");
							buffer.append("'height':'" + (((String)object[3])==null ? "0" : (String)object[3]) + "',");
							buffer.append("'index':" + object[4] + ",");
							buffer.append("'rows':" + object[5] + ",");
							buffer.append("'cols':" + object[6]);

							if(i != queryList.size()-1){
								buffer.append("},");
							}else{
								buffer.append("}");
							}
						}
					}
		   			buffer.append("]");
		   			String str = buffer.toString();
		   			this.partsService.saveSelectParts(portalId, str);
		   		 }else {
				 // One delete runs for each id. Ids that are not linked to the portal delete
				 // nothing and raise no error.
				 for(int i=0;i<idArr.length;i++) {
						dataService.executeSql("delete from mf_portal_has_parts where M_PORTAL_ID = '"+escapeSql(portalId)+"' and M_PART_ID = '"+escapeSql(idArr[i])+"'",null,null);
					}
				}
			}
			
			try {
		    		// The reply has the same two-element form as editSelectParts, and it carries
		    		// the original or the copied portal id.
		    		data = data + "," + "{'portalId':'" + portalId + "'}]";
					PrintWriter out = response.getWriter();
			    	out.write(data);
			    	out.close();
			} catch (IOException e) {
					e.printStackTrace();
			} 
		    return null;
		 }
	 
	 /**
	  * 上移事件
	  * @return
	  */
	 public String moveContentUp() {
			DataService dataService = (DataService)MFormContext.getService("DataService");
			  String portalId = request.getParameter("portalId");
			  String lastUuid = request.getParameter("lastUuid");
			  // Both parts must already be linked to the portal. An empty result makes get(0)
			  // throw, before the ownership test.
			  String lastSql = "select M_INDEX from mf_portal_has_parts where M_PORTAL_ID='"+escapeSql(portalId)+"'"+"and M_PART_ID = '"+escapeSql(lastUuid)+"'";
			  List lastList = dataService.querySqlList(lastSql, null, null);
			  Integer lastIndex = Integer.parseInt(lastList.get(0).toString());
			  String nextUuid = request.getParameter("nextUuid");
			  String nextSql = "select M_INDEX from mf_portal_has_parts where M_PORTAL_ID='"+escapeSql(portalId)+"'"+"and M_PART_ID = '"+escapeSql(nextUuid)+"'";
			  List nextList = dataService.querySqlList(nextSql, null, null);
			  Integer nextIndex = Integer.parseInt(nextList.get(0).toString());
			  //交换两个part的index值
			  boolean own = !this.portalService.isOthersPortal(portalId);
			  if(own) {
				  String setLast = "update mf_portal_has_parts set M_INDEX = '"+nextIndex+"'"+"where M_PORTAL_ID='"+escapeSql(portalId)+"'"+"and M_PART_ID = '"+escapeSql(lastUuid)+"'";
				  dataService.executeSql(setLast, null, null);
				  String nextLast = "update mf_portal_has_parts set M_INDEX = '"+lastIndex+"'"+"where M_PORTAL_ID='"+escapeSql(portalId)+"'"+"and M_PART_ID = '"+escapeSql(nextUuid)+"'";
				  dataService.executeSql(nextLast, null, null);
			  }
			  // The reply reports only whether the swap ran: {'result':true} when it did, and
			  // {'result':false} for another user's portal, where nothing changes.
			  String data = "{'result':" + own + "}";
			  try {
				PrintWriter out = response.getWriter();
				out.write(data);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}  
			// The body has already been written, and this view name follows it.
			return "h5ContentMoveDown";
	 }
	 
	 /**
	  * 下移事件
	  * @return
	  */
	 public String moveContentDown() {
			// This is the same swap as moveContentUp. Because the swap is symmetric, which part
			// moves down depends only on which ids the client sends as lastUuid and nextUuid.
			DataService dataService = (DataService)MFormContext.getService("DataService");
			  String portalId = request.getParameter("portalId");
			  String lastUuid = request.getParameter("lastUuid");
			  String lastSql = "select M_INDEX from mf_portal_has_parts where M_PORTAL_ID = '"+escapeSql(portalId)+"' and M_PART_ID = '"+escapeSql(lastUuid)+"'";
			  List lastList = dataService.querySqlList(lastSql, null, null);
			  Integer lastIndex = Integer.parseInt(lastList.get(0).toString());
			  String nextUuid = request.getParameter("nextUuid");
			  String nextSql = "select M_INDEX from mf_portal_has_parts where M_PORTAL_ID='"+escapeSql(portalId)+"'"+"and M_PART_ID = '"+escapeSql(nextUuid)+"'";
			  List nextList = dataService.querySqlList(nextSql, null, null);
			  Integer nextIndex = Integer.parseInt(nextList.get(0).toString());
			  //交换两个part的index值
			  boolean own = !this.portalService.isOthersPortal(portalId);
			  if(own) {
				  String setLast = "update mf_portal_has_parts set M_INDEX = '"+nextIndex+"'"+"where M_PORTAL_ID='"+escapeSql(portalId)+"'"+"and M_PART_ID = '"+escapeSql(lastUuid)+"'";
				  dataService.executeSql(setLast, null, null);
				  String nextLast = "update mf_portal_has_parts set M_INDEX = '"+lastIndex+"'"+"where M_PORTAL_ID='"+escapeSql(portalId)+"'"+"and M_PART_ID = '"+escapeSql(nextUuid)+"'";
				  dataService.executeSql(nextLast, null, null);
			  }
			  // As in moveContentUp, result is false only when isOthersPortal is true, and in that
			  // case no index changes.
			  String data = "{'result':" + own + "}";
			  try {
				PrintWriter out = response.getWriter();
				out.write(data);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}  
			return "h5ContentMoveDown";
	 }
	 
	 /**
	  * 复制事件
	  * @return
	  */
	 public String copyParts() {
		 
		 return null;
	 }
	
 
}

package com.gallarel.client.foundation.mobile.message.action;

import com.gallarel.api.identity.MFUser;
import com.gallarel.client.foundation.message.service.MessageFilePathHelper;
import com.gallarel.client.foundation.mobile.message.service.MessageService;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller("mobile-MessageAction")
@Scope("prototype")
public class MessageAction extends BaseAction{
	@Resource
	MessageService messageService;
	
	  public String queryUnReaded()
	  {
		  //获取关键字查询
		  String queryKeyword = request.getParameter("queryKeyword");
		  //获取消息类型，暂时不用
		  String queryType = request.getParameter("queryType");
		  //获取startNum
		  String queryStartNum = request.getParameter("queryStartNum");
		  //获取每页的数量
		  String queryPageSize = request.getParameter("queryPageSize");
		  
			 
	    MFUser user = MFormContext.getUser();

	    StringBuffer filter = new StringBuffer();
	    filter.append("userId='" + user.getUserId() + "' and " + "isReaded = 0 ");
	    String order = " Order By createdDate desc ";

	    int startNum = 0;
  	    int pageSize = 20;
  	    //增加一个对关键字的过滤条件
  	    if ((queryKeyword != null) && (queryKeyword.trim().length() > 0))
  	    {
  		   filter.append("and subjectValue like '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''") + "%' ");
  		   
  	    }
	   
	    if (queryStartNum != null)
	      startNum = Integer.parseInt(queryStartNum);
	    if (queryPageSize != null) {
	      pageSize = Integer.parseInt(queryPageSize);
	    }
	    
	    StringBuffer result = new StringBuffer();
	    result.append("{\"data\":");

	    result.append(this.messageService.queryMobileMessageJson(filter.toString(), order, startNum, pageSize));
	    result.append("}");
	    try {
	      Writer writer = this.response.getWriter();
	      writer.write(result.toString());
	      writer.close();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    return null;
	  }
	  public String queryReaded()
	  {
		  //获取关键字查询
		  String queryKeyword = request.getParameter("queryKeyword");
		  //获取消息类型，暂时不用
		  String queryType = request.getParameter("queryType");
		  //获取startNum
		  String queryStartNum = request.getParameter("queryStartNum");
		  //获取每页的数量
		  String queryPageSize = request.getParameter("queryPageSize");
		  
		  
	   
	    MFUser user = MFormContext.getUser();

	    StringBuffer filter = new StringBuffer();
	    filter.append("userId='" + user.getUserId() + "' and " + "isReaded = 1 ");
	    String order = " Order By createdDate desc ";

	    int startNum = 0;
  	    int pageSize = 20;
  	    //增加一个对关键字的过滤条件
  	    if ((queryKeyword != null) && (queryKeyword.trim().length() > 0))
  	    {
  		   filter.append("and subjectValue like '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''") + "%' ");
  		   
  	    }
	    
	    
	    if (queryStartNum != null)
	      startNum = Integer.parseInt(queryStartNum);
	    if (queryPageSize != null) {
	      pageSize = Integer.parseInt(queryPageSize);
	    }
	    startNum=startNum*pageSize;
	    StringBuffer result = new StringBuffer();
	    result.append("{\"data\":");

	    result.append(this.messageService.queryMobileMessageJson(filter.toString(), order, startNum, pageSize));
	    result.append("}");
	    try {
	      Writer writer = this.response.getWriter();
	      writer.write(result.toString());
	      writer.close();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    return null;
	  }
	
	  public String getUnReadedCount()
	  {
	    String result = null;
	    int unReadedCount = 0;

	    unReadedCount = this.messageService.countUnReady();
	    result = "{\"unReadedCount\":" + unReadedCount + "}";
	    try {
	      Writer writer = this.response.getWriter();
	      writer.write(result);
	      writer.close();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
		return null;
	  }
	  
	  public String infoMessage(){
	    DataService dataService = (DataService)MFormContext.getService("DataService");
	    String messageId = request.getParameter("messageId");
	    DataObject dataObj = messageService.findMessageById(messageId);
	    request.setAttribute("subjectValue",dataObj.getString("subjectValue"));
	    request.setAttribute("contentValue",dataObj.getString("contentValue"));
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    String createdDate = sdf.format(dataObj.getDate("createdDate"));
	    request.setAttribute("createdDate",createdDate);
	    // 消息链接中带有附件时，生成附件下载的HTML和脚本
	    StringBuffer str = new StringBuffer();
	    String urlValue = dataObj.getString("urlValue");
	    if(urlValue!=null&&urlValue.trim().length()>0&&urlValue.indexOf("readMessage=true")>=0){
	      Map<String,String> map =urlSplit(urlValue);
	      String fileId = map.get("fileId");
	      if(fileId!=null&&fileId.trim().length()>0){
	      String hql = "from office.common.filemanage.FileManageBo where mBizId = '"+fileId+"'";
	      
	      List<DataObject> fileList = dataService.queryList(hql,null);
	      if(fileList!=null&&fileList.size()>0){
	      str.append("<div style='width:100%;height:100%;border 1px red solid;'><span style='width:100%;height:100%;'>");
	      for (DataObject file : fileList) {
	  			String uuid = file.getString("uuid");
	  			String fileName = file.getString("fileName");
	  			String fileType = file.getString("fileType");
	  			if (fileName != null && fileName.length() > 0
	  					&& !fileName.contains(".")) {
	  				fileName+=".";
	  				fileName+=fileType;
	  			}
		  			String img = "";
		  			if(fileType!=null&&fileType.length()>0){
		  			fileType = fileType.toLowerCase();
		  			if(fileType.contains("jpg")||fileType.contains("png")||fileType.contains("gif")){
		  				img = request.getContextPath()+"/image/jpg.png";
		  			}else if(fileType.contains("doc")){
		  				img = request.getContextPath()+"/image/doc.png";
		  			}else if(fileType.contains("xls")){
		  				img = request.getContextPath()+"/image/xls.png";
		  			}else if(fileType.contains("html")||fileType.contains("xml")){
		  				img = request.getContextPath()+"/image/html.png";
		  			}else{
		  				img = request.getContextPath()+"/image/file.png";
		  			}
		  			
		  			}
		  			
		  			str.append("<a href=javascript:downLoad('"+uuid+"') style='margin-right:3px;'>");
	  				str.append("<img src='" + img +"' " + "style='background-color:#f0f0f0;'"+"/>"); 
		  			if(fileName!=null){
		  				str.append(fileName);
		  			}else{
		  				str.append(uuid+"."+fileType);
		  			}
	  				str.append("</a>");
	  			}
	      str.append("</span>");
	      str.append("</div>");
	      str.append("<script type='text/javascript'>");
	      MessageFilePathHelper messhp =new MessageFilePathHelper();
	      
	      String downloadUrl = request.getContextPath()+"/uploadFileHelperServlet?";
	      downloadUrl+="entity=office.common.filemanage.FileManageBo";
	      downloadUrl+="&name=fileName";
	      downloadUrl+="&mappingType=fileType";
	      downloadUrl+="&contents=fileContent";
	      downloadUrl+="&id=uuid";
	      downloadUrl+="&type=downLoad";
	      downloadUrl+="&storeType=file";
	      downloadUrl+="&filePath=" + URLEncoder.encode(messhp.getFilePath());
	      str.append("function downLoad(uuid){");
	      str.append("var url =\""+downloadUrl+"&idValue=\"+uuid;");
	      str.append("window.location.href=url;}");
	      str.append("window.onload=function(){");
	      str.append("document.getElementById('attachmentTr').style.display='';");
	      str.append("document.getElementById('attachment2Tr').style.display='';}");
	      str.append("</script>");
	      }
	      }
	      }
	      request.setAttribute("file", str.toString());
	      
	    
	    if(dataObj.getShort("isReaded")!=1){
	      messageService.updateStatus(messageId);
	     }
	    return "infoMessage";
	    }
	   private static String TruncateUrlPage(String strURL){  
		      String strAllParam=null;  
		        String[] arrSplit=null;  
		       
		        strURL=strURL.trim();  
		       
		        arrSplit=strURL.split("[?]");  
		        if(strURL.length()>1){  
		            if(arrSplit.length>1){  
		                    for(int i=1;i<arrSplit.length;i++){  
		                        strAllParam=arrSplit[i];  
		                 }  
		            }  
		        }  
		       
		          return strAllParam;  
		    }   
		  
		    public static Map<String, String> urlSplit(String URL){   
		        Map<String, String> mapRequest = new HashMap<String, String>();  
		       
		         String[] arrSplit=null;  
		       
		        String strUrlParam=TruncateUrlPage(URL);  
		        if(strUrlParam==null){  
		            return mapRequest;  
		        }  
		         //每个键值为一组
		        arrSplit=strUrlParam.split("[&]");  
		        for(String strSplit:arrSplit){  
		        String[] arrSplitEqual=null;              
		                  arrSplitEqual= strSplit.split("[=]");  
		                
		                //解析出键值  
		                if(arrSplitEqual.length>1){  
		                    //正确解析  
		                 mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);  
		                    
		                }else{  
		                  if(!"".equals(arrSplitEqual[0])){  
		                        //只有参数没有值，值记为空串
		                        mapRequest.put(arrSplitEqual[0], "");          
		                 }             
		                }     
		        }    
		        return mapRequest;    
		    }   

	public MessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
	}
}

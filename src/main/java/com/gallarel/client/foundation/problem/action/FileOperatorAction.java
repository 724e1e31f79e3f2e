/*
 * Handles attachment upload, listing, download and deletion for form records over HTTP requests,
 * keeping each attachment's metadata through FileOperatorService and its bytes on disk under
 * filePath. An upload first saves a ProblemFiles record, then copies the temporary upload into a
 * folder named by that record's uuid. A download asks the service for the stored name and tries
 * that uuid folder before the bare upload folder. Listing and deletion answer with single-quoted
 * JSON-like text written straight to the response, with listed values passed through escapeJs. The
 * file, fileFileName and fileContentType fields are filled through their setters before upLoadFile
 * reads them.
 */
package com.gallarel.client.foundation.problem.action;

import com.gallarel.client.common.action.BaseAction;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.client.foundation.problem.service.FileOperatorService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.struts2.ServletActionContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller
@Scope("prototype")
public class FileOperatorAction extends BaseAction
{
    /**
     * 注入service
     */
    @Resource
	private FileOperatorService fileService;
    
    //存贮文件的路径: the folder named by the upload setting (system property matrix.fileUploadPath), else the temporary folder
    private static String filePath = uploadFolder();

    /**
     * Resolves the folder once, when the class loads, and always ends it with a separator so
     * callers can append names directly; for example "/data/files" becomes "/data/files/", and a
     * null or blank setting falls back to the java.io.tmpdir path.
     */
    private static String uploadFolder() {
        String folder = MFormContext.getFormProperties().getFileUploadPath();
        if (folder == null || folder.trim().length() == 0) {
            folder = System.getProperty("java.io.tmpdir");
        }
        return folder.endsWith("/") || folder.endsWith("\\") ? folder : folder + "/";
    }
    
    private File file;
    
    private String fileFileName; // 包含文件扩展名在内的文件名称

    private String fileContentType;// 返回文件内容类型
    /**
     * 上传文件
     * @return String
     */
    public String upLoadFile()
    {
    	//获得页面传输过来的参数
    	String uuid = request.getParameter("uuid");
    	String fileFlag = request.getParameter("fileFlag");
    	//获取项目中demo目录的真实路径
    	String realpath = ServletActionContext.getServletContext().getRealPath("/demo");
    	//只保留文件名部分，去掉客户端传来的目录
    	if(fileFileName!=null)
    	{
    		// Keeps only the bare name, so "C:\docs\report.v2.pdf" becomes "report.v2.pdf" before
    		// it is used in the paths and columns below.
    		fileFileName = FilenameUtils.getName(fileFileName);
    	}
    	//定义文件的类型
    	String type = "";
    	if(fileFileName!=null&&fileFileName.trim().length()>0&&fileFileName.lastIndexOf(".")>=0)
    	{
    		// The type keeps the last dot and everything after it: "report.v2.pdf" gives ".pdf",
    		// and a name with no dot leaves type empty.
    		type = fileFileName.substring(fileFileName.lastIndexOf("."));
    	}
    	if(file!=null)
    	{
    		File savefile = new File(new File(realpath),fileFileName);
    	    if (!savefile.getParentFile().exists())
    	    {  
    	        savefile.getParentFile().mkdirs();   
    	    } 
    	   // The stored name is everything before the last dot, "report.v2" in the example, so
    	   // fileName followed by fileType rebuilds the full name that queryFileNameById later
    	   // returns.
    	   String fileName =	fileFileName.lastIndexOf(".")>=0 ? fileFileName.substring(0, fileFileName.lastIndexOf(".")) : fileFileName;
    	   //DataObject对象
    	   DataObject fileObj = CommonServiceHelper.createDataObject("com.gallarel.client.foundation.problem.model.ProblemFiles");
    	   fileObj.set("fileName",fileName);
    	   // The size is the byte length of the temporary upload, stored as text.
    	   fileObj.set("fileSize", Long.toString(file.length()));
    	   fileObj.set("fileType",type);
    	   fileObj.set("fileFlag",fileFlag);
    	   fileObj.set("formUuid",uuid);
    	//将文件保存到路径中
    	 //实现项目中文件的上传: 文件存在以附件主键命名的子目录中，同名的文件互不覆盖
    		try
    		{
				//调用service方法保存附件
				fileService.saveFile(fileObj);
				// The folder name is the uuid read from fileObj after saveFile returns, so the
				// save must come first; each attachment gets its own folder, for example filePath
				// + uuid + "/report.v2.pdf", and FileUtils.copyFile creates that folder when it is
				// missing.
				File upLoadFile = new File(new File(filePath, fileObj.getString("uuid")),fileFileName);
				FileUtils.copyFile(file, upLoadFile);
			} 
    		catch (IOException e)
			{
				// An IOException from the save step or the copy is only printed, and the request
				// still returns fileUploadSuccess.
				e.printStackTrace();
			}
    	}
       return "fileUploadSuccess";
    }
    /**
     * 加载“添加附件”的对话框
     * @return String
     */
    public String loadAddFile()
    {
    	return "loadAddFile";
    }
    /**
     * 下载文件
     * @return null
     */
    public String fileDownLoad()
    {
    	response.setContentType("text/html;charset=utf-8");
		//文件下载路径
		String filePathAndName = null;
		//获得页面参数
		String uuid = request.getParameter("uuid");
		//根据uuid查询文件名称
		String queryFileName = fileService.queryFileNameById(uuid);
		try
		{
			//定义文件全路径: 附件主键目录下的文件，早先上传的文件直接在存贮路径下
			request.setCharacterEncoding("utf-8");
			// If queryFileNameById returned null, both candidate paths end in "null", so the
			// existence test below fails and the not-found message is sent.
			filePathAndName = filePath + uuid + "/" + queryFileName;
			if(!new File(filePathAndName).exists())
			{
				filePathAndName = filePath + queryFileName;
			}
		} 
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		File obj = new File(filePathAndName);
		if(!obj.exists())
		{
			try
			{
				// A missing file gets a plain message under the text/html content type, and no
				// download starts.
				response.getWriter().print("指定文件不存在！");
				return null;
				
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		int index = filePathAndName.lastIndexOf("/");
		// Takes the part after the last "/", which is the stored file name in either path form,
		// for example "report.v2.pdf".
		String fileName = filePathAndName.substring(index+1);
		
		//下载文件实现
		InputStream inputStream = null;
		OutputStream outputStream = null;
		ByteArrayOutputStream byteArrOutputStream = null;
		try
		{
			//attachment 作为附件下载
			response.setHeader("Content-Disposition","attachment;filename=\"" + new String(fileName.getBytes("utf-8"),"ISO8859_1") + "\";");
			inputStream = new BufferedInputStream(new FileInputStream(filePathAndName));
			byteArrOutputStream = new ByteArrayOutputStream();
			outputStream = new BufferedOutputStream(response.getOutputStream());
			byte[] buffer = new byte[4096];
			int read = 0;
			// The whole file is buffered in memory before any byte is written to the response, so
			// memory use grows with the file size.
			while((read=inputStream.read(buffer))!=-1)
			{
				byteArrOutputStream.write(buffer,0,read);
			}
			outputStream.write(byteArrOutputStream.toByteArray());
			byteArrOutputStream.flush();
			outputStream.flush();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Each stream is closed on its own and any close error is ignored, so one failing
			// close does not skip the others.
			if(byteArrOutputStream!=null)
			{
				try
				{
					byteArrOutputStream.close();
				}
				catch(Exception e)
				{
				}
				byteArrOutputStream = null;
			}
			if(outputStream!=null)
			{
				try
				{
					outputStream.close();
				}
				catch(Exception e)
				{
				}
				outputStream = null;
			}
			if(inputStream!=null)
			{
				try
				{
					inputStream.close();
				}
				catch(Exception e)
				{
				}
				inputStream = null;
			}
		}
		return null;
    }
    /**
     * 删除附件 根据附件ID
     * @return String
     */
    public String deleteFile() {
    	//返回到页面的参数
    	String uuid = request.getParameter("uuid");
		//调用service中的方法
		int num = fileService.deleteFile(uuid);
		//将结果返回到页面中
		PrintWriter out = null;
		try
		{
			out = response.getWriter();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		String result = "{'result':true}";
		// Only a delete count of exactly one reports true; zero rows, or more than one, report
		// false.
		if(num == 1)
		{
			out.write(result);
		}
		else
		{
			result = "{'result':false}";
			out.write(result);
		}
		out.close();
		return null;
	}
    
    //根据formUUID 查询所有附件
    public String findAllFile()
    {
    	//获得页面参数
    	String uuid = request.getParameter("uuid");
    	//附件标识
    	String fileFlag = request.getParameter("fileFlag");
    	//根据uuid和fileFlag查询文件列表
    	List<DataObject> filesList = fileService.findAllFileByIds(uuid,fileFlag);
    	//将结果返回到页面上
    	StringBuilder str = new StringBuilder();
    	str.append("[");
    	//循环集合
    	for(DataObject file : filesList)
    	{
    		// The entry equal to the last list element is written without a trailing comma, so two
    		// files give [{...},{...}] and an empty list gives "[]".
    		if(!file.equals(filesList.get(filesList.size()-1)))
    		{
        		str.append("{'fileName':'"+escapeJs(file.getString("fileName")));
       		    str.append("',");
       		    str.append("'fileType':'"+escapeJs(file.getString("fileType")));
       		    str.append("',");
       		    str.append("'uuid':'"+escapeJs(file.getString("uuid")));
      		    str.append("'},");
    		}
    		else
    		{
           		str.append("{'fileName':'"+escapeJs(file.getString("fileName")));
       		    str.append("',");
       		    str.append("'fileType':'"+escapeJs(file.getString("fileType")));
       		    str.append("',");
       		    str.append("'uuid':'"+escapeJs(file.getString("uuid")));
      		    str.append("'}");
    		}
    	}
    	str.append("]");
		//将结果返回到页面中
		PrintWriter data = null;
		try
		{
		    response.setCharacterEncoding("utf-8");
			data = response.getWriter();
			data.write(str.toString());
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		data.close();
		// The same text is also stored in the request attribute "list" after the writer has been
		// closed.
		request.setAttribute("list", str.toString());
        return null;
    }
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '&': sb.append("\\u0026"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    public File getFile() {
        return file;
    }
    /** 设置File对象，此时该File是一个临时文件 */
    public void setFile(File file) {
        this.file = file;
    }

    public String getFileFileName() {
        return fileFileName;
    }
    /** 设置上传文件的文件名，包含文件扩展名 */
    public void setFileFileName(String fileFileName) {
        this.fileFileName = fileFileName;
    }

    public String getFileContentType() {
        return fileContentType;
    }

    public void setFileContentType(String fileContentType) {
        this.fileContentType = fileContentType;
    }
    
    /**
     * @return fileService
     */
    public FileOperatorService getFileService() {
		return fileService;
	}
    /**
     * @param fileService
     */
	public void setFileService(FileOperatorService fileService) {
		this.fileService = fileService;
	}
}

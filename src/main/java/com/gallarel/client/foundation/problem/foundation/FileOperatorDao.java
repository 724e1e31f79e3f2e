/*
 * Reads and writes ProblemFiles attachment records through the DataService fetched from
 * MFormContext on every call, building HQL as strings with each caller value quoted through
 * escapeLiteral. Records are saved whole, deleted by uuid, listed by form uuid and flag, and a
 * single record's stored file name is rebuilt from its name and type columns.
 */
package com.gallarel.client.foundation.problem.foundation;

import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 文件操作
 */
@Repository
public class FileOperatorDao
{	
	/**
	 * @fun 保存文件信息
	 * @param fileObj
	 */
	public void saveFileObject(DataObject fileObj)
	 {
		//调用 dataservice save方法
    	DataService dataService = (DataService) MFormContext.getService("DataService");
	    dataService.save(fileObj);
	 }
    
     /**
      * @fun  删除文件 根据文件ID
      * @param uuid
      * @return int
      */
     public int deleteFileById(String uuid)
     {
    	 //调用 dataservice 执行删除方法
    	 DataService dataService = (DataService) MFormContext.getService("DataService");
    	 String hql = "delete from com.gallarel.client.foundation.problem.model.ProblemFiles where uuid = '"+escapeLiteral(uuid)+"'";
    	 //定义删除条数
    	 int deleteNum = dataService.executeDelete(hql, null);
    	 // Returns the row count executeDelete reports, unchanged.
    	 return deleteNum;
     }
     
     /**
      * @fun 根据formUuid和fileFlag查询文件数据
      * @param formUuid
      * @param fileFlag
      * @return List<DataObject>
      */
	public List<DataObject> queryFilesByIds(String formUuid, String fileFlag)
	 {
		//调用 dataservice 执行查询方法
    	DataService dataService = (DataService) MFormContext.getService("DataService");
	    StringBuilder hql = new StringBuilder();
		// "where 1=1" lets each optional filter begin with " and"; when both formUuid and fileFlag
		// are null or blank, every ProblemFiles row is returned.
		hql.append("from com.gallarel.client.foundation.problem.model.ProblemFiles where 1=1");
		if (formUuid != null && formUuid.trim().length() > 0)
		{
			hql.append(" and formUuid = '");
		    hql.append(escapeLiteral(formUuid));
		    hql.append("'");
		}
		if (fileFlag != null && fileFlag.trim().length() > 0)
		{
			hql.append(" and fileFlag = '");
		    hql.append(escapeLiteral(fileFlag));
		    hql.append("'");
		}
	    List<DataObject> filesList = dataService.queryList(hql.toString(), null);
		return filesList;
	 }

    /**
     * @fun 根据ID查询文件名称
     * @param uuid
     * @return String
     */
    public  String queryFileNameById(String uuid)
    {
    	//根据ID查询文件的语句
    	String sql ="from com.gallarel.client.foundation.problem.model.ProblemFiles where uuid = '"+escapeLiteral(uuid)+"'";
    	//调用dataservice中的方法
    	DataService dataService = (DataService) MFormContext.getService("DataService");
       //根据sql语句得到一个DataObject对象
    	DataObject fileObj = (DataObject) dataService.queryObject(sql, null);
    	// A uuid with no matching row yields null rather than a name.
    	if (fileObj == null)
    	{
    		return null;
    	}
    	//拼接文件名称和文件类型
         String fileName = fileObj.getString("fileName")+fileObj.getString("fileType");
    	return fileName;
    }

    /**
     * 转义HQL字符串常量中的单引号
     * @param value
     * @return String
     */
    private static String escapeLiteral(String value)
    {
    	// Doubles backslashes and single quotes so the value stays inside its quoted HQL literal;
    	// "O'Neil" becomes "O''Neil", and null stays null.
    	return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}

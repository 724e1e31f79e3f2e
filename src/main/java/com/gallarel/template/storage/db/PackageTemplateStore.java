/*
 * Declares storage operations for workflow package templates: uploading a package with its
 * definition text, fetching one by id or by name, and listing package names. Each call takes a
 * JDBC Connection from the caller and reports failures as WFTmplException.
 */
package com.gallarel.template.storage.db;

import com.gallarel.template.object.WFTmplException;
import com.gallarel.template.object.WorkflowPackage;

import java.sql.Connection;
import java.util.List;

/**保存流程模板到数据库<BR>
 * 
 */
public interface PackageTemplateStore
{
	public String uploadTemplate(boolean isUpdate, WorkflowPackage aPackage,
			String definition, Connection cn_param) throws WFTmplException;
	
	public String uploadTemplate(WorkflowPackage aPackage, String definition,
			Connection cn_param) throws WFTmplException;
	
	public WorkflowPackage DownloadTemplate(String packageId, Connection cn_param) throws WFTmplException;
	
	public WorkflowPackage DownloadTemplateByName(String packageName, Connection cn_param) 
		throws WFTmplException;
	
	public List getPackageNames(Connection cn_param) throws WFTmplException;
}

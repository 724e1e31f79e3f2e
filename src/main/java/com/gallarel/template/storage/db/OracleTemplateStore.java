package com.gallarel.template.storage.db;

/**保存流程模板到oracle数据库<BR>
 * 
 */
public class OracleTemplateStore extends AbstractTemplateStore implements PackageTemplateStore {

}

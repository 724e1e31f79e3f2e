package com.gallarel.template.storage.db;

/**保存流程模板到sqlserver数据库<BR>
 * 
 */
public class SQLServerTemplateStore extends AbstractTemplateStore implements PackageTemplateStore {

}

/*
 * Hands out one shared PackageTemplateStore, created lazily on the first call by loading a fixed
 * class name through reflection.
 */
package com.gallarel.template.storage.db;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据持久化工厂.<BR>
 * 
 */
public class StoreFactory
{
	  private static final Log log = LogFactory.getLog("MatrixSQL");

	  
    private static PackageTemplateStore store;
    public static PackageTemplateStore getTemplateStore()
    {
        // If creation fails, the error is logged and null is returned; because store stays null,
        // the next call tries again.
        if (store == null)
        {
            String clazz = "com.gallarel.template.storage.db.OracleTemplateStore";
            try
            {
  	          log.info("Initializing TemplateStore: " + clazz);
              store = (PackageTemplateStore)Class.forName(clazz).newInstance();
            }
            catch (Exception e) {
  	          log.error("Failed to initialize TemplateStore (" + clazz + ") ", e);
            }
        }

        return store;
    }
}

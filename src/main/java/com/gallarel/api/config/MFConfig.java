/*
 * Configuration source for the runtime. It supplies the run mode and database type, data-source
 * and JNDI settings, where organization data lives (mapping, users, roles and groups files, or a
 * store type), login settings, JMS factory and queue names, audit and monitoring intervals, and
 * role and department tree settings.
 */
package com.gallarel.api.config;

public interface MFConfig {
   /**
    * Run mode, database type and organization store type come back as the fixed instances of their
    * classes, so callers can compare them with ==.
    */
   public RunModeType getRunModeType();
   
   public RDBMSType getRDBMSType();

   public String getDSNaming();
   public String getOGDSNaming();

   public String getContextFactory();
   public String getJNDIUrl();

   public String getOrgMappingFile();
   public String getUsersFile();
   public String getRolesFile();
   public String getGroupsFile();
   public OrganizationStoreType getOrganizationStoreType();
   public boolean isExternal();
   public long getSessionExpiredTime();
   public boolean isCluster();
   public String getLoginModule();
   public String getLoginConfigFile();
   
   public String getJmsConnectionFactory();
   public String getAutoActQueue();
   public String getRouteActQueue();
   public String getTransitionQueue();
   public String getCleanUpQueue();
   public boolean isEnableAuditTrail();
   public long getSessionMonitorTime();
   
   public int getMonitorInstanceTime();
   public int getRemainInstanceDay();
   public int getMonitorTemplateDay();
   public String getRoleRootValue();
   public String getDepRootValue();
   public boolean getRoleIsTreeFlag();
   public String getRoleIdColName();
   public String getRoleNameColName();
   public String getSystemUser();
}

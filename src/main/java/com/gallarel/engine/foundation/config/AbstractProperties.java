/*
 * Loads the engine's settings from the classpath resource matrix_config.xml and exposes them
 * through getters. init opens the resource with the thread's context class loader and has
 * ConfigFileHandler and XMLHelper parse it into a map of section name to Properties. It then
 * copies each recognized section/key pair into a field, and where a key is absent the field keeps
 * its initializer as the default. The getters only reflect the file after init has run, and the
 * organization getters need the OrganizationTable that init builds at its end. Several values,
 * such as the JNDI settings and the JMS queue names, are never read from the file and always keep
 * their initializers.
 */
package com.gallarel.engine.foundation.config;

import com.gallarel.api.config.AppServerType;
import com.gallarel.api.config.OrganizationStoreType;
import com.gallarel.api.config.RDBMSType;
import com.gallarel.api.config.RunModeType;
import com.gallarel.engine.service.async.DrivenType;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds one set of engine settings as instance fields; each field's initializer is the value used
 * when init finds no matching key, and the getters read those fields directly, so before init runs
 * they report only the defaults.
 */
public abstract class AbstractProperties {

    /**
     * Stays null until init reaches its final part, so getOrganizationTable returns null before
     * then, and getDepRootValue, getRoleRootValue, getRoleIsTreeFlag, getRoleIdColName and
     * getRoleNameColName throw NullPointerException if called earlier or after a failed init.
     */
    private OrganizationTable organizationTable = null;
    private ResourceTable resourceTable = null;

    /**
     * Passed through OrganizationStoreType.stringToMode both by getOrganizationStoreType and
     * inside init, where the result decides whether the USERS_FILE, ROLES_FILE and GROUPS_FILE
     * keys are read at all.
     */
    private String STORAGE_TYPE = "FILE";
    /**
     * Has no default; getOrganizationStoreImpl returns null unless the ORGANIZATION section sets
     * STORAGE_IMPL.
     */
    private String STORAGE_IMPL = null;

    //for org config file
    private String APPSERVER = "WebLogic";
    /**
     * The three role names below can be replaced by the SYSTEM section's ADMIN_ROLE,
     * SUB_ADMIN_ROLE and DESIGNER_ROLE keys; SYSTEM_USER has no key and always keeps its
     * initializer.
     */
    private String SYSTEM_ADMIN = "SysAdmin";
    private String SUB_ADMIN = "SubAdmin";
    private String SYSTEM_DESIGNER = "designer";
    private String SYSTEM_USER = "admin";

    /**
     * Set from the ORGANIZATION section's JDBC_DS_NAMING key, which is separate from the JDBC
     * section's key of the same name, so the two data source names can differ.
     */
    private String ORGANIZATION_DS_NAMING = "workflowDS";

    /**
     * for driver type
     */
    private String drivenTypeStr = "Synchronize";
    /**
     * Unlike the other settings, init overwrites this one even when the MODE section or its TYPE
     * key is absent, in which case it becomes null instead of keeping PRODUCT.
     */
    private String RUN_MODE = "PRODUCT"; //查看运行模式PRODUCT ,SIMULATE

    /**
     *  For the substitution
     */
    private boolean isSubstituteEnable = true;

    /**
     * init hands MODEL_ORG_MAPPING_FILE to OrganizationTable when IS_EXTERNAL is true and
     * ORG_MAPPING_FILE otherwise; neither file name is read from the configuration.
     */
    private String ORG_MAPPING_FILE = "org_mapping.xml";
    private String MODEL_ORG_MAPPING_FILE = "model_org_mapping.xml";
    /**
     * These three file names are replaced from the ORGANIZATION section only when the storage type
     * resolves to the file type.
     */
    private String USERS_FILE = "EvalUsers.csv";
    private String ROLES_FILE = "EvalTitles.properties";
    private String GROUPS_FILE = "EvalGroups.properties";

    private String LOGIN_MODULE = "RDBMS";
    private boolean IS_EXTERNAL = false;  //使用外部组织机构权限控制库,为true时需要 MODEL_ORG_MAPPING_FILE配置对应的映射文件
    private String LOGIN_CONFIG_FILE = "login.config";
    /**
     * Class names are kept as plain strings; this class never loads them and only returns the
     * configured name to its callers.
     */
    private String PASSWORD_CRYPTO_IMPL = "com.gallarel.engine.foundation.domain.CryptoBase64Impl";

    /**
     * No configuration key sets this, so getExternalSecurityImpl always returns the initializer.
     */
    private String SECURITY_IMPL = "com.gallarel.engine.test.TestExternalSecurityImpl";

    /**
     * for JDBC section
     */
    private RDBMSType JDBC_RDBMS_TYPE = RDBMSType.valueToType(RDBMSType.ORACLE_TYPE);
    private String JDBC_DS_NAMING = "workflowDS";

    /**
     for JNDI section(通过JNDI获取连接时的参数配置)
     **/
    private String JNDI_CONTEXT_FACTORY = "weblogic.jndi.WLInitialContextFactory";
    /**
     * The JNDI settings are never read from the file; getContextFactory, getJNDIUrl and
     * getJNDIUrlPkgs return these initializers.
     */
    private String JNDI_URL = "t3://localhost:7001";
    private String JNDI_URL_PKGS = "com.tongweb.naming.interfaces";


    /**
     * For JMS section
     */
    private String JMS_JNDI_CONTEXT_FACTORY = "weblogic.jndi.WLInitialContextFactory";
    private String JMS_JNDI_URL = "t3://localhost:7001";

    /**
     * for SESSION section
     * mode production/test
     */
    private boolean MODE_PRODUCTION = false;

    /**
     * strategy config
     */
    private boolean USE_ENTITYBEAN = false;

    /**
     * Both SESSION values are parsed with new Long, which does not trim, so a value such as "
     * 60000" makes init fail with NumberFormatException.
     */
    private long SESSION_EXPIRY_TIME = 60000;
    private long SESSION_MONITOR_TIME = 5;

    /**
     * for CLEANUP section
     */
    private int MONITOR_INSTANCE_TIME = 5;
    /**
     * These keep their initializer values unless the CLEANUP section supplies them; a non-numeric
     * value aborts init.
     */
    private int REMAIN_INSTANCE_DAY = 30;
    private int MONITOR_TEMPLATE_DAY = 30;
    /**
     * init can only switch this on. Any IS_CLEANUP_HISTORY_TMPL value other than TRUE, in any
     * letter case, leaves it false.
     */
    private boolean IS_CLEANUP_HISTORY_TMPL = false;

    /**
     * for mode 2 cluster
     */
    private boolean USE_CLUSTERING_APPSERVER = false;

    /**
     * for AUDIT section
     */
    private boolean ENABLE_AUDIT_TRAIL = true;
    private boolean KEEP_RELE_WIS = false;
    /**
     * Read from IS_ADD_SEQUENCE/ENABLE; only a TRUE value turns it on, and nothing in init turns
     * it back off.
     */
    private boolean isAddSequenceItem = false;
    private boolean MOVETOHISTORY_ENABLE = true;

    /**
     * for EVENT service
     */
    private int eventThreadCount = 1;
    /**
     * Can be changed after init through setEventEnableFlag, so isEventEnable reports the latest
     * call rather than the file.
     */
    private boolean isEventEnable = false;
    /**
     * Stays null unless EVENT_NODE_NAME holds at least one non-blank character; the stored value
     * is not trimmed.
     */
    private String eventNodeName;

    /**
     * for ID cache section
     */
    private int refreshHours = 24;

    /**
     * for EMAIL section
     */
    private String defaultUser = "Matrix Flow";
    /**
     * The EMAIL fields are replaced by any key that is present, even an empty one. The exception
     * is smtpPort, which keeps its constant unless SMTP_PORT is non-blank.
     */
    private String defaultMail = "";
    private String smtpHost = "";
    private int smtpPort = com.gallarel.engine.foundation.channel.Constant.MAIL_PORT;
    private boolean smtpAuth = false;
    private String smtpUser = "";
    private String smtpPassword = "";

    /**
     * for SMS section
     */
    private String smsVendorImpl = "com.gallarel.engine.foundation.channel.sms.SMSClient";

    /**
     * for RTX section
     */
    private String rtxVendorImpl = "com.gallarel.engine.foundation.channel.rtx.RTXClient";

    /**
     * for MESSAGE section
     */
    private String msgVendorImpl = "com.gallarel.engine.foundation.channel.client.MessageSenderClient";

    /**
     * for JMS
     */
    private int jmsRepeatCount = 20;

    /**
     * For Thread pool
     */
    private int threadPoolSize = 10;

    /**
     * for monitor
     */
    private int monitorRequestTime = 500;

    /**
     * for monitor
     */
    private int monitorHisRequestTime = 500;

    /**
     * for JMS connection factory and queues
     */
    private String jmsConnectionFactory = "XAConnectionFactory";
    /**
     * No configuration keys exist for the queue names; their getters return these initializers.
     */
    private String autoActQueue = "matrixflow.jms.AutoActProcessor";
    private String routeActQueue = "matrixflow.jms.RouteActProcessor";
    private String transitionQueue = "matrixflow.jms.TransitionQueue";
    private String cleanupQueue = "matrixflow.jms.CleanUpQueue";

    /**
     * config file
     */
    private static final String CONFIG_FILE = "matrix_config.xml";

    /**
     * JDBC_SCHEMA and ORG_SCHEMA default to null; getSchema and getOrgSchema turn null into an
     * empty string and trim anything else.
     */
    private String JDBC_SCHEMA;

    private String ORG_SCHEMA;

    /**
     * No key sets this, so getSequenceType always returns the initializer.
     */
    private String SEQUENCE_TYPE = "ByDB";

    public AbstractProperties() {
    }

    /**
     * Not read from the file; it starts true and changes only through setLocalTX.
     */
    private boolean isLocalTX = true;

    /**
     * Reads the sections in a fixed order and stops at the first failure, so sections already
     * handled stay applied and the rest keep their defaults. A second call re-reads the file.
     * Flags that a key can only switch one way, such as isSubstituteEnable, isAddSequenceItem or
     * IS_CLEANUP_HISTORY_TMPL, keep what the previous run set.
     */
    public void init() throws Exception {
        try {
            log.debug("init matrix flow configuration file....");
            // load returns null instead of throwing when the resource is missing or cannot be
            // opened, so the null check below is what turns that case into an exception.
            InputStream _inputStream = this.load();
            if (_inputStream == null) {
                log.debug("can not find the config file:" + CONFIG_FILE + ", please check it!");
                throw new Exception("can not find the config file:" + CONFIG_FILE + ", please check it!");
            } else {
                // getProperty treats the resulting map as section name to Properties and casts
                // each value accordingly.
                ConfigFileHandler handler = new ConfigFileHandler();
                XMLHelper.parse(handler, _inputStream);
                HashMap h = handler.getConfigFile();

                //for SESSION
                String appServer = this.getProperty(h, "APPSERVER", "APPSERVER");
                // Each optional key follows the same pattern: a null from getProperty, meaning the
                // section or the key is missing, keeps the field's initializer.
                if (appServer != null) {
                    this.APPSERVER = appServer;
                }

                String isCluster = this.getProperty(h, "APPSERVER", "IS_CLUSTERED");
                if (isCluster != null) {
                    // Trimmed before comparison, so " true " enables clustering; every other
                    // value, including "yes", disables it.
                    this.USE_CLUSTERING_APPSERVER = isCluster.trim().equalsIgnoreCase("TRUE") ? true : false;
                }

                log.debug("init section SESSION");
                log.debug("the value of APPSERVER is:" + this.APPSERVER);
                log.debug("the value of IS_CLUSTERED is:" + this.USE_CLUSTERING_APPSERVER);

                // Stored as a string; getRunModeType converts it on each call rather than here.
                this.RUN_MODE =  this.getProperty(h, "MODE", "TYPE");
                log.debug("init section MODE");
                log.debug("the value of TYPE is:" + this.RUN_MODE);

                String substitute = this.getProperty(h, "IS_SUBSTITUTE", "ENABLE");
                log.debug("init section IS_SUBSTITUTE");

                // Only an explicit FALSE, in any case, disables substitution; a missing key or any
                // other value leaves the default true.
                if ("FALSE".equalsIgnoreCase(substitute)) {
                    this.isSubstituteEnable = false;
                }
                log.debug("the value of IS_SUBSTITUTE is:" + this.isSubstituteEnable);

                substitute = this.getProperty(h, "IS_ADD_SEQUENCE", "ENABLE");
                log.debug("init section IS_ADD_SEQUENCE");

                // The same local is reused for a second key. Here only TRUE enables the flag, so
                // the default false stays for anything else.
                if ("TRUE".equalsIgnoreCase(substitute)) {
                    this.isAddSequenceItem = true;
                }
                log.debug("the value of IS_ADD_SEQUENCE is:" + this.isAddSequenceItem);
             
                // for JDBC section
                String rdbmsType = this.getProperty(h, "JDBC", "JDBC_RDBMS_TYPE");
                if (rdbmsType != null) {
                    // Only this setting is converted to its enum during init; the app server, run
                    // mode and storage type stay strings and are converted on each getter call.
                    this.JDBC_RDBMS_TYPE = RDBMSType.stringToMode(rdbmsType);
                }

                String dsNaming = this.getProperty(h, "JDBC", "JDBC_DS_NAMING");
                if (dsNaming != null) {
                    this.JDBC_DS_NAMING = dsNaming;
                }

                String schema = this.getProperty(h, "JDBC", "JDBC_SCHEMA");
                if (schema != null) {
                    this.JDBC_SCHEMA = schema;
                }

                log.debug("init section JDBC");
                log.debug("the value of JDBC_SCHEMA is:" + this.JDBC_SCHEMA);
                log.debug("the value of JDBC_RDBMS_TYPE is:" + this.JDBC_RDBMS_TYPE);
                log.debug("the value of JDBC_DS_NAMING is:" + this.JDBC_DS_NAMING);


                // for AUDIT section
                String isAuditEnable = this.getProperty(h, "AUDIT", "AUDIT_ENABLE");
                if (isAuditEnable != null) {
                    // Compared without trimming, so " TRUE" with a leading space yields false,
                    // unlike the trimmed checks for IS_CLUSTERED, IS_EXTERNAL and SMTP_AUTH.
                    this.ENABLE_AUDIT_TRAIL = "TRUE".equalsIgnoreCase(isAuditEnable);
                }

                String isKeepReleWIs = this.getProperty(h, "AUDIT", "KEEP_RELEVANT_WORKITEMS");
                if (isKeepReleWIs != null) {
                    this.KEEP_RELE_WIS = "TRUE".equalsIgnoreCase(isKeepReleWIs);
                }

                String isMoveToHistoryStr = this.getProperty(h, "AUDIT", "MOVETOHISTORY_ENABLE");
                if (isMoveToHistoryStr != null) {
                    // A present value that is not TRUE turns this default-true flag off, e.g.
                    // MOVETOHISTORY_ENABLE=no gives false.
                    this.MOVETOHISTORY_ENABLE = "TRUE".equalsIgnoreCase(isMoveToHistoryStr);
                }
                log.debug("init section AUDIT");
                log.debug("the value of AUDIT_ENABLE is:" + this.ENABLE_AUDIT_TRAIL);
                log.debug("the value of KEEP_RELEVANT_WORKITEMS is:" + this.KEEP_RELE_WIS);
                log.debug("the value of MOVETOHISTORY_ENABLE is:" + this.MOVETOHISTORY_ENABLE);

                //for SESSION
                String sessionExpireTime = this.getProperty(h, "SESSION", "SESSION_EXPIRY_TIME");
                if (sessionExpireTime != null) {
                    // Example: SESSION_EXPIRY_TIME=120000 gives 120000, while "2m" throws
                    // NumberFormatException, which the catch below logs and rethrows.
                    this.SESSION_EXPIRY_TIME = new Long(sessionExpireTime).longValue();
                }

                String sessionMonitorTime = this.getProperty(h, "SESSION", "SESSION_MONITOR_TIME");
                if (sessionMonitorTime != null) {
                    this.SESSION_MONITOR_TIME = new Long(sessionMonitorTime).longValue();
                }
                log.debug("init section SESSION");
                log.debug("the value of SESSION_EXPIRY_TIME is:" + this.SESSION_EXPIRY_TIME);
                log.debug("the value of SESSION_MONITOR_TIME is:" + this.SESSION_MONITOR_TIME);


                //for CLEANUP
                String monitorInstanceTime = this.getProperty(h, "CLEANUP", "MONITOR_INSTANCE_TIME");
                if (monitorInstanceTime != null) {
                    // new Integer accepts only an optional sign and decimal digits; a value past
                    // the int range, such as 3000000000, also throws.
                    this.MONITOR_INSTANCE_TIME = new Integer(monitorInstanceTime).intValue();
                }

                String remainInstanceTime = this.getProperty(h, "CLEANUP", "REMAIN_INSTANCE_DAY");
                if (remainInstanceTime != null) {
                    this.REMAIN_INSTANCE_DAY = new Integer(remainInstanceTime).intValue();
                }

                String isCleanUpHistoryTmple = this.getProperty(h, "CLEANUP", "IS_CLEANUP_HISTORY_TMPL");
                if (isCleanUpHistoryTmple != null && "TRUE".equalsIgnoreCase(isCleanUpHistoryTmple)) {
                    this.IS_CLEANUP_HISTORY_TMPL = true;
                }

                String monitorTemplateTime = this.getProperty(h, "CLEANUP", "MONITOR_TEMPLATE_DAY");
                if (monitorTemplateTime != null) {
                    this.MONITOR_TEMPLATE_DAY = new Integer(monitorTemplateTime).intValue();
                }
                log.debug("init section CLEANUP");
                log.debug("the value of MONITOR_INSTANCE_TIME is:" + this.MONITOR_INSTANCE_TIME);
                log.debug("the value of REMAIN_INSTANCE_DAY is:" + this.REMAIN_INSTANCE_DAY);
                log.debug("the value of MONITOR_TEMPLATE_DAY is:" + this.MONITOR_TEMPLATE_DAY);

                //for Organization
                String ogdsNaming = this.getProperty(h, "ORGANIZATION", "JDBC_DS_NAMING");
                if (ogdsNaming != null) {
                    this.ORGANIZATION_DS_NAMING = ogdsNaming;
                }

                String organizationImpl = this.getProperty(h, "ORGANIZATION", "STORAGE_IMPL");
                if (organizationImpl != null) {
                    this.STORAGE_IMPL = organizationImpl;
                }

                String organizationType = this.getProperty(h, "ORGANIZATION", "STORAGE_TYPE");
                if (organizationType != null) {
                    this.STORAGE_TYPE = organizationType;
                }

                String isExternal = this.getProperty(h, "ORGANIZATION", "IS_EXTERNAL");
                if (isExternal != null) {
                    // IS_EXTERNAL is set here, before the OrganizationTable is built near the end
                    // of init, because it selects which mapping file that table is given.
                    this.IS_EXTERNAL = isExternal.trim().equalsIgnoreCase("TRUE") ? true : false;
                }

                String orgSchema = this.getProperty(h, "ORGANIZATION", "ORG_SCHEMA");
                if (orgSchema != null) {
                    this.ORG_SCHEMA = orgSchema;
                }

                //for AUTHENTICATION
                String loginModule = this.getProperty(h, "AUTHENTICATION", "LOGIN_MODULE");
                if (loginModule != null) {
                    this.LOGIN_MODULE = loginModule;
                }

                String loginConfigFile = this.getProperty(h, "AUTHENTICATION", "LOGIN_CONFIG_FILE");
                if (loginConfigFile != null) {
                    this.LOGIN_CONFIG_FILE = loginConfigFile;
                }

                String crypToImpl = this.getProperty(h, "AUTHENTICATION", "PASSWORD_CRYPTO_IMPL");
                if (crypToImpl != null) {
                    this.PASSWORD_CRYPTO_IMPL = crypToImpl;
                }

                log.debug("init section AUTHENTICATION");
                log.debug("the value of LOGIN_MODULE is:" + this.LOGIN_MODULE);
                log.debug("the value of IS_EXTERNAL is:" + this.IS_EXTERNAL);
                log.debug("the value of LOGIN_CONFIG_FILE is:" + this.LOGIN_CONFIG_FILE);
                log.debug("the value of PASSWORD_CRYPTO_IMPL is:" + this.PASSWORD_CRYPTO_IMPL);
                log.debug("the value of ORG_SCHEMA is:" + this.ORG_SCHEMA);

                //for SYSTEM
                String systemAdmin = this.getProperty(h, "SYSTEM", "ADMIN_ROLE");
                if (systemAdmin != null) {
                    this.SYSTEM_ADMIN = systemAdmin;
                }

                String subAdmin = this.getProperty(h, "SYSTEM", "SUB_ADMIN_ROLE");
                if (subAdmin != null) {
                    this.SUB_ADMIN = subAdmin;
                }

                String systemDesigner = this.getProperty(h, "SYSTEM", "DESIGNER_ROLE");
                if (systemDesigner != null) {
                    this.SYSTEM_DESIGNER = systemDesigner;
                }

                //for EVENT
                String eventThreadCountStr = this.getProperty(h, "EVENT", "THREAD_POOL_SIZE");
                if (eventThreadCountStr != null) {
                    // Parsed without trimming, like the THREAD_POOL numbers; zero or negative
                    // values are stored as given, since nothing checks the range.
                    this.eventThreadCount = Integer.parseInt(eventThreadCountStr);
                }

                String isEventEnableStr = this.getProperty(h, "EVENT", "IS_ENABLE");
                if (isEventEnableStr != null) {
                    this.isEventEnable = isEventEnableStr.trim().equalsIgnoreCase("TRUE") ? true : false;
                }

                String eventNodeNameStr = this.getProperty(h, "EVENT", "EVENT_NODE_NAME");
                // A blank value such as "  " is ignored, so eventNodeName keeps null instead of
                // becoming whitespace.
                if (eventNodeNameStr != null && eventNodeNameStr.trim().length() > 0) {
                    this.eventNodeName = eventNodeNameStr;
                }

                log.debug("init section EVENT");
                log.debug("the value of IS_ENABLE is:" + this.isEventEnable);
                log.debug("the value of THREAD_POOL_SIZE is:" + this.eventThreadCount);
                log.debug("the value of EVENT_NODE_NAME is:" + this.eventNodeName);


                //for EMAIL
                String defaultUser = this.getProperty(h, "EMAIL", "DEFAULT_NAME");
                if (defaultUser != null) {
                    this.defaultUser = defaultUser;
                }

                String defaultMail = this.getProperty(h, "EMAIL", "DEFAULT_EMAIL");
                if (defaultMail != null) {
                    this.defaultMail = defaultMail;
                }

                String smtpHost = this.getProperty(h, "EMAIL", "SMTP_HOST");
                if (smtpHost != null) {
                    this.smtpHost = smtpHost;
                }

                String smtpPortStr = this.getProperty(h, "EMAIL", "SMTP_PORT");
                if (smtpPortStr != null && smtpPortStr.trim().length() > 0) {
                    // Trimmed and skipped when blank: SMTP_PORT=" 25 " gives 25, and an empty
                    // SMTP_PORT keeps the default constant.
                    this.smtpPort = Integer.parseInt(smtpPortStr.trim());
                }

                String smtpAuthStr = this.getProperty(h, "EMAIL", "SMTP_AUTH");
                if (smtpAuthStr != null) {
                    this.smtpAuth = smtpAuthStr.trim().equalsIgnoreCase("TRUE") ? true : false;
                }

                String smtpUser = this.getProperty(h, "EMAIL", "AUTH_USER");
                if (smtpUser != null) {
                    this.smtpUser = smtpUser;
                }

                String smtpPassword = this.getProperty(h, "EMAIL", "AUTH_PASSWORD");
                if (smtpPassword != null) {
                    this.smtpPassword = smtpPassword;
                }
                String isSmtpDebugStr = this.getProperty(h, "EMAIL", "SMTP_DEBUG");
                // end for EMAIL

                log.debug("init section EMAIL");
                // These log lines print the local values, not the fields, so a key absent from the
                // file shows as null even though the field still holds its default; the SMS, RTX
                // and MESSAGE lines below behave the same way.
                log.debug("the value of DEFAULT_NAME is:" + defaultUser);
                log.debug("the value of DEFAULT_EMAIL is:" + defaultMail);
                log.debug("the value of SMTP_HOST is:" + smtpHost);
                log.debug("the value of SMTP_AUTH is:" + smtpAuthStr);
                log.debug("the value of AUTH_USER is:" + smtpUser);
                // the password itself is never written to the log
                log.debug("the value of AUTH_PASSWORD is:" + (smtpPassword != null ? "******" : null));
                log.debug("the value of SMTP_DEBUG is:" + isSmtpDebugStr);

                //for SMS
                String smsVendorImpl = this.getProperty(h, "SMS", "SMS_VENDOR_IMPL");
                if (smsVendorImpl != null) {
                    this.smsVendorImpl = smsVendorImpl;
                }
                log.debug("init section SMS");
                log.debug("the value of SMS_VENDOR_IMPL is:" + smsVendorImpl);
                // end for SMS

              //for RTX
                String rtxVendorImpl = this.getProperty(h, "RTX", "RTX_VENDOR_IMPL");
                if (rtxVendorImpl != null) {
                    this.rtxVendorImpl = rtxVendorImpl;
                }
                log.debug("init section RTX");
                log.debug("the value of RTX_VENDOR_IMPL is:" + rtxVendorImpl);
                // end for RTX
                
                //for MESSAGE
                String msgVendorImpl = this.getProperty(h, "MESSAGE", "MESSAGE_VENDOR_IMPL");
                if (msgVendorImpl != null) {
                    this.msgVendorImpl = msgVendorImpl;
                }
                log.debug("init section MESSAGE");
                log.debug("the value of MESSAGE_VENDOR_IMPL is:" + msgVendorImpl);
                // end for MESSAGE

                //for THREAD POOL
                String poolSizeStr = this.getProperty(h, "THREAD_POOL", "POOL_SIZE");
                if (poolSizeStr != null) {
                    threadPoolSize = Integer.parseInt(poolSizeStr);
                }

                String monitorRequestTimeStr = this.getProperty(h, "THREAD_POOL", "MONITOR_REQUEST_TIME");
                if(monitorRequestTimeStr != null){
                    this.monitorRequestTime = Integer.parseInt(monitorRequestTimeStr);
                }

                // Read from the key MONITOR_HISTORY_REQUEST, whose name differs from the field's;
                // only this THREAD_POOL value is logged, and as the raw string.
                String monitorHisRequestTimeStr = this.getProperty(h, "THREAD_POOL", "MONITOR_HISTORY_REQUEST");
                if(monitorHisRequestTimeStr != null){
                    this.monitorHisRequestTime = Integer.parseInt(monitorHisRequestTimeStr);
                }
                log.debug("init section THREAD_POOL");
                log.debug("the value of MONITOR_HISTORY_REQUEST is:" + monitorHisRequestTimeStr);
                // end for THREAD POOL



                log.debug("init matrix flow configuration file successfully");

                // Runs only after every section above has parsed, so an earlier failure leaves
                // organizationTable null.
                if (this.isExternal()) {
                    this.organizationTable = new OrganizationTable(MODEL_ORG_MAPPING_FILE);
                } else {
                    this.organizationTable = new OrganizationTable(ORG_MAPPING_FILE);
                }

                //init organization file (store type value 1)
                if (OrganizationStoreType.stringToMode(this.STORAGE_TYPE).getValue() == OrganizationStoreType._FILE_TYPE) {
                    //for Organization
                    String usersFile = this.getProperty(h, "ORGANIZATION", "USERS_FILE");
                    // Reached only when STORAGE_TYPE resolves to the file type. For other store
                    // types these three keys are ignored even when present, and the getters return
                    // the initializer names.
                    if (usersFile != null) {
                        this.USERS_FILE = usersFile;
                    }

                    String rolesFile = this.getProperty(h, "ORGANIZATION", "ROLES_FILE");
                    if (rolesFile != null) {
                        this.ROLES_FILE = rolesFile;
                    }

                    String groupsFile = this.getProperty(h, "ORGANIZATION", "GROUPS_FILE");
                    if (groupsFile != null) {
                        this.GROUPS_FILE = groupsFile;
                    }
                }

                log.debug("init section ORGANIZATION");
                log.debug("the value of JDBC_DS_NAMING is:" + this.ORGANIZATION_DS_NAMING);
                log.debug("the value of STORAGE_IMPL is:" + this.STORAGE_IMPL);
                log.debug("the value of STORAGE_TYPE is:" + this.STORAGE_TYPE);
            }
        } catch (Exception ee) {
            // Every failure in init ends up here. That includes the not-found exception thrown
            // above and a NumberFormatException from any numeric key. It is logged and rethrown,
            // so the remaining sections are skipped and init does not return normally.
            log.error(("init matrix flow configuration file error:" + ee.getMessage()));
            // printStackTrace writes to standard error in addition to the log entry above.
            ee.printStackTrace();
            // Rethrowing the caught object keeps its original type, e.g. NumberFormatException,
            // for whoever called init.
            throw ee;
        }
    }

    /**
     * Returns the raw string for key within section, or null when either one is missing. Values
     * are not trimmed, so callers trim where they need to. Every value in the map must be a
     * Properties object, or the cast throws ClassCastException.
     */
    private String getProperty(HashMap h, String section, String key) throws Exception {
        Properties p = null;

        if (h.containsKey(section)) {
            p = (Properties) h.get(section);

            // containsKey looks only at this Properties object's own entries, not at any defaults
            // chain, so a key present only in defaults counts as missing.
            if (p.containsKey(key)) {
                return p.getProperty(key);
            } else {
                return null;
            }
        }
        return null;
    }

    public AppServerType getAppServerType() {
        // Converts on every call, so the result follows APPSERVER as left by init;
        // getJmsConnectionFactory depends on it.
        return AppServerType.stringToMode(this.APPSERVER);
    }

    public RunModeType getRunModeType() {
        return RunModeType.stringToMode(this.RUN_MODE);
    }

    public RDBMSType getRDBMSType() {
        return this.JDBC_RDBMS_TYPE;
    }

    public String getDSNaming() {
        return this.JDBC_DS_NAMING;
    }

    public String getOGDSNaming() {
        return this.ORGANIZATION_DS_NAMING;
    }

    public String getContextFactory() {
        return this.JNDI_CONTEXT_FACTORY;
    }

    public String getJNDIUrl() {
        return this.JNDI_URL;
    }

    public String getOrgMappingFile() {
        return this.ORG_MAPPING_FILE;
    }

    public String getUsersFile() {
        return this.USERS_FILE;
    }

    public String getRolesFile() {
        return this.ROLES_FILE;
    }

    public String getGroupsFile() {
        return this.GROUPS_FILE;
    }

    public OrganizationStoreType getOrganizationStoreType() {
        return OrganizationStoreType.stringToMode(this.STORAGE_TYPE);
    }

    public String getOrganizationStoreImpl() {
        return this.STORAGE_IMPL;
    }

    public OrganizationTable getOrganizationTable() {
        return this.organizationTable;
    }

    public long getSessionExpiredTime() {
        return this.SESSION_EXPIRY_TIME;
    }

    public boolean isCluster() {
        return this.USE_CLUSTERING_APPSERVER;
    }

    public boolean isUseEntityBean() {
        return USE_ENTITYBEAN;
    }

    public String getLoginModule() {
        return this.LOGIN_MODULE;
    }

    public boolean isExternal() {
        return this.IS_EXTERNAL;
    }

    public String getLoginConfigFile() {
        return LOGIN_CONFIG_FILE;
    }

    public String getPasswordCrypToImpl() {
        return this.PASSWORD_CRYPTO_IMPL;
    }

    public String getJmsConnectionFactory() {
        // The local variable shadows the jmsConnectionFactory field, so the result comes only from
        // the app server type: a default name, replaced for the two types checked below.
        String jmsConnectionFactory = "matrixflow.jms.JmsConnectionFactory";
        int appServerType = this.getAppServerType().getValue();
        // app server type values 4 and 3 use their own factory names
        if (appServerType == AppServerType.JBOSS_TYPE) {
            jmsConnectionFactory = "XAConnectionFactory";
        } else if (appServerType == AppServerType.TONGWEB_TYPE) {
            jmsConnectionFactory = "JQCF";
        }
        return jmsConnectionFactory;
    }

    public int getJmsRepeatCount() {
        return this.jmsRepeatCount;
    }

    public String getAutoActQueue() {
        return autoActQueue;
    }

    public String getRouteActQueue() {
        return routeActQueue;
    }

    public String getTransitionQueue() {
        return transitionQueue;
    }

    public String getCleanUpQueue() {
        return cleanupQueue;
    }

    public boolean isEnableAuditTrail() {
        return this.ENABLE_AUDIT_TRAIL;
    }

    public boolean isKeepReleWIs() {
        return this.KEEP_RELE_WIS;
    }

    public String getSchema() {
        // Example: JDBC_SCHEMA=" WF " returns "WF", and a file without the key returns "" rather
        // than null.
        if (this.JDBC_SCHEMA == null) {
            return "";
        } else {
            return this.JDBC_SCHEMA.trim();
        }
    }

    public String getOrgSchema() {
        if (this.ORG_SCHEMA == null) {
            return "";
        } else {
            return this.ORG_SCHEMA.trim();
        }
    }

    public boolean isMoveToHistory() {
        return this.MOVETOHISTORY_ENABLE;
    }

    public long getSessionMonitorTime() {
        return this.SESSION_MONITOR_TIME;
    }

    public String getJNDIUrlPkgs() {
        return JNDI_URL_PKGS;
    }

    public int getMonitorInstanceTime() {
        return this.MONITOR_INSTANCE_TIME;
    }

    public int getRemainInstanceDay() {
        return this.REMAIN_INSTANCE_DAY;
    }

    public boolean isCleanUpHistoryTmpl() {
        return this.IS_CLEANUP_HISTORY_TMPL;
    }

    public int getMonitorTemplateDay() {
        return this.MONITOR_TEMPLATE_DAY;
    }

    public int getEventThreadCount() {
        return this.eventThreadCount;
    }

    public String getEventNodeName() {
        return this.eventNodeName;
    }

    public String getDefalultUser() {
        return this.defaultUser;
    }

    public String getDefalultMail() {
        return this.defaultMail;
    }

    public String getSMTPHost() {
        return smtpHost;
    }

    public int getSMTPPort() {
        return smtpPort;
    }

    public boolean isSMTPAuth() {
        return smtpAuth;
    }

    public String getSMTPUser() {
        return smtpUser;
    }

    public String getSMTPPassword() {
        return smtpPassword;
    }

    public String getSMSVendorImpl() {
        return smsVendorImpl;
    }
    
    public String getRTXVendorImpl() {
        return rtxVendorImpl;
    }
    
    public String getMessageVendorImpl() {
        return msgVendorImpl;
    }

    public int getRefreshHours() {
        return refreshHours;
    }

    public String getSystemAdmin() {
        return this.SYSTEM_ADMIN;
    }

    public String getSubAdmin() {
        return this.SUB_ADMIN;
    }

    public String getSystemDesigner() {
        return this.SYSTEM_DESIGNER;
    }

    public String getSystemUser() {
        return this.SYSTEM_USER;
    }

    public boolean isEventEnable() {
        return this.isEventEnable;
    }

    public void setEventEnableFlag(boolean b) {
        this.isEventEnable = b;
    }

    public String getExternalSecurityImpl() {
        return SECURITY_IMPL;
    }

    public String getSequenceType() {
        return SEQUENCE_TYPE;
    }

    public DrivenType getDrivenType() {
        // Returns the constant whatever drivenTypeStr holds; no key read by init affects it.
        return DrivenType.Synchronize;
    }

    public int getThreadPoolSize() {
        return this.threadPoolSize;
    }

    public int getMonitorRequestTime(){
        return this.monitorRequestTime;
    }

    public int getMonitorHisRequestTime(){
        return this.monitorHisRequestTime;
    }

    public String getDepRootValue(){
        // Delegates to the table built by init; see organizationTable for the case where init has
        // not completed.
        return this.organizationTable.getDepParentIdDefault();
    }

    public String getRoleRootValue(){
        return this.organizationTable.getRoleParentIdDefault();
    }

    public boolean getRoleIsTreeFlag(){
        return this.organizationTable.getRoleIsTreeFlag() ;
    }

    public String getRoleIdColName(){
        return this.organizationTable.getRoleIdColName();
    }
    public String getRoleNameColName(){
        return this.organizationTable.getRoleNameColName();
    }

    /**
     * get the substitute enable value
     */
    public boolean isSubstituteEnable() {
        return this.isSubstituteEnable;
    }


    /**
     * 服务内是否以本地事务运行
     */
    public boolean isLocalTX() {
        return isLocalTX;
    }

    /**
     * 手动设置服务是否运行在本地事务中
     */
    public void setLocalTX(boolean isLocalTX) {
        // Changes only this instance's flag; init never resets it, so the value persists across
        // re-initialization.
        this.isLocalTX = isLocalTX;
    }

    /**
     * get the add sequence item enable value
     */
    public boolean isAddSequenceItemEnable() {
        return this.isAddSequenceItem;
    }

    private InputStream load() {
        // Uses the current thread's context class loader, so the file is looked up on that
        // loader's resources, which may differ from the loader of this class.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream is = null;
        try {
            log.debug("loading matrixflow configuration file: " + CONFIG_FILE);
            is = classLoader.getResourceAsStream(CONFIG_FILE);
            // Logged even when getResourceAsStream returned null because the file is absent; only
            // a thrown exception reaches the catch.
            log.debug("load matrixflow configuration file: " + CONFIG_FILE + " successfullty");
        } catch (Exception e) {
            // After an exception the method still returns null, which init then reports as a
            // missing file.
            log.fatal("load matrixflow configuration file: " + CONFIG_FILE + " error", e);
            e.printStackTrace();
        }
        return is;
    }

    /**
     * logger instance
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");
}

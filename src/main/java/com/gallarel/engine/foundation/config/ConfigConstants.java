package com.gallarel.engine.foundation.config;

/**
 * Title: ConfigConstans.java 
 * 
 * Description: this class is used to define the const value of all configuration 
 * information.
 */
public interface ConfigConstants {
	
	/** define the appserver config name */
	public static final String SECTION_APPSERVER = "APPSERVER";
	/** define the location config name */
	public static final String SECTION_LOCATION = "LOCATION";
	/** define jdbc config name */
	public static final String SECTION_JDBC = "JDBC";
	/** define jndi config name */
	public static final String SECTION_JNDI = "JNDI";
	/** define jms config name */
	public static final String SECTION_JMS = "JMS";
	/** define session config name */
	public static final String SECTION_SESSION = "SESSION";
	/** define cleanup config name */
	public static final String SECTION_CLEANUP = "CLEANUP";
	/** define organization config name */
	public static final String SECTION_ORGANIZATION = "ORGANIZATION";
	/** define authentication config name */
	public static final String SECTION_AUTHENTICATION = "AUTHENTICATION";
	/** define email config name */
	public static final String SECTION_EMAIL = "EMAIL";
	/** define sms config name */
	public static final String SECTION_SMS = "SMS";
	/** define rtx config name */
	public static final String SECTION_RTX = "RTX";
	/** define message config name */
	public static final String SECTION_MESSAGE = "MESSAGE";
	/** define event config name */
	public static final String SECTION_EVENT = "EVENT";
	/** define property calendar*/
	public static final String SECTION_CALENDAR = "CALENDAR";
	/** define property system*/
	public static final String SECTION_SYSTEM = "SYSTEM";
	/** define property sequence*/
	public static final String SECTION_SEQUENCE = "SEQUENCE";
	/** define property audit*/
	public static final String SECTION_AUDIT = "AUDIT";
	/** define property drive type **/
	public static final String SECTION_DRIVEN_TYPE = "DRIVEN_TYPE";	
	/** define property THREADPOOL */
	public static final String SECTION_THREADPOOL = "THREAD_POOL";
	/** define property MODE */
	public static final String SECTION_MODE = "MODE";	
	/** define property is substitute */
	public static final String SECTION_SUBSTITUTE = "IS_SUBSTITUTE";
	/** define property is add sequence */
	public static final String SECTION_IS_ADD_SEQUENCE = "IS_ADD_SEQUENCE";
	
	/** define the const value for appserver type */
	public static final String TYPE = "TYPE";
	/** define the const value for enable or disable  */
	public static final String ENABLE = "ENABLE";	
	
	/** define the const value for run mode of mathrix enginee */
	public static final String RUN_MODE = "TYPE";	
	/** define the const value for how many thread in pool  */
	public static final String POOL_SIZE = "POOL_SIZE";
	
	/** define the const value for the frequent time of monitor user requst time */
	public static final String MONITOR_REQUEST_TIME = "MONITOR_REQUEST_TIME";
	
	/** define the const value for the frequent time of monitor user requst history time */
	public static final String MONITOR_HISTORY_REQUEST = "MONITOR_HISTORY_REQUEST";
	
	/** define the const value for enabling audit */
	public static final String AUDIT_ENABLE = "AUDIT_ENABLE";
	
	/** define the const value for the relevant work items */
	public static final String KEEP_RELEVANT_WORKITEMS = "KEEP_RELEVANT_WORKITEMS";
	
	/** define the const value for enabling move to history */
	public static final String MOVETOHISTORY_ENABLE = "MOVETOHISTORY_ENABLE";
	
	/** define the const value for the location value of mathrix engine */
	public static final String LOCATION_LOCATION = "LOCATION";
	
	/** define the const value for the frequent time of monitor instance time */
	public static final String MONITOR_INSTANCE_TIME = "MONITOR_INSTANCE_TIME";
	/** define the const value for the frequent time of monitor instance for remain day */
	public static final String REMAIN_INSTANCE_DAY = "REMAIN_INSTANCE_DAY";
	/** define the const value for whether history templates are cleaned up */
	public static final String IS_CLEANUP_HISTORY_TMPL = "IS_CLEANUP_HISTORY_TMPL";	
	/** define the const value for the days of monitor template */
	public static final String MONITOR_TEMPLATE_DAY = "MONITOR_TEMPLATE_DAY";	
	
	/** define the const value for appserver, example: myrias or mastermax */
	public static final String APPSERVER_TYPE = "APPSERVER";
	/** define if the application deploy on a cluster */
	public static final String IS_CLUSTERED = "IS_CLUSTERED";
	/** define the const value for rdbms type, example: Oracle or DB2 */
	public static final String JDBC_RDBMS_TYPE = "JDBC_RDBMS_TYPE";
	/** define the const value for use datasource's jndi name to naming implements */
	public static final String JDBC_DS_NAMING = "JDBC_DS_NAMING";
	/** define the const value for database table corresponds to which user */
	public static final String JDBC_SCHEMA = "JDBC_SCHEMA";
	
	/** define the const value for jndi url pkgs */
	public static final String JNDI_URL_PKGS = "JNDI_URL_PKGS";
	/** define the const value for jndi context factory */
	public static final String JNDI_CONTEXT_FACTORY = "JNDI_CONTEXT_FACTORY";
	/** define the const value for JNDI URL */
	public static final String JNDI_URL = "JNDI_URL";
	
	/** define the const value for jms connection factory */
	public static final String JMS_CONNECTION_FACTORY = "JMS_CONNECTION_FACTORY";
	/** define the const value for retry send mail */
	public static final String JMS_REPEAT_COUNT = "REPEAT_COUNT";
	
	/** define the const value for session remain time */
	public static final String SESSION_EXPIRY_TIME = "SESSION_EXPIRY_TIME";
	/** define the const value for frequent time of monitor the remain-time of session */
	public static final String SESSION_MONITOR_TIME = "SESSION_MONITOR_TIME";
	
	/** define the const value for JNDI name of datasource of information repository */
	public static final String DS_NAMING = "JDBC_DS_NAMING";
	
    /** define the value for implment class of storage engine */
    public static final String STORAGE_IMPL = "STORAGE_IMPL";

  /** define the value for storage type */
  public static final String STORAGE_TYPE = "STORAGE_TYPE";

	/** define the const value for organization schema */
	public static final String ORG_SCHEMA = "ORG_SCHEMA";
	
	/** define the const value for the name of user-group-role mapping xml file */
	public static final String MAPPING_FILE = "MAPPING_FILE";
	
	/** define the const value for the name of users xml file */
	public static final String USERS_FILE = "USERS_FILE";
	
	/** define the const value for the name of roles xml file */
	public static final String ROLES_FILE = "ROLES_FILE";
	
	/** define the const value for the name of groups xml file */
	public static final String GROUPS_FILE = "GROUPS_FILE";
	
	/** define the const value for the manager prefix */
	public static final String MANAGER_PREFIX = "MANAGER_PREFIX";
	
	/** define the const value for the authiction login module */
	public static final String LOGIN_MODULE = "LOGIN_MODULE";
	
	/** define the const value for is use extenal ds */
	public static final String IS_EXTERNAL = "IS_EXTERNAL";
	
	/** define the const value for the name of login config file */
	public static final String LOGIN_CONFIG_FILE = "LOGIN_CONFIG_FILE";
	
	/** define the value for implment class of password crypto */
	public static final String PASSWORD_CRYPTO_IMPL = "PASSWORD_CRYPTO_IMPL";
	
	/** define the const value for the email name of mastermax administrator */
	public static final String DEFAULT_NAME = "DEFAULT_NAME";
	
	/** define the const value for the email address of mastermax administrator */
	public static final String DEFAULT_EMAIL = "DEFAULT_EMAIL";
	
	/** define the const value for SMTP server host */
	public static final String SMTP_HOST = "SMTP_HOST";
	
	/** define the const value for SMTP server authication */
	public static final String SMTP_AUTH = "SMTP_AUTH";
	
	/** define the const value for user at SMTP host */
	public static final String AUTH_USER = "AUTH_USER";
	
	/** define the const value for authication password of the user indicated by "AUTH_USER" */
	public static final String AUTH_PASSWORD = "AUTH_PASSWORD";
	
	/** define the const value for debug mode of SMTP processing */
	public static final String SMTP_DEBUG = "SMTP_DEBUG";
	
	/** define the value for implment class of sms vendor */
	public static final String SMS_VENDOR_IMPL = "SMS_VENDOR_IMPL";
	
	/** define the value for sms host */
	public static final String SMS_HOST = "SMS_HOST";
	
	/** define the value for sms port */
	public static final String SMS_PORT = "SMS_PORT";
	
	/** define the value for sms network */
	public static final String SMS_NETWORK = "SMS_NETWORK";
	
	/** define the value for implment class of rtx vendor */
	public static final String RTX_VENDOR_IMPL = "RTX_VENDOR_IMPL";
	
	/** define the value for implment class of message vendor */
	public static final String MESSAGE_VENDOR_IMPL = "MESSAGE_VENDOR_IMPL";

	/** define the value for thread pool count of event management */
	public static final String THREAD_POOL_SIZE = "THREAD_POOL_SIZE";
	
	/** define the value for enable of event management */
	public static final String IS_EVENT_ENABLE = "IS_ENABLE";
	
	/** define the value for node name of event management use */	
	public static final String EVENT_NODE_NAME = "EVENT_NODE_NAME";
	
	/** define the value for hours fo event reload */
	public static final String REFRESH_HOURS = "REFRESH_HOURS";
	
	/** define the value for admin role name */
	public static final String ADMIN_ROLE = "ADMIN_ROLE";	
	
	/** define the value for system user name */
	public static final String SYSTEM_USER = "SYSTEM_USER";	
}

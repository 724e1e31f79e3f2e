package com.gallarel.engine.foundation.channel;

/**
 * 
 * Constants of channel
 */
public class Constant {

	/**
	 * 25 is the standard SMTP port.
	 */
	public static final int MAIL_PORT = 25;
	// Message original status, will be modified by the daemon task
	public static final String RUN_NEW = "NEW";

	// Status being modifid by the daemon task , will be assigned to proccess the message
	public static final String RUN_PROCESSED = "PROCESSED";

	// Status indidcates the proccess is completed , the message will be removed from database
	public static final String RUN_COMPLETED = "DONE";

	// Status indicats the paramenter user the broadcasted is wrong, can not process the message
	// Usually this type of message needs more processing to get the right thing.
	public static final String RUN_FAILED = "FAILED";

	public static final String CHANNEL_TABLE = "EK_CHANNEL";

	public static final String SMS = "SMS";

	public static final String EMAIL = "EML";

	// Maximum message length
	public static final int MAX_LENGTH = 4000;

	// Main Process Thread
	public static final String MAIN = "MAIN";

	/**
	 * Default value of ChannelObject.enc.
	 */
	public final static String ENC = "ISO-8859-1";

	/**
	 * "UTF8" is the Java charset alias for UTF-8.
	 */
	public final static String ENC_UTF8 = "UTF8";

	public final static String SMS_NETWORK = "SH";

}

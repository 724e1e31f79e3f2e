/*
 * Handles the Authentication module's service requests by name. Logon checks the user id and
 * password through JAAS and then asks the Session module to create a session. Signon creates a
 * session the same way but checks no password. Logout deletes the caller's session, RestoreLogon
 * finds an existing session and checks that it has not expired, and IsValidSession forwards to the
 * Session module. Before any service runs, initLoginConfig re-reads the login module name and the
 * login configuration file into the fields module and config, and authenticate later uses both of
 * them to build the JAAS LoginContext.
 */
package com.gallarel.engine.service.authentication;

import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.SessionVO;
import com.gallarel.engine.foundation.session.MemorySessionStore;
import com.gallarel.engine.foundation.session.SessionDAO;
import com.gallarel.engine.foundation.session.SessionStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.extention.SessionContextHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  <p>This class is the Authentication Service.
 *
 *  <p>This Service services both the request to authenticate the user
 *  as well as handle requests that validate whether a session is valid.
 *
 *  <p>This class relies on JAAS for authentication.   Therefore the LoginModule
 *  may be specified through a login.config file, much like the standard
 *  JAAS implementation.  However, since this Engine uses a different
 *  configuration file than the JAAS implementation, this Engine expects
 *  a "com.gallarel.engine.service.authentication.ConfigCallback" to be passed in
 *  as the last callback handler.
 *
 */
public class AuthenticationMgrBean extends MFServiceBean {
	public String getName() {
		return "Authentication";
	}
	/**
	 * Parsed login configuration, built from the whole config file in initLoginConfig. It is
	 * handed to JAAS only while the LoginContext is being built. If the file is missing or cannot
	 * be read, the field keeps its earlier value, which is null before the first successful load.
	 */
	protected Configuration config;
	/**
	 * Name of the JAAS configuration entry to use, read from the system properties. It becomes the
	 * LoginContext name in authenticate.
	 */
	protected String module;
	/**
	 * Set to false whenever a login module name is found; while it is false, initLoginConfig loads
	 * the configuration file.
	 */
	protected boolean isExternal;
    
	/**
	 * Calls initLoginConfig on every request, whatever the service, before dispatching. Service
	 * names must match exactly, including case.
	 */
	public ServiceResponse handleRequest(ServiceRequest req) {
		initLoginConfig();
		String service = req.getService();
		if (service.equals("Logon")) {
			return login(req);
		} else if (service.equals("Signon")) {
			return signon(req);
		} else if (service.equals("Logout")) {
			return logout(req);
		} else if (service.equals("RestoreLogon")) {
			return restoreLogin(req);
		} else if (service.equals("IsValidSession")) {
			// Builds a fresh request that carries only the caller's session id. The Session
			// module's CheckSession response is returned unchanged.
			ServiceRequest check = new ServiceRequest();
			check.setModule("Session");
			check.setService("CheckSession");
			check.setSessionId(req.getSessionId());
			return check.send();
		}else {

			// For an unknown service, returns code 402 with the service name appended to the
			// message.
			return new ServiceResponse(
					402,
					MFMessage.getInstance().get("Common.InvalidService") + service);
		}
	}

	/**
	 *  restoreLogin - the service to restore a session
	 *
	 *  input parameter: sessionId
	 *
	 */
	protected ServiceResponse restoreLogin(ServiceRequest req) {
		if (log.isDebugEnabled())
			log.debug("restoreLogin service been called");
		ServiceResponse rsp;
		Connection conn = null;
		try {
			String sessionId = req.getInputParameterStr("sessionId");
			
			// do we have a sessionId parameter?
			if (sessionId == null) {
				rsp =
					new ServiceResponse(
						403, MFMessage.getInstance().get("Common.MissingSessionId"));
				return rsp;
			}
			
			// The connection is opened before the lookup, but only the cluster session store uses
			// it. The finally block below decides whether to close it.
			conn = getConnection();
			SessionVO session = null;
			MemorySessionStore memoryStore = MemorySessionStore.getInstance();
			SessionStore sessionStore = SessionDAO.getSessionStore();
			
			// Looks in three places in order: first the HTTP session attribute keyed by the
			// session id. If that is empty, it tries the shared SessionStore when clustering is
			// on, otherwise the in-memory store.
			HttpSession httpSession = SessionContextHolder.getSession();
			if (httpSession != null)
				session = (SessionVO)httpSession.getAttribute(sessionId);
		    
			if (session == null) {
				if (MFSystemProperties.getInstance().isCluster())
					session = sessionStore.getSession(sessionId,conn);
				else
					session = memoryStore.getSession(sessionId);
			}
				
			// do we have a valid and active session?
			if (session == null) {

				rsp =
					new ServiceResponse(
						503, MFMessage.getInstance().get("Authentication.InvalidSession"));
				return rsp;
			}

			Timestamp nowDate = new Timestamp(System.currentTimeMillis());
			// before() is strict. A session whose expiry date equals the current instant still
			// passes; only one that expired earlier gets 503.
			if (session.getExpiredDate().before(nowDate)) {
				rsp =
					new ServiceResponse(
						503, MFMessage.getInstance().get("Authentication.ExpiredSession"));

				return rsp;
			}

			// everything checks out.
			rsp = new ServiceResponse();
			rsp.setReturnData("sessionId", sessionId);
			rsp.setReturnData("MFUser", session.getWFUser());
			log.debug("restore sessionId:"+sessionId + ",user name:"+session.getWFUser().getUserName() + "the restore user is:" + session.getWFUser().getLogonName());
		} catch (Exception ex) {
			rsp =
				new ServiceResponse(
					412, MFMessage.getInstance().get("Common.InternalError"), ex);
		}finally {
			// Closes the connection only when connections are not tied to the request; otherwise
			// it is left open here. A failure to close is logged and does not change the response.
			if (!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}

		return rsp;
	}


	/**
	 * login service.
	 * 
	 * Input parameters:
	 *		"userId" 		logon user id credential
	 * 		"password" 		logon user password credential
	 * 		"presentSession" 	passed on to the session creation
	 */
	protected ServiceResponse login(ServiceRequest req) {
		if (log.isDebugEnabled())
			log.debug("login service been called");

		ServiceResponse rsp;
		try {
			// The user id is required. Without it the method returns 404 before trying any
			// authentication.
			String userName = req.getInputParameterStr("userId");
			// do we have a user name parameter?
			if (userName == null) {
				rsp =
					new ServiceResponse(
						404,
						MFMessage.getInstance().get("Authentication.MissingUserName"));

				return rsp;
			}

			String passwordString = req.getInputParameterStr("password");
			String presentSession = req.getInputParameterStr("presentSession");
			log.debug("the value of presentSession is:"+presentSession);
			Subject subject = null;
			try {
				// A LoginException from any step of JAAS login ends the call with 502, and no
				// session is created.
				subject = authenticate(userName, passwordString);
				if (log.isDebugEnabled())
					log.debug("got subject:"+subject);
			} catch (LoginException ex) {
				if (log.isDebugEnabled())
					ex.printStackTrace();
				log.debug("unable to login",ex);
				return new ServiceResponse(
						502,
						MFMessage.getInstance().get("Authentication.UnauthorizedUser"),
						ex);
			}

			// A session is requested only after a successful login. The Session module receives
			// the user id and presentSession exactly as the caller gave them.
			ServiceRequest serRequest = new ServiceRequest();
			serRequest.setModule("Session");
			serRequest.setService("CreateSession");
			serRequest.setInputParameter("UserId", userName);

			serRequest.setInputParameter("presentSession",presentSession);
			ServiceResponse serRsp = serRequest.send();
			
			String sessionId = null;
			if (serRsp.getReturnData("SessionId") != null){			    
				sessionId = (String)serRsp.getReturnData("SessionId");
			}
			// If the Session module failed or gave no session id, its response is returned as is,
			// so the caller sees its error code.
			if (serRsp.isFailed() || sessionId == null){
				return serRsp;
			}
			
			// Stamps the logon name on the user that the Session module returned. The cast
			// requires a BasicMFUser; any other type throws ClassCastException, which ends in the
			// 412 below.
			MFUser user = (MFUser)serRsp.getReturnData("MFUser");
			((BasicMFUser)user).setLogonName(userName);
   
			rsp = new ServiceResponse();
			rsp.setReturnData("sessionId", sessionId);
			rsp.setReturnData("MFUser",user);
		} catch (Exception ex) {
			if (log.isDebugEnabled())
				ex.printStackTrace();
			// Any other exception, including from the Session call, maps to 412 InternalError.
			rsp =
				new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), ex);
		}

		return rsp;
	}
    
	//signon another module,similar to login but do not need password validate
	protected ServiceResponse signon(ServiceRequest req) {
		if (log.isDebugEnabled())
			log.debug("signon service been called");

		ServiceResponse rsp;
		try {
			String userName = req.getInputParameterStr("userId");
			// do we have a user name parameter?
			if (userName == null) {
				rsp =
					new ServiceResponse(
						404,
						MFMessage.getInstance().get("Authentication.MissingUserName"));

				return rsp;
			}

			// Signon skips authenticate entirely. DepIds, TotalDepIds and Roles are passed through
			// as given, possibly null, and IsSignOn marks the request for the Session module.
			Object depIds = req.getInputParameterObj("DepIds");
            Object totalDepIds = req.getInputParameterObj("TotalDepIds");
			Object roles = req.getInputParameterObj("Roles");
			
			String presentSession = req.getInputParameterStr("presentSession");

			ServiceRequest serRequest = new ServiceRequest();
			serRequest.setModule("Session");
			serRequest.setService("CreateSession");
			serRequest.setInputParameter("UserId", userName);
			serRequest.setInputParameter("DepIds",depIds);
			serRequest.setInputParameter("TotalDepIds",totalDepIds);
			serRequest.setInputParameter("Roles",roles);
			serRequest.setInputParameter("IsSignOn","true");
			
			serRequest.setInputParameter("presentSession",presentSession);
			
			ServiceResponse serRsp = serRequest.send();
			
			String sessionId = null;
			if (serRsp.getReturnData("SessionId") != null){			    
				sessionId = (String)serRsp.getReturnData("SessionId");
			}
			// The user is read before the failure check but used only on success.
			MFUser user = (MFUser)serRsp.getReturnData("MFUser");
			
			if (serRsp.isFailed() || sessionId == null){
				return serRsp;
			}
   
			rsp = new ServiceResponse();
			rsp.setReturnData("sessionId", sessionId);
			rsp.setReturnData("MFUser",user);
		} catch (Exception ex) {
			if (log.isDebugEnabled())
				ex.printStackTrace();
			rsp =
				new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), ex);
		}

		return rsp;
	}
	protected ServiceResponse logout(ServiceRequest req) {
		if (log.isDebugEnabled())
			log.debug("logout request, sessionId is: "+req.getSessionId());

		try {
			ServiceRequest serRequest = new ServiceRequest();
			// Uses the request's own session id rather than an input parameter. A successful
			// delete returns a bare 200.
			serRequest.setSessionId(req.getSessionId());
			serRequest.setModule("Session");
			serRequest.setService("DeleteSession");
			ServiceResponse serRsp = serRequest.send();
			if (serRsp.isFailed())
				return serRsp;
			return new ServiceResponse(200);
		} catch (Exception ex) {
			return new ServiceResponse(
					412, MFMessage.getInstance().get("Common.InternalError"), ex);
		}
	}
	
	/**
	 *  <p>Authenticate the user by instantiating a LoginContext
	 *  on this structured configuration file and module.
	 *
	 *  @param name identifying the user.
	 *
	 *  @param password associated with the user.
	 *
	 *  @exception LoginException	if the authentication fails.
	 */
	private Subject authenticate(String name, String password)
		throws LoginException {
		if (log.isDebugEnabled())
			log.debug("try to login, userName:"+name);
		LoginContext lc = null;
		// Get a CallbackHandler for this username/password pair.
		LoginCallbackHandler cbh = new LoginCallbackHandler(name, password);
		if (log.isDebugEnabled())
		{   
			log.debug("Module when creating login context:"+module);
		}

		Configuration origConfig = null;
		try {
			// Saves the JVM-wide configuration so it can be restored. If reading it throws
			// SecurityException, origConfig stays null and null is what gets restored.
			origConfig = Configuration.getConfiguration();
		} catch (SecurityException se) {
			// can't read/access configuration
			log.error("unable to get current Configuration."+se);
		}

		// Configuration is a global static, so swapping it is done under a lock on
		// Configuration.class, and the finally block restores it even if construction throws. The
		// LoginContext reads its entries while being constructed, so login() can run after the
		// lock is released.
		synchronized (Configuration.class) {
			Configuration.setConfiguration(config);

			// create a LoginContext for the configured login module,
			// then restore the previous configuration
			try {
				lc = new LoginContext(module, cbh);
			} finally {
				Configuration.setConfiguration(origConfig);
			}
		}
		if (log.isDebugEnabled())
			log.debug("created login context");
		// Runs the configured login modules and throws LoginException on failure. On success, the
		// returned Subject holds the principals that the modules committed.
		lc.login();
		if (log.isDebugEnabled())
			log.debug("created login context and subject is:" + lc.getSubject());
		return lc.getSubject();
	}

	/**
	 *  Initialize the configuration used by this class.
	 */

	private void initLoginConfig() {
		// get/load config/initialization information
        
        try
        {
            // If this lookup throws, module keeps the value from the previous request.
            module = MFSystemProperties.getInstance().getLoginModule();
        }catch(Exception ex)
        {
            log.error(" unable to get Login module from properties",ex);
            if (log.isDebugEnabled())
                ex.printStackTrace();
        }
        
		log.debug("login module="+module);
		// With no module name, the method returns early and leaves config as it was.
		if (module == null) {
			log.error("login.module property not configured in AuthenticationService.properties");
			return;
		} else {
			isExternal = false;
		}
        
        try
        {
            module = MFSystemProperties.getInstance().getLoginModule();
        }catch(Exception ex)
        {
            log.error(" unable to get Login module from properties",ex);
            if (log.isDebugEnabled())
                ex.printStackTrace();
        }
        
        try
        {
            module = MFSystemProperties.getInstance().getLoginModule();
        }catch(Exception ex)
        {
            log.error(" unable to get Login module from properties",ex);
            if (log.isDebugEnabled())
                ex.printStackTrace();
        }

        try
        {
            module = MFSystemProperties.getInstance().getLoginModule();
        }catch(Exception ex)
        {
            log.error(" unable to get Login module from properties",ex);
            if (log.isDebugEnabled())
                ex.printStackTrace();
        }
		
		if (!isExternal) {
			String loginConfigFile = MFSystemProperties.getInstance().getLoginConfigFile();

			// With no context class loader, the thread's context loader is set to the system class
			// loader. That change stays on the thread after this call.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			
			if (loader == null) {
				Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
				loader = Thread.currentThread().getContextClassLoader();
			}
			// The file name comes from the system properties and is resolved as a class-loader
			// resource.
			InputStream inStream = loader.getResourceAsStream(loginConfigFile);

			if (inStream == null) {
				log.error("login.config file '" + loginConfigFile + "' not found");
				return;
			}
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				BufferedInputStream bis = new BufferedInputStream(inStream);
				byte data[] = new byte[1024];

				int n;

				// Copies the stream in 1024-byte chunks until read returns -1, so a file of any
				// size ends up whole in os.
				while ((n = bis.read(data)) != -1) {
					os.write(data, 0, n);
				}
				os.flush();
				bis.close();
				os.close();

				// Replaces config only after the whole file has been read. A partial read that
				// throws leaves the old config in place.
				config = new com.gallarel.engine.service.authentication.DefaultConfig(os.toByteArray());
				log.debug("config is: "+config.toString());
			} catch (IOException ex) {
				log.fatal("problem reading login.config file: ", ex);
			} finally {
				try {
					// Closing the raw stream here covers the path where reading throws before
					// bis.close is reached.
					inStream.close();
				} catch (IOException e) {
					log.error("unable to close login.config stream", e);
				}
			}
		}
	}

	/**
	 * Uses the same named logger as AbstractLoginModule, so both write to one log category.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
    
}

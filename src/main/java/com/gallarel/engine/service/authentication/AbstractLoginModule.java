package com.gallarel.engine.service.authentication;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.security.ICrypto;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.MFServiceException;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

public abstract class AbstractLoginModule implements
		javax.security.auth.spi.LoginModule {
	protected boolean checkUser(String userName, char[] passwordChars, MFUser user) throws LoginException {
		if (log.isDebugEnabled())
			log.debug("check User, user:"+user);
		if(user==null || user.getPassword()==null)
			return false;
		String passwordCRypTo = MFSystemProperties.getInstance().getPasswordCrypToImpl();
		String password = null;
		ICrypto crypTo = null;
		try
			{
				crypTo = (ICrypto) Class.forName(passwordCRypTo).newInstance();
				password = crypTo.encrypt(new String(passwordChars));
			}catch(Exception ex)
			{
			    ex.printStackTrace();
					log.error("Invalid password crypt class:"+passwordCRypTo);
					throw new LoginException("Invalid password crypt class:"+passwordCRypTo);
			}
		if ((password == null && user.getPassword()==null) || (password != null && password.equals(user.getPassword()))) {
			return true;
		} else {
			return false;
		}
	}
    
    protected void addPrincipal(Principal principal)
    {
        if (principalSet==null)
            principalSet = new HashSet();
        
        principalSet.add(principal);
    }

    public void initialize(Subject subject, CallbackHandler callbackhandler,
            Map sharedState,
            Map options)
    {
        this.subject = subject;
        callbackHandler = callbackhandler;
        this.sharedState = sharedState; // unused
        this.options = options; // unused

        principalSet = null;
    }
    
    protected String getProperty(String key)
    {
        return (properties!=null? properties.getProperty(key): null);
    }
    
    /**
     *  <p>Authenticate the user by prompting for a user name and 
     *  password (via Callbacks), looking the user up through the
     *  organization service and verifying the password.
     *  
     *  <p>The following steps are performed:
     *  <ul>
     *  <li>Prompt for a user name and a password (using a Callback)
     *  <li>Look up the user.  Verify the password.
     *      If the lookup or verification fails, then throw a LoginException.
     *  <li>If the login succeeds then add a Principal to the principal set
     *  </ul>
     *
     *  @exception LoginException if unable to authenticate the user.
     *
     *  @return true in all cases since this LoginModule
     *          should not be ignored.
     */
    
    public boolean login() throws LoginException
    {
        String userName = null;
        char passwordChars[] = null;
        
        // Prompt for a user name and password.
    	Callback[] callbacks = new Callback[3];
        callbacks[0] = new NameCallback("UserId: "); 
        callbacks[1] = new PasswordCallback("Password: ",false);
        callbacks[2] = new ConfigCallback();
        try {
            callbackHandler.handle(callbacks);
            
            // retrieve the username and password values
            userName = ((NameCallback)callbacks[0]).getName();
            
    		char passwordVals[] = ((PasswordCallback)callbacks[1]).getPassword();
    		if (passwordVals == null) {
    		    // treat a NULL password as an empty password
    		    passwordVals = new char[0];
    		}
    		
    		// copy the password so the callback's copy can be cleared
    		passwordChars = new char[passwordVals.length];
    		System.arraycopy(passwordVals, 0, passwordChars, 0, passwordVals.length);
    		((PasswordCallback)callbacks[1]).clearPassword();

            // retrieve the configuration properties
            properties = ((ConfigCallback)callbacks[2]).getProperties();
            
        } catch (IOException ioe) {
            throw new LoginException("Internal Error: " + ioe.toString());
        } catch (UnsupportedCallbackException uce) {
            throw new LoginException("Internal Error: " +
                uce.getCallback().getClass().getName() + " not supported by callback handler");
        }
        
        MFUser user = null;
        // look up the user information
        try
        {
            ServiceRequest serReq = new ServiceRequest();
        	serReq.setModule("IOrganization");
           	serReq.setService("LookUpUser");
           	
           	serReq.setInputParameter("UserId",userName);	
           	ServiceResponse serRsp = serReq.send();
           	if(serRsp.isFailed())
           	{
           		log.debug("[LoginModule] authentication failed");
           		throw new LoginException(serRsp.getWFException().getErrorReason());
           	}
           	else
           	{
           		user = (MFUser)serRsp.getReturnData("MFUser");
           		if(user==null)
           		{
           			log.debug("[LoginModule] authentication failed");
           			throw new LoginException("authentication failed");
           		}
           	}
        }catch(Exception ex)
        {
            log.debug("[LoginModule] authentication failed");
            if (log.isDebugEnabled())
		        ex.printStackTrace();
            throw new LoginException("authentication failed");
        }
        
        succeeded = checkUser(userName,passwordChars,user);
        
        if (!succeeded) {
            if (log.isDebugEnabled())
            	log.debug("[LoginModule] authentication failed");
            throw new FailedLoginException("Login Failed");
        } else {
            // authentication succeeded
            addPrincipal(new UserPrincipal(userName));
            
            if (log.isDebugEnabled())
                log.debug("[LoginModule] authentication succeeded");
            return true;
        }           
    }
    
    /**
     * <p>This method is called if the LoginContext's 
     * overall authentication succeeded.
     *
     * <p> If this LoginModule's own authentication attempt
     * succeeded (checked by retrieving the private state saved by the 
     * <code>login</code> method), then this method commits
     * the Subject by adding the Principals
     * computed during the <code>login</code> phase to the Subject and returning
     * <code>true</code>.
     *
     * @exception LoginException if the commit fails.
     *
     * @return true if this LoginModule's own login and commit
     *          attempts succeeded, or false otherwise.
     */
    
    public boolean commit() throws LoginException
    {
        if (succeeded) {
        
            if (principalSet==null)
                throw new LoginException("no identity was associated with the login");
            
            java.util.Set subjectPS=subject.getPrincipals();
            if (subjectPS==null)
                throw new LoginException("Internal Error: subject had null set of Principals");
                        
            subjectPS.addAll(principalSet);
            if (log.isDebugEnabled())
            	log.debug("[LoginModule] added principals to Subject");

            commitSucceeded = true;
        }
        
        return succeeded;
    }
    
    /**
     *  <p> This method is called if the LoginContext's 
     *  overall authentication failed.
     *
     *  <p> If this LoginModule's own authentication attempt
     *  succeeded (checked by retrieving the private state saved by the 
     *  <code>login</code> and <code>commit</code> methods),
     *  then this method cleans up any state that was originally saved.
     *
     *  @exception LoginException if the abort fails.
     *
     *  @return false if this LoginModule's own login and/or commit attempts
     *          failed, and true otherwise.
     */
    
    public boolean abort() throws LoginException
    {
        if (!succeeded) {
            return false;
        } else if (succeeded && !commitSucceeded) {
            succeeded = false;
        } else {
            logout();
        }
        
        return true;
    }
    
    /**
     * Log out the user.
     *
     * <p> This method removes the Principals
     * that were added by the <code>commit</code> method.
     *
     * @exception LoginException if the logout fails.
     *
     * @return true in all cases since this <code>LoginModule</code>
     *          should not be ignored.
     */
     
    public boolean logout() throws LoginException
    {
            
        succeeded = false;
        commitSucceeded = false;
        
        if (principalSet != null) {
            if (subject!=null && subject.getPrincipals()!=null) {
                subject.getPrincipals().removeAll(principalSet);
            }
            
            principalSet.clear();
            principalSet = null;
        }
        
        return true;
    }

    
	
	protected Connection getConnection() throws MFServiceException {
		Context ctx = null;
		try {
			ctx = new InitialContext();
	       	String jndi = MFSystemProperties.getInstance().getDSNaming();

			Connection conn = null;
			boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
			if (!isLocalTX){
				DataSource ds = (DataSource) ctx.lookup(jndi);
				conn = ds.getConnection();
			}else{
				if (jndi != null && jndi.trim().startsWith("java:comp/env/")){
					jndi = jndi.trim().substring(14);
				}
				DataSource ds = (DataSource) SpringAdapter.getBean(jndi);
				conn = DataSourceUtils.getConnection(ds);
			}
			return conn;
		} catch (Exception ex) {
			if (log.isDebugEnabled())
				ex.printStackTrace();
			throw new MFServiceException("unable to getConnection", ex);
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception ignore) {
				}
			}
		}
	}


	///////////////////////////////////////////////////////////////////
	// private state
	///////////////////////////////////////////////////////////////////
	
	// initial state
	protected Subject subject;
	protected CallbackHandler callbackHandler;
	private Map sharedState;
	private Map options;
    
	protected Properties properties;
    
    // the authentication status
    protected boolean succeeded = false;
    protected boolean commitSucceeded = false;
    
    // the authenticated subject's Principal
    protected Set principalSet;
    
    private static final Log log = LogFactory.getLog("MatrixLogic");
}

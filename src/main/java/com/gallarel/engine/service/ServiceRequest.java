/*
 * Carries one service call: the target module and service, the calling user, a session id and a
 * map of named input parameters. send() checks that module and service are non-blank, looks up the
 * proxy registered for the module through WFServiceRegistrar, and hands the whole request to it.
 * Problems found before dispatch come back as a failed ServiceResponse rather than as an
 * exception.
 */
package com.gallarel.engine.service;

import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.message.MFMessage;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceRequest
  implements Serializable
{
  private MFUser _user = null;
  private String _module = null;
  private String _service = null;
  private String _sessionId = null;
  private HashMap _params = new HashMap();

  private static final Log log = LogFactory.getLog("MatrixLogic");

  public void setService(String servicename)
  {
    this._service = servicename;
  }

  public void setModule(String modulename)
  {
    this._module = modulename;
  }

  public void setSessionId(String sessionId)
  {
    this._sessionId = sessionId;
  }

  public String getSessionId()
  {
    return this._sessionId;
  }

  public void setWFUser(MFUser user)
  {
    this._user = user;
  }

  public MFUser getWFUser()
  {
    return this._user;
  }

  public String getModule()
  {
    return this._module;
  }

  public String getService()
  {
    return this._service;
  }

  /**
   * The value is cast to String, so a parameter stored as another type through the Object overload
   * fails here with ClassCastException; use getInputParameterObj for those.
   */
  public String getInputParameterStr(String paramName)
  {
    String result = null;
    if (this._params.get(paramName) == null)
      result = null;
    else {
      result = (String)this._params.get(paramName);
    }
    return result;
  }

  public Object getInputParameterObj(String paramName)
  {
    return this._params.get(paramName);
  }

  /**
   * A null value is ignored, so it can neither store null nor clear a value set earlier under the
   * same name.
   */
  public void setInputParameter(String paramName, Object value)
  {
    if (value != null)
      this._params.put(paramName, value);
  }

  public void setInputParameter(String paramName, String value)
  {
    if (value != null)
      this._params.put(paramName, value);
  }

  public void printParameterNames()
  {
    System.out.println(this._params.keySet());
  }

  public ServiceResponse send()
  {
    ServiceResponse response = null;
    WFServiceRegistrar registrar = WFServiceRegistrar.getInstance();

    // Module is checked before service, so a request missing both gets 401. Blank means empty
    // after trimming, so "  " also fails.
    if ((this._module == null) || (this._module.trim().length() == 0)) {
      response = new ServiceResponse(401, MFMessage.getInstance().get("Common.InvalidModule"));

      return response;
    }
    if ((this._service == null) || (this._service.trim().length() == 0)) {
      response = new ServiceResponse(402, MFMessage.getInstance().get("Common.InvalidService"));

      return response;
    }
    // The proxy is chosen by module alone; the service name reaches the proxy only inside this
    // request.
    WFServiceProxy proxy = registrar.getServiceProxy(getModule());

    if (proxy == null)
    {
    	log.fatal("service proxy for '" + getModule() + "' is null");

    	response = new ServiceResponse(412, MFMessage.getInstance().get("ServiceProxy.InvalidProxy"));

      return response;
    }

    response = proxy.handleRequest(this);

    return response;
  }
}

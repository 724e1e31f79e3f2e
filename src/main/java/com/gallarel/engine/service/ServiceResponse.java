/*
 * Result of a service call: a return code, an optional MFException and a map of named return
 * values. Codes of 400 and above count as failure, and the message constructors wrap code and
 * message in an MFException for callers to read or rethrow. The no-argument constructor starts at
 * 200.
 */
package com.gallarel.engine.service;

import com.gallarel.api.MFException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceResponse
  implements Serializable
{
  protected int _returnCode;
  protected MFException _wfException;
  protected Map returnDatas = new HashMap();

  public ServiceResponse()
  {
    this._returnCode = 200;
    this.returnDatas = new HashMap();
  }

  public ServiceResponse(int code)
  {
    this._returnCode = code;
    this.returnDatas = new HashMap();
  }

  /**
   * Failure form: wraps the code and message in an MFException. returnDatas starts empty here,
   * as in the code-only constructors.
   */
  public ServiceResponse(int code, String message)
  {
    this._returnCode = code;
    this._wfException = new MFException(code, message);
  }

  public ServiceResponse(int code, String message, Exception rootException)
  {
    this._returnCode = code;
    this._wfException = new MFException(code, message, 
      rootException);
  }

  public MFException getWFException()
  {
    return this._wfException;
  }

  public Object getReturnData(String key)
  {
    return this.returnDatas.get(key);
  }

  public Map getReturnDatas()
  {
    return this.returnDatas;
  }

  public int getReturnCode()
  {
    return this._returnCode;
  }

  public void setReturnData(String key, Object value)
  {
    this.returnDatas.put(key, value);
  }

  /**
   * Each entry adds ":key=value", then any exception message is appended with no separator;
   * entries {a=1} with message "x" give ":a=1x". Every key is cast to String, so a key of another
   * type throws ClassCastException.
   */
  public String toString()
  {
    String result = "";
    if ((this.returnDatas != null) && (this.returnDatas.size() > 0))
    {
      Iterator it = this.returnDatas.keySet().iterator();
      while (it.hasNext())
      {
        String key = (String)it.next();
        Object tempData = this.returnDatas.get(key);

        result = result + ":" + key + "=" + tempData;
      }
    }
    if (this._wfException != null)
    {
      result = result + this._wfException.getMessage();
    }
    return result;
  }

  public boolean isFailed()
  {
    // The boundary is inclusive: 399 is not a failure, while 400 and 412 are.
    if (this._returnCode < 400) {
      return false;
    }
    return true;
  }
}

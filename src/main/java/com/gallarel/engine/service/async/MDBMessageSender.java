/*
 * When the configured driven type is not asynchronous, the request is sent at once on the calling
 * thread, and a failed response is rethrown as its MFException.
 */
package com.gallarel.engine.service.async;

import com.gallarel.api.MFException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.ServiceResponse;

public class MDBMessageSender
{
  public static void send(AsyncServiceRequest request)
    throws MFException
  {
    int type = MFSystemProperties.getInstance().getDrivenType().getValue();
    if (type != DrivenType._ASYNCHRONIZE_TYPE)
    {
      ServiceResponse response = request.send();
      if (response.isFailed())
        throw response.getWFException();
    }
  }
}

/*
 * Writes audit-trail entries by building a ServiceRequest for the "AuditTrail" module's
 * "CreateAuditInfo" service and sending it at once. Process entries use "0" as the activity
 * instance id, and activity entries pass the caller's id and name through. A failed response is
 * only logged at debug level and never reaches the caller. Because setInputParameter drops null
 * values, any null argument leaves its parameter out of the request entirely.
 */
package com.gallarel.engine.service.audittrail;

import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditTrailHelper
{
  private static final Log log = LogFactory.getLog("MatrixLogic");

  public static void createProcessAudit(String processInsId, String processName, String userId, String userName, String command, DataStruct commandParameters)
  {
    ServiceRequest srq = new ServiceRequest();
    srq.setModule("AuditTrail");
    srq.setService("CreateAuditInfo");
    srq.setInputParameter("piid", processInsId);
    srq.setInputParameter("aiid", "0");
    srq.setInputParameter("processName", processName);

    // Only three commands map to a localised activity name; for any other command the name stays
    // null, so "activityName" is left out of the parameters.
    String activityName = null;
    if ("CreateAndStartProcessIns".equals(command))
      activityName = MFMessage.getInstance().get("ProcessIns.CreateAndStartProcess");
    else if ("CreateProcessIns".equals(command))
      activityName = MFMessage.getInstance().get("ProcessIns.CreateProcess");
    else if ("StartTopProcessIns".equals(command)) {
      activityName = MFMessage.getInstance().get("ProcessIns.StartProcess");
    }
    srq.setInputParameter("activityName", activityName);
    srq.setInputParameter("operatorId", userId);
    srq.setInputParameter("operatorName", userName);
    srq.setInputParameter("command", command);
    srq.setInputParameter("commandParameters", commandParameters);
    ServiceResponse sres = srq.send();
    // getWFException is read here only after isFailed, which holds for the 401, 402 and 412
    // responses that send() builds, since each of those carries an exception.
    if (sres.isFailed())
      log.debug("create history error:" + sres.getWFException().getMessage());
  }

  public static void createActivityAudit(String processInsId, String processName, String activityInsId, String activityName, String userId, String userName, String command, DataStruct commandParameters)
  {
    ServiceRequest srq = new ServiceRequest();
    srq.setModule("AuditTrail");
    srq.setService("CreateAuditInfo");
    srq.setInputParameter("piid", processInsId);
    srq.setInputParameter("aiid", activityInsId);
    srq.setInputParameter("processName", processName);
    srq.setInputParameter("activityName", activityName);
    srq.setInputParameter("operatorId", userId);
    srq.setInputParameter("operatorName", userName);
    srq.setInputParameter("command", command);
    srq.setInputParameter("commandParameters", commandParameters);

    ServiceResponse sres = srq.send();
    if (sres.isFailed())
      log.debug("create history error:" + sres.getWFException().getMessage());
  }
}

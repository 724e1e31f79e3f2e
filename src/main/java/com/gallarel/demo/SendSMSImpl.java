/*
 * Implements the SMS vendor interface with a send that only logs at debug level and sends no
 * message.
 */
package com.gallarel.demo;

import com.gallarel.api.integration.SMSVendorInterface;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendSMSImpl implements SMSVendorInterface {

  private static final Log log = LogFactory.getLog("MatrixLogic");

  public SendSMSImpl() {
  }

  /**
   * Neither the mobile numbers nor the text is read, so null input causes no error.
   */
  public void send(String[] mobiles, String text) throws Exception, IOException {
    log.debug("demo send sms been called, do nothing");
  }
}

/*
 * Implements the RTX vendor interface with a send that only logs at debug level and delivers
 * nothing.
 */
package com.gallarel.demo;

import com.gallarel.api.integration.RTXVendorInterface;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendRTXImpl implements RTXVendorInterface {
  private static final Log log = LogFactory.getLog("MatrixLogic");

  public SendRTXImpl() {
  }

  /**
   * No argument is read, so null recipients, title or text cause no error.
   */
  public void send(String[] to, String title, String text) throws Exception, IOException {
    log.debug("demo send rtx been called, do nothing");
  }
}

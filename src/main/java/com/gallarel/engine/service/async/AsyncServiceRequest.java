/*
 * A ServiceRequest that also records a queue type and a message send count. The count starts at 0
 * and changes only through its setter.
 */
package com.gallarel.engine.service.async;

import com.gallarel.engine.service.ServiceRequest;

public class AsyncServiceRequest extends ServiceRequest
{
  private String _queueType = null;
  private int _msgSendCount;

  public void setQueueType(String queueType)
  {
    this._queueType = queueType;
  }

  public String getQueueType()
  {
    return this._queueType;
  }

  public int getMsgSendCount()
  {
    return this._msgSendCount;
  }

  public void setMsgSendCount(int value)
  {
    this._msgSendCount = value;
  }
}

/*
 * Contract for a named service module that answers a ServiceRequest with a ServiceResponse,
 * accepts internal requests without returning a result, and creates jobs from a
 * JobExecutionContext.
 */
package com.gallarel.engine.service;

import com.gallarel.api.MFException;
import com.gallarel.engine.service.event.JobExecutionContext;
import com.gallarel.engine.service.event.JobExecutionException;

public interface ServiceManager
{
  String getName();

  ServiceResponse handleRequest(ServiceRequest request)
    throws MFException;

  void sendInternalRequest(ServiceRequest request);

  void createCusJob(JobExecutionContext context) 
    throws JobExecutionException;

  void createNewProcessJob(JobExecutionContext context) 
    throws JobExecutionException;
}

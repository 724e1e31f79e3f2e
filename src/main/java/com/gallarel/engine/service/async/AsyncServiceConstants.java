/*
 * Resolves the JMS connection factory and queue names for the configured application server type.
 * Each getter reads MFSystemProperties on every call and returns a default name unless the type
 * calls for another. The public static fields call these getters once, when the class is
 * initialised, so MFSystemProperties must already be configured by then, and later changes to the
 * server type do not reach the fields.
 */
package com.gallarel.engine.service.async;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.api.config.AppServerType;

public class AsyncServiceConstants
{
  /**
   * These initialisers run in the order written, each reading the server type separately.
   */
  public static final String JMSCONNECTIONFACTORY = getConnectionFactory();
  public static final String QUEUE_AUTOACTQUEUE = getAutoActQueue();
  public static final String QUEUE_ROUTEACTQUEUE = getRouteActQueue();
  public static final String QUEUE_TRANSITIONQUEUE = getTransitionQueue();
  public static final String QUEUE_CLEANUPGQUEUE = getCleanUpQueue();
  public static final String QUEUE_TIMERQUEUE = getTimerQueue();

  public static String getConnectionFactory()
  {
    int type = MFSystemProperties.getInstance().getAppServerType().getValue();

    String connectionFactory = "matrixflow.jms.JmsConnectionFactory";
    // JBoss uses "XAConnectionFactory" and TongWeb uses "JQCF". Every other type keeps
    // "matrixflow.jms.JmsConnectionFactory".
    if (type == AppServerType.JBOSS_TYPE)
      connectionFactory = "XAConnectionFactory";
    else if (type == AppServerType.TONGWEB_TYPE)
      connectionFactory = "JQCF";
    return connectionFactory;
  }

  public static String getAutoActQueue()
  {
    int type = MFSystemProperties.getInstance().getAppServerType().getValue();

    String autoActQueue = "matrixflow.jms.AutoActProcessor";
    // Only JBoss gets the "queue/" prefix, for example "queue/matrixflow.jms.AutoActProcessor".
    // TongWeb keeps the bare name, as the other queue getters also do.
    if (type == AppServerType.JBOSS_TYPE)
      autoActQueue = "queue/" + autoActQueue;
    return autoActQueue;
  }

  public static String getRouteActQueue()
  {
    int type = MFSystemProperties.getInstance().getAppServerType().getValue();

    String routeActQueue = "matrixflow.jms.RouteActProcessor";
    if (type == AppServerType.JBOSS_TYPE)
      routeActQueue = "queue/" + routeActQueue;
    return routeActQueue;
  }

  public static String getTransitionQueue()
  {
    int type = MFSystemProperties.getInstance().getAppServerType().getValue();

    String transitionQueue = "matrixflow.jms.TransitionProcessor";
    if (type == AppServerType.JBOSS_TYPE)
      transitionQueue = "queue/" + transitionQueue;
    return transitionQueue;
  }

  public static String getCleanUpQueue()
  {
    int type = MFSystemProperties.getInstance().getAppServerType().getValue();

    String cleanUpQueue = "matrixflow.jms.CleanUpProcessor";
    if (type == AppServerType.JBOSS_TYPE)
      cleanUpQueue = "queue/" + cleanUpQueue;
    return cleanUpQueue;
  }

  public static String getTimerQueue()
  {
    int type = MFSystemProperties.getInstance().getAppServerType().getValue();

    String timerQueue = "matrixflow.jms.TimerProcessor";
    if (type == AppServerType.JBOSS_TYPE)
      timerQueue = "queue/" + timerQueue;

    return timerQueue;
  }
}

package com.gallarel.engine.core.expr.function;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the function contexts by namespace URI: the custom ones loaded through the locator under
 * their whole URI, and the standard ones (workflow, tools, org, db) under the last segment of the
 * URI the executor resolves their prefix to.
 */
public class FunctionContextContainer {

  public static final String WORKFLOW_NAMESPACE = "workflow";
  public static final String TOOLS_NAMESPACE = "tools";
  public static final String ORG_NAMESPACE = "org";
  public static final String DB_NAMESPACE = "db";

  private IFunctionContextLocator mLocator;
  private Map mStandardContexts = new HashMap();
  private Map mCustomContexts = new HashMap();

  public FunctionContextContainer(IFunctionContextLocator aLocator) {
    mLocator = aLocator;
  }

  /**
   * The context serving the namespace, null when none does.
   */
  public synchronized IFunctionContext getFunctionContext(String aNamespaceUri) {
    IFunctionContext context = (IFunctionContext) mCustomContexts.get(aNamespaceUri);
    if (context == null && aNamespaceUri != null) {
      context = (IFunctionContext) mStandardContexts.get(aNamespaceUri.substring(aNamespaceUri.lastIndexOf('/') + 1));
    }
    return context;
  }

  public synchronized void setWorkflowContext(IFunctionContext aContext) {
    mStandardContexts.put(WORKFLOW_NAMESPACE, aContext);
  }

  public synchronized void setToolsContext(IFunctionContext aContext) {
    mStandardContexts.put(TOOLS_NAMESPACE, aContext);
  }

  public synchronized void setOrgContext(IFunctionContext aContext) {
    mStandardContexts.put(ORG_NAMESPACE, aContext);
  }

  public synchronized void setDBContext(IFunctionContext aContext) {
    mStandardContexts.put(DB_NAMESPACE, aContext);
  }

  /**
   * Loads a custom context through the locator and registers it under the namespace.
   */
  public synchronized IFunctionContext loadFunctionContext(String aNamespace, String aLocation, String aClassName)
      throws UnresolvableException {
    IFunctionContext context = mLocator.locate(aNamespace, aLocation, aClassName);
    mCustomContexts.put(aNamespace, context);
    return context;
  }

  public synchronized void clearCustomFunctions() {
    mCustomContexts.clear();
  }
}

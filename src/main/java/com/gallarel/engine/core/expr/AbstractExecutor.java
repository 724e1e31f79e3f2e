package com.gallarel.engine.core.expr;

import com.gallarel.api.data.ProcessData;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.core.expr.function.FunctionContextContainer;
import com.gallarel.engine.core.expr.function.FunctionContextLocator;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionContext;
import com.gallarel.engine.core.expr.function.IFunctionContextLocator;
import com.gallarel.engine.core.expr.function.IFunctionFactory;
import com.gallarel.engine.core.expr.function.UnresolvableException;
import com.gallarel.engine.core.expr.function.impl.DBFunctionContext;
import com.gallarel.engine.core.expr.function.impl.DepFunctionContext;
import com.gallarel.engine.core.expr.function.impl.ToolsFunctionContext;
import com.gallarel.engine.core.expr.function.impl.WorkflowFunctionContext;
import com.gallarel.engine.util.CommonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for expression evaluation. It serves as its own namespace resolver and function factory,
 * and holds the process data, instances, session id and outTDID for the evaluation.
 */
public abstract class AbstractExecutor implements INamespaceContext, IFunctionFactory {
  private static final Log log = LogFactory.getLog("PROCESSLOGIC");
  private static final Log logicLog = LogFactory.getLog(
      "PROCESSINFO");
  //流程引擎参数
  private ProcessData processData;
  private ProcessInstance processIns;

  private ActivityInstance activityIns;
  private String outTDID;
  private String sessionId;


  /**
   * The cache of all the custom function contexts. Use the container in subclasses in order to
   * invoke and use the function contexts.
   */
  protected static FunctionContextContainer mContextContainer;

  // Function Context map entry
  public static final String FUNCTION_CONTEXT_NAMESPACE_ENTRY = "Namespace";
  public static final String FUNCTION_CONTEXT_CLASSPATH_ENTRY = "Classpath";
  public static final String CLASS_ENTRY = "Class";


  public ProcessData getProcessData() {
    return processData;
  }

  public void setProcessData(ProcessData value) {
    this.processData = value;
  }

  public ProcessInstance getProcessInstance() {
    return processIns;
  }

  public void setProcessInstance(ProcessInstance value) {
    processIns = value;
  }

  public ActivityInstance getActivityInstance() {
    return activityIns;
  }

  public void setActivityInstance(ActivityInstance value) {
    activityIns = value;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String id) {
    sessionId = id;
  }

  public String getOutTDID() {
    return outTDID;
  }

  public void setOutTDID(String outTDID) {
    this.outTDID = outTDID;
  }


  /**
   * Default constructor.
   */
  public AbstractExecutor() {
  }

  /**
   * Creates the expression runner context
   *
   * @param aContext java.lang.Object The context for expression evaluation
   * @return IExpressionRunnerContext
   */
  public IExpressionRunnerContext createExpressionRunnerContext(Object aContext) {
    // Initialize the function contexts
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    // This runs on every context creation. The container and standard contexts are built only on
    // the first call, so only that call's class loader is used. Custom functions are cleared on
    // every call.
    initFunctionContexts(cl);

    // Create context
    IExpressionRunnerContext retVal = new ExpressionRunnerContext(this, // Runner
        aContext, // Evaluation
        this, // Namespace
        this); // Factory
   
    return retVal;
  }

  /**
   * Retrieves the function
   *
   * @param aNamespaceUri java.lang.String Namespace URI of the function
   * @param aFunctionName java.lang.String Local name of the function
   * @return IFunction
   */
  public IFunction getFunction(String aNamespaceUri, String aFunctionName) throws UnresolvableException {
    // Retrieve the context for the namespace
    IFunctionContext tempContext = getFunctionContextContainer().getFunctionContext(aNamespaceUri);

    // A null result means no context is registered for the namespace. Callers get null rather than
    // an UnresolvableException.
    if (tempContext == null) {
      // No contexts available
      return null;
    }

    // Retrieve the function
    return tempContext.getFunction(aFunctionName);
  }

  /**
   * Initializes all function contexts.
   *
   * @param aClassLoader java.lang.ClassLoader Custom class loader
   */
  protected static synchronized void initFunctionContexts(ClassLoader aClassLoader) {
    // Initialize the contexts once (cache)
    if (getFunctionContextContainer() == null) {
      // Initialize the container
      initFunctionContextContainer(aClassLoader);

      // Initialize the standard contexts
      initStandardFunctionContexts();
    }

    // Initialize the custom contexts
    initCustomFunctionContexts();
  }

  /**
   * Inits the container with the locator
   *
   * @param aClassLoader java.lang.ClassLoader
   */
  protected static void initFunctionContextContainer(ClassLoader aClassLoader) {
    // Initialize the Function Context Locator
    IFunctionContextLocator scl = new FunctionContextLocator();
    ((FunctionContextLocator) scl).setDefaultClassLoader(aClassLoader);

    // Set the locator
    mContextContainer = new FunctionContextContainer(scl);
  }

  /**
   * Initializes the standard contexts.
   */
  protected static void initStandardFunctionContexts() {
    // The container must already exist here, because each setter below dereferences
    // getFunctionContextContainer() without a null check.
    initWorkflowFunctionContext();
    initToolFunctionContext();
    initOrgFunctionContext();
    initDBFunctionContext();
  }


  /**
   * Inits the workflow function context.
   */
  protected static void initWorkflowFunctionContext() {
    // Create the function context.
    IFunctionContext workflowExtFc = new WorkflowFunctionContext();
    getFunctionContextContainer().setWorkflowContext(workflowExtFc);
  }


  /**
   * Inits the tool function context.
   */
  protected static void initToolFunctionContext() {
    // Create the function context.
    IFunctionContext toolsExtFc = new ToolsFunctionContext();
    getFunctionContextContainer().setToolsContext(toolsExtFc);
  }


  /**
   * Inits the db function context.
   */
  protected static void initDBFunctionContext() {
    // Create the function context.
    IFunctionContext dbExtFc = new DBFunctionContext();
    getFunctionContextContainer().setDBContext(dbExtFc);
  }

  /**
   * Inits the dep function context.
   */
  protected static void initOrgFunctionContext() {
    // Create the function context.
    IFunctionContext orgExtFc = new DepFunctionContext();
    getFunctionContextContainer().setOrgContext(orgExtFc);
  }

  /**
   * Creates the specified standard context from the given map.
   *
   * @param defaultContextMap java.util.Map
   */
  protected static IFunctionContext createStandardContext(Map defaultContextMap) {
    // Returns null when the map is null, when CommonUtil.notNullOrEmpty rejects the Class entry,
    // or when loading throws. A load failure is only printed, never rethrown.
    IFunctionContext retVal = null;
    if (defaultContextMap != null) {
      IFunctionContext tempContext = null;
      // All three entries are cast to String outside the try block, so a non-String value throws
      // ClassCastException to the caller.
      String namespace = (String) defaultContextMap.get(FUNCTION_CONTEXT_NAMESPACE_ENTRY);
      String className = (String) defaultContextMap.get(CLASS_ENTRY);
      String location = (String) defaultContextMap.get(FUNCTION_CONTEXT_CLASSPATH_ENTRY);
      try {
        if (CommonUtil.notNullOrEmpty(className)) {
          // Load using class
          tempContext = getFunctionContextContainer().loadFunctionContext(namespace, location, className);
        }

      } catch (Exception ae) {
        ae.printStackTrace();
      }
      retVal = tempContext;
    }
    return retVal;
  }

  /**
   * Initializes the custom function contexts.
   */
  protected static void initCustomFunctionContexts() {
    // Runs on every initFunctionContexts pass, so custom functions on the shared static container
    // do not survive the next context creation.
    getFunctionContextContainer().clearCustomFunctions();

  }

  /**
   * Gets the function context container
   *
   * @return com.gallarel.engine.core.expr.function.FunctionContextContainer
   */
  protected static FunctionContextContainer getFunctionContextContainer() {
    // Returns null until initFunctionContexts has run at least once.
    return mContextContainer;
  }

  /**
   * Maps a fixed set of prefixes to namespace URIs, and bpws and bpel share the BPEL namespace.
   * Any other prefix yields null, and a null prefix throws NullPointerException.
   */
  public String resolvePrefixToNamespace(String aPrefix) {
    String nsURI = null;

    if (aPrefix.equals("bpws") || aPrefix.equals("bpel")) {
      // BPEL
      nsURI = "http://schemas.xmlsoap.org/ws/2003/03/business-process/";
    } else if (aPrefix.equals("tools")) {
      // 工具类
      nsURI = "http://www.huachuangpower.com/tools";
    } else if (aPrefix.equals("workflow")) {
      // 流程接口
      nsURI = "http://www.huachuangpower.com/workflow";
    }else if (aPrefix.equals("date")) {
      // 日期工具类
      nsURI = "http://www.huachuangpower.com/date";
    }else if (aPrefix.equals("org")) {
      // 组织信息工具类
      nsURI = "http://www.huachuangpower.com/org";
    }else if (aPrefix.equals("db")) {
      // 数据源信息工具类
      nsURI = "http://www.huachuangpower.com/db";
    }
    return nsURI;
  }

  public Set resolveNamespaceToPrefixes(String aNamespace) {
    return null;
  }

  /**
   * A list of namespaces for which we have function contexts.
   *
   * @return java.util.List a list of namespaces
   */
  public List getFunctionContextNamespaceList() {
    return null;
  }


  /**
   * A new SimpleDateFormat is built on each call because instances are not thread-safe. The
   * pattern is month first, then day, four-digit year and 24-hour time. An unparsable string
   * throws ParseException.
   */
  protected static synchronized Date convertToDate(String dateString) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    return sdf.parse(dateString);
  }

}

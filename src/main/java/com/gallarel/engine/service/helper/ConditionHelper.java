/*
 * Turns workflow routing conditions into a boolean, either as a JEXL expression or as an ordered
 * rule list run through a Jython interpreter. For expressions, evaluateCondition rewrites the text
 * step by step: it fills the current user's placeholders, turns the membership functions
 * (roleInclude, depInclude and their negations, braced or bare) into literal true/false using the
 * identity store, turns id wrappers into quoted literals, and binds ${form.x} and ${param.x}
 * references and the process variables as JEXL variables. For rules, evaluateRule walks the rule
 * items in order and hands each condition to evaluateRuleItem. That method fills placeholders
 * through handleSysValues and splices in values that getValueOfSql fetches from other rules' SQL
 * before Python evaluates the text. Request data and the current user come from MFormContext and
 * SessionContextHolder; nothing is kept between calls.
 */
package com.gallarel.engine.service.helper;

import com.gallarel.api.MFException;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFRole;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.Rule;
import com.gallarel.engine.foundation.domain.RuleItem;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.rule.IRuleStore;
import com.gallarel.engine.foundation.rule.RuleDAO;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.service.MFServiceException;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.extention.DBHelper;
import com.gallarel.extention.SessionContextHolder;
import com.gallarel.form.admin.custom.helper.ExpressionHelper;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.designer.action.ActionConstants;
import com.gallarel.form.model.form.FormModel;
import com.gallarel.template.object.Condition;

import commonj.sdo.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.matrix.faces.context.MFacesContext;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;
import com.gallarel.template.object.ace.ConditionType;

/**
 * All members are static and none reads or writes instance state, so callers use the class without
 * instances.
 */
public class ConditionHelper
{
  /**
   * Logs under the shared "MatrixLogic" category rather than this class's name, so these messages
   * appear alongside other logic logging.
   */
  private static final Log log = LogFactory.getLog("MatrixLogic");

  /**
   * Dispatches on the condition type. A null condition, or a type that is neither expression nor
   * rule, counts as satisfied, so a transition without a usable condition is always taken.
   */
  public static boolean evaluate(String piid, String aiid, Condition condition, DataStruct variables, Map nameMap, String starterId, String fromUserId, MFUser user, Connection conn)
  {
    if (condition == null) return true;
    log.debug("evaluate condition been called, the type is:" + condition.getType());
    if (condition.getType().getValue() == ConditionType.EXPRESSION_TYPE)
    {
      // A blank expression passes without building any evaluation context.
      if (CommonUtil.isNullOrEmpty(condition.getValue())) return true;

      return evaluateCondition(condition.getValue(), variables, starterId, fromUserId, user);
    }if (condition.getType().getValue() == ConditionType.RULE_TYPE)
    {
      // For rule conditions the value is a rule id, not an expression; evaluateRule resolves it to
      // its ordered items.
      return evaluateRule(piid, aiid, condition.getValue(), variables, nameMap, conn);
    }

    return true;
  }

  /**
   * Applies text rewrites to the expression in a fixed order and then evaluates the result with
   * JEXL. It returns false when the result is not a Boolean or when a NumberFormatException
   * reaches the outer catch. Any other failure is rethrown as MFServiceException carrying the
   * partly rewritten text.
   */
  public static boolean evaluateCondition(String s, DataStruct variables, String starterId, String fromUserId, MFUser user) throws MFServiceException, MFException
  {
    log.debug("evaluate in servicebean been called, s is:" + s + ",the variables is:" + variables);
    try {
      if ((s == null) || (s.trim().length() == 0)) return true;
      if (s.trim().equalsIgnoreCase("TRUE")) return true;
      if (s.trim().equalsIgnoreCase("FALSE")) return false;
      // The user placeholders must be filled first, so that a membership function whose arguments
      // contain such a token sees a real id.
      s = convertSysValue(s);
      // The braced forms run before the bare forms. containFlag searches for "roleInclude(", which
      // also matches inside "{roleInclude(". If it ran first, it would consume only the ")" and
      // leave "{ true }" with stray braces in the expression.
      s = containFlag2(s, "roleInclude", user, starterId, fromUserId);
      s = notContainFlag2(s, "roleUninclude", user, starterId, fromUserId);
      s = containFlag2(s, "depInclude", user, starterId, fromUserId);
      s = notContainFlag2(s, "depUninclude", user, starterId, fromUserId);

      s = containFlag(s, "roleInclude", user, starterId, fromUserId);
      s = notContainFlag(s, "roleUninclude", user, starterId, fromUserId);
      s = containFlag(s, "depInclude", user, starterId, fromUserId);
      s = notContainFlag(s, "depUninclude", user, starterId, fromUserId);

      // Only the braced forms {dep(x)}, {role(x)} and {user(x)} are rewritten into quoted
      // literals; the bare forms are left in place.
      s = converId1Name(s, "dep");
      s = converId1Name(s, "role");
      s = converId1Name(s, "user");

      // The starter and previous user are published as request attributes for anything later in
      // this request that reads them.
      MFormContext.setRequestAttribute("mStarterId", starterId);
      MFormContext.setRequestAttribute("mfromUserId", fromUserId);

      ExpressionHelper helper = (ExpressionHelper)MFormContext.getService("expressionHelper");
      FormModel formModel = (FormModel)MFormContext.getRequestAttribute(ActionConstants.FORM_MODEL);
      // The form-specific conversions run only when a form model is present in the request, in
      // this order: date/string formatting, exists(, existsAll(, then getConditionResult.
      if (formModel != null) {
        s = helper.convertFlowDateFormatAndStr(s);
        if (s.indexOf("exists(") >= 0) {
          s = helper.exists(s);
        }
        if (s.indexOf("existsAll(") >= 0) {
          s = helper.existsAll(s);
        }
        s = helper.getConditionResult(s);
      }

      JexlContext context = new MapContext();
      // formEnd is first found relative to formStart and then made absolute. Example: for
      // "a==${form.x}", formStart is 3 and "}" lies at relative offset 8, so formEnd is 11. The
      // name is then s.substring(10, 11), which is "x".
      int formStart = s.indexOf("${form.");
      if (formStart >= 0) {
        int formEnd = s.substring(formStart).indexOf("}");
        // If no "}" follows, formEnd stays -1 and the loop is skipped, so the ${form. text reaches
        // JEXL unchanged.
        if (formEnd > 0) {
          formEnd += formStart;
        }

        if ((formStart >= 0) && (formEnd >= 0)) {
          while ((formStart >= 0) && (formEnd >= 0)) {
            Object value = null;
            String variableName = s.substring(formStart + 7, formEnd);
            int dotIndex = variableName.indexOf(".");
            // A name without a dot, or one that starts with a dot, is read straight from the
            // request attributes. For "a.b", request attribute "a" must be a DataObject and "b" is
            // read from it; any other object leaves the value null.
            if (dotIndex <= 0) {
              value = SessionContextHolder.getRequest().getAttribute(variableName);
            } else {
              String container = variableName.substring(0, dotIndex);
              Object obj = SessionContextHolder.getRequest().getAttribute(container);
              if ((obj instanceof DataObject)) {
                String propertyKey = variableName.substring(dotIndex + 1);
                value = ((DataObject)obj).get(propertyKey);
                // Boolean properties become 1 or 0, so expressions can compare them with numbers.
                if ((value instanceof Boolean)) {
                  if ((value != null) && (((Boolean)value).booleanValue())) {
                    value = Integer.valueOf(1);
                  } else {
                    value = Integer.valueOf(0);
                  }
                }
              }
            }
            log.debug("the form variable value of " + variableName + " is:" + value);
            // A missing value is bound as the empty string, so the identifier still resolves in
            // JEXL.
            if (value == null) {
              value = "";
            }
            // Each reference becomes a plain identifier with dots changed to underscores. For
            // example, ${form.order.amount} becomes order_amount, bound to the value that was
            // looked up. Every occurrence of the same reference is replaced at once.
            String key = StringUtils.replace(variableName, ".", "_");
            context.set(key, value);
            s = StringUtils.replace(s, "${form." + variableName + "}", key);
            // The search starts again from the beginning, because the replaced text no longer
            // contains the prefix. Each pass removes at least one reference, so the loop ends.
            formStart = s.indexOf("${form.");
            if (formStart < 0) break;
            formEnd = s.substring(formStart).indexOf("}");
            if (formEnd > 0) formEnd += formStart; 
          }
        }
      }

      // Works like the form block with the 8-character "${param." prefix. Only names without a dot
      // are looked up: first as a servlet request parameter, then in the faces request parameter
      // map. A dotted name is bound to "".
      int paramStart = s.indexOf("${param.");
      if (paramStart >= 0) {
        int paramEnd = s.substring(paramStart).indexOf("}");
        if (paramEnd > 0) {
          paramEnd += paramStart;
        }

        if ((paramStart >= 0) && (paramEnd >= 0)) {
          while ((paramStart >= 0) && (paramEnd >= 0)) {
            Object value = null;
            String variableName = s.substring(paramStart + 8, paramEnd);
            int dotIndex = variableName.indexOf(".");
            if (dotIndex <= 0) {
              value = SessionContextHolder.getRequest().getParameter(variableName);
              if ((value == null) && (MFacesContext.getCurrentInstance() != null))
                value = MFacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get(variableName);
            }
            log.debug("the form variable value after replace param is: " + variableName + " is:" + value);
            if (value == null) {
              value = "";
            }
            String key = StringUtils.replace(variableName, ".", "_");

            String text = "" + value;
            // Text with a dot after its first character is tried as a Double. "3.5" is bound as
            // 3.5, while "a.b" fails to parse and stays as the original value. Text without a dot,
            // such as "12", stays a String.
            if (text.indexOf(".") > 0) {
              try {
                context.set(key, Double.valueOf(text.trim()));
              } catch (NumberFormatException nfe) {
                context.set(key, value);
              }
            } else {
              context.set(key, value);
            }
            s = StringUtils.replace(s, "${param." + variableName + "}", key);
            paramStart = s.indexOf("${param.");
            if (paramStart < 0) break;
            paramEnd = s.substring(paramStart).indexOf("}");
            if (paramEnd > 0) paramEnd += paramStart;
          }
        }
      }
      // Process variables are bound under their own keys after the form and param keys. A variable
      // whose key matches one of those identifiers therefore overwrites the earlier binding. Type
      // 6 values are bound through a Boolean cast.
      Map memberElements = variables.getMemberElement();
      for (Iterator iter = memberElements.keySet().iterator(); iter.hasNext(); ) {
        String key = iter.next().toString();
        int type = variables.getType(key);
        Object value = variables.getAsActualType(key);
        if (type == 6)
          context.set(key, (Boolean)value);
        else {
          context.set(key, value);
        }
      }
      // JEXL has no "<>" operator, so it is rewritten to "!=". This happens only when it appears
      // after the first character.
      if ((s != null) && (s.indexOf("<>") > 0)) {
        s = s.replaceAll("<>", "!=");
      }
      log.debug("Evaluating condition:" + s);

      // Every single quote becomes a double quote, including the ones inside the quoted literals
      // that earlier steps produced, e.g. 'd1' becomes "d1".
      s = StringUtils.replace(s, "'", "\"");
      // A new engine is built for each call, so nothing is cached between evaluations.
      JexlEngine jexl = new JexlBuilder().create();
      JexlExpression e = jexl.createExpression(s);
      Object result = e.evaluate(context);
      // Only a Boolean result is honoured; a number, a string or null yields false.
      if ((result != null) && ((result instanceof Boolean))) {
        return ((Boolean)result).booleanValue();
      }

      return false;
    }
    catch (NumberFormatException ee)
    {
      ee.printStackTrace();
    }
    catch (Exception ee)
    {
      throw new MFServiceException("Unable to evaluate the condition: " + s, ee);
    }return false;
  }

  /**
   * For each "methodId(" found, takes the text up to the next ")" and replaces "{methodId(value)}"
   * with the value in single quotes, then collapses doubled quotes across the whole string.
   * Example: {dep('d1')} becomes ''d1'' and then 'd1'. Scanning resumes one character after the
   * previous hit.
   */
  private static String converId1Name(String s, String methodId)
  {
    int index = s.indexOf(methodId + "(");
    String subString;
    while (index >= 0) {
      subString = s.substring(index + methodId.length() + 1);
      int endIndex = subString.indexOf(")");
      String value = subString.substring(0, endIndex);
      StringBuffer valueBuffer = new StringBuffer();
      valueBuffer.append("{" + methodId + "(" + value + ")" + "}");

      if ((s != null) && (s.trim().length() > 0)) {
        s = s.replace(valueBuffer, "'" + value + "'");
        s = s.replace("''", "'");
      }
      index = s.indexOf(methodId + "(", index + 1);
    }
    return s;
  }

  /**
   * Every item except the last is an if-branch: the first whose condition holds returns its own
   * result. The last item is the else-branch, and its result is returned without evaluating its
   * condition. An empty or missing list passes, and a one-item list returns that item's result
   * directly.
   */
  public static boolean evaluateRule(String piid, String aiid, String ruleId, DataStruct variables, Map nameMap, Connection conn) throws MFServiceException, MFException
  {
    IRuleStore ruleStore = RuleDAO.getIRuleStore();
    log.debug("evaluate rule been called, the ruleId is:" + ruleId);
    List rules = ruleStore.getRuleItemsByRuleId(ruleId, conn);
    if ((rules == null) || (rules.size() == 0)) return true;
    boolean result = true;
    for (int i = 0; i < rules.size() - 1; i++) {
      RuleItem ifItem = (RuleItem)rules.get(i);
      String condition = ifItem.getCondition();
      result = evaluateRuleItem(piid, aiid, ruleId, condition, variables, nameMap, conn);
      if (result) return ifItem.isResult();
    }
    RuleItem elseItem = (RuleItem)rules.get(rules.size() - 1);
    return elseItem.isResult();
  }

  /**
   * Looks up the rule called valueName under ruleId, whose value is SQL. It fills the SQL's
   * placeholders with actual values (isCondition false), runs the query, and returns the first
   * column as text, or "" when no row comes back. Failures while executing are wrapped in
   * MFServiceException, and the statement is closed in finally.
   */
  private static String getValueOfSql(String piid, String aiid, String ruleId, String valueName, DataStruct variables, Map nameMap, Connection conn)
  {
    IRuleStore ruleStore = RuleDAO.getIRuleStore();
    log.debug("get value of sql been called, the ruleId is:" + ruleId);
    Rule rule = ruleStore.getRuleByReleIdAndName(ruleId, valueName, conn);
    String sqlValue = rule.getValue();
    sqlValue = handleSysValues(piid, aiid, ruleId, sqlValue, variables, nameMap, false, conn);
    log.debug("the sql is:" + sqlValue);
    PreparedStatement st = null;
    ResultSet rs = null;
    int count = 0;
    Object[] objs = null;
    try
    {
      st = conn.prepareStatement(sqlValue);
      rs = st.executeQuery();
      ResultSetMetaData rsData = rs.getMetaData();
      count = rsData.getColumnCount();
      // Each row replaces objs, so the value returned comes from the last row read.
      while (rs.next()) {
        objs = new Object[count];
        for (int i = 0; i < count; i++) {
          Object value = rs.getObject(i + 1);
          objs[i] = value;
        }

      }

    }
    catch (Exception ee)
    {
      throw new MFServiceException("Unable to execute the rule sql: " + sqlValue, ee);
    } finally {
      try {
        if (st != null)
          st.close();
      }
      catch (Exception ignored) {
      }
    }
    if (objs != null) {
      return objs[0].toString();
    }

    return "";
  }

  /**
   * Replaces the system tokens from RuleSysVariableConstants: process starter, process instance
   * id, activity instance id and activity starter. Then, for each nameMap entry (variable key to
   * display name), it replaces the display name in 【】 brackets. Conditions get the variable key,
   * quoted when its type is 1, for Python to resolve. SQL gets the value with backslashes and
   * single quotes doubled, e.g. O'Brien becomes O''Brien.
   */
  private static String handleSysValues(String piid, String aiid, String ruleId, String sqlValue, DataStruct variables, Map nameMap, boolean isCondition, Connection conn)
  {
    if (sqlValue.indexOf(RuleSysVariableConstants.ProcInsStarterId) >= 0) {
      String procInsStarterId = "";
      try {
        log.debug("get process instance starter,the piid is#" + piid);

        // The starter comes from the process variables, not from piid. A failure is printed and
        // leaves the token replaced by "".
        procInsStarterId = variables.getString("ProcessInfo.Starter");
        log.debug("the process instance starter is#" + procInsStarterId);
      } catch (Exception e) {
        e.printStackTrace();
      }
      sqlValue = StringUtils.replace(sqlValue, RuleSysVariableConstants.ProcInsStarterId, procInsStarterId);
    }
    if (sqlValue.indexOf(RuleSysVariableConstants.PIID) >= 0) {
      sqlValue = StringUtils.replace(sqlValue, RuleSysVariableConstants.PIID, piid);
    }
    if (sqlValue.indexOf(RuleSysVariableConstants.AIID) >= 0) {
      sqlValue = StringUtils.replace(sqlValue, RuleSysVariableConstants.AIID, aiid);
    }
    if (sqlValue.indexOf(RuleSysVariableConstants.ActInsStarterId) >= 0) {
      String actInsStarterId = "";
      // Without an activity instance id, the activity starter token becomes "".
      if (aiid != null) {
        actInsStarterId = variables.getString("ActivityInfo.Starter");
      }

      sqlValue = StringUtils.replace(sqlValue, RuleSysVariableConstants.ActInsStarterId, actInsStarterId);
    }

    log.debug("the vaiable keys :" + nameMap.keySet());
    log.debug("the vaiable values :" + nameMap.values());
    System.out.println("the vaiable keys :" + nameMap.keySet());
    System.out.println("the vaiable values :" + nameMap.values());

    // replace 【display name】 placeholders with the variable name (conditions) or its value
    for (Iterator iter = nameMap.keySet().iterator(); iter.hasNext(); ) {
      String key = iter.next().toString();
      String key2 = (String)nameMap.get(key);
      key2 = "【" + key2 + "】";
      int index = sqlValue.indexOf(key2);
      // getAsActualType plus "" turns a null value into the text "null" before it is used as a SQL
      // replacement.
      String value = variables.getAsActualType(key) + "";
      if (index >= 0) {
        if (isCondition) {
          log.debug("the key is:" + key + ",the type is:" + variables.getType(key));
          if (variables.getType(key) == 1)
            sqlValue = CommonUtil.replace(sqlValue, key2, "'" + key + "'");
          else
            sqlValue = CommonUtil.replace(sqlValue, key2, key);
        }
        else {
          sqlValue = CommonUtil.replace(sqlValue, key2, StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "''"));
        }
      }
    }
    return sqlValue;
  }

  /**
   * Evaluates one rule item's condition text with Jython. Blank text and TRUE pass, and FALSE
   * fails, regardless of letter case. Every other failure, including placeholder and SQL errors,
   * is wrapped in MFServiceException.
   */
  public static boolean evaluateRuleItem(String piid, String aiid, String ruleId, String s, DataStruct variables, Map nameMap, Connection conn) throws MFServiceException, MFException
  {
    log.debug("evaluate in servicebean been called, s is:" + s);
    try {
      if ((s == null) || (s.trim().length() == 0)) return true;
      if (s.trim().equalsIgnoreCase("TRUE")) return true;
      if (s.trim().equalsIgnoreCase("FALSE")) return false;

      s = handleSysValues(piid, aiid, ruleId, s, variables, nameMap, true, conn);

      // A ${name} token names another rule under the same ruleId. Its SQL result is spliced in as
      // raw text, without quotes. Example: "${total} > 100", where the total rule returns 250,
      // becomes "250 > 100". The loop re-scans from the start after each replacement.
      int startIndex = s.indexOf("${");
      if (startIndex >= 0) {
        int endIndex = s.substring(startIndex).indexOf("}");
        if (endIndex > 0) {
          endIndex += startIndex;
        }

        if ((startIndex >= 0) && (endIndex >= 0)) {
          while ((startIndex >= 0) && (endIndex >= 0)) {
            Object value = "";
            String variableName = s.substring(startIndex + 2, endIndex);
            value = getValueOfSql(piid, aiid, ruleId, variableName, variables, nameMap, conn);
            log.debug("the result value of sql is:" + value);
            if (value == null) {
              value = "";
            }
            s = StringUtils.replace(s, "${" + variableName + "}", value + "");
            startIndex = s.indexOf("${");
            if (startIndex < 0) break;
            endIndex = s.substring(startIndex).indexOf("}");
            if (endIndex > 0) endIndex += startIndex; 
          }
        }
      }
      // A fresh interpreter is created per item, and the process variables are bound as Python
      // names. Type 6 values go through a Boolean cast, as in the JEXL path.
      PythonInterpreter interpreter = new PythonInterpreter();
      Map memberElements = variables.getMemberElement();
      for (Iterator iter = memberElements.keySet().iterator(); iter.hasNext(); ) {
        String key = iter.next().toString();
        int type = variables.getType(key);
        Object value = variables.getAsActualType(key);
        if (type == 6)
          interpreter.set(key, (Boolean)value);
        else {
          interpreter.set(key, value);
        }
      }
      // The bracketed operator tokens become Python words or symbols. Each check uses > 0, so a
      // token at the very first position is not replaced.
      if (s.indexOf("[并且]") > 0) {
        s = CommonUtil.replace(s, "[并且]", " and ");
      }
      if (s.indexOf("[或者]") > 0) {
        s = CommonUtil.replace(s, "[或者]", " or ");
      }
      if (s.indexOf("[非]") > 0) {
        s = CommonUtil.replace(s, "[非]", " ! ");
      }

      log.debug("Evaluating condition:" + s);
      // The Python result is converted to a Java Boolean through __tojava__. A conversion failure
      // ends up in the surrounding catch as MFServiceException.
      PyObject pyResult = interpreter.eval(s);
      log.debug("PyResult: " + pyResult);
      Boolean result = (Boolean)pyResult.__tojava__(Boolean.class);
      log.debug("Result after conversion: " + result);
      if (result.equals(Py.NoConversion)) throw new MFServiceException("Result cannot be converted to boolean");
      return result.booleanValue();
    }
    catch (Exception ee) {
      throw new MFServiceException("Unable to evaluate the rule condition: " + s, ee);
    }
  }

  /**
   * Runs a trivial comparison through a new interpreter so that the Jython runtime is loaded
   * before the first rule is evaluated. The result is discarded and errors are only printed.
   */
  public static void init() {
    try {
      PythonInterpreter interpreter = new PythonInterpreter();
      String s = "2>1";
      PyObject pyResult = interpreter.eval(s);
      Boolean b = (Boolean)pyResult.__tojava__(Boolean.class);
    } catch (Exception ee) {
      ee.printStackTrace();
    }
  }

  /**
   * Handles the braced form {methodName(keyword, id1, id2, ...)}. Each quoted id is expanded by
   * getTotalDepIds within the user's org and compared with the ids convertId returns for the
   * keyword. The whole token becomes " true " if any id matches, else " false ". Example:
   * {roleInclude('curRoleId','r1','r2')} for a user holding r2 becomes " true ".
   */
  private static String containFlag2(String condition, String methodName, MFUser user, String starterId, String fromUserId)
  {
    int beginIndex = condition.indexOf("{" + methodName + "(");
    if (beginIndex < 0) return condition;
    String value = " true ";
    for (; beginIndex >= 0; beginIndex = condition.indexOf("{" + methodName + "(")) {
      // endIndex is measured from just after "{name(", i.e. methodName.length() + 2 characters
      // past beginIndex.
      int endIndex = condition.substring(beginIndex + methodName.length() + 2).indexOf(")");
      if (endIndex >= 0) {
        String param = condition.substring(beginIndex + methodName.length() + 2, beginIndex + methodName.length() + 2 + endIndex);

        param = param.trim();
        List idParams = new ArrayList();

        String constantValue = "";

        String[] strs = param.split(",");
        // With fewer than two arguments the keyword stays "", so convertId returns an empty list
        // and the token resolves to false.
        if (strs.length >= 2) {
          constantValue = strs[0];
          for (int n = 1; n < strs.length; n++) {
            String id = strs[n];
            if (id != null)
            {
              id = id.trim();
              // Quotes are stripped from each argument: 'r1' gives r1, as do 'r1 and r1'.
              if ((id.startsWith("'")) && (id.endsWith("'")))
              {
                id = id.trim().substring(1, id.trim().length() - 1);
              } else if (id.startsWith("'")) {
                id = id.trim().substring(1, id.trim().length());
              } else if (id.endsWith("'")) {
                id = id.trim().substring(0, id.trim().length() - 1);
              }

              idParams.add(id.trim());
            }
          }

        }

        IdentityStore store = OrganizationDAO.getOrganizationStore();
        // The listed ids are expanded through the identity store before matching, on a connection
        // from DBHelper.
        idParams = store.getTotalDepIds(idParams, user.getOrgId(), DBHelper.getConnection());

        boolean totalFlag = false;
        List<String> ids = convertId(constantValue, methodName, user, starterId, fromUserId);

        // The search stops at the first listed id that appears among the keyword's ids; one match
        // is enough.
        for (int m = 0; m < idParams.size(); m++) {
          String id = (String)idParams.get(m);
          if (id != null) {
            boolean flag = false;
            for (String string : ids) {
              if (id.equals(string)) {
                flag = true;
                break;
              }
            }
            if (flag) {
              totalFlag = true;
              break;
            }
          }
        }

        value = " " + totalFlag + " ";
      }

      // Keeps the text before "{", inserts the result and skips the arguments plus ")}", hence
      // endIndex + 2. The next search starts again from the beginning.
      condition = condition.substring(0, beginIndex) + value + condition.substring(beginIndex + methodName.length() + 2 + endIndex + 2);
    }
    return condition;
  }

  /**
   * Same matching as containFlag2 but for the bare syntax methodName(...), so only the closing ")"
   * is skipped after the arguments. The argument text is not trimmed before splitting.
   */
  private static String containFlag(String condition, String methodName, MFUser user, String starterId, String fromUserId)
  {
    int beginIndex = condition.indexOf(methodName + "(");
    if (beginIndex < 0) return condition;
    String value = " true ";
    for (; beginIndex >= 0; beginIndex = condition.indexOf(methodName + "("))
    {
      int endIndex = condition.substring(beginIndex + methodName.length() + 1).indexOf(")");

      if (endIndex >= 0) {
        String param = condition.substring(beginIndex + methodName.length() + 1, beginIndex + methodName.length() + 1 + endIndex);

        List idParams = new ArrayList();

        String constantValue = "";

        String[] strs = param.split(",");
        if (strs.length >= 2) {
          constantValue = strs[0];
          for (int n = 1; n < strs.length; n++) {
            String id = strs[n];
            if (id != null)
            {
              id = id.trim();
              if ((id.startsWith("'")) && (id.endsWith("'")))
              {
                id = id.trim().substring(1, id.trim().length() - 1);
              } else if (id.startsWith("'")) {
                id = id.trim().substring(1, id.trim().length());
              } else if (id.endsWith("'")) {
                id = id.trim().substring(0, id.trim().length() - 1);
              }

              idParams.add(id);
            }
          }

        }

        IdentityStore store = OrganizationDAO.getOrganizationStore();
        idParams = store.getTotalDepIds(idParams, user.getOrgId(), DBHelper.getConnection());

        boolean totalFlag = false;
        List<String> ids = convertId(constantValue, methodName, user, starterId, fromUserId);

        for (int m = 0; m < idParams.size(); m++) {
          String id = (String)idParams.get(m);
          if (id != null) {
            boolean flag = false;
            for (String string : ids) {
              if (id.equals(string)) {
                flag = true;
                break;
              }
            }
            if (flag) {
              totalFlag = true;
              break;
            }
          }
        }

        value = " " + totalFlag + " ";
      }

      condition = condition.substring(0, beginIndex) + value + condition.substring(beginIndex + methodName.length() + 1 + endIndex + 1);
    }
    return condition;
  }

  /**
   * Maps the first membership argument, including its single quotes, to a list of ids. 'curRoleId'
   * and 'curDepId' read the current user. 'startDepId' and 'startRoleId' look up the starter. The
   * lastAct keywords look up fromUserId, or the from-user of the task whose id is in the request.
   * Anything else gives an empty list unless it is a #{entity.prop} reference.
   */
  static List<String> convertId(String str, String methodName, MFUser user, String starterId, String fromUserId)
  {
    if ((str == null) || (str.trim().length() == 0)) return new ArrayList();
    str = str.trim();
    if (str.equals("'curRoleId'"))
    {
      return user.getTotalRoleIds();
    }if (str.equals("'curDepId'"))
    {
      return user.getDepIds();
    }if (str.equals("'startDepId'"))
    {
      IdentityStore store = OrganizationDAO.getOrganizationStore();
      Connection conn = DBHelper.getConnection();
      List depIds = store.getDepIdsOfUser(starterId, conn);
      return depIds;
    }if (str.equals("'lastActDepId'")) {
      IdentityStore store = OrganizationDAO.getOrganizationStore();
      Connection conn = DBHelper.getConnection();
      if ((fromUserId == null) || (fromUserId.trim().length() == 0)) {
        // Without a previous user, the task id stored in the request identifies the task; a lookup
        // failure is printed and leaves fromUserId as it was.
        String taskId = (String)MFormContext.getRequestAttribute("taskId");
        TaskStore taskStore = TaskDAO.getTaskStore();
        try {
          Task task = taskStore.getTaskForQuery(taskId, conn);
          fromUserId = task.getFromUserId();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      List depIds = store.getDepIdsOfUser(fromUserId, conn);
      return depIds;
    }if (str.equals("'startRoleId'")) {
      IdentityStore store = OrganizationDAO.getOrganizationStore();
      Connection conn = DBHelper.getConnection();
      List roles = store.getRoleInfosOfUser(starterId, conn);
      // The starter's role ids are deduplicated through a HashSet, so their order is not kept; the
      // lastActRoleId branch keeps duplicates and order.
      Set roleIds = new HashSet();
      for (Iterator iter = roles.iterator(); iter.hasNext(); ) {
        MFRole role = (MFRole)iter.next();
        roleIds.add(role.getRoleId());
      }
      List roleIds2 = new ArrayList();
      roleIds2.addAll(roleIds);
      return roleIds2;
    }if (str.equals("'lastActRoleId'")) {
      IdentityStore store = OrganizationDAO.getOrganizationStore();
      Connection conn = DBHelper.getConnection();
      if ((fromUserId == null) || (fromUserId.trim().length() == 0)) {
        String taskId = (String)MFormContext.getRequestAttribute("taskId");
        TaskStore taskStore = TaskDAO.getTaskStore();
        try {
          Task task = taskStore.getTaskForQuery(taskId, conn);
          fromUserId = task.getFromUserId();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      List roles = store.getRoleInfosOfUser(fromUserId, conn);
      List roleIds = new ArrayList();
      for (Iterator iter = roles.iterator(); iter.hasNext(); ) {
        MFRole role = (MFRole)iter.next();
        roleIds.add(role.getRoleId());
      }
      return roleIds;
    }if (str.indexOf("#{") >= 0) {
      // For #{order.dept}, reads request attribute "order" as a DataObject and returns its
      // "deptId" property as a one-element list. If the attribute is absent, the method falls
      // through to an empty list.
      int startIndex = str.indexOf("#{") + 2;
      int endIndex = str.indexOf("}");
      String value = str.substring(startIndex, endIndex);
      String entityName = value.substring(0, value.indexOf(".")).trim();
      String propName = value.substring(value.indexOf(".") + 1).trim();
      DataObject mainObj = (DataObject)MFormContext.getRequestAttribute(entityName);
      if (mainObj != null) {
        List depIds = new ArrayList();
        String depId = mainObj.getString(propName + "Id");
        depIds.add(depId);
        return depIds;
      }
    }
    return new ArrayList();
  }

  /**
   * Mirror of containFlag with the result negated: the token becomes " false " when any listed id
   * matches and " true " otherwise, including when no keyword is given.
   */
  static String notContainFlag(String condition, String methodName, MFUser user, String starterId, String fromUserId)
  {
    int beginIndex = condition.indexOf(methodName + "(");
    if (beginIndex < 0) return condition;
    String value = " true ";
    for (; beginIndex >= 0; beginIndex = condition.indexOf(methodName + "("))
    {
      int endIndex = condition.substring(beginIndex + methodName.length() + 1).indexOf(")");

      if (endIndex >= 0) {
        String param = condition.substring(beginIndex + methodName.length() + 1, beginIndex + methodName.length() + 1 + endIndex);

        param = param.trim();
        List idParams = new ArrayList();

        String constantValue = "";

        String[] strs = param.split(",");
        if (strs.length >= 2) {
          constantValue = strs[0];
          for (int n = 1; n < strs.length; n++) {
            String id = strs[n];
            if (id != null)
            {
              id = id.trim();
              if ((id.startsWith("'")) && (id.endsWith("'")))
              {
                id = id.trim().substring(1, id.trim().length() - 1);
              } else if (id.startsWith("'")) {
                id = id.trim().substring(1, id.trim().length());
              } else if (id.endsWith("'")) {
                id = id.trim().substring(0, id.trim().length() - 1);
              }

              idParams.add(id);
            }
          }

        }

        IdentityStore store = OrganizationDAO.getOrganizationStore();
        idParams = store.getTotalDepIds(idParams, user.getOrgId(), DBHelper.getConnection());

        boolean totalFlag = false;
        List<String> ids = convertId(constantValue, methodName, user, starterId, fromUserId);

        for (int m = 0; m < idParams.size(); m++) {
          String id = (String)idParams.get(m);
          if (id != null) {
            boolean flag = false;
            for (String string : ids) {
              if (id.equals(string)) {
                flag = true;
                break;
              }
            }
            if (flag) {
              totalFlag = true;
              break;
            }
          }
        }

        value = " " + (!totalFlag) + " ";
      }

      condition = condition.substring(0, beginIndex) + value + condition.substring(beginIndex + methodName.length() + 1 + endIndex + 1);
    }
    return condition;
  }

  /**
   * Braced counterpart of notContainFlag: parses like containFlag2, skips ")}" after the arguments
   * and writes the negated match result.
   */
  static String notContainFlag2(String condition, String methodName, MFUser user, String starterId, String fromUserId)
  {
    int beginIndex = condition.indexOf("{" + methodName + "(");
    if (beginIndex < 0) return condition;
    String value = " true ";
    for (; beginIndex >= 0; beginIndex = condition.indexOf("{" + methodName + "("))
    {
      int endIndex = condition.substring(beginIndex + methodName.length() + 2).indexOf(")");

      if (endIndex >= 0) {
        String param = condition.substring(beginIndex + methodName.length() + 2, beginIndex + methodName.length() + 2 + endIndex);

        param = param.trim();
        List idParams = new ArrayList();

        String constantValue = "";

        String[] strs = param.split(",");
        if (strs.length >= 2) {
          constantValue = strs[0];
          for (int n = 1; n < strs.length; n++) {
            String id = strs[n];
            if (id != null)
            {
              id = id.trim();
              if ((id.startsWith("'")) && (id.endsWith("'")))
              {
                id = id.trim().substring(1, id.trim().length() - 1);
              } else if (id.startsWith("'")) {
                id = id.trim().substring(1, id.trim().length());
              } else if (id.endsWith("'")) {
                id = id.trim().substring(0, id.trim().length() - 1);
              }

              idParams.add(id);
            }
          }

        }

        IdentityStore store = OrganizationDAO.getOrganizationStore();
        idParams = store.getTotalDepIds(idParams, user.getOrgId(), DBHelper.getConnection());

        boolean totalFlag = false;
        List<String> ids = convertId(constantValue, methodName, user, starterId, fromUserId);

        for (int m = 0; m < idParams.size(); m++) {
          String id = (String)idParams.get(m);
          if (id != null) {
            boolean flag = false;
            for (String string : ids) {
              if (id.equals(string)) {
                flag = true;
                break;
              }
            }
            if (flag) {
              totalFlag = true;
              break;
            }
          }
        }

        value = " " + (!totalFlag) + " ";
      }

      condition = condition.substring(0, beginIndex) + value + condition.substring(beginIndex + methodName.length() + 2 + endIndex + 2);
    }
    return condition;
  }

  /**
   * Fills the current user's placeholders: [loger_id] becomes the user id, [loger_deptId] the
   * first department id, and [loger_orgId] the org id. A missing department list or org id becomes
   * "". Blank input is returned unchanged.
   */
  private static String convertSysValue(String str)
  {
    if ((str == null) || (str.trim().length() == 0)) return str;

    String value = "";
    MFUser user = MFormContext.getUser();

    if (str.indexOf("[loger_id]") >= 0) {
      value = user.getUserId();
      str = StringUtils.replace(str, "[loger_id]", value);
    }

    if (str.indexOf("[loger_deptId]") >= 0) {
      // Only the first department id is used, so a user in several departments is represented by
      // one of them.
      if ((user.getDepIds() != null) && (user.getDepIds().size() > 0))
        value = (String)user.getDepIds().get(0);
      else {
        value = "";
      }
      str = StringUtils.replace(str, "[loger_deptId]", value);
    }

    if (str.indexOf("[loger_orgId]") >= 0) {
      if (user.getOrgId() != null)
        value = user.getOrgId();
      else
        value = "";
      str = StringUtils.replace(str, "[loger_orgId]", value);
    }

    return str;
  }
}

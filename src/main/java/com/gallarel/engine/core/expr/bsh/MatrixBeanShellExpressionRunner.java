/*
 * Evaluates BeanShell expressions and scripts in a fresh interpreter per call, after rewriting
 * each prefix:name( call into a method call on a scripted object bound to that prefix. Those
 * objects send each undefined method through invoke() to FunctionInvoker.call. It resolves the
 * prefix to a namespace, looks the function up in the context's function factory and runs it with
 * the context. The inherited executeExpression evaluates, then unwraps the BeanShell result and
 * passes it through the type converter; doExecuteScript evaluates and drops the value. Errors from
 * BeanShell or from a function surface as ExprException.
 */
package com.gallarel.engine.core.expr.bsh;

import com.gallarel.engine.core.expr.AbstractExpressionRunner;
import com.gallarel.engine.core.expr.ExprException;
import com.gallarel.engine.core.expr.ExprFunctionExecutionContext;
import com.gallarel.engine.core.expr.ExpressionTypeConverter;
import com.gallarel.engine.core.expr.IExpressionRunnerContext;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.UnresolvableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.Primitive;
import bsh.TargetError;

/**
 * Runs BeanShell expressions and scripts. A script calls the engine's functions as
 * prefix:name(args), for the prefixes workflow, tools, org and db; each call is resolved through
 * the context's namespace context and function factory and runs with the executor's process data
 * and instances.
 */
public class MatrixBeanShellExpressionRunner extends AbstractExpressionRunner {

  /** the prefixes a script may call functions under */
  private static final String[] PREFIXES = { "workflow", "tools", "org", "db" };

  /**
   * Matches a prefix and its colon when the prefix follows no word character, dot or $ and the
   * colon is followed by an identifier and an opening parenthesis; the lookahead is not consumed.
   * So tools : now( becomes tools.now(, while mydb:x( and a.org:f( stay as they are.
   */
  private static final Pattern FUNCTION_CALL = Pattern.compile(
      "(?<![\\w.$])(workflow|tools|org|db)\\s*:\\s*(?=[A-Za-z_$][\\w$]*\\s*\\()");

  private ExpressionTypeConverter mTypeConverter = new ExpressionTypeConverter();

  protected Object doExecuteExpression(String aExpression, IExpressionRunnerContext aContext) throws ExprException {
    return eval(aExpression, aContext);
  }

  protected Object doConvertToJavaType(Object aNativeRval, String aExpression, IExpressionRunnerContext aContext)
      throws ExprException {
    // Primitive.unwrap turns a BeanShell primitive wrapper into its boxed Java value before
    // conversion.
    return mTypeConverter.convert(Primitive.unwrap(aNativeRval));
  }

  public void doExecuteScript(String aScript, IExpressionRunnerContext aContext) throws ExprException {
    eval(aScript, aContext);
  }

  private Object eval(String aSource, IExpressionRunnerContext aContext) throws ExprException {
    try {
      // A new interpreter per evaluation means variables set by one script are not seen by the
      // next.
      Interpreter interpreter = new Interpreter();
      interpreter.set("__functions", new FunctionInvoker(aContext));
      // each prefix is a scripted object whose undefined methods go to invoke()
      interpreter.eval("__functionNamespace(String __prefix) { invoke(String __name, Object[] __args) {"
          + " return __functions.call(__prefix, __name, __args); } return this; }");
      for (int i = 0; i < PREFIXES.length; i++) {
        interpreter.eval(PREFIXES[i] + " = __functionNamespace(\"" + PREFIXES[i] + "\");");
      }
      return interpreter.eval(toBeanShell(aSource));
    } catch (TargetError te) {
      Throwable target = te.getTarget();
      if (target instanceof ExprException) {
        throw (ExprException) target;
      }
      throw new ExprException(String.valueOf(target.getMessage()),
          target instanceof Exception ? (Exception) target : te);
    } catch (EvalError ee) {
      throw new ExprException(ee.getMessage(), ee);
    }
  }

  /**
   * Turns each prefix:name( outside string and character literals into prefix.name(.
   */
  static String toBeanShell(String aSource) {
    StringBuilder out = new StringBuilder();
    StringBuilder code = new StringBuilder();
    int i = 0;
    while (i < aSource.length()) {
      char c = aSource.charAt(i);
      // A literal is copied verbatim after the code gathered before it is rewritten, so
      // workflow:f("org:g(") becomes workflow.f("org:g("). A backslash skips the next character,
      // so an escaped quote does not end the literal.
      if (c == '"' || c == '\'') {
        out.append(rewriteCode(code.toString()));
        code.setLength(0);
        int end = i + 1;
        while (end < aSource.length() && aSource.charAt(end) != c) {
          end += aSource.charAt(end) == '\\' ? 2 : 1;
        }
        // An unterminated literal, or an escape stepping past the end, is clamped to the end of
        // the source.
        end = Math.min(end + 1, aSource.length());
        out.append(aSource, i, end);
        i = end;
      } else {
        code.append(c);
        i++;
      }
    }
    out.append(rewriteCode(code.toString()));
    return out.toString();
  }

  private static String rewriteCode(String aCode) {
    Matcher m = FUNCTION_CALL.matcher(aCode);
    return m.replaceAll("$1.");
  }

  /**
   * Called from the script to run one function.
   */
  public static class FunctionInvoker {
    private IExpressionRunnerContext mContext;

    public FunctionInvoker(IExpressionRunnerContext aContext) {
      mContext = aContext;
    }

    public Object call(String aPrefix, String aName, Object[] aArgs) throws ExprException {
      String namespace = mContext.getNamespaceContext().resolvePrefixToNamespace(aPrefix);
      IFunction function;
      try {
        function = mContext.getFunctionContext().getFunction(namespace, aName);
      } catch (UnresolvableException ue) {
        throw new ExprException("Unknown function " + aPrefix + ":" + aName, ue);
      }
      // getFunction may return null as well as throw; both cases end in the same Unknown function
      // message.
      if (function == null) {
        throw new ExprException("Unknown function " + aPrefix + ":" + aName);
      }
      // BeanShell primitives among the arguments are unwrapped to boxed Java values, and null
      // arguments give an empty list; either way the function gets a fresh ArrayList.
      List args = aArgs == null ? new ArrayList() : new ArrayList(Arrays.asList(Primitive.unwrap(aArgs)));
      try {
        return function.call(new ExprFunctionExecutionContext(mContext), args);
      } catch (FunctionCallException fce) {
        throw new ExprException(aPrefix + ":" + aName + ": " + fce.getMessage(), fce);
      }
    }
  }
}

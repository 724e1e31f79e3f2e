package com.gallarel.engine.core.expr;

import com.gallarel.engine.core.expr.bsh.MatrixBeanShellExpressionRunner;
import com.gallarel.engine.core.expr.xpath.MatrixXPathExpressionRunner;

/**
 * Creates the runner of an expression language by the language's URI.
 */
public class ExpressionLanguageFactory {

  public static final String BEANSHELL_LANGUAGE = "urn:mbi-endpoints:expression-language:beanshell";
  public static final String XPATH_LANGUAGE = "http://www.w3.org/TR/1999/REC-xpath-19991116";

  public IExpressionRunner createExpressionRunner(String aLanguageUri) throws ExprException {
    if (BEANSHELL_LANGUAGE.equals(aLanguageUri)) {
      return new MatrixBeanShellExpressionRunner();
    } else if (XPATH_LANGUAGE.equals(aLanguageUri)) {
      return new MatrixXPathExpressionRunner();
    }
    throw new ExprException("Unsupported expression language: " + aLanguageUri);
  }
}

/*
 * Maps an expression language URI to a new runner on each call; the BeanShell URI is the only one
 * known.
 */
package com.gallarel.engine.core.expr;

import com.gallarel.engine.core.expr.bsh.MatrixBeanShellExpressionRunner;

/**
 * Creates the runner of an expression language by the language's URI.
 */
public class ExpressionLanguageFactory {

  public static final String BEANSHELL_LANGUAGE = "urn:mbi-endpoints:expression-language:beanshell";

  public IExpressionRunner createExpressionRunner(String aLanguageUri) throws ExprException {
    // Because the constant is compared against the argument, a null URI falls through to the
    // ExprException.
    if (BEANSHELL_LANGUAGE.equals(aLanguageUri)) {
      return new MatrixBeanShellExpressionRunner();
    }
    throw new ExprException("Unsupported expression language: " + aLanguageUri);
  }
}

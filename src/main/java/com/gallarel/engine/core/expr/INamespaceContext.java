package com.gallarel.engine.core.expr;

import java.util.Set;

/**
 * Resolves the prefixes of function names (workflow:, tools:...) to namespace URIs.
 */
public interface INamespaceContext {

  public String resolvePrefixToNamespace(String aPrefix);

  public Set resolveNamespaceToPrefixes(String aNamespace);
}

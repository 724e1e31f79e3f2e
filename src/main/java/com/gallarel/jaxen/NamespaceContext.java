package com.gallarel.jaxen;

/**
 * Jaxen's namespace context under the product's package.
 */
public interface NamespaceContext extends org.jaxen.NamespaceContext {
}

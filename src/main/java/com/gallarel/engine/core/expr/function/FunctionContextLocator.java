/*
 * Loads a function context class by name and creates it through its no-argument constructor. A
 * non-blank location adds a URLClassLoader over that path, with the default loader as its parent.
 * Any failure is rethrown as UnresolvableException naming the class and namespace.
 */
package com.gallarel.engine.core.expr.function;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads function context classes through the default class loader, or through a loader over the
 * given classpath location (a folder or a jar).
 */
public class FunctionContextLocator implements IFunctionContextLocator {

  /**
   * Null until set; getDefaultClassLoader then falls back to the loader of this class.
   */
  private ClassLoader mDefaultClassLoader;

  public void setDefaultClassLoader(ClassLoader aClassLoader) {
    mDefaultClassLoader = aClassLoader;
  }

  public ClassLoader getDefaultClassLoader() {
    return mDefaultClassLoader != null ? mDefaultClassLoader : FunctionContextLocator.class.getClassLoader();
  }

  public IFunctionContext locate(String aNamespace, String aLocation, String aClassName) throws UnresolvableException {
    try {
      ClassLoader loader = getDefaultClassLoader();
      if (aLocation != null && aLocation.trim().length() > 0) {
        // A new loader is built on each call. Under parent-first delegation, a class the default
        // loader already finds is taken from it, not from the location.
        URL url = new File(aLocation.trim()).toURI().toURL();
        loader = new URLClassLoader(new URL[] { url }, loader);
      }
      Class clazz = Class.forName(aClassName, true, loader);
      return (IFunctionContext) clazz.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new UnresolvableException("Could not load the function context " + aClassName + " of " + aNamespace, e);
    }
  }
}

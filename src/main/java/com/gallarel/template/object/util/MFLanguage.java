/*
 * Holds one public, reassignable charset name shared through a static field.
 */
package com.gallarel.template.object.util;

/** * 模板文件编码.
 */
public class MFLanguage {
  public static String LANGUAGE = "GB2312";
}

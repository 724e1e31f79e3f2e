/*
 * Holds two int codes, 1 for URL and 2 for form, with no instances or methods.
 */
package com.gallarel.api.instance.task;

public class TaskAppType
{
  public static int URL_TYPE = 1;

  public static int FORM_TYPE = 2;
}

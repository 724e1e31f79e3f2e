/*
 * Holds two int coordinate arrays, the piid, biid and btid strings and a type code, all set once
 * by the constructor and read only through getters.
 */
package com.gallarel.api.instance.process;

import java.io.Serializable;

public class ActionRect
  implements Serializable
{
  private int[] px;
  private int[] py;
  private String piid;
  private String biid;
  private String btid;
  private int type;
  public static int BLOCK = 1;

  public static int SUBFLOW = 2;

  public static int OTHER = 3;

  public int[] getx() {
    return this.px;
  }
  public int[] gety() {
    return this.py; } 
  public String getPiid() {
    return this.piid;
  }
  public String getBiid() {
    return this.biid;
  }
  public String getBtid() {
    return this.btid;
  }
  public int getType() {
    return this.type;
  }
  public ActionRect(int[] px, int[] py, String piid, String biid, String btid, int type) {
    // The arrays are stored by reference, not copied, so later changes to them by the caller show
    // through getx and gety.
    this.px = px;
    this.py = py;
    this.piid = piid;
    this.biid = biid;
    this.btid = btid;
    this.type = type;
  }
}

package com.gallarel.api.data;

/**
 * Eight extension string attributes, A through H, each exposed through its own getter.
 */
public interface ExAttributes {
   public String getExAttributeA();
   public String getExAttributeB();
   public String getExAttributeC();
   public String getExAttributeD();
   public String getExAttributeE();
   public String getExAttributeF();
   public String getExAttributeG();
   public String getExAttributeH();
}

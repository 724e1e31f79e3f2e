/*
 * Describes one queried column: its column name, the property name it maps to, and a type code
 * from the constants 1 to 6.
 */
package com.gallarel.api.instance.task;

public class QueryBizField
{
  private String colName;
  private String propertyName;
  private int colType;
  public static final int STRING_TYPE = 1;

  public static final int DOUBLE_TYPE = 2;

  public static final int INT_TYPE = 3;

  public static final int LONG_TYPE = 4;

  public static final int DATETIME_TYPE = 5;

  public static final int BOOLEAN_TYPE = 6;

  /**
   * Stores the type code as given; nothing here checks it against the six constants.
   */
  public QueryBizField(String _colName, String _proName, int _colType)
  {
    this.colName = _colName;
    this.propertyName = _proName;
    this.colType = _colType;
  }

  public String getColName() {
    return this.colName;
  }

  public void setColName(String colName) {
    this.colName = colName;
  }

  public int getColType() {
    return this.colType;
  }

  public void setColType(int colType) {
    this.colType = colType;
  }

  public String getPropertyName() {
    return this.propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }
}

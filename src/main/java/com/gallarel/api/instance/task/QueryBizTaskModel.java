/*
 * Holds query settings for a business table: table name, an association filter, a list of field
 * descriptions and a class name, each with a getter and setter.
 */
package com.gallarel.api.instance.task;

import java.util.ArrayList;
import java.util.List;

public class QueryBizTaskModel
{
  private String bizTableName;
  private String assosiationFilter = "";
  private List queryBizFields;
  private String bizCls;

  public String getAssosiationFilter()
  {
    return this.assosiationFilter;
  }

  public void setAssosiationFilter(String assosiationFilter) {
    this.assosiationFilter = assosiationFilter;
  }

  /**
   * When unset, returns a new empty list on each call, so adding to it is not stored; after
   * setQueryBizFields the same list is returned and changes to it persist.
   */
  public List getQueryBizFields() {
    if (this.queryBizFields == null) {
      return new ArrayList();
    }
    return this.queryBizFields;
  }

  public void setQueryBizFields(List queryBizFields) {
    this.queryBizFields = queryBizFields;
  }

  public String getBizTableName() {
    return this.bizTableName;
  }

  public void setBizTableName(String bizTableName) {
    this.bizTableName = bizTableName;
  }

  public String getBizCls() {
    return this.bizCls;
  }

  public void setBizCls(String bizCls) {
    this.bizCls = bizCls;
  }
}

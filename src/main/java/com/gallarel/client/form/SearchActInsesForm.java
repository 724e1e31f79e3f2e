/*
 * Holds the search criteria for activity instances as plain properties: ids and names, status, a
 * priority range, start and last-modified date ranges split into separate parts, and eight
 * extra-attribute strings. Struts fills the fields through the setters, matching request parameter
 * names to JavaBeans property names, and callers read them back through the getters. reset clears
 * nothing and validate always returns an empty error set, so this class rejects no input and
 * checks no field. Any value a request does not send keeps whatever the instance already held.
 */
package com.gallarel.client.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the Search Activity Instances page. This is a basic
 * &quot;input form&quot; presented for user input, but never saved to the
 * database. It is essentially a data input object whose values are used to gather
 * database information for display on the search activity instances page.
 *
 */
public final class SearchActInsesForm extends ActionForm
{
  /*
   * Form fields
   */
   private String actInsId;
   /**
    * The text criteria are stored exactly as given. Nothing in this class trims them or turns an
    * empty string into null, so code that reads them must handle both null and blank values.
    */
   private String actInsName;
   private String processInsId;
   private String processName;
   private String blockInsId;
   private String blockName;
   private String description;
   /**
    * status is a primitive int, so it is 0 when never set. A reader cannot tell an unset status
    * from an explicit 0.
    */
   private int status;
   private String starter;
   private String anyPriority;
   /**
    * priority_from and priority_to bound a range, but nothing orders them. For example, from 10
    * and to 5 are kept as entered and pass validate.
    */
   private int priority_from;
   private int priority_to;
   /**
    * startdt is an int set separately from the after and before date parts. No code here ties it
    * to those parts or requires them when it is set.
    */
   private int startdt;
   /**
    * Month, day, hour and minute are Strings while the year is an int, and the parts are never
    * combined or checked as a date. A month of "2" with a day of "31" is kept as entered.
    */
   private String startdt_after_month;
   private String startdt_after_day;
   private int startdt_after_year;
   private String startdt_after_hour;
   private String startdt_after_min;
   private String startdt_before_month;
   private String startdt_before_day;
   private int startdt_before_year;
   private String startdt_before_hour;
   private String startdt_before_min;
   /**
    * The last-modified criteria mirror the start-date criteria one for one: an int selector plus
    * after and before parts, with the year as an int.
    */
   private int lastmddt;
   private String lastmddt_after_month;
   private String lastmddt_after_day;
   private int lastmddt_after_year;
   private String lastmddt_after_hour;
   private String lastmddt_after_min;
   private String lastmddt_before_month;
   private String lastmddt_before_day;
   private int lastmddt_before_year;
   private String lastmddt_before_hour;
   private String lastmddt_before_min;
   /**
    * Eight free-text extra attributes, A to H. Each has its own getter and setter near the end of
    * the class, and none is checked.
    */
   private String exAttributeA;
   private String exAttributeB;
   private String exAttributeC;
   private String exAttributeD;
   private String exAttributeE;
   private String exAttributeF;
   private String exAttributeG;
   private String exAttributeH;

   /**
    * Leaves all fields unchanged.
    * @param mapping  Used to select this instance
    * @param request  The HTTP request we are processing
    *
    */
   public void reset(ActionMapping mapping, HttpServletRequest request)
   {
   }

   /**
    * Always returns a new, empty ActionErrors, so Struts treats every submission of this form as
    * valid.
    */
   public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
   {
      ActionErrors errors = new ActionErrors();
      return errors;
   }

   // Properties

   public String getDescription() {
      return description;
   }

   /**
    * The method names must stay in step with the request parameter names. For example, a parameter
    * named lastmddt_after_day reaches the field only through setLastmddt_after_day, so renaming
    * either one silently stops that field from being filled.
    */
   public int getLastmddt() {
      return lastmddt;
   }

   public String getLastmddt_after_day() {
      return lastmddt_after_day;
   }

   public String getLastmddt_after_hour() {
      return lastmddt_after_hour;
   }

   public String getLastmddt_after_min() {
      return lastmddt_after_min;
   }

   public String getLastmddt_after_month() {
      return lastmddt_after_month;
   }

   public int getLastmddt_after_year() {
      return lastmddt_after_year;
   }

   public int getPriority_from() {
      return priority_from;
   }

   public int getPriority_to() {
      return priority_to;
   }

   public String getProcessName() {
      return processName;
   }

   public int getStartdt() {
      return startdt;
   }

   public String getStartdt_after_day() {
      return startdt_after_day;
   }

   public String getStartdt_after_hour() {
      return startdt_after_hour;
   }

   public String getStartdt_after_min() {
      return startdt_after_min;
   }

   public String getStartdt_after_month() {
      return startdt_after_month;
   }

   public int getStartdt_after_year() {
      return startdt_after_year;
   }

   public int getStatus() {
      return status;
   }

   public void setDescription(String value) {
      description = value;
   }

   /**
    * The int setters receive values that Struts has already converted from request text. This
    * class never sees the raw string.
    */
   public void setLastmddt(int value) {
      lastmddt = value;
   }

   public void setLastmddt_after_day(String value) {
      lastmddt_after_day = value;
   }

   public void setLastmddt_after_hour(String value) {
      lastmddt_after_hour = value;
   }

   public void setLastmddt_after_min(String value) {
      lastmddt_after_min = value;
   }

   public void setLastmddt_after_month(String value) {
      lastmddt_after_month = value;
   }

   public void setLastmddt_after_year(int value) {
      lastmddt_after_year = value;
   }

   public void setPriority_from(int value) {
      priority_from = value;
   }

   public void setPriority_to(int value) {
      priority_to = value;
   }

   public void setProcessName(String value) {
      processName = value;
   }

   public void setStartdt(int value) {
      startdt = value;
   }

   public void setStartdt_after_day(String value) {
      startdt_after_day = value;
   }

   public void setStartdt_after_hour(String value) {
      startdt_after_hour = value;
   }

   public void setStartdt_after_min(String value) {
      startdt_after_min = value;
   }

   public void setStartdt_after_month(String value) {
      startdt_after_month = value;
   }

   public void setStartdt_after_year(int value) {
      startdt_after_year = value;
   }

   public void setStatus(int value) {
      status = value;
   }

   public String getStarter() {
      return starter;
   }

   public void setStarter(String value) {
      starter = value;
   }

   /**
    * anyPriority is a String, not a boolean, so any submitted text is kept as it is. Nothing here
    * relates it to priority_from or priority_to.
    */
   public String getAnyPriority() {
      return anyPriority;
   }

   public void setAnyPriority(String value) {
      anyPriority = value;
   }

   public String getLastmddt_before_day() {
      return lastmddt_before_day;
   }

   public String getLastmddt_before_hour() {
      return lastmddt_before_hour;
   }

   public String getLastmddt_before_min() {
      return lastmddt_before_min;
   }

   public String getLastmddt_before_month() {
      return lastmddt_before_month;
   }

   public int getLastmddt_before_year() {
      return lastmddt_before_year;
   }

   public String getStartdt_before_day() {
      return startdt_before_day;
   }

   public String getStartdt_before_hour() {
      return startdt_before_hour;
   }

   public String getStartdt_before_min() {
      return startdt_before_min;
   }

   public String getStartdt_before_month() {
      return startdt_before_month;
   }

   public int getStartdt_before_year() {
      return startdt_before_year;
   }

   public void setLastmddt_before_day(String value) {
      lastmddt_before_day = value;
   }

   public void setLastmddt_before_hour(String value) {
      lastmddt_before_hour = value;
   }

   public void setLastmddt_before_min(String value) {
      lastmddt_before_min = value;
   }

   public void setLastmddt_before_month(String value) {
      lastmddt_before_month = value;
   }

   public void setLastmddt_before_year(int value) {
      lastmddt_before_year = value;
   }

   public void setStartdt_before_day(String value) {
      startdt_before_day = value;
   }

   public void setStartdt_before_hour(String value) {
      startdt_before_hour = value;
   }

   public void setStartdt_before_min(String value) {
      startdt_before_min = value;
   }

   public void setStartdt_before_month(String value) {
      startdt_before_month = value;
   }

   public void setStartdt_before_year(int value) {
      startdt_before_year = value;
   }

   public String getActInsId() {
      return actInsId;
   }

   public String getActInsName() {
      return actInsName;
   }

   public String getBlockInsId() {
      return blockInsId;
   }

   public String getBlockName() {
      return blockName;
   }

   public String getProcessInsId() {
      return processInsId;
   }

   public void setActInsId(String value) {
      actInsId = value;
   }

   public void setActInsName(String value) {
      actInsName = value;
   }

   public void setBlockInsId(String value) {
      blockInsId = value;
   }

   public void setBlockName(String value) {
      blockName = value;
   }

   public void setProcessInsId(String value) {
      processInsId = value;
   }

   public String getExAttributeA() {
      return exAttributeA;
   }

   /**
    * The parameter has the same name as the field, so the this qualifier is required. Without it,
    * the assignment would set the parameter to itself and leave the field unchanged.
    */
   public void setExAttributeA(String exAttributeA) {
      this.exAttributeA = exAttributeA;
   }

   public String getExAttributeB() {
      return exAttributeB;
   }

   public void setExAttributeB(String exAttributeB) {
      this.exAttributeB = exAttributeB;
   }

   public String getExAttributeC() {
      return exAttributeC;
   }

   public void setExAttributeC(String exAttributeC) {
      this.exAttributeC = exAttributeC;
   }

   public String getExAttributeD() {
      return exAttributeD;
   }

   public void setExAttributeD(String exAttributeD) {
      this.exAttributeD = exAttributeD;
   }

   public String getExAttributeE() {
      return exAttributeE;
   }

   public void setExAttributeE(String exAttributeE) {
      this.exAttributeE = exAttributeE;
   }

   public String getExAttributeF() {
      return exAttributeF;
   }

   public void setExAttributeF(String exAttributeF) {
      this.exAttributeF = exAttributeF;
   }

   public String getExAttributeG() {
      return exAttributeG;
   }

   public void setExAttributeG(String exAttributeG) {
      this.exAttributeG = exAttributeG;
   }

   public String getExAttributeH() {
      return exAttributeH;
   }

   /**
    * Uses the same shadowing pattern as the other extra-attribute setters, and the H pair
    * completes the set of eight properties.
    */
   public void setExAttributeH(String exAttributeH) {
      this.exAttributeH = exAttributeH;
   }
}

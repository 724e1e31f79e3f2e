package com.gallarel.client.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the process instance page. This is a basic &quot;input form&quot;
 * presented for user input, but never saved to the database. It is essentially
 * a data input object whose values are used to gather database information
 * for display on the process instance page.
 *
 */
public final class ProcessInstanceForm extends ActionForm
{
   /**
    * start and count default to 0. An AndCounts command needs count raised to at least 1.
    */
   private int start = 0;
   private int count = 0;
   private String command = null;
   private String processName = null;
   private String piid = null;
   /**
    * isDeep is a String that holds "false" by default, not a boolean. reset and validate leave it
    * alone, so it keeps any value set earlier on this instance.
    */
   private String isDeep = "false";
   /**
    * piid and newPriority are carried here but are not checked by validate for any command.
    */
   private int newPriority = 0;

   /**
    * The getter method for the start property. Since this property is
    * a primitive of type int, the value is never validated for null,
    * will always be initialized to 0.
    *
    */
   public int getStart()
   {
      return start;
   }

   /**
    * The setter method for the start property.
    * @param start The new value
    */
   public void setStart(int start)
   {
      this.start = start;
   }

   /**
    * The getter method for the count property. Since this property is
    * a primitive of type int, the value is never validated for null,
    * will always be initialized to 0.
    *
    */
   public int getCount()
   {
      return count;
   }

   /**
    * The setter method for the count property.
    * @param count The new value
    */
   public void setCount(int count)
   {
      this.count = count;
   }

   /**
    * Reset <code>start</code> and <code>count</code> properties to 0 and
    * <code>command</code> to <code>null</code>.
    *
    * @param mapping  The ActionMapping used to select this instance
    * @param request  The HTTP request we are processing
    *
    */
   public void reset(ActionMapping mapping, HttpServletRequest request)
   {
       this.start = 0;
      this.count = 0;
      this.command = null;
   }

   /**
    * Validate the properties that have been sent from the HTTP request
    * for the <b> command</b> properties.
    *
    * @param mapping  The ActionMapping used to select this instance
    * @param request  The HTTP request we are processing
    *
    */
   //increased complexity to validate all of the commands (on one form)
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        // Checks accumulate into one collection. An empty result lets the request through.
        ActionErrors errors = new ActionErrors();

        //validate required fields
        if ((this.command == null) || (this.command.trim().length() == 0))
        {
            // A whitespace-only command counts as missing, but the later comparisons use the
            // untrimmed command.
            errors.add("command", new ActionError("error.command.required"));
        }

        //additional fields required for methods returning a list with counts
        if ((command != null) && (command.endsWith("AndCounts")))
        {
            if (this.start < 0)
            {
                errors.add("start", new ActionError("error.start.invalid"));
            }

            if (this.count < 1)
            {
                errors.add("count", new ActionError("error.count.invalid"));
            }
        }

        //additional field required for GetProcessTemplates
        if ((command != null) && ("GetProcessTemplates".equals(command)))
        {
            // Only the exact name GetProcessTemplates requires processName. A command ending in
            // AndCounts gets just the start and count checks.
            if ((processName == null) || (processName.trim().length() == 0))
            {
                errors.add("processName", new ActionError("error.processName.invalid"));
            }
        }

        return errors;
    }


    // Properties

    /**
    * The getter method for the command property.
    *
    */
    public String getCommand() {
       return command;
    }

    /**
     * The setter method for the command property.
     * @param value The new value
     */
    public void setCommand(String value) {
       command = value;
    }

    /**
     * The getter method for the processName property.
     *
     */
    public String getProcessName() {
       return (this.processName);
    }

    /**
     * The setter method for the processName property.
     * @param value The new value
     */
    public void setProcessName(String value) {
        this.processName = value;
    }

    /**
     * The getter method for the piid property.
     */
    public String getPiid() {
       return (this.piid);
    }

    /**
     * The setter method for the piid property.
     * @param value The new value
     */
    public void setPiid(String value) {
        this.piid = value;
    }

    /**
     * The getter method for the isDeep property.
     *
     */
    public String getIsDeep() {
       return (this.isDeep);
    }

    /**
     * The getter method for the newPriority property.
     *
     */
    public int getNewPriority() {
         return (this.newPriority);
    }

    /**
     * The setter method for the isDeep property.
     * @param value The new value
     */
    public void setIsDeep(String value) {
        this.isDeep = value;
    }

    /**
     * The setter method for the newPriority property.
     * @param value The new value
     */
    public void setNewPriority(int value) {
        this.newPriority = value;
    }

}

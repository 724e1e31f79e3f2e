package com.gallarel.client.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the Create Process Instance page.
 *
 */
public final class CreateProcessInsForm extends ActionForm
{
   private String command = null;
   private String processName = null;

   /**
    * Reset <code>command</code> property to null.
    *
    * @param mapping  The ActionMapping used to select this instance
    * @param request  The HTTP request we are processing
    *
    */
   public void reset(ActionMapping mapping, HttpServletRequest request)
   {
       // Only command is cleared. processName keeps the value this instance last held until the
       // next request sets it.
       this.command = null;
   }

   /**
    * Validate the properties that have been sent from the HTTP request.
    * Both <code>command</code> and <code>processName</code> are required.
    *
    * @param mapping  The ActionMapping used to select this instance
    * @param request  The HTTP request we are processing
    *
    */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        // Both checks run independently, so a request missing both fields gets two errors.
        ActionErrors errors = new ActionErrors();

        // processName below is required whatever the command is. Whitespace-only values count as
        // missing for both fields.
        if ((this.command == null) || (this.command.trim().length() == 0))
        {
            errors.add("command", new ActionError("error.command.required"));
        }
        // validate required fields
        if ((this.processName == null) || (this.processName.trim().length() == 0))
        {
            errors.add("processName", new ActionError("error.processName.invalid"));
        }

        return errors;
    }

   /**
    * The getter method for the command property.
    *
    */
   public String getCommand()
   {
      return command;
   }

   /**
    * The setter method for the command property.
    * @param value The new value
    */
   public void setCommand(String value)
   {
      this.command = value;
   }

   /**
    * The getter method for the processName property.
    *
    */
   public String getProcessName()
   {
      return processName;
   }

   /**
    * The setter method for the processName property.
    * @param value The new value
    */
   public void setProcessName(String value)
   {
      this.processName = value;
   }
}

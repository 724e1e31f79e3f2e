package com.gallarel.client.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the process template page. This is a basic &quot;input form&quot;
 * presented for user input, but never saved to the database. It is essentially
 * a data input object whose values are used to gather database information
 * for display on the process template page.
 *
 */
public final class ProcessTemplateForm extends ActionForm
{

   /**
    * start and count default to 0, so a paged command must set count to 1 or more.
    */
   private int start = 0;
   private int count = 0;
   private String command = null;
   private String processName = null;
   /**
    * ptid is required only by GetProcessTemplateById and DeleteProcessTemplate.
    */
   private String ptid = null;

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
      // processName and ptid are not cleared here, so a reused instance keeps their earlier
      // values.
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
    * @return ActionErrors  The errors found during validation
    */
   //increased complexity to validate all of the commands (on one form)
    public ActionErrors validate(ActionMapping mapping,
                                 HttpServletRequest request)
                          {

        // Each check adds its own keyed error, so a request can fail several at once.
        ActionErrors errors = new ActionErrors();

        //validate required fields
        if ((this.command == null) || (this.command.trim().length() == 0))
        {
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

        // Names are matched exactly and untrimmed. processName is therefore required only for
        // these two commands, not for any AndCounts form of them.
        if ((command != null) &&
            (("GetProcessTemplates".equals(command)) ||
             ("GetInitialInContainer".equals(command))) )
        {
            if ((processName == null) || (processName.trim().length() == 0))
            {
                errors.add("processName", new ActionError("error.processName.invalid"));
            }
        }

        if ((command != null) &&
            (("GetProcessTemplateById".equals(command)) ||
             ("DeleteProcessTemplate".equals(command))) )
        {
            // On a trimmed String, length() <= 0 is equivalent to == 0, so a whitespace-only ptid
            // is rejected.
            if ((ptid == null) || (ptid.trim().length() <= 0))
            {
                errors.add("ptid", new ActionError("error.ptid.invalid"));
            }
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

   /**
    * The getter method for the ptid property.
    *
    */
   public String getPtid()
   {
      return (this.ptid);
   }

   /**
    * The setter method for the ptid property.
    * @param value The new value
    */
   public void setPtid(String value)
   {
      this.ptid = value;
   }

}

package com.gallarel.client.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the activity instance page. This is a basic &quot;input form&quot;
 * presented for user input, but never saved to the database. It is essentially
 * a data input object whose values are used to gather database information
 * for display on the activity instance page.
 *
 */
public final class ActivityInstanceForm extends ActionForm
{
   /**
    * The int fields default to 0. A start of 0 is accepted, but count must be raised to at least 1
    * before any command ending in AndCounts passes validate.
    */
   private int start = 0;
   private int count = 0;
   private String command = null;
   private String processName = null;
   private String activityName = null;
   private String piid = null;
   private String aiid = null;
   /**
    * newPriority is checked only for UpdateActInsPriority. There 0 is accepted and any negative
    * value is rejected.
    */
   private int newPriority = 0;
   private String newOwner = null;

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
       // Only start, count and command are cleared. processName, activityName, piid, aiid,
       // newPriority and newOwner keep the values this instance last held.
       this.start = 0;
      this.count = 0;
      this.command = null;
   }

   /**
    * Validate the command request. Required fields include command.
    * Method specific fields include:
    * <table border="pad">
    *  <tr><td><b>Command</b></td><td><b>Required Fields</b></td></tr>
    *  <tr><td>GetActivityInsById</td><td>Aiid</td></tr>
    *  <tr><td>GetActivityInsesByProcess</td><td>Piid</td></tr>
    *  <tr><td>UpdateActInsPriority</td><td>newPriority, Aiid</td></tr>
    *  <tr><td>ReAssignWorkItem</td><td>newOwner, Aiid</td></tr>
    *  <tr><td>GetOutContainerOfActIns</td><td>Aiid</td></tr>
    *  <tr><td>GetActivityInsesByName</td><td>processName, activityName</td></tr>
    * </table>
    *
    * @param mapping  The ActionMapping used to select this instance
    * @param request  The HTTP request we are processing
    *
    */
    //increased complexity to validate all of the commands (on one form)
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        // Every check below runs whatever earlier checks found, so one request can collect several
        // errors, each under its own property key. An empty result lets the request proceed.
        ActionErrors errors = new ActionErrors();

        //validate required fields
        if ((this.command == null) || (this.command.trim().length() == 0))
        {
            // Reached for a null or whitespace-only command. The checks below compare the raw,
            // untrimmed string, so " GetActivityInsById" avoids this error, matches none of the
            // exact names, and leaves aiid unchecked.
            errors.add("command", new ActionError("error.command.required"));
        }

        //additional fields required for methods returning a list with counts
        if ((command != null) && (command.endsWith("AndCounts")))
        {
            // Paged commands accept a start of 0 or more and a count of 1 or more. For example,
            // start=0 with count=20 passes, and count=0 fails.
            if (this.start < 0)
            {
                errors.add("start", new ActionError("error.start.invalid"));
            }

            if (this.count < 1)
            {
                errors.add("count", new ActionError("error.count.invalid"));
            }
        }

        //additional fields required for GetActivityInsesByName and variant
        if ((command != null) &&
            (("GetActivityInsesByName".equals(command)) ||
             ("GetActivityInsesByNameAndCounts".equals(command))) )
        {
            // GetActivityInsesByNameAndCounts reaches both this block and the paging block above,
            // so it needs processName, activityName, start and count together.
            if ((processName == null) || (processName.trim().length() == 0))
            {
                errors.add("processName", new ActionError("error.processName.invalid"));
            }

            if ((activityName == null) || (activityName.trim().length() == 0))
            {
                errors.add("activityName", new ActionError("error.activityName.invalid"));
            }
        }

        //additional field required for GetActivityInsesByProcess
        if ((command != null) && ("GetActivityInsesByProcess".equals(command)))
        {
            // For a trimmed String, length() <= 0 is the same test as == 0, so a whitespace-only
            // piid is rejected.
            if ((piid == null) || (piid.trim().length() <= 0))
            {
                errors.add("piid", new ActionError("error.piid.invalid"));
            }
        }

        //additional field required for several commands
        if ((command != null) &&
            ((("GetActivityInsById".equals(command)) ||
              ("ForceRestartActIns".equals(command)) ||
              ("ForceFinishActIns".equals(command)) ||
              ("ReAssignWorkItem".equals(command)) ||
              ("GetOutContainerOfActIns".equals(command)) ||
              ("UpdateActInsPriority".equals(command)) ) ))
        {
            // ForceRestartActIns and ForceFinishActIns also require aiid here, besides the
            // commands listed in the table above.
            if ((aiid == null) || (aiid.trim().length() <= 0))
            {
                errors.add("aiid", new ActionError("error.aiid.invalid"));
            }
        }

        //additional field required for UpdateActInsPriority
        if ((command != null) &&
            (("UpdateActInsPriority".equals(command))))
        {
            // UpdateActInsPriority already needs aiid from the block above. This block adds only
            // the sign test on newPriority.
            if (this.newPriority < 0)
            {
                errors.add("newPriority", new ActionError("error.newPriority.invalid"));
            }
        }

        //additional field required for ReAssignWorkItem
        if ((command != null) &&
            (("ReAssignWorkItem".equals(command))))
        {
            // ReAssignWorkItem needs both aiid, checked above, and a newOwner that is not blank.
            if ((newOwner == null) || (newOwner.trim().length() == 0))
            {
                errors.add("newOwner", new ActionError("error.newOwner.invalid"));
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
    * The getter method for the piid property.
    */
   public String getPiid()
   {
      return piid;
   }

   /**
    *	The setter method for the piid property.
    * @param value The new value
    */
   public void setPiid(String value)
   {
      this.piid = value;
   }

   /**
    * The getter method for the activityName property.
    *
    */
   public String getActivityName()
   {
      return activityName;
   }

   /**
    * The setter method for the activityName property.
    * @param value The new value
    */
   public void setActivityName(String value)
   {
      this.activityName = value;
   }

   /**
    * The getter method for the aiid property.
    * @return The aiid property.
    */
   public String getAiid()
   {
      return aiid;
   }

   /**
    * The setter method for the aiid property.
    * @param value The value to set.
    */
   public void setAiid(String value)
   {
      aiid = value;
   }

   /**
    * The getter method for the newPriority property.
    * @return The newPriority property.
    */
   public int getNewPriority()
   {
      return newPriority;
   }

   /**
    * The setter method for the newPriority property.
    * @param value The value to set.
    */
   public void setNewPriority(int value)
   {
      newPriority = value;
   }

   /**
    * The getter method for the newOwner property.
    * @return The newOwner property.
    */
   public String getNewOwner()
   {
      return newOwner;
   }

   /**
    * The setter method for the newOwner property.
    * @param value The value to set.
    */
   public void setNewOwner(String value)
   {
      newOwner = value;
   }
}

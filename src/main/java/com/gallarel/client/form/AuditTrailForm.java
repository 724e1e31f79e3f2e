package com.gallarel.client.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the audit trail page. This is a basic &quot;input form&quot;
 * presented for user input, but never saved to the database. It is essentially
 * a data input object whose values are used to gather database information
 * for display on the audit trail page.
 *
 */
public final class AuditTrailForm extends ActionForm
{
   /**
    * start and count default to 0, so an AndCounts command sent without a count fails validate
    * until count is at least 1.
    */
   private int start = 0;
   private int count = 0;
   private String command = null;
   private String piid = null;
   private String aiid = null;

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
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        // All checks run and add to the same collection, so several errors can come back at once.
        // An empty result means the request passed.
        ActionErrors errors = new ActionErrors();

        //validate required fields
        if ((this.command == null) || (this.command.trim().length() == 0))
        {
            // A whitespace-only command counts as missing. The comparisons below still use the
            // untrimmed string, so padded names match no command.
            errors.add("command", new ActionError("error.command.required"));
        }

        //additional fields required for methods returning a list with counts
        if ((command != null) && (command.endsWith("AndCounts")))
        {
            // Applies equally to GetAuditInfosByProcInsAndCounts and
            // GetAuditInfosByActInsAndCounts, on top of their piid or aiid check below.
            if (this.start < 0)
            {
                errors.add("start", new ActionError("error.start.invalid"));
            }

            if (this.count < 1)
            {
                errors.add("count", new ActionError("error.count.invalid"));
            }
        }

        //additional field required for several commands
        if ((command != null) &&
            (("GetAuditInfosByProcIns".equals(command)) ||
              ("GetAuditInfosByProcInsAndCounts".equals(command)) ))
        {
            // Both the plain and the AndCounts variant require piid. The AndCounts variant also
            // needs start >= 0 and count >= 1.
            if ((piid == null) || (piid.trim().length() <= 0))
            {
                errors.add("piid", new ActionError("error.piid.invalid"));
            }
        }

        //additional field required for several commands
        if ((command != null) &&
            (("GetAuditInfosByActIns".equals(command)) ||
              ("GetAuditInfosByActInsAndCounts".equals(command)) ))
        {
            // aiid is required for either activity-instance command. No command here needs both
            // piid and aiid.
            if ((aiid == null) || (aiid.trim().length() <= 0))
            {
                errors.add("aiid", new ActionError("error.aiid.invalid"));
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
    * The getter method for the piid property.
    * @return The piid property.
    */
   public String getPiid()
   {
      return piid;
   }

   /**
    * The setter method for the piid property.
    * @param value The value to set.
    */
   public void setPiid(String value)
   {
      piid = value;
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
}

package com.gallarel.client.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the process instance summary page. This is a basic &quot;input form&quot;
 * presented for user input, but never saved to the database. It is essentially
 * a data input object whose values are used to gather database information
 * for display on the process instance summary page.
 *
 */
public final class ProcInsSummaryForm extends ActionForm
{
   private String search = null;
   private String sstr = null;


   /**
    * Reset <code>search</code> and <code>sstr</code> properties to null.
    *
    * @param mapping  The ActionMapping used to select this instance
    * @param request  The HTTP request we are processing
    *
    */
   public void reset(ActionMapping mapping, HttpServletRequest request)
   {
       // Clearing both fields means only the current request's parameters can satisfy the rule in
       // validate.
       this.search = null;
       this.sstr = null;
   }

   /**
    * Validate the properties that have been sent from the HTTP request;
    * at least one of <code>search</code> and <code>sstr</code> is required.
    *
    * @param mapping  The ActionMapping used to select this instance
    * @param request  The HTTP request we are processing
    *
    */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        ActionErrors errors = new ActionErrors();

        // validate required fields
        if (((this.search == null) || (this.search.trim().length() == 0)) && ((this.sstr == null) || (this.sstr.trim().length() == 0)))
        {
            // Raised only when both fields are null or whitespace-only. It is always filed under
            // sstr, even though search alone also satisfies the rule. For example, search="x" with
            // an empty sstr passes.
            errors.add("sstr", new ActionError("error.sstr.required"));
        }

        return errors;
    }

    // Properties
    public String getSearch() {
       return search;
    }

    public String getSstr() {
       return sstr;
    }

    public void setSearch(String value) {
       search = value;
    }

    public void setSstr(String value) {
       sstr = value;
    }

}

/*
 * Holds a reference to a subflow: a did, an optional tid and name, an execution type, and the
 * actual parameters passed to it, kept in separate input and output lists. Callers add, update and
 * remove parameters by struct id, and the parameter type chooses the list. getActualParameters
 * merges both lists into a fresh list with the inputs first. A new instance starts with
 * synchronous execution and two empty lists.
 */
package com.gallarel.template.object.activity;

import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.ActualParameterType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**引用的子流程所需的实际参数实例 
 */
public class SubFlow
  implements com.gallarel.template.object.activity.AbstractImplementation, Serializable
{
    private String did;
    private String tid;
    private String name;
    private ExecutionType execution;
    /**
     * Owned by this object unless replaced through a setter; add, update and remove change
     * whichever list is held at the time.
     */
    private List /* of ActualParameter */ inputActualParameters;
    private List /* of ActualParameter */ outputActualParameters;
    
    public SubFlow(String did)
    {
      super();
      // DEFAULT_EXECUTION is static, so it is already set when any constructor runs, even though
      // it is declared further down.
      this.execution = DEFAULT_EXECUTION;

      this.setDID(did);
      this.inputActualParameters = new ArrayList();
      this.outputActualParameters = new ArrayList();
    }

   /**
    * get the did of the subflow
    * @return did
    */
   public String getDID()
   {
       return did;
   }

   /**
    * Set the DID of the subflow
    * @param did the did of the subflow
    */
   public void setDID(String did)
   {
    this.did = did;
   }

   public String getTID()
    {
        return tid;
    }

    public void setTID(String tid)
    {
        this.tid = tid;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
    * Get the input actual parameters followed by the output actual parameters
    * @return List
    */
    public List getActualParameters()
    {
      // Builds a new list, so with inputs [a, b] and outputs [c] it returns [a, b, c]. Changing
      // the result leaves both fields untouched, but the ActualParameter elements are shared with
      // them.
      List actualParameters = new ArrayList();
        
      for (Iterator iter =   inputActualParameters.iterator(); iter.hasNext();){
          ActualParameter curActualParamter = (ActualParameter) iter.next();
          actualParameters.add(curActualParamter);        	
      }

      for (Iterator iter =   outputActualParameters.iterator(); iter.hasNext();){
          ActualParameter curActualParamter = (ActualParameter) iter.next();
          actualParameters.add(curActualParamter);         	
          }
      
      
      return actualParameters;
    }
    
    /**
     * Returns the held list itself, so changes made by the caller show up in this object.
     */
    public List getInputActualParamers()
    {
        return this.inputActualParameters;
    }
    
    public List getOutputActualParamers()
    {
        return this.outputActualParameters;
    }

    /**
     * Stores the given list as is. It must be non-null and modifiable, because the add, update and
     * remove methods call add, removeIf and replaceAll on it.
     */
    public void setInputActualParamers(List inputActualParameters)
    {
        this.inputActualParameters = inputActualParameters;
    }

    public void setOutputActualParamers(List outputActualParameters)
    {
        this.outputActualParameters = outputActualParameters;
    }
    
    /**
     * A null, empty or all-space struct id makes this a no-op.
     */
    public void removeInActualParameter(String StructId)
    {  if (StructId==null || StructId.trim().length()==0) return;
        
       // Drops the parameters whose structId is StructId, or nothing if there is none.
       inputActualParameters.removeIf(p -> StructId.equals(((ActualParameter) p).getStructId()));
    }
    
    /**
     * Same as the input case but on the output list: a blank id does nothing, and every matching
     * entry is removed.
     */
    public void removeOutActualParameter(String StructId)
    {  if (StructId==null || StructId.trim().length()==0) return;
    
       outputActualParameters.removeIf(p -> StructId.equals(((ActualParameter) p).getStructId()));
    }
    
   /**
    * Add an actual parameter of the subflow; type value 1 is input, 2 is output
    */
    public void addActualParameter(String StructId, String structMemberName, String name, ActualParameterType type)
    {  if (StructId==null || StructId.trim().length()==0) return;
       if (name==null || name.trim().length()==0) return;       

       // type must be non-null because its value is read here. A type matching neither IN_TYPE nor
       // OUT_TYPE adds nothing, and nothing stops a second entry with the same struct id.
       if (type.getValue()==ActualParameterType.IN_TYPE){    	
              inputActualParameters.add(new ActualParameter(StructId, name, type));
       }
       if (type.getValue()==ActualParameterType.OUT_TYPE){    	
       	      outputActualParameters.add(new ActualParameter(StructId, name, type));
       }       
    }

    /**
     * Update an actual parameter of the subflow; type value 1 is input, 2 is output
     */
     public void updateActualParameter(String StructId, String structMemberName, String name, ActualParameterType type)
     {  if (StructId==null || StructId.trim().length()==0) return;
        if (name==null || name.trim().length()==0) return;       

        // Only existing entries with this struct id are replaced. If none match, nothing is added,
        // so a new parameter needs addActualParameter.
        if (type.getValue()==ActualParameterType.IN_TYPE){    	
               // Replaces the entries of this struct id in place, so their order stays.
               inputActualParameters.replaceAll(p -> StructId.equals(((ActualParameter) p).getStructId()) ? new ActualParameter(StructId, name, type) : p);
        }
        if (type.getValue()==ActualParameterType.OUT_TYPE){    	
        	      outputActualParameters.replaceAll(p -> StructId.equals(((ActualParameter) p).getStructId()) ? new ActualParameter(StructId, name, type) : p);
        }       
     }
     
    public static final ExecutionType DEFAULT_EXECUTION = ExecutionType.SYNCHRONOUS; 
    
    public ExecutionType getExecution()
    {
        return execution;
    }

    public void setExecution(ExecutionType execution)
    {
      // A null argument falls back to SYNCHRONOUS, so execution stays non-null from construction
      // on.
      if (execution==null) execution=DEFAULT_EXECUTION;
          
      this.execution = execution;
    }
    
}

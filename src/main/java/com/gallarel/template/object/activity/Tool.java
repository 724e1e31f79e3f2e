/*
 * Describes one tool binding: its ids, description, tool type, a map of extended attributes and
 * its actual parameters, kept in two lists split by direction. Add and update pick the input or
 * output list from the parameter type, and remove picks it by which method is called; all of them
 * match entries by struct id. getActualParameters joins both lists into one new list with the
 * inputs first.
 */
package com.gallarel.template.object.activity;

import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.ActualParameterType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Tool implements AbstractImplementation, Serializable{
    /**
     * Creates the map and both lists up front, so the getters and the add, update and remove
     * methods work on a new Tool without null checks.
     */
    public Tool(String did){
        this.did = did;
        extendedAttributes = new HashMap();
        inputActualParameters = new ArrayList();
        outputActualParameters = new ArrayList();
    }

    public String getDID(){
        return did;
    }

    public void setDID(String did){
        this.did = did;
    }

    public String getTID(){
        return tid;
    }

    public void setTID(String tid){
        this.tid = tid;
    }

    public List getActualParameters(){
        // Returns a fresh list, so adding to or removing from the result leaves this tool's lists
        // unchanged, though the parameter objects are shared.
        List actualParameters = new ArrayList();
        for(Iterator iter = inputActualParameters.iterator(); iter.hasNext();){
            ActualParameter parameter = (ActualParameter)iter.next();
            actualParameters.add(parameter);
        }
        for(Iterator iter = outputActualParameters.iterator(); iter.hasNext();){
            ActualParameter parameter = (ActualParameter)iter.next();
            actualParameters.add(parameter);
        }

        return actualParameters;
    }

    /**
     * Returns the stored list itself, so changes made through it change this tool.
     */
    public List getInputActualParamers(){
        return inputActualParameters;
    }

    public List getOutputActualParamers(){
        return outputActualParameters;
    }

    /**
     * Replaces the stored list. The remove and update methods later call removeIf and replaceAll
     * on it, so it must support those operations and hold only ActualParameter objects.
     */
    public void setInputActualParamers(List inputActualParameters){
        this. inputActualParameters=inputActualParameters;
    }

    public void setOutputActualParamers(List outputActualParameters){
        this.outputActualParameters=outputActualParameters;
    }

    /**
     * Null or blank ids are ignored; otherwise the parameters whose structId is the id are
     * dropped.
     */
    public void removeInActualParameter(String StructId){
        if(StructId == null || StructId.trim().length() == 0){
            return;
        }else{
            inputActualParameters.removeIf(p -> StructId.equals(((ActualParameter) p).getStructId()));
        }
    }

    public void removeOutActualParameter(String StructId){
        if(StructId == null || StructId.trim().length() == 0){
            return;
        }else{
            // Removes every output entry with this struct id, not only the first; if nothing
            // matches, the list stays as it is.
            outputActualParameters.removeIf(p -> StructId.equals(((ActualParameter) p).getStructId()));
        }
    }

    public void addActualParameter(String StructId, String structMemberName, String name, ActualParameterType type){
        // The id and name checks run before type is read. A blank id or name therefore returns
        // quietly, while a null type with a valid id and name throws NullPointerException.
        if(StructId == null || StructId.trim().length() == 0){
            return;
        }
        if(name == null || name.trim().length() == 0){
            return;
        }
         // 1 = input parameter, 2 = output parameter
         if(type.getValue() ==  ActualParameterType.IN_TYPE){
              // Nothing checks for duplicates, so adding the same struct id twice leaves two
              // entries.
              inputActualParameters.add(new ActualParameter(StructId, name,type));
         }
         if(type.getValue() ==  ActualParameterType.OUT_TYPE){
              outputActualParameters.add(new ActualParameter(StructId, name,type));
         }
    }

    /**
     * Same checks as addActualParameter; replaces the entries of this struct id in place.
     */
    public void updateActualParameter(String StructId, String structMemberName, String name, ActualParameterType type){
        if(StructId == null || StructId.trim().length() == 0){
            return;
        }
        if(name == null || name.trim().length() == 0){
            return;
        }
         if(type.getValue() ==  ActualParameterType.IN_TYPE){
              // Every entry with this struct id is swapped for a new parameter carrying the new
              // name; when none matches, nothing is added.
              inputActualParameters.replaceAll(p -> StructId.equals(((ActualParameter) p).getStructId()) ? new ActualParameter(StructId, name,type) : p);
         }
         if(type.getValue() ==  ActualParameterType.OUT_TYPE){
              outputActualParameters.replaceAll(p -> StructId.equals(((ActualParameter) p).getStructId()) ? new ActualParameter(StructId, name,type) : p);
         }
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String description){
        this.description = description;
    }

    /**
     * There is no setter, so attributes are added through the returned map.
     */
    public Map getExtendedAttributes(){
        return extendedAttributes;
    }

    public ToolType getToolType(){
        return toolType;
    }

    public void setToolType(ToolType toolType){
        this.toolType = toolType;
    }

    private String did;
    private String tid;
    private String description;
    private ToolType toolType;
    private List inputActualParameters;
    private List outputActualParameters;
    private Map extendedAttributes;
}

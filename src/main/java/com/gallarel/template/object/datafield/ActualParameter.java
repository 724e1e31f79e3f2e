package com.gallarel.template.object.datafield;

import java.io.Serializable;

/**
 * Represents an ActualParameter and fields of the implementation of a subflow.
 * The structId must not be null; the value may be null.
 *
 */
public class ActualParameter implements Serializable
{
	public  ActualParameter(String structId, String value, ActualParameterType type)
    {
		// Goes through the setter so the non-null structId check also applies at construction. The
		// type is stored unchecked and may be null.
		setStructId(structId);
		setValue(value);
		this.type = type;
	}

	/**
	 * @return The value set in this actual parameter, may be null.
	 */
	public String getValue()
	{
		return value;
	}

       public void setValue(String value)
        {
        	this.value = value;
        }

	/**
	 * @return Id of the schema element.
	 */
	public String getStructId()
	{
		return structId;
	}

	public ActualParameterType getActualParameterType(){
		return type;
	}

	  public void setStructId(String structId)
        {
       		if (structId == null)
           		throw new IllegalArgumentException("structId cannot be null");
       		this.structId = structId;
        }
	private String value;
	private String structId;
	private String defaultValue;

	 private ActualParameterType type;
	 
	 /**
	  * Kept apart from value and never set by the constructor, so it stays null until set.
	  */
	 public void setDefaultValue(String value)
      {   
       		defaultValue = value;
      }    
	public String getDefaultValue()
	{
		return defaultValue;
	}
}

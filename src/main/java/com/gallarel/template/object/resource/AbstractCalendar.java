/*
 * Base calendar element that adds only a readable toString to AbstractWFElement.
 */
package com.gallarel.template.object.resource;

import com.gallarel.template.object.AbstractWFElement;

import java.io.Serializable;

public abstract class AbstractCalendar extends AbstractWFElement implements BusinessCalendar, Serializable {


	public AbstractCalendar(String id, String name) {
		super(id, name);
	}
	
	/**
	 * Gives the id with the name in brackets, e.g. id c1 and name Work give c1(Work). A null or
	 * blank name yields just the id.
	 */
	public String toString(){
		if(super.getName() != null && super.getName().trim().length() > 0){
			return super.getId()+ "(" + super.getName() +")";
		}else{
			return super.getId();
		}
	}
}

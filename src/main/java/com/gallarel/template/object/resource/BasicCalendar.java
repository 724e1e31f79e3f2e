/*
 * Concrete calendar that only forwards id and name to AbstractCalendar.
 */
package com.gallarel.template.object.resource;

import java.io.Serializable;

public class BasicCalendar extends AbstractCalendar implements Serializable {

	public BasicCalendar(String id, String name) {
		super(id, name);
	}	
}

/*
 * Marker type for calendar elements; it adds no methods beyond WFElement.
 */
package com.gallarel.template.object.resource;

import com.gallarel.template.object.WFElement;

import java.io.Serializable;

public interface BusinessCalendar extends WFElement ,Serializable {

}

/*
 * Writes business calendars as a Calendars XML document, each entry a Calendar element with Id,
 * Name and Description attributes. serialize builds the tree through writeCalendars, then writes
 * it and closes the writer over the stream.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.api.calendar.BusinessCalendar;
import com.gallarel.template.storage.xml.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * <Calendars>
 *   <Calendar Id="1" Name="BusinessDay" Description="working days">
 *   <Calendar Id="2" Name="Holiday" Description="holidays">
 * </Calendars>
 */
public class CalendarsSerializer implements OrganizationConstants {

	/**
	 * @param calendars calendars list
	 * @param out output xml data
	 * @throws IOException
	 */
	public void serialize(List calendars,OutputStream out) throws IOException {
		Document document = DocumentHelper.createDocument();
		document.addElement(CALENDARS);
		Element rootEle = document.getRootElement();
		// With a null or empty list the output is just an empty Calendars root.
		if(calendars != null && calendars.size()>0){
			writeCalendars(calendars, rootEle);
		}
		XMLWriter output = new XMLWriter(out);
		output.write(document);
		output.close();
	}

	/**
	 * Elements must be BusinessCalendar instances and are written in list order, each becoming one
	 * Calendar child of parent.
	 */
	protected void writeCalendars(List calendars, Element parent) {
		Iterator iter = calendars.iterator();
		while(iter.hasNext()){
			BusinessCalendar calendar = ((BusinessCalendar)iter.next());
			Element calendarEle = Util.addElement(parent, CALENDAR);
			Util.setAttribute(calendarEle, ID, calendar.getCalendarId());
			Util.setAttribute(calendarEle, NAME, calendar.getCalendarName());
			Util.setAttribute(calendarEle, DESCRIPTION, calendar.getDescription());
		}
	}
	
}

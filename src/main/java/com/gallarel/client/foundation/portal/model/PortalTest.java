/*
 * Runs convertModel once on five portlets in a three-column layout and prints ok; the returned
 * model is not inspected.
 */
package com.gallarel.client.foundation.portal.model;

import java.util.ArrayList;
import java.util.List;

public class PortalTest {
	public static void main(String[] args) {
		List portlets = new ArrayList();
		PortletInfo portlet = new PortletInfo();
		portlet.setPortletId("a");
		portlet.setColSpan(3);
		portlets.add(portlet);
		
		portlet = new PortletInfo();
		portlet.setPortletId("b");
		portlet.setRowSpan(2);
		portlet.setColSpan(2);
		portlets.add(portlet);
		
		portlet = new PortletInfo();
		portlet.setPortletId("c");
		portlets.add(portlet);
		
		portlet = new PortletInfo();
		portlet.setPortletId("d");
		portlets.add(portlet);
		
		portlet = new PortletInfo();
		portlet.setPortletId("e");
		portlets.add(portlet);
		// e's colSpan is set after it was added, and the list holds that same object, so the
		// converter still sees colSpan 3.
		portlet.setColSpan(3);

		PortalConverterHelper helper = new PortalConverterHelper();
		helper.convertModel(portlets, 3);
		
		System.out.println("ok");
	}
}

/*
 * Declares a monitor for a block of a running process. It can draw itself, write the drawing as
 * JPG to a stream, and expose its action list, two maps and a name.
 */
package com.gallarel.api.diagram;

import com.gallarel.api.MFException;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

public interface BlockInstanceMonitor {  
	public ProcessInstanceMonitor getProcessInstanceMonitor(); 
	public void drawMonitor() throws MFException;
	public void writeAsJPG(OutputStream opt);
	public List getActionList();
	public HashMap getActivityInstances();
	public HashMap getActRectMap();
	public String getName();
}

/*
 * Declares a block diagram that is linked to a ProcessTmplDiagram. It offers drawing, JPG output
 * to a stream, an action list and a name.
 */
package com.gallarel.api.diagram;

import com.gallarel.api.MFException;

import java.io.OutputStream;
import java.util.List;

public interface BlockTmplDiagram {
    
	public ProcessTmplDiagram getProcessTmplDiagram();
   
	public void drawMonitor() throws MFException;
    
	public void writeAsJPG(OutputStream opt);
    
	public List getActionList();
	public String getName();
}

/*
 * Serves, as a JPEG, the process template diagram stored in the session under "ProcessMonitor",
 * for both GET and POST. Drawing is delegated to BlockTmplDiagram.writeAsJPG. The session
 * attribute is cleared afterward, so a stored diagram is drawn once.
 */
package com.gallarel.client.diagram;

import com.gallarel.api.diagram.BlockTmplDiagram;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title: 流程模板画图servlet</p>
 */
public class TemplateMonitorServlet 
             extends HttpServlet {
    public TemplateMonitorServlet(){

    }
    public void init() throws ServletException{

    }
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    	doPost(request,response);
    }
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        try {
        	System.out.println("........................>>>>>>>>>>>>>>>>process template been called");
            response.setContentType("image/jpeg");
            ServletOutputStream servletoutputstream = response.getOutputStream();
            request.getParameter("type");
            Object diagramObj=(request.getSession().getAttribute("ProcessMonitor"));
            // A null or other-typed attribute skips drawing, and the response keeps the JPEG
            // content type with an empty body.
            if(diagramObj instanceof BlockTmplDiagram){
            	BlockTmplDiagram diagram=(BlockTmplDiagram)(request.getSession().getAttribute("ProcessMonitor"));
            	diagram.writeAsJPG(servletoutputstream);
            }
            servletoutputstream.flush();
            servletoutputstream.close();
            // Reached only on success, so a failed drawing leaves the diagram in the session.
            request.getSession().setAttribute("ProcessMonitor",null);
        } catch (Exception ee) {
            ee.printStackTrace();
            // Any exception, including one from writeAsJPG, reaches the container as a
            // ServletException.
            throw new ServletException(ee);
        }
    }
}

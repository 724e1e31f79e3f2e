/*
 * Serves, as a JPEG, the step-history diagram that an earlier request left in the session under
 * "HistoryMonitor", for both GET and POST. It builds a JFlowGraph from that diagram and streams
 * its image into the response. It then clears the session attribute, so a stored diagram is drawn
 * only once.
 */
package com.gallarel.client.diagram;

import com.gallarel.engine.foundation.domain.ProcessStepDiagramImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: 活动实例流程历史跟踪画图servlet</p>
 */
public class StepMonitorServlet
             extends HttpServlet {
    private static final Log log = LogFactory.getLog("MatrixLogic");
	
    public StepMonitorServlet(){

    }
    public void init() throws ServletException{

    }
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    	doPost(request,response);
    }
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        log.debug("doPost of HistoryMonitorServlet been called..");
        try {

            // The content type is set before the output stream is taken, so it reaches the
            // response headers.
            response.setContentType("image/jpeg");
            ServletOutputStream servletoutputstream = response.getOutputStream();
            // A missing attribute gives null, and MFJGraph.createModel then fails when it calls
            // getStartActIns. That failure is wrapped as a ServletException below.
            ProcessStepDiagramImpl diagram=(ProcessStepDiagramImpl)(request.getSession().getAttribute("HistoryMonitor"));
            log.debug("the diagram is:"+diagram);

            JFlowGraph graph = new JFlowGraph(diagram);

            // Renders the image a full time into memory. Concatenating a byte array logs only its
            // type and identity hash, not its contents.
            log.debug("the jpg bytes is:"+graph.getJPGBytes());

            graph.writeJpeg(servletoutputstream);

            servletoutputstream.flush();
            servletoutputstream.close();
            log.debug("draw jpg ok");

            // Reached only on success. After an exception, the diagram stays in the session.
            request.getSession().setAttribute("HistoryMonitor",null);

        } catch (Exception ee) {
            ee.printStackTrace();
            // Errors are logged at error level and passed on to the container.
            log.error("drawing the step monitor diagram failed", ee);
            throw new ServletException(ee);
        }
    }
}

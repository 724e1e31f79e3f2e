/*
 * Serves the diagram stored in the HTTP session under "ProcessMonitor" as a JPEG image, treating
 * GET and POST alike. A BlockTmplDiagram or a BlockInstanceMonitor must be placed there before the
 * image is requested. The attribute is cleared after each successful write.
 */
package com.gallarel.client.diagram;

import com.gallarel.api.diagram.BlockInstanceMonitor;
import com.gallarel.api.diagram.BlockTmplDiagram;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InstanceMonitorServlet extends HttpServlet {
	private static final long serialVersionUID = 7897644237554699139L;

public InstanceMonitorServlet() {
  }

  public void init() throws ServletException {
  }

  /**
   * Process the HTTP Get request
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doPost(request, response);
  }

  /**
   * Process the HTTP Post request
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException {

    try {
      response.setContentType("image/jpeg");
      ServletOutputStream os = response.getOutputStream();
      request.getParameter("type");
      Object processMonitor = request.getSession().getAttribute("ProcessMonitor");
      // Anything other than a BlockTmplDiagram goes to the cast below. A missing attribute or
      // another type then fails there or in writeAsJPG, and control passes to the catch block.
      if(processMonitor instanceof BlockTmplDiagram ){
        BlockTmplDiagram graph = (BlockTmplDiagram) request.getSession().getAttribute("ProcessMonitor");
        graph.writeAsJPG(os);
      }else {
        BlockInstanceMonitor graph = (BlockInstanceMonitor) request.getSession().getAttribute("ProcessMonitor");
        graph.writeAsJPG(os);
      }
      os.flush();
      os.close();
      // Cleared only after the image has been written. A failed request leaves the diagram in
      // place, while a repeat after success finds nothing and ends in the catch block.
      request.getSession().setAttribute("ProcessMonitor", null);
      response.flushBuffer();
    }
    catch (Exception e) {
      // Failures are printed and reported to the client as an error status when still possible.
      e.printStackTrace();
      // Once image bytes have been sent the status can no longer change, so the failure is only
      // printed.
      if (!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
  }

}

package com.gallarel.commonservice.tool;

import java.io.IOException;
import java.io.PrintWriter;

import javax.matrix.faces.context.MFacesContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the answer of an AJAX call straight into the response of the running request. Off a
 * request (a service called by the engine or a job) there is nobody to answer and nothing is
 * written.
 */
public class ToolMgr {

	private void write(String contentType, String data) {
		MFacesContext context = MFacesContext.getCurrentInstance();
		HttpServletResponse response = context == null ? null : (HttpServletResponse) context.getExternalContext().getResponse();
		if (response == null) {
			return;
		}
		response.setCharacterEncoding("UTF-8");
		response.setContentType(contentType);
		try {
			PrintWriter out = response.getWriter();
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** plain text */
	public void outputData(String data) {
		write("text/plain;charset=UTF-8", data);
	}

	/** JSON text */
	public void responseJsonData(String json) {
		write("application/json;charset=UTF-8", json);
	}
}

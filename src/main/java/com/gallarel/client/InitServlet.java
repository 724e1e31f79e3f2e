/*
 * Starts the engine when the servlet is initialised, calling StartUp.init(false) after the
 * standard servlet configuration has been stored.
 */
package com.gallarel.client;

import com.gallarel.engine.service.StartUp;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class InitServlet extends HttpServlet {
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		StartUp.init(false);
	}
}

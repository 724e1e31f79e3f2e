/*
 * A Struts request processor that sets GBK as the request character encoding before each request
 * is processed, so parameters read later are decoded as GBK.
 */
package com.gallarel.client;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.RequestProcessor;

public class MatrixRequestProcessor extends RequestProcessor {
	@Override
	public boolean processPreprocess(HttpServletRequest request,
			HttpServletResponse response) {
		try {
			request.setCharacterEncoding("GBK");
			return true;
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			// Returning false tells Struts to stop processing this request.
			return false;
		}
	}
}

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "h5AddPortal" result: shows what the action hands on in the request. --%>
<html>
<head><title>h5AddPortal</title></head>
<body>
<h1>h5AddPortal</h1>
<dl>
<dt>layout</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("layout"))) %></dd>
<dt>status</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("status"))) %></dd>
<dt>type</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("type"))) %></dd>
</dl>
</body>
</html>

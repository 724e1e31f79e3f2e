<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "blank" result: shows what the action hands on in the request. --%>
<html>
<head><title>blank</title></head>
<body>
<h1>blank</h1>
<dl>
<dt>flag</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("flag"))) %></dd>
<dt>isDep</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("isDep"))) %></dd>
<dt>layout</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("layout"))) %></dd>
<dt>portalId</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("portalId"))) %></dd>
<dt>portlets</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("portlets"))) %></dd>
</dl>
</body>
</html>

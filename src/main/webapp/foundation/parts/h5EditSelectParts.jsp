<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "h5EditSelectParts" result: shows what the action hands on in the request. --%>
<html>
<head><title>h5EditSelectParts</title></head>
<body>
<h1>h5EditSelectParts</h1>
<dl>
<dt>cols</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("cols"))) %></dd>
<dt>height</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("height"))) %></dd>
<dt>partId</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("partId"))) %></dd>
<dt>portalId</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("portalId"))) %></dd>
<dt>rows</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("rows"))) %></dd>
<dt>title</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("title"))) %></dd>
<dt>type</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("type"))) %></dd>
<dt>width</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("width"))) %></dd>
</dl>
</body>
</html>

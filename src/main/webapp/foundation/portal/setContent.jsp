<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "setContent" result: shows what the action hands on in the request. --%>
<html>
<head><title>setContent</title></head>
<body>
<h1>setContent</h1>
<dl>
<dt>depId</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("depId"))) %></dd>
<dt>depName</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("depName"))) %></dd>
<dt>layout</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("layout"))) %></dd>
<dt>model</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("model"))) %></dd>
<dt>partSize</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("partSize"))) %></dd>
<dt>portalId</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("portalId"))) %></dd>
<dt>status</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("status"))) %></dd>
<dt>title</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("title"))) %></dd>
<dt>type</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("type"))) %></dd>
</dl>
</body>
</html>

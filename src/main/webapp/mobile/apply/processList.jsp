<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "processList" result: shows what the action hands on in the request. --%>
<html>
<head><title>processList</title></head>
<body>
<h1>processList</h1>
<dl>
<dt>dataList</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("dataList"))) %></dd>
<dt>leafList</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("leafList"))) %></dd>
<dt>typeMap</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("typeMap"))) %></dd>
</dl>
</body>
</html>

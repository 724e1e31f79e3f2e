<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "updateParts" result: shows what the action hands on in the request. --%>
<html>
<head><title>updateParts</title></head>
<body>
<h1>updateParts</h1>
<dl>
<dt>cols</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("cols"))) %></dd>
<dt>content</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("content"))) %></dd>
<dt>height</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("height"))) %></dd>
<dt>imgValue</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("imgValue"))) %></dd>
<dt>more</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("more"))) %></dd>
<dt>rows</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("rows"))) %></dd>
<dt>status</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("status"))) %></dd>
<dt>title</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("title"))) %></dd>
<dt>urlValue</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("urlValue"))) %></dd>
<dt>width</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("width"))) %></dd>
</dl>
</body>
</html>

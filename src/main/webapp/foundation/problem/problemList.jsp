<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "problemList" result: shows what the action hands on in the request. --%>
<html>
<head><title>problemList</title></head>
<body>
<h1>problemList</h1>
<dl>
<dt>curPageNum</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("curPageNum"))) %></dd>
<dt>lists</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("lists"))) %></dd>
<dt>pageSize</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("pageSize"))) %></dd>
<dt>totalPageNum</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("totalPageNum"))) %></dd>
<dt>totalSize</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("totalSize"))) %></dd>
</dl>
</body>
</html>

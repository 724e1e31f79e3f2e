<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "sendMessageInfo" result: shows what the action hands on in the request. --%>
<html>
<head><title>sendMessageInfo</title></head>
<body>
<h1>sendMessageInfo</h1>
<dl>
<dt>content</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("content"))) %></dd>
<dt>data</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("data"))) %></dd>
<dt>recipients</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("recipients"))) %></dd>
<dt>title</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("title"))) %></dd>
<dt>uuid</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("uuid"))) %></dd>
</dl>
</body>
</html>

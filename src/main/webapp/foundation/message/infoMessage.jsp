<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "infoMessage" result: shows what the action hands on in the request. --%>
<html>
<head><title>infoMessage</title></head>
<body>
<h1>infoMessage</h1>
<dl>
<dt>contentValue</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("contentValue"))) %></dd>
<dt>createdDate</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("createdDate"))) %></dd>
<dt>flag</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("flag"))) %></dd>
<dt>subjectValue</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("subjectValue"))) %></dd>
</dl>
</body>
</html>

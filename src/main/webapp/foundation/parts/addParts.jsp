<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "addParts" result: shows what the action hands on in the request. --%>
<html>
<head><title>addParts</title></head>
<body>
<h1>addParts</h1>
<dl>
<dt>status</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("status"))) %></dd>
</dl>
</body>
</html>

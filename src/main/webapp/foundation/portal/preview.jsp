<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "preview" result: shows what the action hands on in the request. --%>
<html>
<head><title>preview</title></head>
<body>
<h1>preview</h1>
<dl>
<dt>partsItems</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("partsItems"))) %></dd>
</dl>
</body>
</html>

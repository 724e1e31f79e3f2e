<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "h5SetPortalContentPage" result: shows what the action hands on in the request. --%>
<html>
<head><title>h5SetPortalContentPage</title></head>
<body>
<h1>h5SetPortalContentPage</h1>
<dl>
<dt>portalId</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("portalId"))) %></dd>
<dt>type</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("type"))) %></dd>
</dl>
</body>
</html>

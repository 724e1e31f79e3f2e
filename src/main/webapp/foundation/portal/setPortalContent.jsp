<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "setPortalContent" result: shows what the action hands on in the request. --%>
<html>
<head><title>setPortalContent</title></head>
<body>
<h1>setPortalContent</h1>
<dl>
<dt>portalInfo</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("portalInfo"))) %></dd>
</dl>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "h5PortalList" result: shows what the action hands on in the request. --%>
<html>
<head><title>h5PortalList</title></head>
<body>
<h1>h5PortalList</h1>
<dl>
<dt>phaseId</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("phaseId"))) %></dd>
</dl>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "h5authList" result: shows what the action hands on in the request. --%>
<html>
<head><title>h5authList</title></head>
<body>
<h1>h5authList</h1>
<dl>
<dt>portaluuid</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("portaluuid"))) %></dd>
</dl>
</body>
</html>

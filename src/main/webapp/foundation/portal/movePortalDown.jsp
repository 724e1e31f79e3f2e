<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "movePortalDown" result: shows what the action hands on in the request. --%>
<html>
<head><title>movePortalDown</title></head>
<body>
<h1>movePortalDown</h1>
</body>
</html>

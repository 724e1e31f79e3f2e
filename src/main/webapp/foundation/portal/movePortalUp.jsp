<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "movePortalUp" result: shows what the action hands on in the request. --%>
<html>
<head><title>movePortalUp</title></head>
<body>
<h1>movePortalUp</h1>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "portalBasic" result: shows what the action hands on in the request. --%>
<html>
<head><title>portalBasic</title></head>
<body>
<h1>portalBasic</h1>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "deletePortal" result: shows what the action hands on in the request. --%>
<html>
<head><title>deletePortal</title></head>
<body>
<h1>deletePortal</h1>
</body>
</html>

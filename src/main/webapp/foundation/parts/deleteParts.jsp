<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "deleteParts" result: shows what the action hands on in the request. --%>
<html>
<head><title>deleteParts</title></head>
<body>
<h1>deleteParts</h1>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "h5SelectParts" result: shows what the action hands on in the request. --%>
<html>
<head><title>h5SelectParts</title></head>
<body>
<h1>h5SelectParts</h1>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "saveAuth" result: shows what the action hands on in the request. --%>
<html>
<head><title>saveAuth</title></head>
<body>
<h1>saveAuth</h1>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "saveMessage" result: shows what the action hands on in the request. --%>
<html>
<head><title>saveMessage</title></head>
<body>
<h1>saveMessage</h1>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "selectAuth" result: shows what the action hands on in the request. --%>
<html>
<head><title>selectAuth</title></head>
<body>
<h1>selectAuth</h1>
</body>
</html>

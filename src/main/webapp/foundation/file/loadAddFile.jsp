<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "loadAddFile" result: shows what the action hands on in the request. --%>
<html>
<head><title>loadAddFile</title></head>
<body>
<h1>loadAddFile</h1>
</body>
</html>

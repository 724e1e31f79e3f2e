<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "fileUploadSuccess" result: shows what the action hands on in the request. --%>
<html>
<head><title>fileUploadSuccess</title></head>
<body>
<h1>fileUploadSuccess</h1>
</body>
</html>

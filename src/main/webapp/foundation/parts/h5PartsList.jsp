<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "h5PartsList" result: shows what the action hands on in the request. --%>
<html>
<head><title>h5PartsList</title></head>
<body>
<h1>h5PartsList</h1>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "h5MessageList" result: shows what the action hands on in the request. --%>
<html>
<head><title>h5MessageList</title></head>
<body>
<h1>h5MessageList</h1>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "h5ContentMoveDown" result: shows what the action hands on in the request. --%>
<html>
<head><title>h5ContentMoveDown</title></head>
<body>
<h1>h5ContentMoveDown</h1>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "h5SavePortal" result: shows what the action hands on in the request. --%>
<html>
<head><title>h5SavePortal</title></head>
<body>
<h1>h5SavePortal</h1>
</body>
</html>

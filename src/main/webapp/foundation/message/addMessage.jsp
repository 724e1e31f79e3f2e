<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "addMessage" result: shows what the action hands on in the request. --%>
<html>
<head><title>addMessage</title></head>
<body>
<h1>addMessage</h1>
<form method="post" action="message_saveMessage.action">
<label>subjectValue <input type="text" name="subjectValue"></label><br>
<label>contentValue <input type="text" name="contentValue"></label><br>
<input type="submit">
</form>
</body>
</html>

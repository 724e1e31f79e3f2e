<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "infoMessage" result: shows what the action hands on in the request. --%>
<html>
<head><title>infoMessage</title></head>
<body>
<h1>infoMessage</h1>
<dl>
<dt>contentValue</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("contentValue"))) %></dd>
<dt>createdDate</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("createdDate"))) %></dd>
<dt>subjectValue</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("subjectValue"))) %></dd>
</dl>
<%-- the attachment links and their download script as the action writes them; the script shows the two rows --%>
<div id="attachmentTr" style="display:none">attachments</div>
<div id="attachment2Tr" style="display:none"><%= request.getAttribute("file") == null ? "" : request.getAttribute("file") %></div>
</body>
</html>

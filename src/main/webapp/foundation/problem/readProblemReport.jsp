<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The "readProblemReport" result: shows what the action hands on in the request. --%>
<html>
<head><title>readProblemReport</title></head>
<body>
<h1>readProblemReport</h1>
<dl>
<dt>problemDesc</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("problemDesc"))) %></dd>
<dt>replyContent</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("replyContent"))) %></dd>
<dt>replyDate</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("replyDate"))) %></dd>
<dt>replyEmail</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("replyEmail"))) %></dd>
<dt>replyFileList</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("replyFileList"))) %></dd>
<dt>replyName</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("replyName"))) %></dd>
<dt>replyStatus</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("replyStatus"))) %></dd>
<dt>replySysId</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("replySysId"))) %></dd>
<dt>replyTelephone</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("replyTelephone"))) %></dd>
<dt>reportDate</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("reportDate"))) %></dd>
<dt>reportFileList</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("reportFileList"))) %></dd>
<dt>reportorEmail</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("reportorEmail"))) %></dd>
<dt>reportorName</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("reportorName"))) %></dd>
<dt>reportorSysId</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("reportorSysId"))) %></dd>
<dt>reportorTelephone</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("reportorTelephone"))) %></dd>
<dt>status</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("status"))) %></dd>
<dt>title</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("title"))) %></dd>
<dt>uuid</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("uuid"))) %></dd>
</dl>
</body>
</html>

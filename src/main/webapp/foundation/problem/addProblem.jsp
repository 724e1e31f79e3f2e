<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils, org.apache.commons.lang.StringUtils" %>
<%-- The "addProblem" result: shows what the action hands on in the request, and the form starts with it. --%>
<html>
<head><title>addProblem</title></head>
<body>
<h1>addProblem</h1>
<dl>
<dt>reportDate</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("reportDate"))) %></dd>
<dt>reportorEmail</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("reportorEmail"))) %></dd>
<dt>reportorName</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("reportorName"))) %></dd>
<dt>reportorSysId</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("reportorSysId"))) %></dd>
<dt>reportorTelephone</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("reportorTelephone"))) %></dd>
</dl>
<form method="post" action="problem_saveOrUpdateProblem.action">
<label>title <input type="text" name="title"></label><br>
<label>problemDesc <input type="text" name="problemDesc"></label><br>
<label>reportorName <input type="text" name="reportorName" value="<%= StringEscapeUtils.escapeHtml(StringUtils.defaultString((String) request.getAttribute("reportorName"))) %>"></label><br>
<label>reportorEmail <input type="text" name="reportorEmail" value="<%= StringEscapeUtils.escapeHtml(StringUtils.defaultString((String) request.getAttribute("reportorEmail"))) %>"></label><br>
<label>reportorTelephone <input type="text" name="reportorTelephone" value="<%= StringEscapeUtils.escapeHtml(StringUtils.defaultString((String) request.getAttribute("reportorTelephone"))) %>"></label><br>
<label>reportorSysId <input type="text" name="sysId" value="<%= StringEscapeUtils.escapeHtml(StringUtils.defaultString((String) request.getAttribute("reportorSysId"))) %>"></label><br>
<label>reportDate <input type="text" name="reportDate" value="<%= StringEscapeUtils.escapeHtml(StringUtils.defaultString((String) request.getAttribute("reportDate"))) %>"></label><br>
<input type="submit">
</form>
</body>
</html>

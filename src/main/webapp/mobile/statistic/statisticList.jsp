<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils,com.gallarel.statistic.admin.model.StatisticsDiagram" %>
<%-- The "statisticList" result: shows what the action hands on in the request. --%>
<html>
<head><title>statisticList</title></head>
<body>
<h1>statisticList</h1>
<dl>
<dt>dataList</dt>
<dd><ul>
<% for (Object item : (java.util.List) request.getAttribute("dataList")) { StatisticsDiagram info = (StatisticsDiagram) item; %>
<li><%= StringEscapeUtils.escapeHtml(info.getName()) %></li>
<% } %>
</ul></dd>
<dt>leafList</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("leafList"))) %></dd>
<dt>templateList</dt><dd><%= StringEscapeUtils.escapeHtml(java.util.Arrays.deepToString(((java.util.List) request.getAttribute("templateList")).toArray())) %></dd>
</dl>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="com.gallarel.api.MFExecutionService,com.gallarel.api.statistic.StatisticItem,java.util.List,java.util.ArrayList,java.sql.Timestamp,java.net.URLEncoder,org.apache.commons.lang.StringEscapeUtils" %>
<%-- Built-in statistic of process processName between startTime and endTime (yyyy-MM-dd):
     kind=status counts its instances by status, kind=activity gives the average working time of
     each activity. The items go under "datalist", which GetStatisticChartServlet charts as a JPEG
     (chart_type 1 bar, 2 pie; chart_mode 2D or 3D). --%>
<%
    MFExecutionService service = (MFExecutionService) session.getAttribute("ExecutionService");
    String processName = request.getParameter("processName");
    String kind = request.getParameter("kind") == null ? "status" : request.getParameter("kind");
    String start = request.getParameter("startTime") == null ? "1970-01-01" : request.getParameter("startTime");
    String end = request.getParameter("endTime") == null ? "9999-12-31" : request.getParameter("endTime");
    String chartType = request.getParameter("chart_type") == null ? "1" : request.getParameter("chart_type");
    String chartMode = request.getParameter("chart_mode") == null ? "2D" : request.getParameter("chart_mode");
    Timestamp startTime = Timestamp.valueOf(start + " 00:00:00");
    Timestamp endTime = Timestamp.valueOf(end + " 23:59:59");
    List items = "activity".equals(kind)
            ? service.getAllActInsAvgWTStatistic(processName, startTime, endTime)
            : service.getProcInsStatusNumStatistic(processName, startTime, endTime);
    session.setAttribute("datalist", new ArrayList(items));
    String title = StringEscapeUtils.escapeHtml(processName);
    String units = "";
    if (!items.isEmpty() && ((StatisticItem) items.get(0)).getUnit() != null) {
        units = ((StatisticItem) items.get(0)).getUnit();
    }
%>
<html>
<head><title><%= title %></title></head>
<body>
<img src="<%= request.getContextPath() %>/GetStatisticChartServlet?chart_type=<%= URLEncoder.encode(chartType, "UTF-8") %>&chart_mode=<%= URLEncoder.encode(chartMode, "UTF-8") %>&caky_chart_mode=show_2D&width=600&hight=400&title=<%= URLEncoder.encode(processName, "UTF-8") %>&units=<%= URLEncoder.encode(units, "UTF-8") %>" alt="<%= title %>">
<table border="1">
<% for (Object o : items) { StatisticItem item = (StatisticItem) o; %>
<tr><td><%= StringEscapeUtils.escapeHtml(item.getName()) %></td><td><%= StringEscapeUtils.escapeHtml(item.getValue()) %></td><td><%= item.getUnit() == null ? "" : StringEscapeUtils.escapeHtml(item.getUnit()) %></td></tr>
<% } %>
</table>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="com.gallarel.api.MFExecutionService,com.gallarel.api.diagram.ProcessInstanceMonitor,org.apache.commons.lang.StringEscapeUtils" %>
<%-- Diagram of the process instance piid: drawn here and put under "ProcessMonitor", which
     InstanceMonitorServlet writes out as a JPEG. --%>
<%
    MFExecutionService service = (MFExecutionService) session.getAttribute("ExecutionService");
    ProcessInstanceMonitor monitor = service.getProcessInsMonitor(request.getParameter("piid"));
    monitor.drawMonitor();
    session.setAttribute("ProcessMonitor", monitor);
    String name = StringEscapeUtils.escapeHtml(monitor.getName());
%>
<html>
<head><title><%= name %></title></head>
<body>
<img src="<%= request.getContextPath() %>/InstanceMonitorServlet" alt="<%= name %>">
</body>
</html>

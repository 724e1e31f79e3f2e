<%@ page contentType="text/html; charset=UTF-8" import="com.gallarel.api.MFExecutionService,com.gallarel.api.diagram.ProcessStepDiagram,org.apache.commons.lang.StringEscapeUtils" %>
<%-- Step history of the process instance piid: put under "HistoryMonitor", which
     StepMonitorServlet draws and writes out as a JPEG. --%>
<%
    MFExecutionService service = (MFExecutionService) session.getAttribute("ExecutionService");
    ProcessStepDiagram diagram = service.getProcessInsStepDiagram(request.getParameter("piid"));
    session.setAttribute("HistoryMonitor", diagram);
    String name = StringEscapeUtils.escapeHtml(diagram.getName());
%>
<html>
<head><title><%= name %></title></head>
<body>
<img src="<%= request.getContextPath() %>/StepMonitorServlet" alt="<%= name %>">
</body>
</html>

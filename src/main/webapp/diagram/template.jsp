<%@ page contentType="text/html; charset=UTF-8" import="com.gallarel.api.MFExecutionService,com.gallarel.api.diagram.ProcessTmplDiagram,org.apache.commons.lang.StringEscapeUtils" %>
<%-- Diagram of the process template ptid: drawn here and put under "ProcessMonitor", which
     TemplateMonitorServlet writes out as a JPEG. --%>
<%
    MFExecutionService service = (MFExecutionService) session.getAttribute("ExecutionService");
    ProcessTmplDiagram diagram = service.getTemplateService().getProcessTmplDiagram(request.getParameter("ptid"));
    diagram.drawMonitor();
    session.setAttribute("ProcessMonitor", diagram);
    String name = StringEscapeUtils.escapeHtml(diagram.getName());
%>
<html>
<head><title><%= name %></title></head>
<body>
<img src="<%= request.getContextPath() %>/TemplateMonitorServlet" alt="<%= name %>">
</body>
</html>

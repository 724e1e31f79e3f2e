<%@ page contentType="text/html; charset=UTF-8" import="com.gallarel.api.MFExecutionService,com.gallarel.api.identity.MFUser,org.apache.commons.lang.StringEscapeUtils" %>
<%-- LoginFilter forwards here without a valid session. The filter takes the user name and the
     password Base64-encoded, so the form encodes them before it posts. --%>
<html>
<head><title>Logon</title></head>
<body>
<%
    MFExecutionService service = (MFExecutionService) session.getAttribute("ExecutionService");
    MFUser user = service == null ? null : service.getMFUser();
    if (user != null) {
%>
<p>Logged on as <%= StringEscapeUtils.escapeHtml(user.getUserName()) %> (<%= StringEscapeUtils.escapeHtml(user.getUserId()) %>)</p>
<%
    }
%>
<form method="post" action="<%= request.getContextPath() %>/logon.jsp"
      onsubmit="this.matrixUserName.value = btoa(unescape(encodeURIComponent(this.userName.value))); this.matrixUserPassword.value = btoa(unescape(encodeURIComponent(this.password.value)));">
    <input type="hidden" name="matrixUserName">
    <input type="hidden" name="matrixUserPassword">
    User: <input type="text" id="userName"><br>
    Password: <input type="password" id="password"><br>
    <input type="submit" value="Logon">
</form>
</body>
</html>

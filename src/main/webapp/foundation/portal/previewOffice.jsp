<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils,java.util.List,com.gallarel.client.foundation.portal.model.*" %>
<%-- The "previewOffice" result: the portal's layout (columns) and its rows of parts, as
     PortalConverterHelper laid them out; flag "false" when the portal has no parts. --%>
<%!
    private static String part(String title, String url, String moreUrl) {
        return "<a href=\"" + StringEscapeUtils.escapeHtml(url) + "\">" + StringEscapeUtils.escapeHtml(title) + "</a>"
                + (moreUrl == null ? "" : " <a href=\"" + StringEscapeUtils.escapeHtml(moreUrl) + "\">more</a>");
    }
%>
<html>
<head><title>previewOffice</title></head>
<body>
<h1>previewOffice</h1>
<dl>
<dt>portalId</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("portalId"))) %></dd>
<dt>layout</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("layout"))) %></dd>
<dt>flag</dt><dd><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("flag"))) %></dd>
</dl>
<table border="1">
<%
    List rows = (List) request.getAttribute("portlets");
    for (int i = 0; rows != null && i < rows.size(); i++) {
        RowPortletDisplayModel row = (RowPortletDisplayModel) rows.get(i);
%>
<tr>
<% if (row.isSingleRow()) { %>
<td><%= part(row.getTitle(), row.getUrl(), row.getMoreUrl()) %></td>
<% } else {
        for (Object c : row.getColPortlets()) {
            ColPortletDisplayModel col = (ColPortletDisplayModel) c; %>
<td colspan="<%= col.getColNum() %>">
<% for (Object p : col.getPortlets()) { PortletDisplayModel portlet = (PortletDisplayModel) p; %>
<div><%= part(portlet.getTitle(), portlet.getUrl(), portlet.getMoreUrl()) %></div>
<% } %>
</td>
<%      }
    } %>
</tr>
<% } %>
</table>
</body>
</html>

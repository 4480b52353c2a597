<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.torrotix.commons.web.controller.ControllerServlet, org.apache.commons.lang.StringEscapeUtils" %>
<%-- The exception view (WebConfig): shows the failure of a task that ControllerServlet forwards
     here in the request attribute "exception". --%>
<%
    Throwable error = (Throwable) request.getAttribute(ControllerServlet.EXCEPTION_ATTRIBUTE);
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Error</title>
</head>
<body>
<h1>Error</h1>
<% if (error != null) { %>
<p><%= StringEscapeUtils.escapeHtml(error.toString()) %></p>
<% } %>
</body>
</html>

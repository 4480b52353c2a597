<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.torrotix.air.i18n.TranslateUtil, com.torrotix.commons.web.WebConfig,
            org.apache.commons.lang.StringEscapeUtils" %>
<%-- The login form (LoginTasks.viewLogin). It posts to LoginTasks.login, which puts a failed
     login's message in the session attribute loginErrorMsg and comes back here. --%>
<%
    TranslateUtil t = TranslateUtil.getInstance();
    String error = (String) session.getAttribute("loginErrorMsg");
    session.removeAttribute("loginErrorMsg");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= StringEscapeUtils.escapeHtml(t.getValue("Log In")) %></title>
</head>
<body>
<h1><%= StringEscapeUtils.escapeHtml(t.getValue("Log In")) %></h1>
<% if (error != null) { %>
<p class="error"><%= StringEscapeUtils.escapeHtml(error) %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() + WebConfig.getInstance().getLoginTaskMethod() %>">
<p><label><%= StringEscapeUtils.escapeHtml(t.getValue("Username")) %>
<input type="text" name="username" autofocus></label></p>
<p><label><%= StringEscapeUtils.escapeHtml(t.getValue("Password")) %>
<input type="password" name="password"></label></p>
<p><button type="submit"><%= StringEscapeUtils.escapeHtml(t.getValue("Log In")) %></button></p>
</form>
</body>
</html>

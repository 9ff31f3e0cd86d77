<%@ page contentType="text/html; charset=UTF-8" import="java.util.Collections,com.dravotia.sso.client.webSSO.CurrentUser" %>
<html><body>
<h3>Protected page</h3>
<p>Headers: username=<%= request.getHeader("username") %>, name=<%= request.getHeader("name") %>,
	austyle=<%= request.getHeader("austyle") %>, tssotoken=<%= request.getHeader("tssotoken") %></p>
<p>Header names: <%= Collections.list(request.getHeaderNames()) %></p>
<p>Session userId (SimpleLogin): <%= session.getAttribute("userId") %></p>
<p>CurrentUser: loginName=<%= CurrentUser.getLoginName() %>, ip=<%= CurrentUser.getIp() %>,
	sessionId=<%= CurrentUser.getSessionId() %></p>
<p><a href="msp/sso/logout.jsp">Local logout</a> | <a href="?ssoClientLogout=true">Global logout</a></p>
</body></html>

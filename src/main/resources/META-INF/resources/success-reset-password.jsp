<%@ include file="/init.jsp" %>

<% if (Boolean.TRUE.equals(request.getAttribute("successChangePaw"))) { %>
	<div class="alert alert-success"><liferay-ui:message key="password-changed" /></div>
<% } %>

<a href="${urlLogin}"><liferay-ui:message key="login" /></a>

<%@ include file="/init.jsp" %>

<% if (Boolean.TRUE.equals(request.getAttribute("isValid"))) { %>
	<portlet:actionURL name="/resetPasswordConfirmationAction" var="resetPasswordURL" />

	<form action="<%= resetPasswordURL %>" class="new-password" id="<portlet:namespace />fm" method="post">
		<input name="<portlet:namespace />authToken" type="hidden" value="${authToken}" />
		<input name="<portlet:namespace />redirect" type="hidden" value="<%= HtmlUtil.escapeAttribute(PortalUtil.getCurrentURL(request)) %>" />
		<input name="<portlet:namespace />sessionId" type="hidden" value="${sessionId}" />
		<input name="<portlet:namespace />validateDob" type="hidden" value="${validateDob}" />
		<input name="<portlet:namespace />userName" type="hidden" value="${userName}" />
		<input name="<portlet:namespace />email" type="hidden" value="${email}" />

		<p>${userName} (${email})</p>
		<label><liferay-ui:message key="date-of-birth" /> <input name="<portlet:namespace />dateOfBirth" placeholder="dd/MM/yyyy" type="text" /></label>
		<label><liferay-ui:message key="new-password" /> <input minlength="${pawMinLength}" name="<portlet:namespace />newPass" type="password" /></label>
		<p class="password-hint">${pawHint}</p>
		<label><liferay-ui:message key="confirm-password" /> <input name="<portlet:namespace />renewPass" type="password" /></label>

		<%@ include file="/captcha.jspf" %>

		<button type="submit"><liferay-ui:message key="reset-password" /></button>
	</form>
<% } else { %>
	<div class="alert alert-danger">
		<liferay-ui:message key='<%= Boolean.TRUE.equals(request.getAttribute("isTimeout")) ? "error-timeout" : (request.getAttribute("errorCode") != null) ? (String)request.getAttribute("errorCode") : "error-link-not-valid" %>' />
	</div>

	<a href="${urlReset}"><liferay-ui:message key="reset-password" /></a>
	<a href="${urlLogin}"><liferay-ui:message key="login" /></a>
<% } %>

<%@ include file="/init.jsp" %>

<portlet:actionURL name="/changePaswordAction" var="changePasswordURL" />
<portlet:renderURL var="redirectUrl" />

<form action="<%= changePasswordURL %>" class="new-password" id="<portlet:namespace />fm" method="post">
	<input name="<portlet:namespace />authToken" type="hidden" value="${authToken}" />
	<input name="<portlet:namespace />redirectUrl" type="hidden" value="<%= redirectUrl %>" />

	<label><liferay-ui:message key="old-password" /> <input name="<portlet:namespace />oldPwd" type="password" /></label>
	<label><liferay-ui:message key="new-password" /> <input minlength="${pawMinLength}" name="<portlet:namespace />newPwd" type="password" /></label>
	<p class="password-hint">${pawHint}</p>
	<label><liferay-ui:message key="confirm-password" /> <input name="<portlet:namespace />confirmPwd" type="password" /></label>

	<%@ include file="/captcha.jspf" %>

	<button type="submit"><liferay-ui:message key="change-password" /></button>
	<a href="${dashboardUrl}"><liferay-ui:message key="back-to-dashboard" /></a>
</form>

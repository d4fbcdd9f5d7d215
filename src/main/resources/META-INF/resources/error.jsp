<%@ include file="/init.jsp" %>

<div class="alert alert-danger"><liferay-ui:message key="error-sign-in-required" /></div>

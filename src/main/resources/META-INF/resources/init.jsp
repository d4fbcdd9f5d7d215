<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>

<%@ page import="com.liferay.portal.kernel.servlet.SessionErrors" %>
<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="com.liferay.portal.kernel.util.PortalUtil" %>

<portlet:defineObjects />

<%-- An error added under a class name carries its own message; any other is a message key. --%>
<% for (String errorKey : SessionErrors.keySet(renderRequest)) { %>
	<div class="alert alert-danger"><liferay-ui:message key="<%= String.valueOf(SessionErrors.get(renderRequest, errorKey)) %>" /></div>
<% } %>

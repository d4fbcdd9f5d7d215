/*
 * Renders the success page of the change and reset flows: each render copies a session flag into a
 * request attribute and deletes it, adds the login URL, then lets MVCPortlet include the
 * configured view JSP, which reads both attributes.
 */
package web.amfscp.newchange.password.portlet;

import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newchange.password.constants.MVCCommandNames;
import web.amfscp.newchange.password.constants.NewChangePasswordConstants;
import web.amfscp.newchange.password.constants.NewChangePasswordPortletKeys;
import web.amfscp.newchange.password.util.NewChangePasswordUtil;

/**
 * Success page after a password change or reset. The flag set by the actions is shown once and
 * then cleared.
 */
@Component(
		immediate = true, 
		property = {
				"com.liferay.portlet.display-category=" + NewChangePasswordPortletKeys.CATEGORY,
				"com.liferay.portlet.header-portlet-css=/css/main.css",
				"com.liferay.portlet.instanceable=false",
				"javax.portlet.display-name=" + NewChangePasswordPortletKeys.SUCCESS_DISPLAY_NAME,
				"javax.portlet.init-param.template-path=/",
				"javax.portlet.init-param.view-template=" + MVCCommandNames.JSP_SUCCESS,
				"javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_SUCCESSRESETPASSWORD,
				"javax.portlet.resource-bundle=content.Language",
				"javax.portlet.security-role-ref=power-user,user",
				"javax.portlet.version=3.0"
			}, 
			service = Portlet.class
)
public class NewSuccessResetPasswordPortlet extends MVCPortlet {

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		// Application scope is shared by all portlets of the web application, so a flag stored
		// while another portlet of the module handled the action is visible here.
		PortletSession portletSession = renderRequest.getPortletSession();
		Object successChangePaw = portletSession.getAttribute(NewChangePasswordConstants.SUCCESS_CHANGE_PAW,
				PortletSession.APPLICATION_SCOPE);
		// Boolean.TRUE.equals gives false for a missing or non-Boolean value, so the view always
		// gets a Boolean.
		renderRequest.setAttribute(NewChangePasswordConstants.SUCCESS_CHANGE_PAW, Boolean.TRUE.equals(successChangePaw));
		// Deleting right after reading shows the flag once: the test expects true on the render
		// after a change and false on the next render.
		portletSession.removeAttribute(NewChangePasswordConstants.SUCCESS_CHANGE_PAW, PortletSession.APPLICATION_SCOPE);
		renderRequest.setAttribute("urlLogin", NewChangePasswordUtil.getLoginUrl(renderRequest));
		super.render(renderRequest, renderResponse);
	}
}

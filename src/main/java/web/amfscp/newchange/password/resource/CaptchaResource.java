/*
 * Serves the captcha image for the change-password and reset-password confirmation portlets under
 * the "serveImage" resource command. The portal's CaptchaUtil renders the image straight into the
 * resource response.
 */
package web.amfscp.newchange.password.resource;

import com.liferay.portal.kernel.captcha.CaptchaUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newchange.password.constants.NewChangePasswordPortletKeys;

@Component(
		immediate = true, 
		property = {
				"mvc.command.name=serveImage",
				"javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_CHANGEPASSWORD,
				"javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_RESETPASSWORD_CONFIRMATION
		}, 
		service = MVCResourceCommand.class
	)
public class CaptchaResource implements MVCResourceCommand {
	
	// Serves the captcha image for both password portlets under "serveImage". Any failure is
	// handed to the portal as a PortletException.
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		try {
			CaptchaUtil.serveImage(resourceRequest, resourceResponse);
		} catch (Exception e) {
			throw new PortletException(e);
		}
		// The success path returns false. ValidationCaptchaResource returns true only from its
		// error branch.
		return false;
	}

}

// Stand-in for the company's common module: a CSRF token kept in the portal session.
package api.common.amfscp.util;

import com.liferay.portal.kernel.util.Validator;

import java.util.UUID;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

public class CSRFValidationUtil {

	private static final String TOKEN = "AMFSCP_AUTH_TOKEN";

	public static String authToken(PortletRequest request) {
		String token = UUID.randomUUID().toString();
		request.getPortletSession().setAttribute(TOKEN, token, PortletSession.APPLICATION_SCOPE);
		return token;
	}

	public static boolean isValidRequest(PortletRequest request, String token) {
		return Validator.isNotNull(token)
				&& token.equals(request.getPortletSession().getAttribute(TOKEN, PortletSession.APPLICATION_SCOPE));
	}
}

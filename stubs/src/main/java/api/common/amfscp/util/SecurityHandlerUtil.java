// Stand-in for the company's common module: refuses a request that the security filters flagged,
// or a render by a guest.
package api.common.amfscp.util;

import api.common.amfscp.exception.SecurityCheckException;

import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;

public class SecurityHandlerUtil {

	private static final String[][] FLAGS = {
		{"isAuthorized", "not-authorized"}, {"validCSRF", "invalid-token"}, {"xssPass", "invalid-input"}
	};

	public static void check(PortletRequest request, PortletResponse response, boolean allowGuest)
			throws SecurityCheckException {
		if (request instanceof RenderRequest) {
			ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
			if (!allowGuest && !themeDisplay.isSignedIn()) {
				fail(request, "not-authorized");
			}
			return;
		}
		for (String[] flag : FLAGS) {
			if (!GetterUtil.getBoolean(request.getParameter(flag[0]))) {
				fail(request, flag[1]);
			}
		}
	}

	private static void fail(PortletRequest request, String key) throws SecurityCheckException {
		SessionErrors.add(request, key);
		throw new SecurityCheckException(key);
	}
}

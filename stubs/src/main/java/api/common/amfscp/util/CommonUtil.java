// Stand-in for the company's common module: messages, the dev setting and error keys.
package api.common.amfscp.util;

import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PropsUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;

public class CommonUtil {

	public static String getMessage(String key, String[] arguments, Locale locale, String portletId) {
		String pattern = ResourceBundle.getBundle("content.Language", locale).getString(key);
		return MessageFormat.format(pattern, (Object[]) arguments);
	}

	// Portal setting amfscp.dev: true on a dev server, where no single-login call is made.
	public static boolean isDev(PortletRequest request) {
		return GetterUtil.getBoolean(PropsUtil.get("amfscp.dev"));
	}

	public static void errorMessage(PortletRequest request, String[] keys) {
		for (String key : keys) {
			SessionErrors.add(request, key);
		}
	}
}

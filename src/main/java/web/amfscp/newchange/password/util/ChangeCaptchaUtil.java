package web.amfscp.newchange.password.util;

import com.liferay.portal.kernel.captcha.CaptchaTextException;
import com.liferay.portal.kernel.captcha.CaptchaUtil;

import javax.portlet.ResourceRequest;

public class ChangeCaptchaUtil {

	/**
	 * False on a wrong captcha text; any other failure is thrown to the caller.
	 */
	public static boolean checkCaptcha(ResourceRequest resourceRequest) throws Exception {
		try {
			CaptchaUtil.check(resourceRequest);
			return true;
		} catch (CaptchaTextException e) {
			return false;
		}
	}
}

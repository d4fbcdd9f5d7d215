/*
 * Runs each job of the password module once against PortalHost and the in-memory CustomerStore,
 * and prints one line per request: the change-password page and action, the success page, the
 * reset-confirmation page and action, and the captcha image and check. SecurityJobsTest reuses its
 * portlet names and fillStore, so the accounts, passwords and reset session set here are the ones
 * the tests count on. Requests of one Browser share its HTTP and portlet sessions, which is how a
 * token or captcha text issued by one request reaches the next.
 */
package web.amfscp.newchange.password;

import api.impl.amfscp.CustomerStore;

import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.util.WebKeys;

import host.PortalHost;
import host.PortalHost.Browser;
import host.PortalHost.Exchange;

import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceResponse;

import javax.portlet.PortletSession;

import web.amfscp.newchange.password.constants.NewChangePasswordPortletKeys;

/**
 * Plays the portal's part: deploys the bundle on the host stand-in and runs every job once,
 * printing what the module produced.
 */
public class PortalExample {

	static final String CHANGE = NewChangePasswordPortletKeys.NEW_CHANGEPASSWORD;
	static final String RESET = NewChangePasswordPortletKeys.NEW_RESETPASSWORD_CONFIRMATION;
	static final String SUCCESS = NewChangePasswordPortletKeys.NEW_SUCCESSRESETPASSWORD;

	/**
	 * add puts a fresh Customer under its login, so calling this again restores alice's and bob's
	 * passwords, but it removes no other customer or session.
	 */
	public static void fillStore() {
		CustomerStore.add(101, "alice", "alice@example.com", "1990-12-31", "Alice2024pw");
		CustomerStore.add(102, "bob", "bob@example.com", "1985-06-15", "Bob2024pw");
		CustomerStore.SESSIONS.put("reset-bob-1", "bob");
	}

	public static void main(String[] args) throws Exception {
		fillStore();
		PortalHost.start("web.amfscp.newchange.password");

		// browser looks the login up in the store when it is made, so fillStore must run first; an
		// unknown login would give a signed-in user with id 0.
		Browser alice = PortalHost.browser("alice");
		Exchange page = PortalHost.render(alice, CHANGE);
		print("render, signed in", page, "authToken", "dashboardUrl", "pawHint");
		print("render, guest", PortalHost.render(PortalHost.browser(null), CHANGE));

		// The token the render put on the request is the one kept in alice's session, so the
		// actions below replay it to pass the CSRF check.
		String token = (String) page.request.getAttribute("authToken");
		// A wrong old password is expected to fail authentication and leave the password as it
		// was, so the next change still starts from Alice2024pw.
		print("change, wrong old password", PortalHost.action(alice, CHANGE, "/changePaswordAction", "authToken", token,
			"oldPwd", "wrong", "newPwd", "Alice2025pw", "confirmPwd", "Alice2025pw", "redirectUrl", "/web/customer/change-password"));
		print("change", PortalHost.action(alice, CHANGE, "/changePaswordAction", "authToken", token,
			"oldPwd", "Alice2024pw", "newPwd", "Alice2025pw", "confirmPwd", "Alice2025pw", "redirectUrl", "/web/customer/change-password"));
		System.out.println("    single-login password of alice: " + CustomerStore.CUSTOMERS.get("alice").password);
		print("success page", PortalHost.render(alice, SUCCESS), "successChangePaw");
		// Any value other than the token held in the session fails the check before the password
		// is touched.
		print("change, wrong authToken", PortalHost.action(alice, CHANGE, "/changePaswordAction", "authToken", "forged",
			"oldPwd", "Alice2025pw", "newPwd", "Alice2026pw", "confirmPwd", "Alice2026pw", "redirectUrl", "/web/customer/change-password"));

		Browser guest = PortalHost.browser(null);
		Exchange form = PortalHost.render(guest, RESET, "sessionId", "reset-bob-1");
		print("reset page, live sessionId", form, "userName", "email", "validateDob");
		Exchange unknown = PortalHost.render(guest, RESET, "sessionId", "gone");
		print("reset page, unknown sessionId", unknown, "isValid", "errorCode");
		// The token is taken from the later render: if each render issues a fresh one, as
		// CSRFValidationUtil.authToken does on every call, the token of form no longer matches the
		// guest's session.
		String resetToken = (String) unknown.request.getAttribute("authToken");
		// validateDob is the date the form carries; dateOfBirth 01/01/1980 differs from it, and
		// SecurityJobsTest expects invalid-dob here.
		print("reset, wrong date of birth", PortalHost.action(guest, RESET, "/resetPasswordConfirmationAction",
			"authToken", resetToken, "userName", "bob", "email", "bob@example.com", "dateOfBirth", "01/01/1980",
			"newPass", "Bob2025pw", "renewPass", "Bob2025pw", "validateDob", "15/06/1985", "sessionId", "reset-bob-1", "redirect", "/web/customer/reset"));
		print("reset", PortalHost.action(guest, RESET, "/resetPasswordConfirmationAction",
			"authToken", resetToken, "userName", "bob", "email", "bob@example.com", "dateOfBirth", "15/06/1985",
			"newPass", "Bob2025pw", "renewPass", "Bob2025pw", "validateDob", "15/06/1985", "sessionId", "reset-bob-1", "redirect", "/web/customer/reset"));
		System.out.println("    single-login password of bob: " + CustomerStore.CUSTOMERS.get("bob").password);

		// Serving the image stores its text in alice's portlet session under CAPTCHA_TEXT, portlet
		// scope, which the lines below read back.
		Exchange image = PortalHost.resource(alice, CHANGE, "serveImage", "authToken", token);
		System.out.println("captcha image: " + ((MockResourceResponse) image.response).getContentAsByteArray().length + " bytes, "
			+ ((MockResourceResponse) image.response).getContentType());
		String text = String.valueOf(alice.portletSession.getAttribute(WebKeys.CAPTCHA_TEXT, PortletSession.PORTLET_SCOPE));
		// Appending x makes the answer wrong, so the check is expected to answer status false.
		print("captcha check, wrong text", PortalHost.resource(alice, CHANGE, "/validationCaptcha", "authToken", token, "captchaText", text + "x"));
		// A new image is served and its text read again before the check with the right text.
		PortalHost.resource(alice, CHANGE, "serveImage", "authToken", token);
		text = String.valueOf(alice.portletSession.getAttribute(WebKeys.CAPTCHA_TEXT, PortletSession.PORTLET_SCOPE));
		print("captcha check, right text", PortalHost.resource(alice, CHANGE, "/validationCaptcha", "authToken", token, "captchaText", text));
	}

	/**
	 * Builds one line per request: the included JSP for a render, each named request attribute,
	 * any redirect, the trimmed body of a resource response, the error keys, and an exception the
	 * host caught.
	 */
	static void print(String job, Exchange exchange, String... attributes) throws Exception {
		StringBuilder line = new StringBuilder(job).append(":");
		if (exchange.response instanceof MockRenderResponse) {
			line.append(" view ").append(((MockRenderResponse) exchange.response).getIncludedUrl());
		}
		for (String attribute : attributes) {
			line.append(", ").append(attribute).append("=").append(exchange.request.getAttribute(attribute));
		}
		if (exchange.redirect() != null) {
			line.append(" redirect ").append(exchange.redirect());
		}
		if (exchange.response instanceof MockResourceResponse) {
			line.append(" ").append(((MockResourceResponse) exchange.response).getContentAsString().trim());
		}
		// Errors are read from this request, and the host clears them before each call, so only
		// this request's keys appear.
		if (!SessionErrors.isEmpty(exchange.request)) {
			line.append(" errors ").append(SessionErrors.keySet(exchange.request));
		}
		if (exchange.error != null) {
			line.append(" failed: ").append(exchange.error);
		}
		System.out.println(line);
	}
}

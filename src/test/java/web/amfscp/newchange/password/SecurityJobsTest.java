/*
 * Drives each job of the module through PortalHost and asserts on the view, request attributes,
 * redirects, error keys, JSON bodies and the customer store. The host is started once per class
 * and start returns early after the first deploy, so components persist across tests, while the
 * store and portal settings are reset before each one. Each test then renders the change page as
 * alice to get the CSRF token that change() replays; reset() instead uses a new guest and the
 * token of that guest's own render. The last tests cover the captcha, the one-time success flag, a
 * forged token and what the filters pass on.
 */
package web.amfscp.newchange.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import api.impl.amfscp.CustomerStore;

import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceResponse;

import host.PortalHost;
import host.PortalHost.Browser;
import host.PortalHost.Exchange;

import java.util.Locale;

import javax.portlet.PortletSession;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import web.amfscp.newchange.password.dto.ChangePasswordDto;
import web.amfscp.newchange.password.exception.NewChangePasswordApiException;
import web.amfscp.newchange.password.exception.NewChangePasswordException;
import web.amfscp.newchange.password.util.NewChangePasswordUtil;

/**
 * Each job of the module through its filters, portlets and commands on the host stand-in, then the
 * rules and error paths the jobs rest on.
 */
public class SecurityJobsTest {

	static final String CHANGE = PortalExample.CHANGE;
	static final String RESET = PortalExample.RESET;
	static final String SUCCESS_URL = "http://localhost:8080/web/customer/success-reset-password";

	Browser alice;
	/**
	 * Set afresh before each test; a test may replace it before calling change, as
	 * forgedTokenIsRefused does.
	 */
	String token;

	@BeforeClass
	public static void deploy() throws Exception {
		PortalHost.start("web.amfscp.newchange.password");
	}

	@Before
	public void fillStore() {
		// Clearing drops any customer a test added; fillStore then puts fresh alice and bob
		// objects, which undoes password changes and the removal of alice. SESSIONS and
		// AUDIT_TRAIL keep their entries across tests.
		CustomerStore.CUSTOMERS.clear();
		PortalExample.fillStore();
		// Empties portal settings such as amfscp.dev, which one test turns on.
		PortalHost.PROPS.clear();
		alice = PortalHost.browser("alice");
		// alice is built after the store is refilled, since browser reads the customer at that
		// moment.
		token = (String) PortalHost.render(alice, CHANGE).request.getAttribute("authToken");
	}

	Exchange change(Browser browser, String oldPwd, String newPwd, String confirmPwd) {
		return PortalHost.action(browser, CHANGE, "/changePaswordAction", "authToken", token, "oldPwd", oldPwd,
			"newPwd", newPwd, "confirmPwd", confirmPwd, "redirectUrl", "/web/customer/change-password");
	}

	/**
	 * A new guest per call, so the token from its render is the one kept in its own session when
	 * the action checks it.
	 */
	Exchange reset(String userName, String dateOfBirth, String validateDob) {
		Browser guest = PortalHost.browser(null);
		String resetToken = (String) PortalHost.render(guest, RESET, "sessionId", "reset-bob-1").request.getAttribute("authToken");
		return PortalHost.action(guest, RESET, "/resetPasswordConfirmationAction", "authToken", resetToken,
			"userName", userName, "email", "bob@example.com", "dateOfBirth", dateOfBirth, "newPass", "Bob2025pw",
			"renewPass", "Bob2025pw", "validateDob", validateDob, "sessionId", "reset-bob-1", "redirect", "/web/customer/reset");
	}

	/**
	 * Only for render exchanges; any other response fails the cast.
	 */
	static String view(Exchange exchange) {
		return ((MockRenderResponse) exchange.response).getIncludedUrl();
	}

	static String json(Exchange exchange) throws Exception {
		return ((MockResourceResponse) exchange.response).getContentAsString().trim();
	}

	/**
	 * Compares as sets, so order does not matter and passing no keys asserts that no error was
	 * recorded.
	 */
	static void assertErrors(Exchange exchange, String... keys) {
		assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(keys)), new java.util.TreeSet<>(SessionErrors.keySet(exchange.request)));
	}

	@Test
	public void changePasswordPageForCustomerAndErrorViewForGuest() {
		Exchange page = PortalHost.render(alice, CHANGE);
		assertEquals("/new-view.jsp", view(page));
		assertTrue(page.request.getAttribute("authToken") != null);
		assertEquals("http://localhost:8080/group/customer", page.request.getAttribute("dashboardUrl"));
		assertEquals("Use at least 8 characters.", page.request.getAttribute("pawHint"));
		// A guest gets the error view instead of the form.
		assertEquals("/error.jsp", view(PortalHost.render(PortalHost.browser(null), CHANGE)));
	}

	@Test
	public void changePasswordSetsItThroughSingleLogin() {
		Exchange exchange = change(alice, "Alice2024pw", "Alice2025pw", "Alice2025pw");
		assertErrors(exchange);
		assertEquals(SUCCESS_URL, exchange.redirect());
		assertEquals("Alice2025pw", CustomerStore.CUSTOMERS.get("alice").password);
		assertTrue(CustomerStore.AUDIT_TRAIL.contains("UPDATE User 101"));
	}

	@Test
	public void changePasswordFailuresBecomeTheirErrorKeys() {
		assertErrors(change(alice, "wrong", "Alice2025pw", "Alice2025pw"), "authentication-failed");
		// Old password right but new and confirmation differ: expected password-not-valid.
		assertErrors(change(alice, "Alice2024pw", "Alice2025pw", "Alice2026pw"), "password-not-valid");
		// Ab1 has 3 characters, below the host policy minimum of 8; the test checks the message
		// text stored under the exception's class name, not only the key.
		Exchange shortPassword = change(alice, "Alice2024pw", "Ab1", "Ab1");
		assertEquals("The password must be at least 8 characters long.",
			SessionErrors.get(shortPassword.request, NewChangePasswordException.class.getName()));
		// With amfscp.dev on, the test expects same-password when the new password equals the
		// current one, and a stored change with no error for a new one.
		PortalHost.PROPS.put("amfscp.dev", "true");
		assertErrors(change(alice, "Alice2024pw", "Alice2024pw", "Alice2024pw"), "same-password");
		assertErrors(change(alice, "Alice2024pw", "Alice2025pw", "Alice2025pw"));
		assertEquals("Alice2025pw", CustomerStore.CUSTOMERS.get("alice").password);
		// With alice gone from the store, the change is expected to report user-data-not-found.
		CustomerStore.CUSTOMERS.remove("alice");
		assertErrors(change(alice, "Alice2025pw", "Alice2026pw", "Alice2026pw"), "user-data-not-found");
	}

	@Test
	public void singleLoginNotFoundIsAnApiException() throws Exception {
		ChangePasswordDto dto = new ChangePasswordDto();
		dto.setValues("nobody", "Nobody2025pw");
		try {
			// Calls the util directly: SingleLoginApiUtil answers code 404 with a message for an
			// unknown login, and the test expects an exception with code 510 carrying that
			// message.
			NewChangePasswordUtil.callChangePassword(PortalHost.render(alice, CHANGE).request, dto, Locale.US);
			fail();
		} catch (NewChangePasswordApiException e) {
			assertEquals(510, e.getCode());
			assertEquals("Customer nobody not found", e.getMessage());
		}
	}

	@Test
	public void resetPageShowsTheCustomerOfALiveSession() {
		Exchange page = PortalHost.render(PortalHost.browser(null), RESET, "sessionId", "reset-bob-1");
		assertEquals("/password-confirmation.jsp", view(page));
		assertEquals(true, page.request.getAttribute("isValid"));
		assertEquals("bob", page.request.getAttribute("userName"));
		assertEquals("bob@example.com", page.request.getAttribute("email"));
		assertEquals("15/06/1985", page.request.getAttribute("validateDob"));
	}

	@Test
	public void unknownSessionIsNotFoundAndNoSessionIsNotLookedUp() {
		// A session id unknown to the store is expected to give isValid false with an error code;
		// no sessionId at all gives isValid false and no error code.
		Exchange unknown = PortalHost.render(PortalHost.browser(null), RESET, "sessionId", "gone");
		assertEquals(false, unknown.request.getAttribute("isValid"));
		assertEquals("error-customer-not-found", unknown.request.getAttribute("errorCode"));
		Exchange none = PortalHost.render(PortalHost.browser(null), RESET);
		assertEquals(false, none.request.getAttribute("isValid"));
		assertNull(none.request.getAttribute("errorCode"));
	}

	@Test
	public void resetSetsThePassword() {
		Exchange exchange = reset("bob", "15/06/1985", "15/06/1985");
		assertErrors(exchange);
		assertEquals(SUCCESS_URL, exchange.redirect());
		assertEquals("Bob2025pw", CustomerStore.CUSTOMERS.get("bob").password);
		assertTrue(CustomerStore.AUDIT_TRAIL.contains("UPDATE User 102"));
	}

	@Test
	public void wrongDateOfBirthOrUnknownAccountIsRefused() {
		assertErrors(reset("bob", "01/01/1980", "15/06/1985"), "invalid-dob");
		// carol is not in the store; with bob and both dates 01/01/1980 the two dates agree, yet
		// the test expects no-data-found, while bob's stored date is 1985-06-15.
		assertErrors(reset("carol", "15/06/1985", "15/06/1985"), "no-data-found");
		assertErrors(reset("bob", "01/01/1980", "01/01/1980"), "no-data-found");
		// None of the refused resets may change bob's password.
		assertEquals("Bob2024pw", CustomerStore.CUSTOMERS.get("bob").password);
	}

	@Test
	public void captchaImageAndCheck() throws Exception {
		Exchange image = PortalHost.resource(alice, CHANGE, "serveImage", "authToken", token);
		assertEquals("image/png", ((MockResourceResponse) image.response).getContentType());
		assertTrue(((MockResourceResponse) image.response).getContentAsByteArray().length > 0);
		String text = (String) alice.portletSession.getAttribute(WebKeys.CAPTCHA_TEXT, PortletSession.PORTLET_SCOPE);
		// The text with x appended is wrong, so status false is expected.
		assertEquals("{\"status\":false}", json(PortalHost.resource(alice, CHANGE, "/validationCaptcha", "captchaText", text + "x")));
		// A new image is served and its text read again before the check with the right text.
		PortalHost.resource(alice, CHANGE, "serveImage");
		text = (String) alice.portletSession.getAttribute(WebKeys.CAPTCHA_TEXT, PortletSession.PORTLET_SCOPE);
		assertEquals("{\"status\":true}", json(PortalHost.resource(alice, CHANGE, "/validationCaptcha", "captchaText", text)));
	}

	@Test
	public void captchaCheckThatFailsOtherwiseAnswers500() throws Exception {
		Browser guest = PortalHost.browser(null);
		// A captcha text that is not a String makes the check fail with something other than
		// CaptchaTextException, which ChangeCaptchaUtil.checkCaptcha throws on; the test expects
		// the JSON status 500.
		guest.portletSession.setAttribute(WebKeys.CAPTCHA_TEXT, 42);
		assertEquals("{\"status\":500}", json(PortalHost.resource(guest, RESET, "/validationCaptcha", "captchaText", "abc")));
	}

	@Test
	public void successPageShowsTheFlagOnce() {
		// The change stores the flag that the success page reads once.
		change(alice, "Alice2024pw", "Alice2025pw", "Alice2025pw");
		Exchange page = PortalHost.render(alice, PortalExample.SUCCESS);
		assertEquals("/success-reset-password.jsp", view(page));
		assertEquals(true, page.request.getAttribute("successChangePaw"));
		assertEquals(false, PortalHost.render(alice, PortalExample.SUCCESS).request.getAttribute("successChangePaw"));
	}

	@Test
	public void forgedTokenIsRefused() {
		token = "forged";
		// The action is expected to stop with invalid-token before the password is touched.
		assertErrors(change(alice, "Alice2024pw", "Alice2025pw", "Alice2025pw"), "invalid-token");
		assertEquals("Alice2024pw", CustomerStore.CUSTOMERS.get("alice").password);
	}

	@Test
	public void filtersFlagGuestsAndMarkup() {
		// A guest's action is expected to get not-authorized, and markup in the new password
		// invalid-input; neither changes the password.
		assertErrors(change(PortalHost.browser(null), "Alice2024pw", "Alice2025pw", "Alice2025pw"), "not-authorized");
		assertErrors(change(alice, "Alice2024pw", "<script>x</script>", "<script>x</script>"), "invalid-input");
		assertEquals("Alice2024pw", CustomerStore.CUSTOMERS.get("alice").password);
		// handed is the request the last filter passed on, so its isAuthorized parameter shows
		// what the filters decided: false for a guest, true for alice.
		Exchange guestResource = PortalHost.resource(PortalHost.browser(null), CHANGE, "/validationCaptcha");
		assertEquals("false", guestResource.handed.getParameter("isAuthorized"));
		assertEquals("true", PortalHost.resource(alice, CHANGE, "/validationCaptcha").handed.getParameter("isAuthorized"));
	}
}

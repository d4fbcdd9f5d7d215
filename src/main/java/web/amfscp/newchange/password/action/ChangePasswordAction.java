/*
 * Handles the logged-in user's change-password form as a Liferay MVC action command. It runs the
 * security check, looks up both the loyalty account and the portal user by the current screen
 * name, and verifies the old password through authenticatePwd. It then validates the new pair
 * against the company's default password policy, sends the change through NewChangePasswordUtil,
 * writes an audit record, sets an application-scope success flag and redirects to the success URL.
 * Any exception other than SecurityCheckException becomes one SessionErrors entry and a redirect
 * to the request's "redirectUrl" parameter.
 */
package web.amfscp.newchange.password.action;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.CompanyConstants;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.security.auth.AuthException;
import com.liferay.portal.kernel.security.auth.Authenticator;
import com.liferay.portal.kernel.service.PasswordPolicyLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.security.pwd.PwdToolkitUtil;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletSession;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.newchange.password.constants.MVCCommandNames;
import web.amfscp.newchange.password.constants.NewChangePasswordConstants;
import web.amfscp.newchange.password.constants.NewChangePasswordPortletKeys;
import web.amfscp.newchange.password.dto.ChangePasswordDto;
import web.amfscp.newchange.password.exception.NewChangePasswordApiException;
import web.amfscp.newchange.password.exception.NewChangePasswordException;
import web.amfscp.newchange.password.util.NewChangePasswordUtil;

@Component(immediate = true, property = {
	"javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_CHANGEPASSWORD,
	"mvc.command.name=" + MVCCommandNames.CHANGE_PASSWORD_ACTION
}, service = MVCActionCommand.class)
public class ChangePasswordAction extends BaseMVCActionCommand {
	private static Log _log = LogFactoryUtil.getLog(ChangePasswordAction.class);

	@Override
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		// Supplies the current user, company and locale; the catch block also reads its locale.
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		try {
			_log.info("=== Change Password Action Start ===");
			// If this throws SecurityCheckException, the catch block adds no error and sends no
			// redirect.
			SecurityHandlerUtil.check(actionRequest, actionResponse, false);
			// get params
			String oldPwd = ParamUtil.getString(actionRequest, "oldPwd");
			String newPwd = ParamUtil.getString(actionRequest, "newPwd");
			String confirmPwd = ParamUtil.getString(actionRequest, "confirmPwd");

			// The user is taken from the session, not from a request parameter, so only the
			// caller's own password is changed.
			String userName = themeDisplay.getUser().getScreenName();
			// retrieve user
			LoyaltyAccountDto la = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(userName);
			User user = UserLocalServiceUtil.fetchUserByScreenName(themeDisplay.getCompanyId(), userName);

			// The exception message is itself the error key, which the NewChangePasswordException
			// branch below passes straight to SessionErrors.
			if (null == la || null == user) {
				throw new NewChangePasswordException("user-data-not-found");
			}
			
			_log.info("user exist");
			
			// authenticate old password
			authenticatePwd(themeDisplay, oldPwd);

			// check its valid password
			PasswordPolicy passwordPolicy = PasswordPolicyLocalServiceUtil
					.getDefaultPasswordPolicy(themeDisplay.getCompanyId());
			// Throws UserPasswordException when the two entries differ or the policy rejects the
			// new password.
			PwdToolkitUtil.validate(themeDisplay.getCompanyId(), 0L, newPwd, confirmPwd, passwordPolicy);

			// change password
			ChangePasswordDto dto = new ChangePasswordDto();
			// confirmPwd is sent rather than newPwd; validate has already required the two to
			// match.
			dto.setValues(userName, confirmPwd);
			NewChangePasswordUtil.callChangePassword(actionRequest, dto, themeDisplay.getLocale());

			AuditTrailLocalServiceUtil.saveAuditTrail(actionRequest, User.class.getSimpleName(),
					String.valueOf(user.getPrimaryKey()), user, "UPDATE");

			// set session
			PortletSession portletSession = actionRequest.getPortletSession();
			// APPLICATION_SCOPE makes the flag visible outside this portlet's own session
			// namespace.
			portletSession.setAttribute(NewChangePasswordConstants.SUCCESS_CHANGE_PAW, true, PortletSession.APPLICATION_SCOPE);

			// redirect to success screen
			String redirectUrl = NewChangePasswordUtil.getSuccessChangePasswordUrl(actionRequest);
			sendRedirect(actionRequest, actionResponse, redirectUrl);
			_log.info("=== Change Password Action End ===");
		} catch (Exception e) {
			_log.error("Error while Change Password Action: " + e.getMessage(), e);
			// Security failures are neither reported nor redirected here.
			if (!(e instanceof SecurityCheckException)) {
				if (e instanceof AuthException) {
					SessionErrors.add(actionRequest, "authentication-failed");
				} else if (e.getMessage() != null && e.getMessage().contains(NewChangePasswordConstants.ERR_SAME_AS_CURRENT)) {
					SessionErrors.add(actionRequest, "same-password");
				} else if (e instanceof UserPasswordException) {
					if (e instanceof UserPasswordException.MustBeLonger) {
						UserPasswordException.MustBeLonger upe = (UserPasswordException.MustBeLonger) e;
						// Fills the localized message with the policy minimum; for example, a
						// minLength of 8 is substituted as "8".
						String errorMsg = NewChangePasswordUtil.getMessage("must-be-longer",
								new String[] { String.valueOf(upe.minLength) }, themeDisplay.getLocale());
						SessionErrors.add(actionRequest, NewChangePasswordException.class, errorMsg);
					} else {
						SessionErrors.add(actionRequest, "password-not-valid");
					}
				} else if (e instanceof NewChangePasswordApiException) {
					SessionErrors.add(actionRequest, NewChangePasswordApiException.class, e.getMessage());
				} else if (e instanceof CommonException || e instanceof NewChangePasswordException) {
					// The exception message is used directly as the error key.
					SessionErrors.add(actionRequest, e.getMessage());
				} else {
					SessionErrors.add(actionRequest, "failed-change-password");
				}
				// Suppresses the portlet's generic error banner so that only the specific error
				// above is shown.
				SessionMessages.add(actionRequest,
						PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_ERROR_MESSAGE);
				String redirectUrl = ParamUtil.getString(actionRequest, "redirectUrl");
				sendRedirect(actionRequest, actionResponse, redirectUrl);
			}
		}
	}

	// Checks the password with the portal's authentication method for the company's auth type:
	// email address, screen name or user id. No header, parameter or result maps are supplied. An
	// unrecognised auth type leaves authResult at -1, which is not SUCCESS, so the check fails.
	private void authenticatePwd(ThemeDisplay themeDisplay, String pwd) throws Exception {
		String authType = themeDisplay.getCompany().getAuthType();
		int authResult = -1;
		if (authType.equals(CompanyConstants.AUTH_TYPE_EA)) {
			authResult = UserLocalServiceUtil.authenticateByEmailAddress(themeDisplay.getCompanyId(),
					themeDisplay.getUser().getEmailAddress(), pwd, null, null, null);
		} else if (authType.equals(CompanyConstants.AUTH_TYPE_SN)) {
			authResult = UserLocalServiceUtil.authenticateByScreenName(themeDisplay.getCompanyId(),
					themeDisplay.getUser().getScreenName(), pwd, null, null, null);
		} else if (authType.equals(CompanyConstants.AUTH_TYPE_ID)) {
			authResult = UserLocalServiceUtil.authenticateByUserId(themeDisplay.getCompanyId(),
					themeDisplay.getUserId(), pwd, null, null, null);
		}

		if (authResult != Authenticator.SUCCESS) {
			User user = UserLocalServiceUtil.fetchUser(themeDisplay.getUserId());

			if (user != null) {
				// If checkLockout throws, that exception propagates in place of AuthException and
				// reaches a different branch of the caller's catch.
				UserLocalServiceUtil.checkLockout(user);
			}
			// The caller maps AuthException to "authentication-failed".
			throw new AuthException();
		}
	}

}

/*
 * Completes a password reset for a user who is not authenticated by password. The caller
 * identifies the account by user name, email and date of birth. The posted validateDob string must
 * equal the formatted birth date, and the new password must pass the default policy. The loyalty
 * account's stored birth date and the portal user's email must also match before
 * NewChangePasswordUtil changes the password and an audit record is written. Every path that ends
 * without an exception redirects to the success URL, and mismatches only record an error message.
 * Exceptions record an error and redirect to the "redirect" parameter instead.
 */
package web.amfscp.newchange.password.action;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.service.PasswordPolicyLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.security.pwd.PwdToolkitUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletSession;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.newchange.password.constants.MVCCommandNames;
import web.amfscp.newchange.password.constants.NewChangePasswordConstants;
import web.amfscp.newchange.password.constants.NewChangePasswordPortletKeys;
import web.amfscp.newchange.password.dto.ChangePasswordDto;
import web.amfscp.newchange.password.exception.NewChangePasswordException;
import web.amfscp.newchange.password.util.NewChangePasswordUtil;

@Component(immediate = true, property = {
		"javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_RESETPASSWORD_CONFIRMATION,
		"mvc.command.name=" + MVCCommandNames.RESET_PASSWORD_CONFIRMATION_ACTION
}, service = MVCActionCommand.class)
public class ResetPasswordConfirmationAction extends BaseMVCActionCommand {

	private static Log _log = LogFactoryUtil.getLog(ResetPasswordConfirmationAction.class);

	@Override
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		// Read before the try block so the catch block can redirect to it; the local variable
		// redirect is overwritten later and cannot be used for this.
		String redirectUrl = ParamUtil.getString(actionRequest, "redirect");
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		try {
			_log.info("=== Reset Password Confirmation Action Start ===");
			SecurityHandlerUtil.check(actionRequest, actionResponse, false);

			// get params
			String userName = ParamUtil.getString(actionRequest, "userName");
			String email = ParamUtil.getString(actionRequest, "email");
			SimpleDateFormat dateFormatter = new SimpleDateFormat(NewChangePasswordConstants.DOB_FORMAT);
			Date dob = ParamUtil.getDate(actionRequest, "dateOfBirth", dateFormatter);
			String newPass = ParamUtil.getString(actionRequest, "newPass");
			String renewPass = ParamUtil.getString(actionRequest, "renewPass");
			String redirect = ParamUtil.getString(actionRequest, "redirect");
			String sessionId = ParamUtil.getString(actionRequest, "sessionId");
			String validateDob = ParamUtil.getString(actionRequest, "validateDob");

			// The same formatter is applied to the account's stored birth date below, so the two
			// strings are compared in one format.
			String dobFmt = NewChangePasswordUtil.formatDob(dob);

			_log.info("email : " + email);
			_log.info("dob : " + dobFmt);
			_log.info("sessionId : " + sessionId);

			// prepare response
			HttpServletResponse httpResponse = PortalUtil.getHttpServletResponse(actionResponse);

			// double check date again
			if (validateDob.equals(dobFmt)) {
				// Password Policy check
				PasswordPolicy passwordPolicy = PasswordPolicyLocalServiceUtil
						.getDefaultPasswordPolicy(themeDisplay.getCompanyId());
				// Policy validation runs before any account lookup, so a rejected password goes to
				// the catch block without reading user data.
				PwdToolkitUtil.validate(themeDisplay.getCompanyId(), 0L, newPass, renewPass, passwordPolicy);

				// retrieve user
				LoyaltyAccountDto la = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(userName);
				// Both records are looked up by the posted userName; no logged-in user is
				// involved.
				User user = UserLocalServiceUtil.fetchUserByScreenName(themeDisplay.getCompanyId(), userName);

				// the account's own date of birth and e-mail must match what was sent
				if (null != la && null != user && dobFmt.equals(NewChangePasswordUtil.formatDob(la.getDob()))
						&& email.equalsIgnoreCase(user.getEmailAddress())) {
					_log.info("dob dto : " + NewChangePasswordUtil.formatSimpleDob(la.getDob()));

					// do change password and bypass authentication
					ChangePasswordDto dto = new ChangePasswordDto();
					// newPass is accepted because validate has already required it to equal
					// renewPass.
					dto.setValues(userName, newPass);
					NewChangePasswordUtil.callChangePassword(actionRequest, dto, themeDisplay.getLocale());

					// The audit record is written only after the change call returns without
					// throwing.
					AuditTrailLocalServiceUtil.saveAuditTrail(actionRequest, User.class.getSimpleName(),
							String.valueOf(user.getPrimaryKey()), user, "UPDATE");

					// set session
					PortletSession portletSession = actionRequest.getPortletSession();
					// The success flag is set only on this branch, while the redirect below
					// happens on every branch.
					portletSession.setAttribute(NewChangePasswordConstants.SUCCESS_CHANGE_PAW, true, PortletSession.APPLICATION_SCOPE);
				} else {
					// A single key covers a missing record, a birth-date mismatch and an email
					// mismatch alike.
					CommonUtil.errorMessage(actionRequest, new String[] {"no-data-found"});
				}
			} else {
				CommonUtil.errorMessage(actionRequest, new String[] {"invalid-dob"});
			}

			// The success URL is used even when an error was recorded above; the session error or
			// the success flag tells the target page which outcome occurred.
			redirect = NewChangePasswordUtil.getSuccessChangePasswordUrl(actionRequest);

			// Redirects through the servlet response obtained earlier rather than through
			// actionResponse.
			httpResponse.sendRedirect(redirect);
			_log.info("redirect : " + redirect);

			_log.info("=== Reset Password Confirmation Action End ===");
		} catch (Exception e) {
			// Only the message is logged here, without the stack trace.
			_log.error("Error Reset Password Confirmation : " + e.getMessage());
			if (!(e instanceof SecurityCheckException)) {
				// The message test comes first, so a password exception containing
				// ERR_SAME_AS_CURRENT is reported as "same-password".
				if (e.getMessage() != null && e.getMessage().contains(NewChangePasswordConstants.ERR_SAME_AS_CURRENT)) {
					CommonUtil.errorMessage(actionRequest, new String[] {"same-password"});
				} else if (e instanceof UserPasswordException) {
					if (e instanceof UserPasswordException.MustBeLonger) {
						UserPasswordException.MustBeLonger upe = (UserPasswordException.MustBeLonger) e;
						String errorMsg = NewChangePasswordUtil.getMessage("must-be-longer",
								new String[] { String.valueOf(upe.minLength) }, themeDisplay.getLocale());
						// Added directly to SessionErrors under the exception class, unlike the
						// other branches, which go through CommonUtil.
						SessionErrors.add(actionRequest, NewChangePasswordException.class, errorMsg);
					} else {
						CommonUtil.errorMessage(actionRequest, new String[] {"password-not-valid"});
					}
				} else {
					CommonUtil.errorMessage(actionRequest, new String[] {"failed-change-password"});
				}
				// Hides the portlet's default error message so that only the specific error above
				// shows.
				SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest)
						+ SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_ERROR_MESSAGE);
				actionResponse.sendRedirect(redirectUrl);

			}
		}
	}
}

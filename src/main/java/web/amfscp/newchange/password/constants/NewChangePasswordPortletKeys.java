/*
 * Portlet names that tie the portlets and the security filters together through
 * javax.portlet.name, plus the category and display names shown when placing portlets.
 */
package web.amfscp.newchange.password.constants;

public class NewChangePasswordPortletKeys {

	/**
	 * Both security filters register against this name, so renaming it detaches them from the
	 * portlet.
	 */
	public static final String NEW_CHANGEPASSWORD = "NewChangePassword_Portlet";
	public static final String NEW_SUCCESSRESETPASSWORD = "NewSuccessResetPassword_Portlet";
	public static final String NEW_RESETPASSWORD_CONFIRMATION = "NewResetPasswordConfirmation_Portlet";

	public static final String CATEGORY = "AMFSCP New Registration";
	public static final String DISPLAY_NAME = "New Change Password";
	public static final String SUCCESS_DISPLAY_NAME = "New Success Reset Password";
	public static final String RESETPASSWORD_CONFIRMATION_DISPLAY_NAME = "New Reset Password Confirmation";
	
}

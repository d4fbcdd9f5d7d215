/*
 * Holds the command paths that action and resource requests are routed by, and the JSP paths a
 * portlet can render; JSP_ERROR is placed in mvcPath when the access check fails.
 */
package web.amfscp.newchange.password.constants;

public class MVCCommandNames {

	public static final String CHANGE_PASSWORD_ACTION = "/changePaswordAction";
	public static final String RESET_PASSWORD_CONFIRMATION_ACTION = "/resetPasswordConfirmationAction";
	public static final String VALIDATION_CAPTCHA_RESOURCE = "/validationCaptcha";
	public static final String CHANGE_PASSWORD_RESOURCE = "/changePasswordResource";
	public static final String JSP_VIEW = "/view.jsp";
	public static final String JSP_SUCCESS = "/success-reset-password.jsp";
	public static final String JSP_ERROR = "/error.jsp";
	
}

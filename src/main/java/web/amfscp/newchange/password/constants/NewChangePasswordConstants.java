/*
 * Shared string, date-format and numeric constants for the change-password and reset-confirmation
 * portlets.
 */
package web.amfscp.newchange.password.constants;

public class NewChangePasswordConstants {

	public static final String DEF_AJAX_ERROR = "RXJyb3Igb2NjdXJlZCB3aGlsZSBwcm9jZXNzaW5nIHlvdXIgcmVxdWVzdA==";

	/**
	 * Day-first pattern used to format the birth date stored in the validateDob render attribute,
	 * e.g. 1990-05-31 becomes 31/05/1990.
	 */
	public static final String DOB_FORMAT = "dd/MM/yyyy";

	/**
	 * Pattern for parsing the first ten characters of the customer's dob field returned by the
	 * session validation service.
	 */
	public static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";

	public static final String ERR_SAME_AS_CURRENT = "must not be equal to their current password";

	public static final String CHANGE_PASSWORD_URL = "/change-password";

	public static final String SUCCESS_CHANGE_PASSWORD_URL = "/success-reset-password";

	public static final String LOGIN_URL = "/login";

	public static final String RESET_PASSWORD_URL = "/reset-password";

	public static final String SUCCESS_CHANGE_PAW = "successChangePaw";

	public static final int SC_DATA_NOT_VALID = 420;

	public static final int SC_SESSION_LOST = 421;

	public static final int SC_CUSTOMER_NOT_FOUND = 510;

	public static final int SC_CUSTOMER_EXIST = 511;
	
	public static final String ROLE_ADMINISTRATOR = "Administrator";

	public static final String PERMISSION_RESOURCES_NAME = "change.password";
}

package web.amfscp.newchange.password.exception;

/**
 * Its message is an error key of the change-password page.
 */
public class NewChangePasswordException extends Exception {

	public NewChangePasswordException(String message) {
		super(message);
	}
}

package web.amfscp.newchange.password.exception;

/**
 * A failure answered by the single-login service, with the status code it maps to.
 */
public class NewChangePasswordApiException extends Exception {

	private final int code;

	public NewChangePasswordApiException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

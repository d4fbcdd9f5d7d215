// Stand-in for the company's common module: a request refused by SecurityHandlerUtil.
package api.common.amfscp.exception;

public class SecurityCheckException extends Exception {

	public SecurityCheckException(String message) {
		super(message);
	}
}

// Stand-in for the company's common module: an error whose message is an error key.
package api.common.amfscp.exception;

public class CommonException extends Exception {
}

package web.amfscp.newchange.password.dto;

/**
 * The login and new password handed to the single-login service.
 */
public class ChangePasswordDto {

	private String loginId;
	private String newPwd;

	public void setValues(String loginId, String newPwd) {
		this.loginId = loginId;
		this.newPwd = newPwd;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getNewPwd() {
		return newPwd;
	}
}

// Stand-in for the company's single-login service client: sets the password of a login in the
// customer store.
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

public class SingleLoginApiUtil {

	public static JSONObject newResetPassword(String loginId, String newPwd) {
		JSONObject response = JSONFactoryUtil.createJSONObject();
		CustomerStore.Customer customer = CustomerStore.CUSTOMERS.get(loginId);
		if (customer == null) {
			response.put("code", "404");
			response.put("message", "Customer " + loginId + " not found");
		} else {
			customer.password = newPwd;
			response.put("code", "200");
			response.put("message", "OK");
		}
		return response;
	}
}

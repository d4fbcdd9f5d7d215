// Stand-in for the company's AMOR service client: looks up a reset session in the customer store.
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

public class AMORImplApiUtil {

	public static JSONObject validateRequestResetPassword(String sessionId) {
		JSONObject response = JSONFactoryUtil.createJSONObject();
		String loginId = CustomerStore.SESSIONS.get(sessionId);
		CustomerStore.Customer customer = loginId == null ? null : CustomerStore.CUSTOMERS.get(loginId);
		if (customer == null) {
			response.put("responseCode", "500");
			response.put("responseBody", JSONFactoryUtil.createJSONObject().put("message",
					"javax.persistence.EntityNotFoundException: session " + sessionId));
			return response;
		}
		JSONObject data = JSONFactoryUtil.createJSONObject().put("customer", JSONFactoryUtil.createJSONObject()
				.put("email", customer.email).put("loginId", customer.loginId).put("dob", customer.dob + "T00:00:00"));
		return response.put("message", "OK").put("data", data);
	}
}

// Stand-in: the in-memory customer store behind the single-login, AMOR, loyalty and audit-trail
// stand-ins and the portal's user service stand-in. The example and the tests fill it.
package api.impl.amfscp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomerStore {

	public static class Customer {
		public long userId;
		public String loginId;
		public String email;
		public String dob;
		public String password;
	}

	public static final Map<String, Customer> CUSTOMERS = new ConcurrentHashMap<>();

	// reset session id -> loginId
	public static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

	public static final List<String> AUDIT_TRAIL = new CopyOnWriteArrayList<>();

	public static Customer add(long userId, String loginId, String email, String dob, String password) {
		Customer customer = new Customer();
		customer.userId = userId;
		customer.loginId = loginId;
		customer.email = email;
		customer.dob = dob;
		customer.password = password;
		CUSTOMERS.put(loginId, customer);
		return customer;
	}
}

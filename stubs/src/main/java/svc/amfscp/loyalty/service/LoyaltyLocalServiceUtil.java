// Stand-in for the loyalty service module: the accounts of the customer store.
package svc.amfscp.loyalty.service;

import api.common.amfscp.util.DateUtil;
import api.impl.amfscp.CustomerStore;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;

public class LoyaltyLocalServiceUtil {

	public static LoyaltyAccountDto getLoyaltyAccountByUsername(String userName) throws Exception {
		CustomerStore.Customer customer = CustomerStore.CUSTOMERS.get(userName);
		return customer == null ? null : new LoyaltyAccountDto(DateUtil.parseDate(customer.dob, "yyyy-MM-dd"));
	}
}

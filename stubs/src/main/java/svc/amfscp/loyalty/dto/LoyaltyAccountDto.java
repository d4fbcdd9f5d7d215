// Stand-in for the loyalty service module's account DTO.
package svc.amfscp.loyalty.dto;

import java.util.Date;

public class LoyaltyAccountDto {

	private Date dob;

	public LoyaltyAccountDto(Date dob) {
		this.dob = dob;
	}

	public Date getDob() {
		return dob;
	}
}

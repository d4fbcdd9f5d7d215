// Stand-in for the audit-trail service module: records each entry in the customer store.
package svc.amfscp.audittrail.service;

import api.impl.amfscp.CustomerStore;

import javax.portlet.PortletRequest;

public class AuditTrailLocalServiceUtil {

	public static void saveAuditTrail(PortletRequest request, String className, String classPK, Object model,
			String action) {
		CustomerStore.AUDIT_TRAIL.add(action + " " + className + " " + classPK);
	}
}

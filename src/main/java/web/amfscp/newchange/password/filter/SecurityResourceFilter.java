/*
 * Resource-request counterpart of the action filter, registered only for the change-password
 * portlet. It computes isAuthorized, validCSRF and xssPass, stores them in a map and passes an
 * OverrideResourceRequestParam wrapping the request down the chain, never blocking the request
 * itself. Unlike the action filter, signed-in state alone decides authorization, with no exemption
 * for any resource ID.
 */
package web.amfscp.newchange.password.filter;

import api.common.amfscp.override.OverrideResourceRequestParam;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.XSSValidationUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.FilterConfig;
import javax.portlet.filter.PortletFilter;
import javax.portlet.filter.ResourceFilter;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newchange.password.constants.NewChangePasswordPortletKeys;

@Component(
		immediate = true, 
		property = "javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_CHANGEPASSWORD, 
		service = PortletFilter.class
)
public class SecurityResourceFilter implements ResourceFilter {
	
	private Log log = LogFactoryUtil.getLog(SecurityResourceFilter.class.getName());

	@Override
	public void init(FilterConfig filterConfig) throws PortletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ResourceRequest request, ResourceResponse response, FilterChain chain)
			throws IOException, PortletException {

		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);		
		Map<String, Object> newParam = new HashMap<>();		
		log.debug("=== Security Resource Filter Start ===");

		// Checking Logged In
		boolean isAuthorized = true;
		request.getResourceID();
		themeDisplay.getPermissionChecker();		
		// Guests are never authorized for resource calls here; the resource ID read above has no
		// effect on the result.
		if (!themeDisplay.isSignedIn()) {
			isAuthorized = false;
		}
		newParam.put("isAuthorized", isAuthorized);

		// Checking CSRF
		boolean validCSRF = false;
		String authToken = ParamUtil.getString(request, "authToken");
		// Checks the authToken parameter; the portlet's render method publishes a fresh token
		// under the same name.
		if(CSRFValidationUtil.isValidRequest(request, authToken)) {
			validCSRF = true;
		}
		newParam.put("validCSRF", validCSRF);
		
		
		// Checking xss
		boolean xssPass = true;
		// getValue checks only the first value of each parameter; the loop breaks at the first
		// failure, and an empty parameter set leaves xssPass true.
		Set<String>  names= request.getResourceParameters().getNames();
		for (String name : names) {
			String param = request.getResourceParameters().getValue(name);
			if (!XSSValidationUtil.isValid(param)) {
				xssPass = false;
				break;
			}
		}
		newParam.put("xssPass", xssPass);
		
		log.debug("=== Security Resource Filter End === "
						+ "isAuthorized: " + isAuthorized + ", " 
						+ "validCSRF: " + validCSRF + ", "
						+ "xssPass: " + xssPass);
		
		// Resource handlers see the flags through this wrapper, so the key names here must match
		// what they read.
		OverrideResourceRequestParam over = new OverrideResourceRequestParam(request, newParam);

		chain.doFilter(over, response);

	}
}

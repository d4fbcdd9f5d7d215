/*
 * Runs before the action requests of the change-password and reset-confirmation portlets and
 * computes three flags without rejecting anything: whether the caller may act, whether the CSRF
 * token is valid and whether every action parameter passes the XSS check. The flags go into a map
 * that OverrideActionRequestParam wraps around the original request, and the chain continues with
 * that wrapper. The filter itself never blocks a request, so action handlers further down must
 * read the flags to enforce them.
 */
package web.amfscp.newchange.password.filter;

import api.common.amfscp.override.OverrideActionRequestParam;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.XSSValidationUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.FilterConfig;
import javax.portlet.filter.PortletFilter;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newchange.password.constants.MVCCommandNames;
import web.amfscp.newchange.password.constants.NewChangePasswordPortletKeys;

@Component(
		immediate = true, 
		property = { 
			"javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_CHANGEPASSWORD,
			"javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_RESETPASSWORD_CONFIRMATION
		},
		service = PortletFilter.class)
public class SecurityActionFilter implements ActionFilter {

	private Log log = LogFactoryUtil.getLog(SecurityActionFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws PortletException {	
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ActionRequest request, ActionResponse response, FilterChain chain)
			throws IOException, PortletException {

		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		
		Map<String, Object> newParam = new HashMap<>();
		
		log.debug("=== Security Action Filter Start ===");
		
		// Checking Logged In
		boolean isAuthorized = true;
		final String actionName = ParamUtil.getString(request, ActionRequest.ACTION_NAME);
		themeDisplay.getPermissionChecker();		
		// A signed-in user is always authorized; a guest is authorized only when the action name
		// equals RESET_PASSWORD_CONFIRMATION_ACTION, so an empty or any other action name leaves
		// guests unauthorized.
		if (!themeDisplay.isSignedIn()
				&& (!Validator.isNotNull(actionName) || !actionName.equals(MVCCommandNames.RESET_PASSWORD_CONFIRMATION_ACTION))) {
			isAuthorized = false;
		}
		newParam.put("isAuthorized", isAuthorized);

		// Checking CSRF
		boolean validCSRF = false;
		String authToken = ParamUtil.getString(request, "authToken");
		// Validates the authToken request parameter, the same name under which the render methods
		// publish a fresh token for the form.
		if(CSRFValidationUtil.isValidRequest(request, authToken)) {
			validCSRF = true;
		}
		newParam.put("validCSRF", validCSRF);
		
		// Checking xss
		boolean xssPass = true;
		// Stops at the first value that fails, so one bad parameter marks the whole request; with
		// no parameters at all xssPass stays true.
		Set<String>  names= request.getActionParameters().getNames();
		for (String name : names) {
			String param = request.getActionParameters().getValue(name);
			if (!XSSValidationUtil.isValid(param)) {
				xssPass = false;
				break;
			}
		}
		newParam.put("xssPass", xssPass);
		
		log.debug("=== Security Action Filter End === "
						+ "isAuthorized: " + isAuthorized + ", " 
						+ "validCSRF: " + validCSRF + ", "
						+ "xssPass: " + xssPass);
		
		OverrideActionRequestParam over = new OverrideActionRequestParam(request, newParam);

		chain.doFilter(over, response);

	}
}

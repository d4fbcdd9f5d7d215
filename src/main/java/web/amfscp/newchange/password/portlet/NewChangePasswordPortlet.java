/*
 * Renders the change-password page. render first runs the access check, then publishes a fresh
 * CSRF token, the dashboard URL and the default password policy's minimum length and hint as
 * request attributes before delegating to MVCPortlet. If the access check throws
 * SecurityCheckException, render stores the error JSP path under mvcPath, and doView includes that
 * path instead of the view-template init parameter. Other failures are only logged, and the normal
 * view is rendered with whatever attributes had been set by then.
 */
package web.amfscp.newchange.password.portlet;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.PasswordPolicyLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newchange.password.constants.MVCCommandNames;
import web.amfscp.newchange.password.constants.NewChangePasswordPortletKeys;
import web.amfscp.newchange.password.util.NewChangePasswordUtil;

@Component(
		immediate = true, 
		property = {
				"com.liferay.portlet.display-category=" + NewChangePasswordPortletKeys.CATEGORY, 
				"com.liferay.portlet.header-portlet-css=/css/main.css", 
				"com.liferay.portlet.instanceable=false", "javax.portlet.display-name=" + NewChangePasswordPortletKeys.DISPLAY_NAME,
				"javax.portlet.init-param.template-path=/", "javax.portlet.init-param.view-template=/new-view.jsp",
				"javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_CHANGEPASSWORD, "javax.portlet.resource-bundle=content.Language",
				"javax.portlet.security-role-ref=power-user,user", 
				"javax.portlet.version=3.0"
			}, 
			service = Portlet.class
)
public class NewChangePasswordPortlet extends MVCPortlet {


	private static Log log = LogFactoryUtil.getLog(NewChangePasswordPortlet.class);

	
	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		
		 try { 
			 log.info("=== Render Change Password Start ===");
			 
			 // Checking customer permission (Access Module)
			 SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			
			 
			 ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
			 
			 // Create new auth token to the AUI form
			 String authToken = CSRFValidationUtil.authToken(renderRequest);
			 renderRequest.setAttribute("authToken", authToken);
			 
			 // Get dashboard page URL
			 String dashboardUrl = NewChangePasswordUtil.getDashboardUrl(renderRequest);
			 renderRequest.setAttribute("dashboardUrl", dashboardUrl);
			 
			
			 // Get default password policy config
			 PasswordPolicy passwordPolicy = 
					 PasswordPolicyLocalServiceUtil.getDefaultPasswordPolicy(themeDisplay.getCompanyId());
			
			 // Fills the password-hint message with the policy's minimum length, e.g. a minimum of
			 // 8 puts 8 into the hint; pawMinLength carries the same number for the form.
			 String pawHint = NewChangePasswordUtil.getMessage("password-hint", 
					 new String[] {String.valueOf(passwordPolicy.getMinLength())}, themeDisplay.getLocale());
			 renderRequest.setAttribute("pawHint", pawHint);
			 renderRequest.setAttribute("pawMinLength", passwordPolicy.getMinLength());
			 
			 
			 log.info("=== Render Change Password End ===");
			 
		 }
	     catch(Exception e) {	    	 		    	
	    	 log.error("Error while render new change password page: " + e.getMessage(), e);
	    	 // Only a SecurityCheckException switches the view; any other exception still falls
	    	 // through to the default template.
	    	 if(e instanceof SecurityCheckException) {
	    		 renderRequest.setAttribute("mvcPath", MVCCommandNames.JSP_ERROR);
	    	 }
	    	
	     }
		
		// Called outside the try so the page renders in every case, showing either the normal view
		// or the error JSP.
		super.render(renderRequest, renderResponse);
	}
	
	
	@Override
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse) throws IOException, PortletException{
		String mvcPath = getInitParameter("view-template");

		// The override is a request attribute as set by render, not a request parameter; when it
		// is absent, the /new-view.jsp init parameter is used.
		Object newMvcPath = renderRequest.getAttribute("mvcPath");

		if (newMvcPath != null) {
			mvcPath = (String) newMvcPath;
		}
		
		super.include(mvcPath, renderRequest, renderResponse);
	}
}

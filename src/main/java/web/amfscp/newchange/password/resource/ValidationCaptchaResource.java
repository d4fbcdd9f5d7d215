/*
 * Checks the captcha answer sent with a resource request for either password portlet and writes
 * the outcome as a one-field JSON body. On success "status" holds the boolean check result. On any
 * exception it holds the number 500, so a client must handle both a boolean and a number in that
 * field.
 */
package web.amfscp.newchange.password.resource;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;

import java.io.PrintWriter;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newchange.password.constants.MVCCommandNames;
import web.amfscp.newchange.password.constants.NewChangePasswordPortletKeys;
import web.amfscp.newchange.password.util.ChangeCaptchaUtil;

@Component(
		immediate = true, 
		property = {
				"mvc.command.name=" + MVCCommandNames.VALIDATION_CAPTCHA_RESOURCE,
				"javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_CHANGEPASSWORD,
				"javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_RESETPASSWORD_CONFIRMATION
		}, 
		service = MVCResourceCommand.class
	)
public class ValidationCaptchaResource implements MVCResourceCommand {
	
	// Per-instance logger, used only to record the message of a failed check.
	private Log log = LogFactoryUtil.getLog(this.getClass());

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;
		
		try {
			// The content type is set before getWriter is obtained, so the JSON body is written
			// with this type.
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			// The validation itself lives in ChangeCaptchaUtil; this method only reports its
			// boolean result.
			boolean isCaptchaValid = ChangeCaptchaUtil.checkCaptcha(resourceRequest);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", isCaptchaValid);
			pw.println(jsonResponse.toString());
		} catch (Exception e) {
			// Only the localized message is logged, without the stack trace.
			log.error("Error Validation Captcha Resource : "+e.getLocalizedMessage());
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			// HttpServletResponse.SC_INTERNAL_SERVER_ERROR is 500, so the error body is
			// {"status":500}.
			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			pw.println(jsonResponse.toString());
			// The finally block still runs after this return, so the error body is flushed and the
			// writer closed.
			return true;
		}finally {
			// Runs on both the success and the error path, ending the response body once.
			pw.flush();
			pw.close();
		}
		
		return false;
	}

}

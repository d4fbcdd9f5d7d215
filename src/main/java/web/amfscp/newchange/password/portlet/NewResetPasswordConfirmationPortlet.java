/*
 * Renders the reset-password confirmation page for a sessionId read from the original servlet
 * request. When that parameter exists, render validates it through AMORImplApiUtil on a
 * single-thread executor and waits at most RESPONSE_TIMEOUT seconds; on success
 * ValidateSessionTask sets the customer's user name, email, session id and formatted birth date as
 * render attributes. A CountDownLatch shared by render and the task makes render wait until the
 * task finishes or the timeout path releases it. The flags isValid, isTimeout and errorCode, the
 * reset and login URLs and the password-policy hint are then set for the view template.
 */
package web.amfscp.newchange.password.portlet;

import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.DateUtil;
import api.impl.amfscp.AMORImplApiUtil;

import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.PasswordPolicyLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newchange.password.constants.NewChangePasswordConstants;
import web.amfscp.newchange.password.constants.NewChangePasswordPortletKeys;
import web.amfscp.newchange.password.util.NewChangePasswordUtil;

@Component(
		immediate = true, 
		property = {
				"com.liferay.portlet.display-category=" + NewChangePasswordPortletKeys.CATEGORY,
		        "com.liferay.portlet.header-portlet-css=/css/main.css",
		        "com.liferay.portlet.instanceable=false",
		        "javax.portlet.display-name=" + NewChangePasswordPortletKeys.RESETPASSWORD_CONFIRMATION_DISPLAY_NAME,
		        "javax.portlet.init-param.template-path=/",
		        "javax.portlet.init-param.view-template=/password-confirmation.jsp",
		        "javax.portlet.name=" + NewChangePasswordPortletKeys.NEW_RESETPASSWORD_CONFIRMATION,
		        "javax.portlet.resource-bundle=content.Language",
		        "javax.portlet.security-role-ref=power-user,user",
		        "javax.portlet.version=3.0"
			}, 
			service = Portlet.class
)
public class NewResetPasswordConfirmationPortlet extends MVCPortlet {

	private static Log log = LogFactoryUtil.getLog(NewResetPasswordConfirmationPortlet.class);
	// Seconds render waits for session validation before it cancels the task.
	private static long RESPONSE_TIMEOUT = 10 ;
	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {

		try {

			ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
			// sessionId is read from the original servlet request, where plain URL query
			// parameters are visible without the portlet namespace.
			HttpServletRequest request = 
					PortalUtil.getOriginalServletRequest(PortalUtil.getHttpServletRequest(renderRequest)); 
			
			// Create new auth token to the AUI form
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			renderRequest.setAttribute("authToken", authToken);

			String sessionId = request.getParameter("sessionId");
			// Logs only whether the parameter is present, not its value.
			log.info("sessionId present :"+(sessionId != null));

			boolean isValid = false;
			boolean isTimeout = false;
			String errorCode = null;
			// Without a sessionId no validation runs, so isValid stays false and errorCode stays
			// null.
			if(null != sessionId) {
				// Validate sessionId from single login service in another thread
				ExecutorService executor = Executors.newSingleThreadExecutor();
				// The latch starts at one and is counted down either by the task at the end of run
				// or by the timeout branch, so latch.await below returns in both cases.
				CountDownLatch latch = new CountDownLatch(1);
		        ValidateSessionTask vstThread = new ValidateSessionTask(renderRequest, sessionId, latch);
		        Future future = executor.submit(vstThread);
		        try {
		            // The result value is unused; only completion within the limit matters.
		            future.get(RESPONSE_TIMEOUT, TimeUnit.SECONDS);
		        } catch (TimeoutException e) {
		        	log.info("interrupt single login service call");
		            // cancel(true) interrupts the worker, but it may still finish later; setting
		            // isTimeout makes any later result ignored.
		            future.cancel(true);
		            latch.countDown();
		            isTimeout = true;
		        } finally {
		            // shutdownNow releases the per-request thread in both the success and the
		            // timeout paths.
		            executor.shutdownNow();
		        }
		        latch.await();
		        // A timeout forces isValid false even if the task completes late; errorCode is
		        // read from the task only when the result is invalid and stays null unless the
		        // task matched the not-found case.
		        isValid = !isTimeout && vstThread.getIsValid();
		        errorCode = !isValid?vstThread.getErrorCode():null;
		        log.info("calling single login service done");
			}

			// Get Reset Password Url
			String resetPwdUrl = NewChangePasswordUtil.getResetPasswordUrl(renderRequest);
			
			// Get Login Url
			String loginUrl = NewChangePasswordUtil.getLoginUrl(renderRequest);

			// Get default password policy config
			PasswordPolicy passwordPolicy = 
					PasswordPolicyLocalServiceUtil.getDefaultPasswordPolicy(themeDisplay.getCompanyId());

			String pawHint = NewChangePasswordUtil.getMessage("password-hint", 
					new String[] {String.valueOf(passwordPolicy.getMinLength())}, themeDisplay.getLocale());

			// Set render attributes
			renderRequest.setAttribute("urlReset", resetPwdUrl);
			renderRequest.setAttribute("isValid", isValid);
			renderRequest.setAttribute("isTimeout", isTimeout);
			renderRequest.setAttribute("errorCode", errorCode);
			renderRequest.setAttribute("urlLogin", loginUrl);
			renderRequest.setAttribute("pawHint", pawHint);
			renderRequest.setAttribute("pawMinLength", passwordPolicy.getMinLength());

		} catch(Exception e) {
		    // The exception is logged without being rethrown, so super.render still draws the page
		    // with whatever attributes were already set.
		    log.error("Error While Rendering NewResetPasswordConfirmationPortlet : "+e.getMessage());
		}
		super.render(renderRequest, renderResponse);
	}

	// Runs on the executor thread; it writes attributes directly onto the shared RenderRequest and
	// records its outcome in isValid and errorCode for render to read after the latch opens.
	class ValidateSessionTask implements Runnable { 
        private RenderRequest renderRequest;
		private String sessionId;
        private CountDownLatch latch;
        /**
         * Starts at false, so getIsValid returns false when validation fails or throws.
         */
        private Boolean isValid = false;
        private String errorCode = null;
        
        public ValidateSessionTask(RenderRequest renderRequest, String sessionId, CountDownLatch latch) { 
        	this.renderRequest = renderRequest;
        	this.sessionId = sessionId;
        	this.latch = latch;
        }
        
        public Boolean getIsValid()
        {
        	return isValid;
        }
        
        public String getErrorCode() {
        	return errorCode;
        }
 
        @Override
        public void run() { 
        	try {
        		log.info("calling single login service start");
        		ServiceContext serviceContext = ServiceContextFactory.getInstance(getClass().getName(), renderRequest);
        		// Pushes a ServiceContext built from the render request onto this worker thread,
        		// because thread-locals set on the request thread are not visible here.
        		ServiceContextThreadLocal.pushServiceContext(serviceContext);
        		
        		JSONObject response = AMORImplApiUtil.validateRequestResetPassword(sessionId);	
        		
        		// Success requires the message field to equal "OK" exactly; a different or missing
        		// message goes to the else branch.
        		if(Validator.isNotNull(response) && ("OK").equals(response.getString("message"))) 
				{
					// Getting user information
					JSONObject customer = response.getJSONObject("data").getJSONObject("customer");
					String email = customer.getString("email");
					String userName  = customer.getString("loginId");				
					
					// DOB
					String dobText = customer.getString("dob").substring(0, 10);
					Date dob = DateUtil.parseDate(dobText, NewChangePasswordConstants.SIMPLE_DATE_FORMAT);
					
					renderRequest.setAttribute("userName", userName);
					renderRequest.setAttribute("email", email);
					renderRequest.setAttribute("sessionId", sessionId);
					renderRequest.setAttribute("validateDob", DateUtil.formatDate(dob, NewChangePasswordConstants.DOB_FORMAT, null));
					isValid = true;
				}
				else {
					//Session not found in amfscp_sessionid
					log.error("session not found in amfscp_sessionid");
										
					String responseCode = response.getString("responseCode");
					String responseMessage = null;
					// errorCode is set only for a 500 responseCode whose responseBody message
					// contains EntityNotFoundException; every other failure leaves it null.
					if(Validator.isNotNull(responseCode) 
							&& responseCode.equals(String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR))
							&& response.has("responseBody")){
												
						JSONObject responseBody = response.getJSONObject("responseBody");
						responseMessage = responseBody.getString("message");
						
						if(responseMessage.contains("EntityNotFoundException")){
							errorCode = "error-customer-not-found";
						}
					}
					
					log.error("responseCode: " + responseCode  + ", message: " + responseMessage);
				}
        		log.info("calling single login service end");
        	}
        	catch(Exception e) {
        		log.error("Error while validate sessionId from single login service: " + e.getMessage(), e);
        		Thread.currentThread().interrupt();
        	}
        	// Placed after the try so the latch is released whether validation succeeded or threw.
        	latch.countDown();
        }
    }
}

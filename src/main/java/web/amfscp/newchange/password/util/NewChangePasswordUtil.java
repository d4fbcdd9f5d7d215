/*
 * Builds site URLs and localized messages for the password portlets, formats birth dates, and
 * performs the password reset. callChangePassword runs resetPassword on a worker thread inside the
 * inner FutureTask and waits at most one minute. The task records success or its exception, and a
 * CountDownLatch shared with the caller marks when those results can be read. Outside dev,
 * resetPassword calls the single-login API. On dev it updates the portal user directly, using the
 * service context that FutureTask pushes on its own thread.
 */
package web.amfscp.newchange.password.util;

import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.DateUtil;
import api.common.amfscp.util.SiteURLUtil;
import api.impl.amfscp.SingleLoginApiUtil;

import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.portlet.PortletRequest;

import web.amfscp.newchange.password.constants.NewChangePasswordConstants;
import web.amfscp.newchange.password.constants.NewChangePasswordPortletKeys;
import web.amfscp.newchange.password.dto.ChangePasswordDto;
import web.amfscp.newchange.password.exception.NewChangePasswordApiException;

public class NewChangePasswordUtil {
	private static Log log = LogFactoryUtil.getLog(NewChangePasswordUtil.class);
	/**
	 * Generic failure message, used for any non-200 response other than "not found" and for a
	 * missing API response outside dev.
	 */
	private static final String DEFAULT_API_ERROR_SUBMIT_CHANGE_PASSWORD = "No response or error retrieved from API newResetPassword";
	/**
	 * Counted in minutes, because callChangePassword waits with TimeUnit.MINUTES, so the wait
	 * limit is one minute.
	 */
	private static final long RESPONSE_TIMEOUT = 1L;

	/**
	 * isPrivate picks the private or the public site base, and every URL helper below builds on
	 * it.
	 */
	public static String getBasePath(PortletRequest portletRequest, boolean isPrivate) {
		return SiteURLUtil.getBasePath(portletRequest, isPrivate);
	}

	public static String getLoginUrl(PortletRequest portletRequest) {
		return getBasePath(portletRequest, false).concat(NewChangePasswordConstants.LOGIN_URL);
	}

	/**
	 * Unlike the other URL helpers, the dashboard is the private base with no path appended.
	 */
	public static String getDashboardUrl(PortletRequest portletRequest) {
		return getBasePath(portletRequest, true);
	}

	public static String getChangePasswordUrl(PortletRequest portletRequest) {
		return getBasePath(portletRequest, false).concat(NewChangePasswordConstants.CHANGE_PASSWORD_URL);
	}

	public static String getSuccessChangePasswordUrl(PortletRequest portletRequest) {
		return getBasePath(portletRequest, false).concat(NewChangePasswordConstants.SUCCESS_CHANGE_PASSWORD_URL);
	}

	/**
	 * Messages are resolved against the NEW_CHANGEPASSWORD portlet's resources, even when the
	 * reset portlet calls this.
	 */
	public static String getMessage(String key, String[] arguments, Locale locale) {
		return CommonUtil.getMessage(key, arguments, locale, NewChangePasswordPortletKeys.NEW_CHANGEPASSWORD);
	}

	public static String getResetPasswordUrl(PortletRequest portletRequest) {
		return getBasePath(portletRequest, false).concat(NewChangePasswordConstants.RESET_PASSWORD_URL);
	}

	/**
	 * parseDob and formatDob share DOB_FORMAT, so a formatted date parses back to the same day.
	 */
	public static Date parseDob(String text) throws Exception {
		return DateUtil.parseDate(text, NewChangePasswordConstants.DOB_FORMAT);
	}

	public static String formatDob(Date date) throws Exception {
		return DateUtil.formatDate(date, NewChangePasswordConstants.DOB_FORMAT, null);
	}

	public static String formatSimpleDob(Date date) throws Exception {
		return DateUtil.formatDate(date, NewChangePasswordConstants.SIMPLE_DATE_FORMAT, null);
	}

	public static void resetPassword(PortletRequest request, ChangePasswordDto dto, Locale locale) throws Exception {
		log.info("Calling API newResetPassword........");
		JSONObject jsonResponse = null;
		if (!CommonUtil.isDev(request)) {
			// On dev this call is skipped and jsonResponse stays null, which sends control to the
			// else branch below.
			jsonResponse = SingleLoginApiUtil.newResetPassword(dto.getLoginId(), dto.getNewPwd());
		}
		log.info("End Call API newResetPassword.......");
		if (Validator.isNotNull(jsonResponse)) {
			// The code is compared as trimmed text, so a " 200 " response also counts as success.
			if (!jsonResponse.getString("code").trim().equals("200")) {
				String errorMessage = jsonResponse.getString("message").trim();

				// A message containing "not found" becomes a NewChangePasswordApiException
				// carrying SC_CUSTOMER_NOT_FOUND, so callers can tell a missing customer from
				// other API errors.
				if (errorMessage.contains("not found")) {
					throw new NewChangePasswordApiException(NewChangePasswordConstants.SC_CUSTOMER_NOT_FOUND, errorMessage);
				} else {
					throw new Exception(DEFAULT_API_ERROR_SUBMIT_CHANGE_PASSWORD);
				}
			}
		} else {
			if (!CommonUtil.isDev(request)) {
				throw new Exception(DEFAULT_API_ERROR_SUBMIT_CHANGE_PASSWORD);
			}

			// run only on dev server
			testChangePassword(dto);
		}
	}

	public static void testChangePassword(ChangePasswordDto dto) throws Exception {
		// The company comes from the service context that FutureTask.run pushed
		long companyId = ServiceContextThreadLocal.getServiceContext().getCompanyId();
		// The login id is looked up as the portal screen name within that company.
		User user = UserLocalServiceUtil.getUserByScreenName(companyId, dto.getLoginId());
		// The new password is passed as both password and confirmation, and the reset-required
		// flag is false.
		UserLocalServiceUtil.updatePassword(user.getUserId(), dto.getNewPwd(), dto.getNewPwd(), false);
	}

	public static void callChangePassword(PortletRequest request, ChangePasswordDto dto, Locale locale)
			throws Exception {
		// A new single-thread executor is created per call and shut down in the finally below.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		CountDownLatch latch = new CountDownLatch(1);

		// FutureTask is an inner class, so it needs an enclosing instance to be constructed.
		NewChangePasswordUtil ncpu = new NewChangePasswordUtil();

		FutureTask ft = ncpu.new FutureTask(request, dto, locale, latch);

		boolean isTimeout = false;
		Future future = executor.submit(ft);
		try {
			future.get(RESPONSE_TIMEOUT, TimeUnit.MINUTES);
		} catch (TimeoutException e) {
			// give up waiting for response, so need to interrupt the thread
			log.info("interrupt resetPassword service call");
			// cancel(true) interrupts the worker. The latch is counted down here because the task
			// may never reach its own countDown.
			future.cancel(true);
			latch.countDown();
			isTimeout = true;
		} finally {
			executor.shutdownNow();
		}

		// wait until latch counted down to zero (after it got run completed)
		latch.await();

		log.info("calling resetPassword done");
		// Success returns normally. A timeout becomes "failed-change-password", and otherwise the
		// exception the task recorded is rethrown.
		if (!ft.getIsDone()) {
			if (isTimeout) {
				throw new Exception("failed-change-password");
			} else if (ft.getException() != null) {
				throw ft.getException();
			}
		}
	}

	/**
	 * Runnable that carries the call's arguments to the worker thread and keeps isDone and
	 * exception for callChangePassword to read after latch.await.
	 */
	class FutureTask implements Runnable {
		private PortletRequest request;
		private ChangePasswordDto dto;
		private Locale locale;
		private CountDownLatch latch;
		private Boolean isDone = false;
		private Exception exception = null;

		public FutureTask(PortletRequest request, ChangePasswordDto dto, Locale locale, CountDownLatch latch) {
			this.request = request;
			this.dto = dto;
			this.locale = locale;
			this.latch = latch;
		}

		public Boolean getIsDone() {
			return isDone;
		}

		public Exception getException() {
			return exception;
		}

		/**
		 * The ServiceContext built from the request is pushed on the worker thread's thread-local
		 * before resetPassword runs, so testChangePassword can read the company id there.
		 */
		public void run() {
			try {
				log.info("calling resetPassword service start");
				ServiceContext serviceContext = ServiceContextFactory.getInstance(this.getClass().getName(), request);
				ServiceContextThreadLocal.pushServiceContext(serviceContext);
				resetPassword(request, dto, locale);
				isDone = true;
				log.info("calling resetPassword service end");
			} catch (Exception e) {
				log.error("Error while calling resetPassword service: " + e.getMessage(), e);
				exception = e;
				// Sets the worker's interrupt flag after the exception is recorded for the caller.
				Thread.currentThread().interrupt();
			}
			// Outside the try, so the latch is counted down after both success and failure,
			// releasing callChangePassword.
			latch.countDown();
		}
	}
}

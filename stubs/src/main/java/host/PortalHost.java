// Stand-in for Liferay Portal 7.2, the host that loads this module: it sets up the portal's
// singletons (its services are plain Mockito stand-ins over the customer store), deploys the
// bundle's components from their OSGi descriptors and hands each request through the portlet
// filters to the portlet, as the portal does. Liferay's own kernel, impl and captcha code runs.
package host;

import api.impl.amfscp.CustomerStore;

import com.liferay.captcha.configuration.CaptchaConfiguration;
import com.liferay.captcha.simplecaptcha.SimpleCaptchaImpl;
import com.liferay.expando.kernel.util.ExpandoBridgeFactoryUtil;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.captcha.Captcha;
import com.liferay.portal.kernel.exception.NoSuchUserException;
import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.CompanyConstants;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.security.auth.Authenticator;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.security.pwd.Toolkit;
import com.liferay.portal.kernel.service.PasswordPolicyLocalService;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.servlet.BrowserSnifferUtil;
import com.liferay.portal.kernel.servlet.PortletServlet;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.JavaConstants;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.security.pwd.PasswordPolicyToolkit;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletContext;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletSession;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceResponse;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.collections.ServiceTrackerMap;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.spi.IIORegistry;
import javax.portlet.ActionParameters;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceParameters;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.ResourceFilter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortalHost {

	public static final long COMPANY_ID = 20099;

	public static final long PLID = 30001;

	public static final int MIN_PASSWORD_LENGTH = 8;

	// Portal settings, such as amfscp.dev
	public static final Map<String, String> PROPS = new ConcurrentHashMap<>();

	private static final List<Component> COMPONENTS = new ArrayList<>();

	private static final Map<PortletResponse, MockHttpServletResponse> HTTP_RESPONSES =
		Collections.synchronizedMap(new IdentityHashMap<PortletResponse, MockHttpServletResponse>());

	private static final MockPortletContext PORTLET_CONTEXT =
		new MockPortletContext("classpath:META-INF/resources", new org.springframework.core.io.DefaultResourceLoader());

	/**
	 * A deployed OSGi component: its instance, service and properties.
	 */
	public static class Component {
		public Object instance;
		public String service;
		public Map<String, List<String>> properties = new HashMap<>();

		String property(String name) {
			List<String> values = properties.get(name);
			return values == null ? null : values.get(0);
		}

		boolean servesPortlet(String portletName) {
			List<String> names = properties.get("javax.portlet.name");
			return names != null && names.contains(portletName);
		}
	}

	/**
	 * One browser: a signed-in customer, or a guest when user is null.
	 */
	public static class Browser {
		public final User user;
		public final MockHttpSession httpSession = new MockHttpSession();
		public final MockPortletSession portletSession = new MockPortletSession(PORTLET_CONTEXT);

		Browser(User user) {
			this.user = user;
		}
	}

	/**
	 * One request handed to a portlet, and what came back.
	 */
	public static class Exchange {
		public PortletRequest request;
		public PortletResponse response;
		public MockHttpServletResponse httpResponse;
		// The request as the filters handed it to the portlet
		public PortletRequest handed;
		public Exception error;

		// Where the module sent the browser: through the servlet response or the action response
		public String redirect() {
			String redirect = httpResponse.getRedirectedUrl();
			if (redirect == null && response instanceof MockActionResponse) {
				redirect = ((MockActionResponse) response).getRedirectedUrl();
			}
			return redirect;
		}
	}

	public static synchronized void start(String bundleSymbolicName) throws Exception {
		if (!COMPONENTS.isEmpty()) {
			return;
		}
		// Unset keys read as null and every getArray call as an empty array, unlike the portal,
		// which falls back to its portal.properties defaults.
		PropsUtil.setProps(mock(Props.class, (inv, name) -> name.equals("getArray") ? new String[0] : PROPS.get(inv.getArgument(0))));
		com.liferay.portal.kernel.util.PortalClassLoaderUtil.setClassLoader(PortalHost.class.getClassLoader());
		RegistryUtil.setRegistry(new BasicRegistryImpl());
		RegistryUtil.getRegistry().registerService(Toolkit.class, new PasswordPolicyToolkit());
		ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(mock(ServiceTrackerMapFactory.class, (inv, name) -> serviceTrackerMap(inv)));
		PortalBeanLocatorUtil.setBeanLocator(mock(com.liferay.portal.kernel.bean.BeanLocator.class, (inv, name) -> name.equals("locate") ? service(inv.getArgument(0)) : PortalHost.class.getClassLoader()));
		new PortalUtil().setPortal(mock(Portal.class, PortalHost::portal));
		new BrowserSnifferUtil().setBrowserSniffer(Mockito.mock(com.liferay.portal.kernel.servlet.BrowserSniffer.class));
		new ResourceActionsUtil().setResourceActions(Mockito.mock(com.liferay.portal.kernel.security.permission.ResourceActions.class));
		new ExpandoBridgeFactoryUtil().setExpandoBridgeFactory(Mockito.mock(com.liferay.expando.kernel.util.ExpandoBridgeFactory.class, Mockito.RETURNS_DEEP_STUBS));
		new JSONFactoryUtil().setJSONFactory(mock(JSONFactory.class, (inv, name) -> inv.getArguments().length == 0 ? new JSONObjectImpl() : new JSONObjectImpl((String) inv.getArgument(0))));
		startCaptcha();
		deploy(bundleSymbolicName);
	}

	// Liferay's simple captcha, with the renderers that work on Java 17. portal-impl declares an
	// ImageIO plugin whose jar is not on the class path, so ImageIO's first scan must not see it.
	private static void startCaptcha() {
		Thread thread = Thread.currentThread();
		ClassLoader classLoader = thread.getContextClassLoader();
		thread.setContextClassLoader(new ClassLoader(classLoader) {
			@Override
			public java.util.Enumeration<URL> getResources(String name) throws java.io.IOException {
				return name.startsWith("META-INF/services/javax.imageio") ? Collections.<URL>emptyEnumeration() : super.getResources(name);
			}
		});
		IIORegistry.getDefaultInstance();
		thread.setContextClassLoader(classLoader);
		CaptchaConfiguration configuration = mock(CaptchaConfiguration.class, (inv, name) -> {
			switch (name) {
				case "simpleCaptchaHeight": return 50;
				case "simpleCaptchaWidth": return 150;
				case "simpleCaptchaBackgroundProducers": return new String[] {"nl.captcha.backgrounds.FlatColorBackgroundProducer"};
				case "simpleCaptchaGimpyRenderers": return new String[] {"nl.captcha.gimpy.FishEyeGimpyRenderer", "nl.captcha.gimpy.ShearGimpyRenderer"};
				case "simpleCaptchaNoiseProducers": return new String[] {"nl.captcha.noise.CurvedLineNoiseProducer"};
				case "simpleCaptchaTextProducers": return new String[] {"nl.captcha.text.producer.DefaultTextProducer"};
				case "simpleCaptchaWordRenderers": return new String[] {"nl.captcha.text.renderer.DefaultWordRenderer"};
				default: return Mockito.RETURNS_DEFAULTS.answer(inv);
			}
		});
		Component captcha = new Component();
		captcha.service = Captcha.class.getName();
		captcha.instance = new SimpleCaptchaImpl() {
			{
				setCaptchaConfiguration(configuration);
				activate();
			}
		};
		COMPONENTS.add(captcha);
	}

	// Deploys the components that the bundle's manifest lists, from their OSGi descriptors.
	private static void deploy(String bundleSymbolicName) throws Exception {
		ClassLoader classLoader = PortalHost.class.getClassLoader();
		for (URL url : Collections.list(classLoader.getResources("META-INF/MANIFEST.MF"))) {
			try (InputStream in = url.openStream()) {
				java.util.jar.Attributes attributes = new Manifest(in).getMainAttributes();
				if (!bundleSymbolicName.equals(attributes.getValue("Bundle-SymbolicName"))) {
					continue;
				}
				for (String descriptor : attributes.getValue("Service-Component").split(",")) {
					COMPONENTS.add(component(classLoader.getResource(descriptor.trim())));
				}
			}
		}
		for (Component component : COMPONENTS) {
			if (component.instance instanceof javax.portlet.Portlet) {
				((javax.portlet.Portlet) component.instance).init(portletConfig(component));
			}
		}
	}

	private static Component component(URL descriptor) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor.openStream());
		Component component = new Component();
		NodeList properties = document.getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			String value = property.hasAttribute("value") ? property.getAttribute("value") : property.getTextContent().trim();
			component.properties.put(property.getAttribute("name"), Arrays.asList(value.split("\\s*\n\\s*")));
		}
		component.service = ((Element) document.getElementsByTagName("provide").item(0)).getAttribute("interface");
		String className = ((Element) document.getElementsByTagName("implementation").item(0)).getAttribute("class");
		// The class is made with its no-argument constructor only: no references are bound and no
		// activate method runs, unlike OSGi Declarative Services.
		component.instance = Class.forName(className).newInstance();
		return component;
	}

	private static LiferayPortletConfig portletConfig(Component component) {
		String portletName = component.property("javax.portlet.name");
		return mock(LiferayPortletConfig.class, (inv, name) -> {
			switch (name) {
				case "getPortletName": case "getPortletId": return portletName;
				case "getPortletContext": return PORTLET_CONTEXT;
				case "getInitParameter": return component.property("javax.portlet.init-param." + inv.getArgument(0));
				case "getInitParameterNames": return Collections.emptyEnumeration();
				case "isWARFile": return true;
				default: return Mockito.RETURNS_DEFAULTS.answer(inv);
			}
		});
	}

	public static Browser browser(String loginId) {
		return new Browser(loginId == null ? null : user(CustomerStore.CUSTOMERS.get(loginId)));
	}

	public static Exchange render(Browser browser, String portletName, String... parameters) {
		MockRenderRequest request = new MockRenderRequest();
		MockRenderResponse response = new MockRenderResponse();
		// Render requests go straight to the portlet, without portlet filters, unlike the portal,
		// which also runs render filters.
		return exchange(browser, portletName, request, response, parameters, (portlet, exchange) -> portlet.render(request, response));
	}

	public static Exchange action(Browser browser, String portletName, String actionName, String... parameters) {
		MockActionRequest request = new MockActionRequest() {
			@Override
			public ActionParameters getActionParameters() {
				return parameters(ActionParameters.class, this);
			}
		};
		request.addParameter(ActionRequest.ACTION_NAME, actionName);
		MockActionResponse response = new MockActionResponse();
		return exchange(browser, portletName, request, response, parameters,
			(portlet, exchange) -> new Chain(portletName, portlet, exchange).doFilter(request, response));
	}

	public static Exchange resource(Browser browser, String portletName, String resourceId, String... parameters) {
		MockResourceRequest request = new MockResourceRequest() {
			@Override
			public ResourceParameters getResourceParameters() {
				return parameters(ResourceParameters.class, this);
			}
		};
		request.setResourceID(resourceId);
		MockResourceResponse response = new MockResourceResponse();
		return exchange(browser, portletName, request, response, parameters,
			(portlet, exchange) -> new Chain(portletName, portlet, exchange).doFilter(request, response));
	}

	// The request's parameters as Portlet 3.0 parameters, which the mock requests leave empty
	private static <T> T parameters(Class<T> type, PortletRequest request) {
		return mock(type, (inv, name) -> {
			switch (name) {
				case "getNames": return request.getParameterMap().keySet();
				case "getValue": return request.getParameter(inv.getArgument(0));
				default: return Mockito.RETURNS_DEFAULTS.answer(inv);
			}
		});
	}

	interface Call {
		void run(javax.portlet.Portlet portlet, Exchange exchange) throws Exception;
	}

	private static Exchange exchange(Browser browser, String portletName, MockPortletRequest request, PortletResponse response,
			String[] parameters, Call call) {
		MockHttpServletRequest httpRequest = new MockHttpServletRequest();
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		httpRequest.setParameters(request.getParameterMap());
		httpRequest.setSession(browser.httpSession);
		ThemeDisplay themeDisplay = themeDisplay(browser);
		httpRequest.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		request.setAttribute(PortletServlet.PORTLET_SERVLET_REQUEST, httpRequest);
		request.setSession(browser.portletSession);
		Component component = find(javax.portlet.Portlet.class, portletName, null);
		request.setAttribute(JavaConstants.JAVAX_PORTLET_CONFIG, ((javax.portlet.GenericPortlet) component.instance).getPortletConfig());
		// The portal shows a request's errors once, on the render that follows it
		SessionErrors.clear(request);
		Exchange exchange = new Exchange();
		exchange.request = request;
		exchange.response = response;
		exchange.httpResponse = new MockHttpServletResponse();
		HTTP_RESPONSES.put(response, exchange.httpResponse);
		try {
			call.run((javax.portlet.Portlet) component.instance, exchange);
		} catch (Exception e) {
			exchange.error = e;
		} finally {
			HTTP_RESPONSES.remove(response);
		}
		return exchange;
	}

	private static ThemeDisplay themeDisplay(Browser browser) {
		ThemeDisplay themeDisplay = new ThemeDisplay();
		try {
			themeDisplay.setCompany(mock(Company.class, (inv, name) -> {
				switch (name) {
					case "getCompanyId": return COMPANY_ID;
					case "getAuthType": return CompanyConstants.AUTH_TYPE_EA;
					default: return Mockito.RETURNS_DEFAULTS.answer(inv);
				}
			}));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		themeDisplay.setUser(browser.user == null ? user(null) : browser.user);
		themeDisplay.setSignedIn(browser.user != null);
		themeDisplay.setLocale(Locale.US);
		themeDisplay.setPortalURL("http://localhost:8080");
		themeDisplay.setPathFriendlyURLPublic("/web");
		themeDisplay.setPathFriendlyURLPrivateGroup("/group");
		Group group = mock(Group.class, (inv, name) -> name.equals("getFriendlyURL") ? "/customer" : Mockito.RETURNS_DEFAULTS.answer(inv));
		themeDisplay.setLayout(mock(Layout.class, (inv, name) -> {
			switch (name) {
				case "getPlid": return PLID;
				case "getGroup": return group;
				default: return Mockito.RETURNS_DEFAULTS.answer(inv);
			}
		}));
		themeDisplay.setLayoutTypePortlet(Mockito.mock(com.liferay.portal.kernel.model.LayoutTypePortlet.class));
		return themeDisplay;
	}

	// A portal user of the customer store, or the default (guest) user when customer is null.
	private static User user(CustomerStore.Customer customer) {
		return mock(User.class, (inv, name) -> {
			switch (name) {
				// Guests get user id 0, whereas the portal's default user has an id of its own.
				case "getUserId": case "getPrimaryKey": return customer == null ? 0L : customer.userId;
				case "getCompanyId": return COMPANY_ID;
				case "getScreenName": return customer == null ? null : customer.loginId;
				case "getEmailAddress": return customer == null ? null : customer.email;
				case "isDefaultUser": return customer == null;
				case "getLocale": return Locale.US;
				default: return Mockito.RETURNS_DEFAULTS.answer(inv);
			}
		});
	}

	private static CustomerStore.Customer customer(Object key) {
		for (CustomerStore.Customer customer : CustomerStore.CUSTOMERS.values()) {
			if (key.equals(customer.userId) || key.equals(customer.loginId)) {
				return customer;
			}
		}
		return null;
	}

	private static Object userService(InvocationOnMock inv, String name) throws Throwable {
		if (name.startsWith("authenticateBy")) {
			for (CustomerStore.Customer customer : CustomerStore.CUSTOMERS.values()) {
				Object login = name.endsWith("EmailAddress") ? customer.email : name.endsWith("ScreenName") ? customer.loginId : (Object) customer.userId;
				// Compares the stored plain password and ignores the company id, unlike the
				// portal, which checks the encrypted password within the given company and applies
				// lockout rules.
				if (login.equals(inv.getArgument(1)) && customer.password.equals(inv.getArgument(2))) {
					return Authenticator.SUCCESS;
				}
			}
			return Authenticator.FAILURE;
		}
		if (name.equals("fetchUser") || name.equals("fetchUserByScreenName") || name.equals("getUserByScreenName")) {
			// Matches a user id or screen name in any company, with the last argument as the key,
			// whereas the portal looks users up within the given company.
			CustomerStore.Customer customer = customer(inv.getArgument(inv.getArguments().length - 1));
			if (customer == null && name.startsWith("get")) {
				throw new NoSuchUserException();
			}
			return customer == null ? null : user(customer);
		}
		if (name.equals("updatePassword")) {
			CustomerStore.Customer customer = customer(inv.getArgument(0));
			// Only equality with the current password is checked and the second password argument
			// is ignored; the portal also rejects two passwords that differ and applies the
			// password policy.
			if (customer.password.equals(inv.getArgument(1))) {
				throw new UserPasswordException.MustNotBeEqualToCurrent(customer.userId);
			}
			customer.password = inv.getArgument(1);
			return user(customer);
		}
		return Mockito.RETURNS_DEFAULTS.answer(inv);
	}

	private static final Map<String, Object> SERVICES = new HashMap<>();

	private static Object service(String name) {
		return SERVICES.computeIfAbsent(name, key -> {
			if (key.equals(UserLocalService.class.getName())) {
				return mock(UserLocalService.class, PortalHost::userService);
			}
			if (key.equals(PasswordPolicyLocalService.class.getName())) {
				PasswordPolicy policy = mock(PasswordPolicy.class, (inv, method) -> {
					switch (method) {
						case "getMinLength": return MIN_PASSWORD_LENGTH;
						case "isCheckSyntax": case "isAllowDictionaryWords": return true;
						default: return Mockito.RETURNS_DEFAULTS.answer(inv);
					}
				});
				return mock(PasswordPolicyLocalService.class, (inv, method) -> method.equals("getDefaultPasswordPolicy") ? policy : Mockito.RETURNS_DEFAULTS.answer(inv));
			}
			if (key.equals(PortletLocalService.class.getName())) {
				PortletLocalService portletLocalService = Mockito.mock(PortletLocalService.class, Mockito.RETURNS_DEEP_STUBS);
				Mockito.when(portletLocalService.getPortletApp(Mockito.any()).isWARFile()).thenReturn(true);
				return portletLocalService;
			}
			try {
				return Mockito.mock(Class.forName(key));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		});
	}

	private static String portletId(PortletRequest request) {
		return ((LiferayPortletConfig) request.getAttribute(JavaConstants.JAVAX_PORTLET_CONFIG)).getPortletId();
	}

	private static Object portal(InvocationOnMock inv, String name) throws Throwable {
		Object argument = inv.getArguments().length == 0 ? null : inv.getArgument(0);
		switch (name) {
			case "getPortletId":
				return portletId((PortletRequest) argument);
			case "getHttpServletRequest":
				return ((PortletRequest) argument).getAttribute(PortletServlet.PORTLET_SERVLET_REQUEST);
			case "getOriginalServletRequest": case "escapeRedirect":
				// Both come back unchanged, unlike the portal, which unwraps to the original
				// servlet request and checks a redirect against its redirect security settings.
				return argument;
			case "getHttpServletResponse":
				return HTTP_RESPONSES.get(argument);
			case "getLiferayPortletRequest":
				String portletId = portletId((PortletRequest) argument);
				return mock(LiferayPortletRequest.class, (call, method) -> method.equals("getPlid") ? (Object) PLID : portletId);
			default:
				return Mockito.RETURNS_DEFAULTS.answer(inv);
		}
	}

	// The portal's service tracker maps: the MVC commands of a portlet by mvc.command.name, and the
	// captcha engine.
	private static Object serviceTrackerMap(InvocationOnMock inv) {
		Class<?> type = inv.getArgument(0);
		Matcher matcher = Pattern.compile("javax.portlet.name=([^)]+)").matcher(inv.getArgument(1).toString());
		String portletName = matcher.find() ? matcher.group(1) : null;
		return mock(ServiceTrackerMap.class, (call, name) -> {
			switch (name) {
				case "getService":
					Component component = find(type, portletName, call.getArgument(0));
					return component == null ? null : component.instance;
				case "containsKey":
					return find(type, portletName, call.getArgument(0)) != null;
				case "keySet":
					Set<String> keys = new TreeSet<>();
					for (Component each : COMPONENTS) {
						if (find(type, portletName, each.property("mvc.command.name")) == each) {
							keys.add(each.property("mvc.command.name"));
						}
					}
					return keys;
				default:
					return Mockito.RETURNS_DEFAULTS.answer(call);
			}
		});
	}

	/**
	 * The first match in deployment order wins, whereas the portal's service tracker maps prefer
	 * the highest service.ranking.
	 */
	private static Component find(Class<?> type, String portletName, Object key) {
		for (Component component : COMPONENTS) {
			String commandName = component.property("mvc.command.name");
			if (component.service.equals(type.getName()) && (portletName == null || component.servesPortlet(portletName))
					&& (key == null || commandName == null || commandName.equals(key))) {
				return component;
			}
		}
		return null;
	}

	interface NamedAnswer {
		Object answer(InvocationOnMock inv, String name) throws Throwable;
	}

	static <T> T mock(Class<T> type, NamedAnswer answer) {
		return Mockito.mock(type, (Answer<Object>) inv -> answer.answer(inv, inv.getMethod().getName()));
	}

	/**
	 * The portal's filter chain: the portlet's filters in deployment order, then the portlet.
	 */
	static class Chain implements FilterChain {
		private final Iterator<Component> filters;
		private final javax.portlet.Portlet portlet;
		private final Exchange exchange;

		Chain(String portletName, javax.portlet.Portlet portlet, Exchange exchange) {
			List<Component> list = new ArrayList<>();
			// Filters run in deployment order, whereas the portal orders a portlet's filters by
			// service.ranking.
			for (Component component : COMPONENTS) {
				if (component.service.equals(javax.portlet.filter.PortletFilter.class.getName()) && component.servesPortlet(portletName)) {
					list.add(component);
				}
			}
			this.filters = list.iterator();
			this.portlet = portlet;
			this.exchange = exchange;
		}

		private Object next(Class<?> type) {
			while (filters.hasNext()) {
				Object filter = filters.next().instance;
				if (type.isInstance(filter)) {
					return filter;
				}
			}
			return null;
		}

		@Override
		public void doFilter(ActionRequest request, ActionResponse response) throws java.io.IOException, PortletException {
			ActionFilter filter = (ActionFilter) next(ActionFilter.class);
			if (filter == null) {
				exchange.handed = request;
				portlet.processAction(request, response);
			} else {
				filter.doFilter(request, response, this);
			}
		}

		@Override
		public void doFilter(ResourceRequest request, ResourceResponse response) throws java.io.IOException, PortletException {
			ResourceFilter filter = (ResourceFilter) next(ResourceFilter.class);
			if (filter == null) {
				exchange.handed = request;
				((javax.portlet.ResourceServingPortlet) portlet).serveResource(request, response);
			} else {
				filter.doFilter(request, response, this);
			}
		}

		@Override
		public void doFilter(EventRequest request, EventResponse response) {
			// Event requests are not supported here, unlike the portal, which passes them through
			// event filters.
			throw new UnsupportedOperationException();
		}

		@Override
		public void doFilter(RenderRequest request, RenderResponse response) {
			// Render filters are never chained here; render calls the portlet directly.
			throw new UnsupportedOperationException();
		}
	}
}

/*
 * Servlet filter that makes a web application authenticate through an external single sign-on
 * server. init stores the ServletContext and calls config(), which loads a properties file into
 * the fields and copies several of them into context attributes. For each request, doFilter either
 * passes it through, answers a gateway logout or online probe, exchanges a tssotoken for user
 * attributes, handles a logout, lets a logged-in request continue, or redirects to the SSO login
 * page. A context-wide Hashtable under "tokenMapping" maps tokens to HttpSessions and is shared by
 * doFilter and destroy. Login and logout callbacks are invoked by reflection on the class named by
 * loginAction.
 */
package com.dravotia.sso.client.webSSO.client;

import com.dravotia.sso.client.user.security.ResourceManager;
import com.dravotia.sso.client.webSSO.CurrentUser;
import com.dravotia.sso.client.webSSO.config.ClientConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title:sso接入客户端过滤器
 * </p>
 */
@SuppressWarnings({"rawtypes","unchecked", "unused"})
public class SslClientFilter implements Filter {
	private static Logger logger = Logger.getLogger(SslClientFilter.class);
	/**
	 * 程序首页url
	 */
	public static final String APP_HOME_PAGE_URL = "APP_HOME_PAGE_URL";
	// sso服务地址
	private String ssoServer = "";

	// sso服务的同步主机地址
	private String synSsoServer = "";
	// 是否使用采用synSsoServer，默认为false
	private boolean useSynUrl = false;

	// 登录Action
	private String loginAction = "";

	// 本地登出url地址
	private String localLogoutUrl = "msp/sso/logout.jsp";
	// Path appended to the SSO server address when an unauthenticated request is redirected;
	// doFilter resets it to the default if it is null, empty or the text "null".
	private String localLoginUrl = "msp/sso/login.jsp";

	// 系统编码
	private String systemId = "";
	// 安全相关配置
	private String str517systemName = "";
	// The three 517 values are filled only when 517configFileName names an existing file, and are
	// sent with the token request only when str517systemName is non-empty.
	private String str517org = "";
	private String str517sys = "";
	// When non-empty, replaces scheme, host and port of the target URL sent to the login page;
	// config() resets it to "" on every reload.
	private String gateWay = "";
	// 程序上下文
	private ServletContext application;

	// Patterns from the comma-separated filterUrl property; a match forces authentication even if
	// a noFilterMap pattern also matches.
	private List filterMap = new ArrayList();
	// Patterns from noFilterUrl; consulted only when no filterMap pattern matched, and a match
	// lets the request through unauthenticated.
	private List noFilterMap = new ArrayList();

	// When false, doFilter passes every request straight down the chain and destroy does nothing.
	private boolean ssoEnabled = true;

	// 请求编码，由web.xml配置
	public static String encoding = null;

	// sso客户端配置文件地址
	protected String ssoClientConfigFilePath = "ssoClient.properties";

	// 获取token的url
	protected String ssoServerTokenUrl = "msp/sso/getToken.jsp";
	// 注销单个程序的url
	private String ssoServerLogoutUrl = "msp/sso/logout.jsp";
	
	// 检查最新系统地址url地址
	protected String checkLatestUrl = "msp/sso/checkLatestUrl.jsp";
	
	// Checked with String.contains against the whole text, so any server key that is a substring
	// of it is copied into the session, e.g. "card" is accepted because "idcard" contains it.
	protected String headerNames = "idcard,tssotoken,austyle,username,dnname,certinfo,name,rights";// 用户信息包含的属性
	/**
	 * 退出后是否判断最新系统地址
	 */
	private boolean checkLatestSys = false;

	// Static and overwritten by every config() call that finds mspServerEncoding, so it is shared
	// by all filter instances.
	public static String mspServerEncoding = "UTF-8";

	// Branch order matters: reconfiguration and the per-request synchronous-host flag come first,
	// then pass-through checks, gateway probes, explicit logout, token exchange, the logged-in
	// path, and finally the login redirect.
	public void doFilter(ServletRequest req, ServletResponse res,FilterChain filterChain) throws IOException, ServletException {

		// 设置request的编码
		if (encoding != null && !encoding.equals("")) {
			// Must run before any getParameter call, because the request encoding only affects
			// parameters not yet parsed.
			req.setCharacterEncoding(encoding);
		}

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		// 重新读取配置文件参数
		if (request.getParameter("ssoReconfig") != null && request.getParameter("ssoReconfig").toLowerCase().equals("true")) {
			// Any request carrying ssoReconfig=true reloads the properties file, rebuilding both
			// URL pattern lists.
			config();
		}
		// 是否使用用同步主机地址,每个请求各自判断
		boolean useSynUrl;
		// This local shadows the field; the context attribute is overwritten on every request, so
		// it reflects whichever request ran last.
		if (request.getParameter("useSynUrl") != null && request.getParameter("useSynUrl").toLowerCase().equals("true")) {
			useSynUrl = true;
			application.setAttribute("useSynUrl", String.valueOf(useSynUrl));
		} else {
			useSynUrl = false;
			application.setAttribute("useSynUrl", String.valueOf(useSynUrl));
		}
		if (!ssoEnabled) {
			// SSO不可用时直接返回
			filterChain.doFilter(req, res);
			return;
		}
		// 当前请求的url,如/gmspClient/test.jsp
		String uri = request.getRequestURI();
		// 如http://127.0.0.1:8288/gmspClient/test.jsp
		String url = request.getRequestURL().toString();

		// Stays false when filterMap is empty, leaving the decision to noFilterMap.
		boolean isFilter = false;
		// filterMap若有配置则只有符合规则的url才进行验证,如/*的话表示全部url都进行验证
		if (filterMap.size() > 0) {
			for (int i = 0; i < filterMap.size(); i++) {
				// 匹配规则可参考javax.servlet.serveltMapping 规范
				isFilter = matchFiltersURL(filterMap.get(i).toString(), uri);
				if (isFilter) {
					logger.info(">>>>>filterMap>>>> uri=" + uri + ",isFilter=" + isFilter);
					break;
				}
			}
		}
		// Computed once and reused as the rurl return address in every server command and redirect
		// below.
		String appHomePageUrl = getApplicationHomePageUrl(request);
		String encodedAppHomePageUrl = URLEncoder.encode(appHomePageUrl);
		if (!isFilter) {
			// 不在filterUrl中且匹配noFilterUrl的url不验证
			if (noFilterMap.size() > 0) {
				boolean isNotFilter = false;
				for (int i = 0; i < noFilterMap.size(); i++) {
					isNotFilter = matchFiltersURL(noFilterMap.get(i).toString(), uri);
					if (isNotFilter) {
						logger.info(">>>>>noFilterMap>>>> uri=" + uri+ ",isNotFilter=" + isNotFilter);
						// 如果请求的url是不需要过滤的则直接放行
						filterChain.doFilter(req, res);
						return;
					}
				}
			}
		}
		// 判断是否网关通过url来访问
		if (request.getHeader("logoutFromGW") != null) {
			// The header value is a token; its mapped session gets the logout callback with a null
			// user and loses all attributes, then the token is removed. The reply is always status
			// 200 with body "true", even for an unknown token.
			logger.info("logoutFromGW...");
			// token方式，网关要求退出登录方法
			if (application.getAttribute("tokenMapping") != null) {
				Hashtable tokenMap = (Hashtable) application.getAttribute("tokenMapping");
				if (tokenMap.containsKey(request.getHeader("logoutFromGW"))) {
					HttpSession ts = (HttpSession) tokenMap.get(request.getHeader("logoutFromGW"));
					if (ts != null && ts.getAttribute("username") != null) {
						// 执行注销到应用服务器
						doCallBackMethod(null, request, response, ts, "logout");
						// 清除SSO登录信息
						if (request.getSession() != null) {
							try {
								Enumeration enu = ts.getAttributeNames();
								while (enu.hasMoreElements()) {
									String attributeName = (String) enu.nextElement();
									ts.removeAttribute(attributeName);
								}
							} catch (Exception e) {
							}
						}
					}
					tokenMap.remove(request.getHeader("logoutFromGW"));
					application.setAttribute("tokenMapping", tokenMap);
				}
			}
			response.setStatus(200);
			String retString = "true";
			response.setContentLength(retString.getBytes().length);
			ServletOutputStream sout = response.getOutputStream();
			sout.write(retString.getBytes());
			sout.flush();
			sout.close();
			return;
		}
		// 是否在线
		if (request.getHeader("isOnlineFromGW") != null && request.getParameter("isOnlineTokken") != null) {
			// Answers which of the comma-separated tokens still map to a session with a non-empty
			// username. Example: "a,,b" with only b logged in returns "b,"; empty entries are
			// skipped and the body is empty if none match.
			StringBuffer retString = new StringBuffer();
			Hashtable tokenMap;
			if (application.getAttribute("tokenMapping") != null) {
				tokenMap = (Hashtable) application.getAttribute("tokenMapping");
			} else {
				tokenMap = new Hashtable();
			}
			String isOnlineTokken = request.getParameter("isOnlineTokken");
			String[] tokkens = isOnlineTokken.split(",");
			for (int i = 0; i < tokkens.length; i++) {
				if (tokkens[i].equals(""))
					continue;
				if (tokenMap.containsKey(tokkens[i])) {
					HttpSession ts = (HttpSession) tokenMap.get(tokkens[i]);
					if (ts != null && ts.getAttribute("username") != null && !ts.getAttribute("username").equals("")) {
						retString.append(tokkens[i] + ",");
					}
				}
			}
			response.setStatus(200);
			response.setContentLength(retString.toString().getBytes().length);
			ServletOutputStream sout = response.getOutputStream();
			sout.write(retString.toString().getBytes());
			sout.flush();
			sout.close();
			return;
		}
		// 截取并添加request头信息
		ClientModifyRequest mRequest = new ClientModifyRequest(request);

		
		// 退出用户登录
		// 通过传递ssoClientLogout=true参数值来判断是否是用户点击注销按钮了
		String tssotoken = request.getParameter("tssotoken");
		// Explicit logout: the token comes from the parameter, else from the wrapped request's
		// header; the session is cleared and the token unmapped before the SSO server is told, the
		// logout callback runs, and the browser goes to the context root.
		if ("true".equals(request.getParameter("ssoClientLogout"))) {
			if (tssotoken == null) {
				tssotoken = mRequest.getHeader("tssotoken");
			}
			// 清除SSO登录信息
			try {
				Enumeration<String> enu = request.getSession().getAttributeNames();
				while (enu.hasMoreElements()) {
					String attributeName = enu.nextElement();
					request.getSession().removeAttribute(attributeName);
				}

			} catch (Exception e) {
			}
			if (tssotoken != null && application.getAttribute("tokenMapping") != null) {
				((Hashtable) application.getAttribute("tokenMapping")).remove(tssotoken);
			}
			// 通知SSO服务器进行SSO退出了。
			// 同步主机
			String commandUrl = synSsoServer;
			if (!commandUrl.endsWith("/")) {
				commandUrl = commandUrl + "/";
			}
			// 加rurl参数及系统id参数
			commandUrl += "?ssoClientLogout=true&rurl=" + encodedAppHomePageUrl + "&tssotoken=" + tssotoken;
			// systemId is appended only when the URL text does not already contain "systemId"
			// anywhere.
			if (!commandUrl.contains("systemId")) {
				commandUrl += "&systemId=" + this.systemId;
			}
			logger.info(commandUrl);

			ClientHttpCommand.sendCommand(commandUrl);
			doCallBackMethod(null, request, response, request.getSession(),"logout");
			response.sendRedirect(request.getContextPath() + "/");
			return;
		}
		// 请求是不是通过token方式过来的
		else if (request.getParameter("tssotoken") != null && (mRequest.getHeader("tssotoken") == null || (mRequest.getHeader("tssotoken").equals(request.getParameter("tssotoken"))) == false)) {
			// 同步主机
			String commandUrl = synSsoServer;
			if (!commandUrl.endsWith("/")) {
				commandUrl = commandUrl + "/";
			}
			// Falls back to the header token when no parameter was sent.
			if (tssotoken == null && mRequest.getHeader("tssotoken") != null) {
				tssotoken = mRequest.getHeader("tssotoken");
			}
			commandUrl = commandUrl + ssoServerTokenUrl + "?tssotoken=" + tssotoken + "&sId=" + request.getSession().getId() + "&systemId=" + this.systemId;
			if (str517systemName != null && !"".equals(str517systemName)) {
				commandUrl += "&517systemName=" + URLEncoder.encode(str517systemName) + "&517sys=" + URLEncoder.encode(str517sys) + "&517org=" + URLEncoder.encode(str517org);
			}

			commandUrl += "&rurl=" + encodedAppHomePageUrl;

			logger.info("Get auth info, url: " + commandUrl);

			// An "errorJump" key redirects at once to the returned jumpUrl; otherwise only keys
			// accepted by headerNames are stored in the session as strings, and username is also
			// stored under ClientConstants.SSO_USERID.
			Map authInfo = ClientHttpCommand.sendCommand(commandUrl);// 根据token获取用户信息
			if (authInfo != null && authInfo.isEmpty() == false) {
				Iterator iterator = authInfo.keySet().iterator();
				while (iterator.hasNext()) {
					String name = iterator.next().toString();
					if ("errorJump".equals(name)) {
						// 跳转到提示页面
						String jumpUrl = (String) authInfo.get("jumpUrl");
						response.sendRedirect(jumpUrl);
						return;
					}
					if (headerNames.contains(name) == false) {
						continue;
					}
					request.getSession().setAttribute(name, authInfo.get(name).toString());
					if (name.equals("username")) {
						request.getSession().setAttribute(ClientConstants.SSO_USERID, authInfo.get(name).toString());
					}
				}
				// 将表明用户身份信息的数据添加到request域中
				if (authInfo.containsKey("austyle") && authInfo.containsKey("username")) {
					// Login counts only when both austyle and username came back; the wrapper is
					// rebuilt after the session attributes are written, and its username header
					// feeds CurrentUser.
					request.getSession().setAttribute(APP_HOME_PAGE_URL,appHomePageUrl);
					// 设置用户信息并传递到local webapp
					mRequest = new ClientModifyRequest(request);
					CurrentUser.setValues(mRequest.getHeader("username"),mRequest.getRemoteAddr(), mRequest.getSession().getId());
					
					logger.info("doCallBackMethod:loginSucc: begin.....");
					// 验证成功调用其他判断到新system或者其他操作!!
					doCallBackMethod(authInfo.get("username").toString(),mRequest, response, request.getSession(), "loginSucc");
					logger.info("doCallBackMethod:loginSucc: end");
					// 修改会话状态=登录成功
					request.getSession().setAttribute("ssoStatus", "logined");
					// 将token保存到map中,同时登录的用户共用一个map
					synchronized (application) {
						// The map is shared by all sessions, so lookup-or-create and put happen
						// under the context lock; otherwise two concurrent logins could each
						// create a new map and one token would be lost.
						Hashtable tokenMap = null;
						if (application.getAttribute("tokenMapping") != null) {
							tokenMap = (Hashtable) application.getAttribute("tokenMapping");
						} else {
							tokenMap = new Hashtable();
						}
						tokenMap.put(tssotoken, request.getSession());
						application.setAttribute("tokenMapping", tokenMap);
					}
				}
			} else {
				// Nothing is stored, so the request usually falls through to the login redirect
				// unless a tssotoken header is already present.
				logger.warn("authInfo is null");
			}
		}
		// Logged-in path: a tssotoken header exists and the session is not marked "logout"; after
		// a failed logout the mark sends later requests to the login redirect instead.
		if (mRequest.getHeader("tssotoken") != null && (request.getSession() == null || "logout".equals(request.getSession().getAttribute("ssoStatus")) == false)) {
			// 设置用户信息并传递到local webapp
			CurrentUser.setValues(mRequest.getHeader("username"),mRequest.getRemoteAddr(), mRequest.getSession().getId());
			String token = mRequest.getHeader("tssotoken");
			// 用户退出登录，只判断本地注销url是否相同
			if (isSameUrl(mRequest, localLogoutUrl)) {
				// 清除SSO登录信息
				try {
					// The session is cleared and the token unmapped before the server is
					// contacted, so they stay cleared even when the server call fails.
					Enumeration enu = request.getSession().getAttributeNames();
					while (enu.hasMoreElements()) {
						String attributeName = (String) enu.nextElement();
						request.getSession().removeAttribute(attributeName);
						logger.info("rm attributeName:" + attributeName);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				// 会话已清除,token不再映射到它
				if (application.getAttribute("tokenMapping") != null) {
					((Hashtable) application.getAttribute("tokenMapping")).remove(token);
				}
				// 同步主机
				String commandUrl = synSsoServer;
				if (!commandUrl.endsWith("/")) {
					commandUrl = commandUrl + "/";
				}
				// 当用户退出此系统的时候，只注销此系统
				commandUrl = commandUrl + ssoServerLogoutUrl + "?tssotoken=" + token + "&rurl=" + encodedAppHomePageUrl;
				if (!commandUrl.contains("systemId")) {
					commandUrl += "&systemId=" + this.systemId;
				}
				logger.info(commandUrl);

				Map map = ClientHttpCommand.sendCommand(commandUrl);

				// Only a returned responseCode of exactly "200" counts as success; a missing map
				// or key keeps "0".
				String responseCode = "0";// 找不到tssotoken或无法连接登录服务器时，一律认为注销失败
				if (map != null && map.containsKey("responseCode")) {
					responseCode = map.get("responseCode").toString();
				}
				// On success the logout callback runs, the session is cleared again, and the
				// browser goes to the application home page.
				if (responseCode.equals("200")) {
					// 退出登录成功
					logger.info("成功通知登录网关进行退出");
					doCallBackMethod(null, request, response, request.getSession(), "logout");
					// 清除SSO登录信息
					if (request.getSession() != null) {
						try {
							Enumeration enu = request.getSession().getAttributeNames();
							while (enu.hasMoreElements()) {
								String attributeName = (String) enu.nextElement();
								request.getSession().removeAttribute(attributeName);
							}
						} catch (Exception e) {
						}
					}
					logger.info("Redirect to app home page:" + appHomePageUrl);
					response.sendRedirect(appHomePageUrl);
					return;
				} else {
					logger.info("logout to ssoServer failed:" + responseCode);
					// 用户退出登录不成功
					logger.info("通知登录网关进行退出:失败,response status:" + responseCode);
					// On failure this request still continues down the chain below, but the mark
					// diverts later requests to the login page.
					request.getSession().setAttribute("ssoStatus", "logout");
				}
			}
			// 检查最新系统地址
			if (checkLatestSys && CurrentUser.isLatestUrl(url)) {
			    CheckLatestUrlThread checkLatestUrlThread = new CheckLatestUrlThread(synSsoServer + (synSsoServer.endsWith("/") ? "" : "/") + checkLatestUrl);
			    checkLatestUrlThread.run();
			}

			// The wrapped request is passed on so downstream code sees the SSO user attributes.
			filterChain.doFilter(mRequest, res);
			return;
		}
		// 未登录到系统时，跳转到sso web系统地址

		String redirectUrl = ssoServer;
		// The per-request flag chooses the synchronous host over the main SSO address for the
		// login page.
		if (useSynUrl) {
			redirectUrl = synSsoServer;
		}
		if (!redirectUrl.startsWith("http://") && !redirectUrl.startsWith("https://")) {
			redirectUrl = "http://" + redirectUrl;
		}
		if (!redirectUrl.endsWith("/")) {
			redirectUrl = redirectUrl + "/";
		}

		if ((localLoginUrl == null) || ("".equals(localLoginUrl)) || "null".equals(localLoginUrl)) {
			localLoginUrl = "msp/sso/login.jsp";
		}
		redirectUrl = redirectUrl + localLoginUrl;
		String targetUrl = request.getRequestURL().toString();
		// 配置了网关地址时，使用网关地址拼接请求uri
		if (!gateWay.equals("")) {
			targetUrl = gateWay + request.getRequestURI();
		}
		if (request.getQueryString() != null) {
			// Query parameters containing tssotoken are dropped; e.g. "a=1&tssotoken=x" becomes
			// "a=1", and an empty result adds no "?".
			String append = removeUrlToken(request.getQueryString());
			if (append != null && append.length() > 0) {
				targetUrl = targetUrl + "?" + append;
			}
		}
		targetUrl = URLEncoder.encode(targetUrl);
		redirectUrl = redirectUrl + "?targetUrl=" + targetUrl + "&rurl=" + encodedAppHomePageUrl;

		logger.info("Not authorized, redirect to SSO server: " + redirectUrl);

		response.sendRedirect(redirectUrl);

	}

	private String getApplicationHomePageUrl(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		sb.append(request.getScheme()).append("://").append(request.getLocalAddr());
		sb.append((request.getServerPort() == 80)?"":(":" + request.getServerPort()));
		sb.append(request.getContextPath()).append("/");
		return sb.toString();
	}

	/**
	 * Filter 初始化
	 * 
	 * @param filterConfig
	 */
	public void init(FilterConfig filterConfig) {
		// 读取配置文件属性
		application = filterConfig.getServletContext();
		// Static, so the last initialised filter instance sets the encoding for all of them.
		encoding = filterConfig.getInitParameter("encoding");
		logger.info("web.xml config encoding = " + encoding);
		System.out.println("web.xml config encoding = " + encoding);
		// 获取客户端配置信息路径
		ssoClientConfigFilePath = filterConfig.getInitParameter("ssoClientConfigFilePath");
		
		// Must run after application is assigned, because config() resolves the file through the
		// context's real path.
		this.config();
	}

	// Fields change only for keys present in the file, so removing a key keeps the earlier value,
	// except gateWay and the two pattern lists, which are reset. Any exception is logged and
	// leaves the fields as far as they were updated.
	public void config() {
		FileInputStream in = null;
		try {
			logger.info("--开始读取单点登录配置文件：ssoClient.properties --");

			String realFileName = application.getRealPath("/");
			logger.info("realFileName = " + realFileName);
			if (!realFileName.endsWith(File.separator)) {
				realFileName += File.separator;
			}
			// 判断配置文件路径是否为空：null和""都认为是空值
			if (ssoClientConfigFilePath == null || ssoClientConfigFilePath.length() < 1) {
				ssoClientConfigFilePath = "ssoClient.properties";
			}

			// Example: real path "/opt/tomcat/webapps/app/" gives
			// "/opt/tomcat/webapps/app/WEB-INF/classes/ssoClient.properties", with backslashes
			// turned into slashes.
			realFileName += "WEB-INF/classes/" + ssoClientConfigFilePath;
			realFileName = realFileName.replace("\\", "/");
			logger.info("单点登录配置文件路径:" + realFileName);

			Properties properties = new Properties();
			in = new FileInputStream(new File(realFileName));
			properties.load(in);

			// The lists are rebuilt only after the file loaded, so a missing file keeps the
			// previous patterns.
			filterMap = new ArrayList();
			noFilterMap = new ArrayList();

			// 获取ssoServer的地址
			if (properties.containsKey("ssoServer")) {
				ssoServer = properties.getProperty("ssoServer");
			}
			// 获取ssoServerTokenUrl的配置参数信息
			if (properties.containsKey("ssoServerTokenUrl")) {
				ssoServerTokenUrl = properties.getProperty("ssoServerTokenUrl");
			}

			// 从配置文件中获取集成服务(mspServer)的请求编码
			if (properties.containsKey("mspServerEncoding")) {
				mspServerEncoding = properties.getProperty("mspServerEncoding");
			}

			System.out.println("web.xml config mspServerEncoding = " + mspServerEncoding);

			// 同步主机地址
			if (properties.containsKey("synSsoServer")) {
				synSsoServer = properties.getProperty("synSsoServer");
			}
			// With no synchronous host configured, every server command goes to ssoServer.
			if (synSsoServer.equals("")) {
				synSsoServer = ssoServer;
			}

			// 省地网关地址,并不是每个子系统都需要,如无省地网关,可以为空
			gateWay = "";
			if (properties.containsKey("gateWay")) {
				gateWay = properties.getProperty("gateWay");
			}

			// 登录类action
			if (properties.containsKey("loginAction")) {
				loginAction = properties.getProperty("loginAction");
			}

			// 登出子系统地址
			if (properties.containsKey("localLogoutUrl")) {
				localLogoutUrl = properties.getProperty("localLogoutUrl");
			}
			// 登录子系统地址
			if (properties.containsKey("localLoginUrl")) {
				localLoginUrl = properties.getProperty("localLoginUrl");
			}

			// 系统编码
			if (properties.containsKey("systemId")) {
				systemId = properties.getProperty("systemId").toString();
			}

			// 指定要获取的属性信息
			if (properties.containsKey("headerNames")) {
				headerNames = properties.getProperty("headerNames");
			}

			if (properties.containsKey("517configFileName")) {
				String path = properties.getProperty("517configFileName").toString();
				if (path != null && new File(path).exists()) {
					str517org = ResourceManager.parseAuthenticate(path, "org");
					str517sys = ResourceManager.parseAuthenticate(path, "sys");
					str517systemName = ResourceManager.parseAuthenticate(path, "systemName");
				}
				logger.info("517configFileName:" + path + " org:"+ str517org + "  sys:" + str517sys + "  systemName:"+ str517systemName);
			}

			
			if (properties.containsKey("checkLatestSys")) {
				checkLatestSys = Boolean.valueOf(properties.getProperty("checkLatestSys").toString()).booleanValue();
			}

			// 不需要单点登录的url,即公共url
			if (properties.containsKey("noFilterUrl")) {
				String tmpUrlMap = properties.getProperty("noFilterUrl").toString();
				// 保存到上下文中application scope
				application.setAttribute("noFilterUrl", tmpUrlMap);
				// Entries are not trimmed, so spaces around commas become part of the pattern.
				String[] tmpUrlMaps = tmpUrlMap.split(",");
				for (int i = 0; i < tmpUrlMaps.length; i++) {
					noFilterMap.add(tmpUrlMaps[i]);
				}
			}
			// 需要单点登录的url
			if (properties.containsKey("filterUrl")) {
				String tmpUrlMap = properties.getProperty("filterUrl").toString();
				// 保存到上下文中application scope
				application.setAttribute("filterUrl", tmpUrlMap);
				String[] tmpUrlMaps = tmpUrlMap.split(",");
				for (int i = 0; i < tmpUrlMaps.length; i++) {
					filterMap.add(tmpUrlMaps[i]);
				}
			}
			// 退出当前登录系统的通知地址
			if (properties.containsKey("ssoServerLogoutUrl")) {
				String url = properties.getProperty("ssoServerLogoutUrl");
				// An empty value keeps the existing logout path.
				if (!"".equals(url)) {
					ssoServerLogoutUrl = url;
				}
			}

			// 是否支持单点登录
			if (properties.containsKey("ssoEnabled")) {
				ssoEnabled = Boolean.valueOf(properties.getProperty("ssoEnabled").toString()).booleanValue();
				// Mirrored into ClientConstants so other classes can read the switch.
				ClientConstants.SSO_ENABLED = ssoEnabled;
			}

			logger.info(">>>filterMap=" + (filterMap == null ? "null" : filterMap.toString()));
			logger.info(">>>noFilterMap=" + (noFilterMap == null ? "null" : noFilterMap.toString()));

			// 将配置信息全部放置到Application上下文中
			application.setAttribute("ssoEnabled", String.valueOf(ssoEnabled));
			application.setAttribute("ssoServer", ssoServer);
			application.setAttribute("synSsoServer", synSsoServer);
			application.setAttribute("systemId", systemId);
			application.setAttribute("useSynUrl", String.valueOf(useSynUrl));

			application.setAttribute("localLogoutUrl", localLogoutUrl);
			application.setAttribute("localLoginUrl", localLoginUrl);

			logger.info("--完成读取单点登录配置文件 --");
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	// On shutdown, each mapped token is reported to the SSO server with isTimeOut=true, using
	// localLogoutUrl as the path; errors are logged only.
	public void destroy() {
		try {
			if (ssoEnabled == false) {
				return;
			}
			// 清空app session中token列表
			if (application.getAttribute("tokenMapping") == null) {
				return;
			}

			Hashtable tokenMap = (Hashtable) application.getAttribute("tokenMapping");
			Iterator it = tokenMap.keySet().iterator();
			String commandUrl = synSsoServer;
			if (commandUrl.endsWith("/") == false) {
				commandUrl = commandUrl + "/";
			}
			while (it.hasNext()) {
				// 通知退出到登录服务器
				String token = it.next().toString();
				String logoutUrl = commandUrl + localLogoutUrl + "?tssotoken=" + token+"&isTimeOut=true&systemId="+this.systemId;
				ClientHttpCommand.sendCommand(logoutUrl);

			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * 执行call back 客户端方法,方法名定义在实现类中
	 * 
	 * @param request
	 * @param response
	 * @param session
	 * @param methodName
	 */
	public void doCallBackMethod(String UserId, HttpServletRequest request,HttpServletResponse response, HttpSession session, String methodName) {
		// A new instance of the loginAction class is made per call with its no-arg constructor. A
		// null UserId selects the (request, response, session) overload, otherwise (String,
		// request, response, session). Every failure, including an empty loginAction, is only
		// logged, so the filter continues.
		try {
			Class cls = Class.forName(loginAction);
			Object obj = cls.newInstance();
			Class[] parameterTypes = null;
			Object[] args = null;
			if (UserId == null) {
				parameterTypes = new Class[] { HttpServletRequest.class,HttpServletResponse.class, HttpSession.class };
				args = new Object[] { request, response, session };
			} else {
				parameterTypes = new Class[] { String.class,HttpServletRequest.class, HttpServletResponse.class,HttpSession.class };
				args = new Object[] { UserId, request, response, session };

			}
			Method method = cls.getMethod(methodName, parameterTypes);
			method.invoke(obj, args);
		} catch (SecurityException e) {
			logger.error(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			logger.error(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (InstantiationException e) {
			logger.error(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			logger.error(e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			logger.error(e.getMessage(), e);
		} catch (InvocationTargetException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 判断当前请求的url和指定的url是否相同
	 * 
	 * @param request
	 *            -HttpServletRequest
	 * @param url
	 *            -目的URL
	 * @return boolean - 如果当前请求的url包含指定的url则返回true,否则返回false
	 */

	private boolean isSameUrl(HttpServletRequest request, String url) {
		// Example: context "/app" and url "msp/sso/logout.jsp" give "/app/msp/sso/logout.jsp"; the
		// request matches if its URI contains that path and the query part passes paramsInReq.
		// With an empty context path the url is left unchanged.
		boolean ret = false;
		String contextPath = request.getContextPath();
		String requestURI = request.getRequestURI();
		if (url != null) {
			if (url.indexOf(contextPath) != 0) {
				String sep = "/";
				if (url.startsWith("/")) {
					sep = "";
				}
				url = contextPath + sep + url;
			}
		}
		String basePath = null;
		String params = null;
		if (url != null) {
			int pos = url.indexOf("?");
			if (pos >= 0) {
				basePath = url.substring(0, pos);
				if (pos < url.length() - 1) {
					params = url.substring(pos + 1);
				}
			} else {
				basePath = url;
			}
		}
		if (basePath != null && requestURI.indexOf(basePath) != -1) {
			ret = paramsInReq(request, params);
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * 判断请求中是否包含指定的参数
	 * 
	 * @param request
	 * @param params
	 * @return
	 */
	private boolean paramsInReq(HttpServletRequest request, String params) {
		// "a=b" requires parameter a to equal b ignoring case; a bare "a" requires a non-blank
		// value other than "null". A null params string matches.
		boolean ret = true;
		String[] paramArray = null;
		String paramName = null;
		String paramValue = null;
		if (params != null) {
			paramArray = params.split("&");
		}
		if (paramArray != null) {
			for (int i = 0; i < paramArray.length; i++) {
				String[] oneParam = paramArray[i].split("=");
				if (oneParam != null && oneParam.length == 2) {
					paramValue = request.getParameter(oneParam[0]);
					if (oneParam[1] != null && (oneParam[1].equalsIgnoreCase(paramValue) == false)) {
						ret = false;
						break;
					}
				} else {
					paramValue = request.getParameter(oneParam[0]);
					if (paramValue == null || paramValue.trim().length() == 0 || paramValue.equalsIgnoreCase("null")) {
						ret = false;
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 判断minerva mapping机制中filterURL 和 roleURL的获取 建议精简代码逻辑
	 * 
	 * @param testPath
	 * @param requestPath
	 * @return
	 */
	private boolean matchFiltersURL(String testPath, String requestPath) {
		if (testPath == null)
			return false;

		// Case 0: Exact Match
		if (testPath.equals(requestPath))
			return true;
		
		// Case 1 - Prefix / Contains Match
		if (requestPath.startsWith(testPath))
			return true;
		if (requestPath.contains(testPath))
			return true;

		// Case 2 - Path Match ("/.../*")
		if (testPath.equals("/*"))
			return true;

		if (testPath.endsWith("/*")
				&& testPath.regionMatches(0, requestPath, 0, testPath.length() - 2)) {
			if (requestPath.length() == testPath.length() - 2) {
				return true;
			} else if ('/' == requestPath.charAt(testPath.length() - 2)) {
				return true;
			}
		} // Case 3 - Extension Match
		else if (testPath.startsWith("*.")) {
			int slash = requestPath.lastIndexOf('/');
			int period = requestPath.lastIndexOf('.');
			// Example: "*.jsp" against "/app/test.jsp": period at 9, 13-9 = 4 = 5-1, then "jsp" is
			// compared with "jsp".
			if ((slash >= 0) && (period > slash)
					&& (period != requestPath.length() - 1)
					&& ((requestPath.length() - period) == (testPath.length() - 1))) {
				return testPath.regionMatches(2, requestPath, period + 1,
						testPath.length() - 2);
			}
		}

		// Case 4 - "Default" Match
		return false;

	}

	/**
	 * 判断token是否在Token map中
	 * 
	 * @param token
	 * @return
	 */
	private boolean isInTokenMap(String token) {
		if (token == null)
			return false;
		Hashtable tokenMap = null;
		if (application.getAttribute("tokenMapping") != null) {
			tokenMap = (Hashtable) application.getAttribute("tokenMapping");
		} else {
			tokenMap = new Hashtable();
		}
		Object obj = tokenMap.get(token);
		return obj != null;
	}

	/**
	 * 清除url中的token参数值
	 * 
	 * @param url
	 * @return
	 */
	private String removeUrlToken(String url) {
		// Drops every &-separated part containing "tssotoken" in its name or value, e.g.
		// "a=1&tssotoken=x&b=2" becomes "a=1&b=2"; null or empty input returns "".
		if (url == null || url.length() < 1) {
			return "";
		}
		if (url.indexOf("tssotoken") < 0) {
			return url;
		}
		String ret = "";
		String[] arr = url.split("&");
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].indexOf("tssotoken") < 0) {
				if (ret.length() < 1) {
					ret = arr[i];
				} else {
					ret += "&" + arr[i];
				}
			}
		}
		return ret;
	}

}

/*
 * Runs SslClientFilter and ClientSessionListener in an embedded Jetty context at /app against a
 * local HTTP server from SsoServer, and checks both what the app's page receives and what the SSO
 * side is sent. Everything printed to System.out goes into one shared buffer, so checks on server
 * calls read the "[sso]" request lines that SsoServer.handle prints. start writes the XML and
 * properties under target/test-webapp before Jetty starts. Before each test, reset restores the
 * base properties through ssoReconfig, drops all cookies and clears the buffer. Most tests call
 * login first and then look at the session through the tokenMapping context attribute.
 */
package com.dravotia.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dravotia.sso.client.user.security.ResourceManager;
import com.dravotia.sso.client.webSSO.CurrentUser;
import com.dravotia.sso.client.webSSO.client.ClientSessionListener;
import com.dravotia.sso.client.webSSO.client.SslClientFilter;
import com.sun.net.httpserver.HttpServer;

import sso.SsoServer;

/**
 * SslClientFilter and ClientSessionListener in an embedded Jetty, registered
 * as the example's web.xml does, with the stand-in from stubs/ as the SSO server. What the stand-in
 * is told is read from the lines it prints.
 */
public class SsoClientTest {
	/**
	 * The real console, kept so stop can put it back.
	 */
	private static PrintStream stdout = System.out;
	/**
	 * Collects all console output, including each request line SsoServer prints; reset clears it
	 * before every test.
	 */
	private static ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static HttpServer sso;
	private static Server jetty;
	private static ServletContextHandler context;
	private static File webapp;
	/**
	 * ssoUrl ends in "/" and app ends in "/app/", so paths are appended without a leading slash.
	 */
	private static String ssoUrl, app;

	/** The app's page: what it receives from the filter */
	public static class PageServlet extends HttpServlet {
		/**
		 * Prints the headers the filter set, every header name, the session's userId and
		 * ssoStatus, and CurrentUser's values. The last two booleans are true only when
		 * CurrentUser holds this request's remote address and session id.
		 */
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			HttpSession session = req.getSession();
			res.getWriter().print("username=" + req.getHeader("username") + " name=" + req.getHeader("name")
					+ " austyle=" + req.getHeader("austyle") + " tssotoken=" + req.getHeader("tssotoken")
					+ " headers=" + Collections.list(req.getHeaderNames()) + " userId=" + session.getAttribute("userId")
					+ " ssoStatus=" + session.getAttribute("ssoStatus") + " user=" + CurrentUser.getLoginName()
					+ "," + req.getRemoteAddr().equals(CurrentUser.getIp()) + "," + session.getId().equals(CurrentUser.getSessionId()));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Redirected before the server starts, with autoflush, so every "[sso]" line lands in out.
		System.setOut(new PrintStream(out, true));
		// Port 0 lets the system pick a free port; the real one is read back from the address.
		sso = SsoServer.start(0);
		ssoUrl = "http://localhost:" + sso.getAddress().getPort() + "/";
		webapp = new File("target/test-webapp");
		new File(webapp, "WEB-INF/classes").mkdirs();
		// Its path goes into 517configFileName; parseAuthenticateReadsTheXml reads the same file.
		write("WEB-INF/517config.xml", "<config><systemName>demo</systemName><orgName>Org One</orgName>"
				+ "<parentId>p0</parentId><org>o1</org><sys>s1</sys></config>");
		configure("");

		jetty = new Server(new InetSocketAddress("localhost", 0));
		context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/app");
		context.setResourceBase(webapp.getPath());
		// The filter sees every path, but only for REQUEST dispatches.
		FilterHolder filter = context.addFilter(SslClientFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("encoding", "UTF-8");
		filter.setInitParameter("ssoClientConfigFilePath", "ssoClientTest.properties");
		// Needed for the tests where invalidating a session or stopping the context should call
		// the server.
		context.addEventListener(new ClientSessionListener());
		// Any request the filter lets through reaches PageServlet, so an open path answers 200
		// with the page dump.
		context.addServlet(PageServlet.class, "/*");
		jetty.setHandler(context);
		jetty.start();
		app = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/app/";
	}

	@AfterClass
	public static void stop() throws Exception {
		// Jetty stops before the SSO server, so logout calls made while the context shuts down can
		// still reach it.
		jetty.stop();
		sso.stop(0);
		System.setOut(stdout);
	}

	@Before
	public void reset() throws IOException {
		reconfig("");
		// A fresh CookieManager, so no session cookie from an earlier test is sent.
		CookieHandler.setDefault(new CookieManager());
		// Cleared after reconfig, so reconfig's own traffic is not counted.
		out.reset();
	}

	private static void write(String name, String text) throws IOException {
		FileOutputStream file = new FileOutputStream(new File(webapp, name));
		file.write(text.getBytes("UTF-8"));
		file.close();
	}

	/** Writes the properties like the example's; extra lines override them */
	private static void configure(String extra) throws IOException {
		// synSsoServer is left empty, yet initPublishesTheConfigAndThe517Values expects the
		// context attribute to equal ssoServer.
		write("WEB-INF/classes/ssoClientTest.properties", "ssoServer=" + ssoUrl + "\nsynSsoServer=\n"
				+ "loginAction=com.dravotia.sso.client.SimpleLogin\nsystemId=demo\nlocalLogoutUrl=msp/sso/logout.jsp\n"
				+ "noFilterUrl=/app/public/\ncheckLatestSys=false\nssoEnabled=true\n517configFileName="
				+ new File(webapp, "WEB-INF/517config.xml").getPath().replace('\\', '/') + "\n" + extra);
	}

	/**
	 * Rewrites the file, then asks the running filter to reread it by sending ssoReconfig=true to
	 * /app/public/.
	 */
	private static void reconfig(String extra) throws IOException {
		configure(extra);
		get(app + "public/?ssoReconfig=true");
	}

	/** GETs url without following redirects: the status, then Location or the body */
	private static String get(String url, String... header) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so tests see the 302 and its Location.
		conn.setInstanceFollowRedirects(false);
		// header is read as name, value pairs.
		for (int i = 0; i < header.length; i += 2)
			conn.setRequestProperty(header[i], header[i + 1]);
		int status = conn.getResponseCode();
		if (status == 302)
			return "302 " + conn.getHeaderField("Location");
		// For a status of 400 or more the body comes from the error stream.
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		// The "\\A" delimiter reads the whole body as one token; an empty body gives "".
		Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return status + " " + (body.hasNext() ? body.next() : "");
	}

	/** Logs in through the stand-in's login page as a browser does; answers the token */
	private static String login(String user) throws IOException {
		String loginPage = get(app + "page").substring(4);
		String back = get(loginPage + "&user=" + user).substring(4);
		assertTrue(get(back).startsWith("200 "));
		return back.substring(back.indexOf("tssotoken=") + 10);
	}

	/**
	 * Only the prefix up to rurl=http is built, because callers compare with startsWith.
	 */
	private static String loginRedirect(String targetUrl) throws IOException {
		return "302 " + ssoUrl + "msp/sso/login.jsp?targetUrl=" + URLEncoder.encode(targetUrl, "UTF-8") + "&rurl=http";
	}

	@Test
	public void versionListsEveryRelease() {
		String[] lines = Version.getVersion().split("\n");
		// Six lines, the fifth naming the 2.1.0 jar.
		assertEquals(6, lines.length);
		assertEquals("dravotia_msp_ssoClient_2.1.0.jar:", lines[4]);
		assertTrue(lines[5].endsWith("2017.01.20 "));
	}

	@Test
	public void initPublishesTheConfigAndThe517Values() throws Exception {
		ServletContext ctx = context.getServletContext();
		assertEquals(ssoUrl, ctx.getAttribute("ssoServer"));
		assertEquals(ssoUrl, ctx.getAttribute("synSsoServer"));
		assertEquals("demo", ctx.getAttribute("systemId"));
		assertEquals("/app/public/", ctx.getAttribute("noFilterUrl"));
		assertEquals("true", ctx.getAttribute("ssoEnabled"));
		assertEquals("UTF-8", SslClientFilter.encoding);
		// Logging in makes the filter call the server, and the captured line shows the three
		// values read from 517config.xml.
		login("ann");
		assertTrue(out.toString().contains("&systemId=demo&517systemName=demo&517sys=s1&517org=o1&rurl="));
	}

	@Test
	public void notLoggedInGoesToTheLoginPage() throws Exception {
		assertTrue(get(app + "page?a=1").startsWith(loginRedirect(app + "page?a=1")));
		reconfig("synSsoServer=http://localhost:1/\ngateWay=http://gw.local");
		assertTrue(get(app + "page").startsWith(loginRedirect("http://gw.local/app/page")));
		// useSynUrl=true sends the browser to synSsoServer's login page instead.
		assertTrue(get(app + "page?useSynUrl=true").startsWith("302 http://localhost:1/msp/sso/login.jsp?targetUrl="));
	}

	@Test
	public void openPagesFollowTheUrlRules() throws Exception {
		reconfig("noFilterUrl=/app/exact,/app/pre,/static/,/app/dir/*,*.css\nfilterUrl=/app/pre/secret");
		assertTrue(get(app + "exact").startsWith("200"));
		assertTrue(get(app + "prefix/x").startsWith("200"));
		assertTrue(get(app + "x/static/y").startsWith("200"));
		assertTrue(get(app + "dir").startsWith("200"));
		assertTrue(get(app + "dir/x").startsWith("200"));
		assertTrue(get(app + "a/b.css").startsWith("200"));
		assertTrue(get(app + "pre/secret").startsWith("302"));
		assertTrue(get(app + "dirx").startsWith("302"));
		assertTrue(get(app + "b.cssx").startsWith("302"));
		reconfig("noFilterUrl=/app/exact\nfilterUrl=/*");
		assertTrue(get(app + "exact").startsWith("302"));
	}

	@Test
	public void tokenLoginHandsTheUserToTheApp() throws Exception {
		String token = login("ann");
		String page = get(app + "page");
		// username, name and austyle come from the server's getToken reply, and tssotoken is the
		// token from the login.
		assertTrue(page, page.startsWith("200 username=ann name=ann austyle=form tssotoken=" + token));
		String names = page.substring(page.indexOf("headers=["), page.indexOf("] userId"));
		assertTrue(names, names.contains("username") && names.contains("austyle") && names.contains("Host"));
		assertTrue(page, page.endsWith("userId=ann ssoStatus=logined user=ann,true,true"));
		// tokenMapping maps each token to its HttpSession, as sessionTimeoutTellsTheServer relies
		// on.
		assertTrue(((Hashtable) context.getServletContext().getAttribute("tokenMapping")).containsKey(token));

		// An unknown token gets an errorJump reply, and the test expects a redirect to the login
		// page with no rurl.
		String jump = get(app + "page?tssotoken=unknown");
		assertTrue(jump, jump.startsWith("302 " + ssoUrl + "msp/sso/login.jsp") && !jump.contains("rurl="));
	}

	@Test
	public void localLogoutTellsTheServer() throws Exception {
		String token = login("ann");
		// After logging out the browser is sent to the app root, the server is told with rurl and
		// systemId, and the token leaves tokenMapping.
		assertTrue(get(app + "msp/sso/logout.jsp").matches("302 http://.*/app/"));
		assertTrue(out.toString().matches("(?s).*\\[sso\\] /msp/sso/logout.jsp\\?tssotoken=" + token + "&rurl=http.*&systemId=demo\n.*"));
		assertFalse(((Hashtable) context.getServletContext().getAttribute("tokenMapping")).containsKey(token));
		assertTrue(get(app + "page").startsWith("302"));
	}

	@Test
	public void localLogoutUrlWithAQueryNeedsItsParams() throws Exception {
		// The logout URL carries a query. act must match its value regardless of case, and confirm
		// must be present with any value. act=in, or act=OUT alone, still reaches the page.
		reconfig("localLogoutUrl=bye?act=out&confirm");
		login("ann");
		assertTrue(get(app + "bye?act=in&confirm=1").startsWith("200"));
		assertTrue(get(app + "bye?act=OUT").startsWith("200"));
		assertTrue(get(app + "bye?act=OUT&confirm=1").startsWith("302"));
	}

	@Test
	public void serverErrorsCountAsFailures() throws Exception {
		// The token is ended on the server directly, so the client's own logout then gets a 404.
		// The expected result is the page with no user and ssoStatus=logout.
		String token = login("ann");
		get(ssoUrl + "msp/sso/logout.jsp?tssotoken=" + token);
		String page = get(app + "msp/sso/logout.jsp");
		assertTrue(page, page.startsWith("200 username=null") && page.contains("ssoStatus=logout"));

		reconfig("synSsoServer=http://localhost:1/");
		// With the server unreachable, the tssotoken parameter is removed from the target:
		// page?a=1&tssotoken=t1&b=2 becomes page?a=1&b=2.
		assertTrue(get(app + "page?a=1&tssotoken=t1&b=2").startsWith(loginRedirect(app + "page?a=1&b=2")));
	}

	@Test
	public void globalLogoutTellsTheServer() throws Exception {
		String token = login("ann");
		// A global logout redirects to the app root and calls the server root with
		// ssoClientLogout, rurl, tssotoken and systemId.
		assertEquals("302 " + app, get(app + "page?ssoClientLogout=true"));
		assertTrue(out.toString().contains("[sso] /?ssoClientLogout=true&rurl=http"));
		assertTrue(out.toString().contains("&tssotoken=" + token + "&systemId=demo\n"));
		assertFalse(((Hashtable) context.getServletContext().getAttribute("tokenMapping")).containsKey(token));
		assertTrue(get(app + "page").startsWith("302"));
	}

	@Test
	public void gatewayCallsSeeTheTokens() throws Exception {
		String token = login("ann");
		// isOnlineFromGW answers the listed tokens that are online, each followed by a comma.
		// logoutFromGW answers true even for an unknown token.
		assertEquals("200 " + token + ",", get(app + "gw?isOnlineTokken=" + token + ",unknown,", "isOnlineFromGW", "1"));
		assertEquals("200 true", get(app + "gw", "logoutFromGW", "unknown"));
		assertEquals("200 true", get(app + "gw", "logoutFromGW", token));
		assertEquals("200 ", get(app + "gw?isOnlineTokken=" + token, "isOnlineFromGW", "1"));
		assertTrue(get(app + "page").startsWith("302"));
	}

	@Test
	public void reconfigRereadsTheProperties() throws Exception {
		// The file changes without a reconfig, so the old settings still apply. The ssoReconfig
		// request itself is let through, because ssoEnabled=false now holds.
		configure("ssoEnabled=false");
		assertTrue(get(app + "page").startsWith("302"));
		assertTrue(get(app + "page?ssoReconfig=true").startsWith("200"));
		assertTrue(get(app + "page").startsWith("200"));
	}

	@Test
	public void checkLatestSysSendsTheCheck() throws Exception {
		reconfig("checkLatestSys=true");
		login("ann");
		// Clears the login traffic, so only the page request's calls are checked.
		out.reset();
		get(app + "page");
		assertTrue(out.toString().contains("[sso] /msp/sso/checkLatestUrl.jsp\n"));
	}

	@Test
	public void sessionTimeoutTellsTheServer() throws Exception {
		String token = login("ann");
		Hashtable tokenMap = (Hashtable) context.getServletContext().getAttribute("tokenMapping");
		((HttpSession) tokenMap.get(token)).invalidate();
		assertTrue(out.toString().contains("[sso] /msp/sso/logout.jsp?tssotoken=" + token + "&isTimeOut=true&rurl=http"));
		assertFalse(tokenMap.containsKey(token));
	}

	@Test
	public void shutdownTellsTheServerOfEveryToken() throws Exception {
		String token = login("ann");
		// Restarting the context should make the listener send a timeout logout with systemId for
		// each live token.
		context.stop();
		context.start();
		assertTrue(out.toString().contains("[sso] /msp/sso/logout.jsp?tssotoken=" + token + "&isTimeOut=true&systemId=demo\n"));
	}

	@Test
	public void currentUserKeepsValuesPerThread() throws Exception {
		// An empty ip is read back as null. Values are per thread, so the new thread below sees a
		// null login name.
		CurrentUser.setValues("ann", "", "s1");
		assertEquals("ann", CurrentUser.getLoginName());
		assertNull(CurrentUser.getIp());
		assertEquals("s1", CurrentUser.getSessionId());
		assertTrue(CurrentUser.isLatestUrl("http://h/a"));
		assertFalse(CurrentUser.isLatestUrl("http://h/a/b"));
		CurrentUser.addValue("latestUrl", "http://h/c");
		assertFalse(CurrentUser.isLatestUrl("http://h/c/d"));
		final String[] other = new String[1];
		Thread thread = new Thread() {
			public void run() {
				other[0] = CurrentUser.getLoginName();
			}
		};
		thread.start();
		thread.join();
		assertNull(other[0]);
	}

	@Test
	public void parseAuthenticateReadsTheXml() {
		String path = new File(webapp, "WEB-INF/517config.xml").getPath();
		assertEquals("demo", ResourceManager.parseAuthenticate(path, "systemName"));
		assertEquals("Org One", ResourceManager.parseAuthenticate(path, "orgName"));
		assertEquals("p0", ResourceManager.parseAuthenticate(path, "parentId"));
		assertEquals("o1", ResourceManager.parseAuthenticate(path, "org"));
		assertEquals("s1", ResourceManager.parseAuthenticate(path, "sys"));
		// A tag that the file lacks gives "".
		assertEquals("", ResourceManager.parseAuthenticate(path, "other"));
	}
}

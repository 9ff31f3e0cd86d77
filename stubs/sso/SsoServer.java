/*
 * Stand-in for the SSO server, which can't be had here: a plain JDK-only HTTP server on loopback
 * that serves the paths the client calls, so the client can run. Not the real server.
 * Start: java stubs/sso/SsoServer.java [port]   (port 8090 when none is given)
 */
package sso;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SsoServer implements HttpHandler {

	// live tokens and their users
	private Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("SSO stand-in on http://localhost:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new SsoServer());
		server.start();
		return server;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		System.out.println("[sso] " + path + (query == null ? "" : "?" + query));
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int pos = pair.indexOf('=');
				if (pos > 0)
					params.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
			}
		}
		String token = params.get("tssotoken");
		if (path.endsWith("msp/sso/login.jsp")) {
			String user = params.get("user");
			String targetUrl = params.get("targetUrl");
			if (user == null || user.equals("")) {
				reply(ex, 200, "<html><body><form method=\"get\">User: <input name=\"user\">"
						+ "<input type=\"hidden\" name=\"targetUrl\" value=\"" + targetUrl + "\">"
						+ "<input type=\"submit\" value=\"Log in\"></form></body></html>");
				return;
			}
			token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, user);
			ex.getResponseHeaders().set("Location", targetUrl + (targetUrl.contains("?") ? "&" : "?") + "tssotoken=" + token);
			reply(ex, 302, "");
		} else if (path.endsWith("msp/sso/getToken.jsp")) {
			String user = token == null ? null : tokens.get(token);
			if (user == null) {
				String rurl = params.get("rurl");
				String loginPage = "http://" + ex.getRequestHeaders().getFirst("Host") + "/msp/sso/login.jsp";
				reply(ex, 200, "errorJump=true\njumpUrl=" + loginPage + (rurl == null ? "" : "?targetUrl=" + URLEncoder.encode(rurl, "UTF-8")) + "\n");
				return;
			}
			reply(ex, 200, "tssotoken=" + token + "\nusername=" + user + "\nname=" + user + "\naustyle=form\n");
		} else if (path.endsWith("msp/sso/logout.jsp")) {
			if (token == null || tokens.remove(token) == null)
				reply(ex, 404, "unknown token");
			else
				reply(ex, 200, "ok");
		} else if ("true".equals(params.get("ssoClientLogout"))) {
			if (token != null)
				tokens.remove(token);
			reply(ex, 200, "ok");
		} else if (path.endsWith("msp/sso/checkLatestUrl.jsp")) {
			reply(ex, 200, "ok");
		} else {
			reply(ex, 404, "not found");
		}
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

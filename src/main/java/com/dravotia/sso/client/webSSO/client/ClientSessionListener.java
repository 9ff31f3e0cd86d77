/*
 * Acts when a session is destroyed, provided the session carried a tssotoken and the servlet
 * context's ssoEnabled attribute equals "true" ignoring case. It then sends a logout notice over
 * HTTP and removes the token from the context's tokenMapping table. The target URL is built from
 * the context attributes synSsoServer, localLogoutUrl and systemId, with the web app root as the
 * fallback base. Session creation is ignored.
 */
package com.dravotia.sso.client.webSSO.client;

import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class ClientSessionListener implements HttpSessionListener {
	
	private static Logger logger = Logger.getLogger(ClientSessionListener.class);
	
	@Override
	public void sessionCreated(HttpSessionEvent sessionEvent) {
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent sessionEvent) {
		HttpSession session = sessionEvent.getSession();
		try {
			String tssotoken = (String)session.getAttribute("tssotoken");
			// When the context lacks ssoEnabled, this default is replaced with null, and the check
			// below then treats SSO as disabled.
			String ssoEnabled = "false";
			if (session.getServletContext() != null)
				ssoEnabled = (String)session.getServletContext().getAttribute("ssoEnabled");
			
			logger.info("Session destory, tssotoken present: "+(tssotoken != null)+", ssoEnabled: "+ssoEnabled);
			
			if (tssotoken != null && "true".equalsIgnoreCase(ssoEnabled)) {
				// The base URL defaults to the web app root resource and is replaced by
				// synSsoServer when that attribute is set.
				String commandUrl = session.getServletContext().getResource("/").toString();

				String localLogoutUrl = (String)session.getServletContext().getAttribute("localLogoutUrl");
				if (localLogoutUrl == null)
					localLogoutUrl = "msp/sso/logout.jsp";
				
				if (session.getServletContext().getAttribute("synSsoServer") != null)
					commandUrl = session.getServletContext().getAttribute("synSsoServer").toString();
				
				if (!commandUrl.endsWith("/"))
					commandUrl = commandUrl + "/";
				
				commandUrl = commandUrl + localLogoutUrl;
				if (commandUrl.contains("?"))
					commandUrl = commandUrl + "&";
				else
					commandUrl = commandUrl + "?";
				
				// The base is captured before the token is appended, so the logged URL omits the
				// tssotoken value.
				String notifyBaseUrl = commandUrl;
				commandUrl = commandUrl + "tssotoken="+tssotoken+"&isTimeOut=true";
				if (session.getAttribute("APP_HOME_PAGE_URL") != null)
					commandUrl = commandUrl + "&rurl="+URLEncoder.encode((String)session.getAttribute("APP_HOME_PAGE_URL"));
				// systemId is appended, empty if the context lacks it, unless localLogoutUrl or
				// synSsoServer already supplied one.
				if(!commandUrl.contains("systemId=")) {
					String systemId = "";
					if(session.getServletContext().getAttribute("systemId") != null){
						systemId=(String)session.getServletContext().getAttribute("systemId");
					}
					commandUrl += "&systemId="+systemId;
				}
				logger.info("Notify SSO server: "+notifyBaseUrl);
				ClientHttpCommand.sendCommand(commandUrl);
				
				/** 删除tokenMapping中的tssotoken信息 */
				if(session.getServletContext().getAttribute("tokenMapping")!=null) {
					Hashtable tokenMap = (Hashtable)session.getServletContext().getAttribute("tokenMapping");
					
					if(tokenMap.containsKey(session.getAttribute("tssotoken"))) {
						tokenMap.remove(session.getAttribute("tssotoken"));
						session.getServletContext().setAttribute("tokenMapping", tokenMap);
					}
				}
			}
		}
		catch(Exception ex) {
			// Any exception is logged and swallowed so that session teardown continues. An
			// exception from the send also skips the tokenMapping removal.
			logger.error(ex.getMessage(), ex);
		}
	}
}

/*
 * Implements the login callbacks by storing the user id in the request's session under "userId"
 * and logging the success to both log4j and standard output. Logout only logs, and the two
 * second-login callbacks do nothing. Every callback returns null, so callers get no result object
 * from this implementation.
 */
package com.dravotia.sso.client;

import com.dravotia.sso.client.webSSO.client.ILoginAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SimpleLogin implements ILoginAction {
	private static Logger logger=Logger.getLogger(SimpleLogin.class);

	@Override
	public Object loginSucc(String userId, HttpServletRequest request, HttpServletResponse response,
			HttpSession session) throws Throwable {
		// Uses request.getSession() rather than the session parameter, and that no-argument form
		// creates a session if the request has none.
		request.getSession().setAttribute("userId", userId);
		logger.info(userId+":登录成功的逻辑");
		System.out.println("[SimpleLogin.loginSucc] "+userId+":登录成功的逻辑");
		
		
		return null;

	}

	@Override
	public Object logout(HttpServletRequest request, HttpServletResponse response, HttpSession session)
			throws Throwable {
		logger.info("登出的逻辑");
		return null;
	}

	@Override
	public Object secondLoginSucc(String secondUserId, HttpServletRequest request, HttpServletResponse response,
			HttpSession session) throws Throwable {
		return null;
	}

	@Override
	public Object secondLogout(HttpServletRequest request, HttpServletResponse response, HttpSession session)
			throws Throwable {
		return null;
	}

}

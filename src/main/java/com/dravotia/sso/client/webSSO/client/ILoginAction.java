/*
 * Callback contract invoked around SSO login and logout, giving implementations the request,
 * response and session. Separate methods cover a first and a second login and the logout for each.
 * Results are returned as Object.
 */
package com.dravotia.sso.client.webSSO.client;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface ILoginAction {
	/**
	 * 登陆成功后的处理
	 * 
	 * @param userId
	 *            登陆用户名称
	 */
	Object loginSucc(String userId, HttpServletRequest request, HttpServletResponse response,
			HttpSession session) throws Throwable;
	
	/**
	 * 用户二次登录成功后的处理
	 */
	Object secondLoginSucc(String secondUserId, HttpServletRequest request, HttpServletResponse response,
			HttpSession session) throws Throwable;
	
	/**
	 * 注销回调函数
	 */
	Object logout(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Throwable;
	
	/**
	 * Logout counterpart of secondLoginSucc.
	 */
	Object secondLogout(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Throwable;
}

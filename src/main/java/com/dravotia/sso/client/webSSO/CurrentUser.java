/*
 * Keeps per-thread user context in a HashMap held by a ThreadLocal. setValues replaces the map
 * with the login name, IP and session id, and the getters read them back. addValue and isLatestUrl
 * act only after setValues has created a map on the current thread. Before that, the getters
 * return null and isLatestUrl returns true.
 */
package com.dravotia.sso.client.webSSO;

import java.util.HashMap;

public class CurrentUser {
	
	private static ThreadLocal localThread = new ThreadLocal();
	
	private static String getValue(String key) {
		String value = null;
		if (localThread.get() != null) {
			HashMap values = (HashMap)localThread.get();
			if (values.containsKey(key))
				value = (String)values.get(key);
		}
		
		return value;
	}
	
	public static String getLoginName() {
		return getValue("loginName");
	}
	
	public static String getIp() {
		return getValue("ip");
	}
	
	public static String getSessionId() {
		return getValue("sessionId");
	}
	
	public static void setValues(String loginName, String ip, String sessionId) {
		HashMap values = new HashMap();
		// Null or empty arguments are left out of the map, so their getters return null.
		if (loginName != null && !loginName.equals(""))
			values.put("loginName", loginName);
		if (ip != null && !ip.equals(""))
			values.put("ip", ip);
		if (sessionId != null && !sessionId.equals(""))
			values.put("sessionId", sessionId);
		localThread.set(values);
	}
	
	public static void addValue(String key, String value) {
		if (localThread.get() != null) {
			HashMap values = (HashMap)localThread.get();
			values.put(key, value);
			localThread.set(values);
		}
	}
	
	public static boolean isLatestUrl(String url) {
		boolean ret = true;
		if (localThread.get() != null) {
			HashMap values = (HashMap)localThread.get();
			String latestUrl = (String)values.get("latestUrl");
			// Returns false when url starts with the stored latestUrl; for example, stored /app/a
			// and url /app/a?x=1 gives false. Otherwise the url is stored as the new latestUrl and
			// true is returned.
			if (latestUrl != null && url.startsWith(latestUrl))
				ret = false;
			else {
				values.put("latestUrl", url);
				localThread.set(values);
			}
		}
		
		return ret;
	}
}

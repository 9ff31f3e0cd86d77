package com.dravotia.sso.client.webSSO;

import java.util.HashMap;

/**
 * Per-thread user data, kept as a HashMap in a ThreadLocal. It stays until setValues replaces the
 * map on the same thread.
 */
public class CurrentUser {
	
	private static ThreadLocal localTHread = new ThreadLocal();
	
	/**
	 * Null when this thread has no map or the key is absent.
	 */
	private static String getValue(String key) {
		String value = null;
		if (localTHread.get() != null) {
			HashMap values = (HashMap)localTHread.get();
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
	
	/**
	 * Null or empty arguments are left out, so their getters return null. Always installs a new
	 * map, dropping earlier addValue entries.
	 */
	public static void setValues(String loginName, String ip, String sessionId) {
		HashMap values = new HashMap();
		if (loginName != null && !loginName.equals(""))
			values.put("loginName", loginName);
		if (ip != null && !ip.equals(""))
			values.put("ip", ip);
		if (sessionId != null && !sessionId.equals(""))
			values.put("sessionId", sessionId);
		localTHread.set(values);
	}
	
	/**
	 * Does nothing unless setValues has already run on this thread.
	 */
	public static void addValue(String key, String value) {
		if (localTHread.get() != null) {
			HashMap values = (HashMap)localTHread.get();
			values.put(key, value);
			localTHread.set(values);
		}
	}
	
	public static boolean isLatestUrl(String url) {
		boolean ret = true;
		if (localTHread.get() != null) {
			HashMap values = (HashMap)localTHread.get();
			String latestUrl = (String)values.get("latestUrl");
			if (latestUrl != null && url.startsWith(latestUrl))
				ret = false;
			else {
				values.put("latestUrl", url);
				localTHread.set(values);
			}
		}
		
		return ret;
	}
}

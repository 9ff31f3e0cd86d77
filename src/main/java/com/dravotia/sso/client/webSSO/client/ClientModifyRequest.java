/*
 * Wraps a servlet request so that eight SSO-related header names are answered from session
 * attributes instead of the real headers. getHeaderNames adds four of those names whenever they
 * have values.
 */
package com.dravotia.sso.client.webSSO.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ClientModifyRequest extends HttpServletRequestWrapper {

	public ClientModifyRequest(HttpServletRequest req) {
		super(req);
	}

	@Override
	public String getHeader(String name) {
		String defaultStr = null;
		if (name.equals("userNo") || name.equals("tssotoken")
				|| name.equals("austyle") || name.equals("username")
				|| name.equals("dnname") || name.equals("certinfo")
				|| name.equals("name") || name.equals("rights")) {
			// These names are served only while the session holds a tssotoken attribute; otherwise
			// they read as null even if the client sent the header. getSession() here is the
			// no-argument form, which creates a session if there is none.
			if (this.getSession() != null
					&& this.getSession().getAttribute("tssotoken") != null
					&& this.getSession().getAttribute(name) != null)
				defaultStr = this.getSession().getAttribute(name).toString();
		}
		else
			defaultStr = super.getHeader(name);
		return defaultStr;
	}

	@Override
	public Enumeration getHeaderNames() {
		Enumeration ret = super.getHeaderNames();
		// Names are used as Hashtable keys to merge real and session-backed names without
		// duplicates; the original header order is not kept.
		Hashtable heads = new Hashtable();
		while (ret.hasMoreElements()) {
			String oneHead = ret.nextElement().toString();
			heads.put(oneHead, oneHead);
		}
		ret = getSpecHeaderNames();
		while (ret.hasMoreElements()) {
			String oneHead = ret.nextElement().toString();
			heads.put(oneHead, oneHead);
		}
		return heads.keys();
	}

	/**
	 * Only four of the eight overridden names are listed here; userNo, tssotoken, name and rights
	 * can be read through getHeader but never appear in the enumeration.
	 */
	public Enumeration getSpecHeaderNames() {
		Vector heads = new Vector();
		if (getHeader("dnname") != null)
			heads.add("dnname");
		if (getHeader("certinfo") != null)
			heads.add("certinfo");
		if (getHeader("austyle") != null)
			heads.add("austyle");
		if (getHeader("username") != null)
			heads.add("username");
		
		return heads.elements();
	}
}

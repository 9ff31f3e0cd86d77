/*
 * Reads the XML file at path and returns the text of one child of its root element, chosen by
 * param from five fixed names.
 */
package com.dravotia.sso.client.user.security;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ResourceManager {

	public static String parseAuthenticate(String path, String param) {
		String str = "";
		try {
			// 由XML文件得到DOM树，不解析外部实体
			SAXBuilder sax = new SAXBuilder();
			// External general and parameter entities and external DTD loading are turned off
			// before build, so parsing reads only the named file.
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = sax.build(new File(path));

			// 得到根元素
			Element root = document.getRootElement();
			String systemName = root.getChildText("systemName");
			String orgName = root.getChildText("orgName");
			String parentId = root.getChildText("parentId");
			String org = root.getChildText("org");
			String sys = root.getChildText("sys");
			// A param that matches none of the five names leaves str as the empty string; a
			// matching element absent from the root yields null from getChildText.
			if ("systemName".equals(param)) {
				str = systemName;
			}
			if ("orgName".equals(param)) {
				str = orgName;
			}
			if ("parentId".equals(param)) {
				str = parentId;
			}
			if ("org".equals(param)) {
				str = org;
			}
			if ("sys".equals(param)) {
				str = sys;
			}
		} catch (Exception e) {
			// Any failure, such as a missing file or malformed XML, is printed, and the method
			// returns the empty string.
			e.printStackTrace();
		}
		return str;

	}
}

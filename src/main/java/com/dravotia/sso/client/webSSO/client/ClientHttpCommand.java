package com.dravotia.sso.client.webSSO.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sends one GET command to the SSO server. The reply map holds one entry per key=value line of the
 * body, decoded with SslClientFilter.mspServerEncoding, and responseCode, the HTTP status.
 */
public class ClientHttpCommand {

	private static Logger logger = Logger.getLogger(ClientHttpCommand.class);

	/**
	 * A status of 400 or more still gives its map; null when the server can't be reached.
	 */
	public static Map sendCommand(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			int status = conn.getResponseCode();
			Map map = new HashMap();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, SslClientFilter.mspServerEncoding));
				String line;
				while ((line = reader.readLine()) != null) {
					int pos = line.indexOf("=");
					if (pos > 0)
						map.put(line.substring(0, pos), line.substring(pos + 1));
				}
				reader.close();
			}
			map.put("responseCode", String.valueOf(status));
			return map;
		}
		catch(Exception ex) {
			logger.error("sendCommand failed: " + url, ex);
			return null;
		}
	}
}

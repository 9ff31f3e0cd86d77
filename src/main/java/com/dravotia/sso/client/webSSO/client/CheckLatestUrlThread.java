/*
 * Runnable that sends one command to its URL through ClientHttpCommand and logs the returned map
 * or, on failure, only the exception message.
 */
package com.dravotia.sso.client.webSSO.client;

import java.util.Map;

import org.apache.log4j.Logger;

public class CheckLatestUrlThread implements Runnable {

	private String url;
	
	private Logger logger = Logger.getLogger(CheckLatestUrlThread.class);
	
	public CheckLatestUrlThread(String url) {
		this.url = url;
	}
	
	@Override
	public void run() {
		try {
			Map map = ClientHttpCommand.sendCommand(this.url);
			logger.info("return map = " + (map == null ? "null" : map.toString()));
		}
		catch(Exception ex) {
			logger.error(ex.getMessage());
		}
	}
}

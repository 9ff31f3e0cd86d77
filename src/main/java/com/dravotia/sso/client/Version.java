/*
 * Builds the release history as a single newline-separated string, and main prints it to standard
 * output.
 */
package com.dravotia.sso.client;

public class Version {
	public static void main(String[] args){
		System.out.println(getVersion());
	}
	
	/**
	 * 获取版本更新记录
	 */
	public static String getVersion(){
		// Each entry is two appended lines: a jar name line, then a description line, both ending
		// in a newline.
		StringBuffer msg=new StringBuffer();
		msg.append("dravotia_msp_ssoClient_2.0.1_20150917.jar:").append("\n");
		msg.append("msp单点登录基础版本 ").append("\n");
		
		msg.append("dravotia_msp_ssoClient_2.0.2.jar:").append("\n");
		msg.append("解决两个问题：1、业务系统退出后重新登录，直接跳转到管理中心首页；2、业务系统超时后无法再次登录。2016.06.22 ").append("\n");
		
		msg.append("dravotia_msp_ssoClient_2.1.0.jar:").append("\n");
		msg.append("解决问题：登录名为中心名称，业务系统无法获取正常登录名的问题。2017.01.20 ").append("\n");
		
		return msg.toString();
	}
}

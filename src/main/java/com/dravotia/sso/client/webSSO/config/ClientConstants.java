/*
 * Public static, non-final fields hold shared SSO client settings: on/off flags, session attribute
 * names and values, the server list and chosen server with its port, and a retry count; any code
 * can reassign them at runtime.
 */
package com.dravotia.sso.client.webSSO.config;

import java.util.ArrayList;
import java.util.List;

public class ClientConstants {
	public static boolean SSO_ENABLED = false;//服务强制登出，服务端crash，客户端网络连接不通，根据此参数判断在手动关闭服务器之前
												//需要修改此状态标志
	public static String SSO_USERID = "sso_user_id";// sso中的userPk属性值
	public static String SSO_SECOND_USERID = "sso_second_user_id";// sso的userName
	public static boolean AUTO_DISABLE = true;// 超出尝试次数，登陆sso服务器失败sso关闭标志，true:sso关闭，false:sso开启
	public static boolean CONFIG_INITED = false;
	/**
	 * Raw list, so its elements carry no declared type.
	 */
	public static List SSO_SERVER_LIST = new ArrayList();
	public static String ENABLED_SSO_SERVER;
	public static int ENABLED_SSO_SERVER_PORT = 7008;
	public static int RETRY_TIMES = 3;// 登陆sso服务器尝试次数
	public static String SSO_LOGINED_USER_SESSION_PATH = "clientSSOLoginedUser";
	public static String VALIDATE_SESSION_VALUE = "true";
	public static boolean ISTICKETMODE = false;
}

/*
 * Holds fixed host names, IP addresses and ports for the SDK's environments: global, test and
 * development servers, a backup IP, a notice server, socket test hosts and push servers. Each host
 * constant sits next to the port constant it is used with, and GLOBAL_HOST_LIST gathers the three
 * global host constants in the order primary, backup, alternate.
 */
package com.galnotra.sdk;

import java.util.Arrays;
import java.util.List;

/**
 * 服务器域名、IP 与端口配置。
 */
public class ServerAddresses {

	public final static String GLOBAL_HOST = "global.sdk.example";

	public final static String GLOBAL_HOST_BACKUP = "global.sdk.example";

	public final static String GLOBAL_HOST_ALT = "global.sdk.example";
	/**
	 * Built with Arrays.asList, so the list is fixed-size and adding or removing throws; being a
	 * raw List, readers cast its elements to String.
	 */
	public final static List GLOBAL_HOST_LIST = Arrays.asList(GLOBAL_HOST, GLOBAL_HOST_BACKUP, GLOBAL_HOST_ALT);

	public final static int GLOBAL_PORT = 443;

	public final static String TEST_HOST = "test.sdk.example";
	public final static int TEST_PORT = 443;

	public final static String DEV_HOST = "dev.sdk.example";
	public final static int DEV_PORT = 8443;

	public final static String DEV_IP = "203.0.113.1";
	public final static int DEV_IP_PORT = 8882;

	public final static String BACKUP_IP = "203.0.113.2";
	public final static int BACKUP_IP_PORT = 80;

	public final static String TEST_HOST_ALT = "test.sdk.example";
	public final static int TEST_SOCKET_PORT = 11090;

	public final static String TEST_HOST_ALT2 = "test.sdk.example";
	public final static int TEST_SOCKET_PORT_ALT = 11090;

	public final static String LED_HOST = "notice.sdk.example";
	public final static int LED_PORT = 443;

	public final static String PUSH_IP = "203.0.113.3";
	public final static int PUSH_PORT = 4000;

	public final static String PUSH_HOST = "push.sdk.example";
	public final static String PUSH_TEST_HOST = "push-test.sdk.example";
	public final static String PUSH_US_HOST = "push-us.sdk.example";

	public static final int PUSH_TEST_PORT = 80;
	public static final int PUSH_US_PORT = 443;

	public static final int PUSH_HOST_PORT = 443;


}

/*
 * Names four channel identifiers and a fixed service port number.
 */
package com.galnotra.sdk;

public interface ChannelConstants {

	String MATCH = "match";
	String QQ = "qq";
	String MIX = "mix";
	String LIVE = "live";

	int SERVICE_PORT = 10001;
}

/*
 * Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), which no registry serves in this
 * layout: the members that the browser calls, handing each request to the WeChat app as an intent.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	/** Registers the app id with WeChat; true when it is kept. */
	boolean registerApp(String appId);

	/** Hands the request to the WeChat app; true when it went. */
	boolean sendReq(SendMessageToWX.Req req);
}

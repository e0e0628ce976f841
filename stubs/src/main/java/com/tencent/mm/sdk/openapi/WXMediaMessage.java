/*
 * Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), which no registry serves in this
 * layout: the message shown in WeChat.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	/**
	 * Typed WXWebpageObject here, while the SDK uses IMediaObject.
	 */
	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject object) {
		mediaObject = object;
	}
}

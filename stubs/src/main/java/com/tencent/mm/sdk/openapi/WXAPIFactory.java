/*
 * Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), which no registry serves in this
 * layout: builds the IWXAPI that hands share requests to the WeChat app (package com.tencent.mm).
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
	/**
	 * checkSignature is ignored here, whereas the WeChat SDK uses it to decide whether to verify
	 * the installed WeChat app's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registered;

			public boolean registerApp(String id) {
				registered = id;
				return id != null;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mm")
						.putExtra("appId", registered != null ? registered : appId)
						.putExtra("transaction", req.transaction)
						.putExtra("scene", req.scene)
						.putExtra("title", req.message.title)
						.putExtra("description", req.message.description)
						.putExtra("webpageUrl", req.message.mediaObject.webpageUrl)
						.putExtra("thumbData", req.message.thumbData);
				if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
					return true;
				} catch (RuntimeException e) {	// WeChat is not installed
					return false;
				}
			}
		};
	}
}

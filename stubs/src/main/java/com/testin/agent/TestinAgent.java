/*
 * Stand-in for the Testin analytics agent, which no registry serves: it logs each report under the
 * tag "TestinAgent" instead of sending it to the service.
 */
package com.testin.agent;

import android.content.Context;
import android.util.Log;

public class TestinAgent {
	public static void onStop(Context context) {
		Log.i("TestinAgent", "onStop " + context.getClass().getName());
	}
}

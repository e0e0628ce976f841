/*
 * A false result always writes the current time, so each false answer restarts the span from that
 * call; commit writes synchronously.
 */
package cn.melvazo.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps times under keys, across restarts, and tells whether a span has passed since. */
public class TimeChecker {
	private final SharedPreferences prefs;

	public TimeChecker(Context context) {
		prefs = context.getSharedPreferences("TimeChecker", Context.MODE_PRIVATE);
	}

	/** True while fewer than ms have passed since the time kept under key; else keeps now, false. */
	public boolean check(String key, long ms) {
		long now = System.currentTimeMillis();
		// With ms set to seven days and a time kept eight days ago, the difference exceeds ms, so
		// now is kept and false is returned; a key never kept also gives false.
		if (prefs.contains(key) && now - prefs.getLong(key, 0) < ms) return true;
		prefs.edit().putLong(key, now).commit();
		return false;
	}
}

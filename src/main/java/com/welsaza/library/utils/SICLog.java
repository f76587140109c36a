package com.welsaza.library.utils;

import android.util.Log;

/** Logging onto android.util.Log; a null message is logged as "null". */
public class SICLog {

	public static void i(String tag, String msg) {
		// msg is typed String, so this picks valueOf(Object), not valueOf(char[]).
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}

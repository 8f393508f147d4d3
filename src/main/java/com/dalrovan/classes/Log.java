/*
 * Mirrors android.util.Log's five level methods, forwarding each call only when LOG is true; with
 * LOG false as set here, every call in the app is a no-op.
 */
package com.dalrovan.classes;

public class Log {
	static final boolean LOG = false;

	public static void i(String tag, String string) {
		if (LOG)
			android.util.Log.i(tag, string);
	}

	public static void e(String tag, String string) {
		if (LOG)
			android.util.Log.e(tag, string);
	}

	public static void d(String tag, String string) {
		if (LOG)
			android.util.Log.d(tag, string);
	}

	public static void v(String tag, String string) {
		if (LOG)
			android.util.Log.v(tag, string);
	}

	public static void w(String tag, String string) {
		if (LOG)
			android.util.Log.w(tag, string);
	}
}

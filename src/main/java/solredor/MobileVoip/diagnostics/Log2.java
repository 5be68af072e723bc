/*
 * Thin static wrappers over android.util.Log, one per level; exception logs the throwable's text
 * as the message along with its stack.
 */
package solredor.MobileVoip.diagnostics;

import android.util.Log;

public class Log2 {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warning(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg, Throwable ex) {
		Log.e(tag, msg, ex);
	}

	public static void exception(String tag, Throwable ex) {
		Log.e(tag, ex.toString(), ex);
	}
}

/*
 * Writes messages to the Android info log, tagged by category name.
 */
package shared.MobileVoip.logging;

import android.util.Log;

public class AppLogger {
	public static void log(LogCategory category, String message) {
		Log.i(category.name(), message);
	}
}

// Stand-in for the app's analytics service (an outside service, not rebuilt here): it only logs.
package analytics;

import android.util.Log;

/**
 * The one app-wide tracker.
 */
public class AnalyticsTracker {
	private static final AnalyticsTracker instance = new AnalyticsTracker();

	public static AnalyticsTracker getInstance() {
		return instance;
	}

	public void trackEvent(String category, String action, String label, long value) {
		Log.i("Analytics", category + "/" + action + "/" + label + "/" + value);
	}
}

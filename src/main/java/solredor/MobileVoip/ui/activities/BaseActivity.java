package solredor.MobileVoip.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import analytics.AnalyticsTracker;

/**
 * Base of the app's screens: it tells the rest of the app which screen is in front.
 */
public class BaseActivity extends Activity {
	/** The screen that is resumed now, or null. */
	public static BaseActivity c_oCurrentActivity = null;
	/** The screen that was resumed last. */
	public static BaseActivity c_oFallbackActivity = null;
	/** Set by the call screen while a call is active. */
	public static boolean c_bCallActive = false;

	@Override
	protected void onResume() {
		super.onResume();
		c_oCurrentActivity = this;
		// The fallback is never cleared on pause, so it still names a screen when none is resumed.
		c_oFallbackActivity = this;
	}

	@Override
	protected void onPause() {
		// Cleared only while it still points here, so another screen that is current is kept.
		if (c_oCurrentActivity == this) {
			c_oCurrentActivity = null;
		}
		super.onPause();
	}

	public static boolean isCallActive() {
		return c_bCallActive;
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		// True when at least one activity answers the intent as a default.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public AnalyticsTracker getAnalytics() {
		return AnalyticsTracker.getInstance();
	}
}

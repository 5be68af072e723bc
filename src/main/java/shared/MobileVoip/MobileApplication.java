/*
 * Sets up the process-wide state when the app starts. It publishes itself in a static instance
 * that other classes read; for example, DnsResolver reaches the connectivity service through it.
 * It also creates private preferences, the user account and the connectivity control. The app
 * registers as the control's observer and notifier before starting it, and onTerminate stops it.
 * As notifier it shows toasts and reports the account's user state.
 */
package shared.MobileVoip;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import solredor.MobileVoip.connectivity.ConnectionObserver;
import solredor.MobileVoip.connectivity.ConnectivityControl;
import solredor.MobileVoip.connectivity.UserNotifier;

/**
 * The application: it starts the connectivity layer, which the engine then reaches through
 * {@link #connectivityControl}.
 */
public class MobileApplication extends Application implements ConnectionObserver, UserNotifier {
	public static MobileApplication instance;

	public SharedPreferences settings;
	public IUserAccount userAccount;
	public ConnectivityControl connectivityControl;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so code run during the rest of onCreate already sees the instance.
		instance = this;
		settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		userAccount = new UserAccount();

		connectivityControl = new ConnectivityControl(this);
		// Both listeners are in place before Start runs.
		connectivityControl.SetListeners(this, this);
		connectivityControl.Start();
	}

	@Override
	public void onTerminate() {
		connectivityControl.Stop();
		super.onTerminate();
	}

	public boolean isOverviewEnabled() {
		// Only a stored 1 turns this on; a missing key reads as 0, so the default is off.
		return settings.getInt("OverviewEnabled", 0) == 1;
	}

	/**
	 * May be called from any thread; the Toast is shown on the main thread.
	 */
	@Override
	public void showNotification(final String text, final int duration, final int gravity) {
		// A Handler on the main looper runs the Toast there, whichever thread calls.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(MobileApplication.this, text, duration);
				toast.setGravity(gravity, 0, 0);
				toast.show();
			}
		});
	}

	@Override
	public IUserAccount.UserState getUserState() {
		return userAccount.getUserState();
	}
}

package solredor.MobileVoip.diagnostics;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide lock around traced sections, and the trace output itself. Always taken after CLock
 * where both are held.
 */
public class TraceLock {
	private static final ReentrantLock lock = new ReentrantLock();

	public static void enter() {
		lock.lock();
	}

	public static void leave() {
		// Must be called by the thread that entered, once for each enter.
		lock.unlock();
	}

	public static void trace(Object owner, String format, Object... args) {
		// Locale.US keeps number formatting the same on every device.
		Log.d("Trace", owner.getClass().getSimpleName() + ": " + String.format(Locale.US, format, args));
	}

	public static void print(String format, Object... args) {
		Log.d("Trace", String.format(Locale.US, format, args));
	}
}

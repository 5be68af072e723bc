package solredor.MobileVoip.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.Connections.Connections;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * The app as Robolectric starts it, and what reached Connections. Every test uses references of
 * its own, so a late result of another test is never taken for its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	static final String LOCAL = "127.0.0.1";
	static final LinkedBlockingQueue<String> results = Connections.getInstance().results;
	static final List<String> skipped = new ArrayList<String>();

	MobileApplication app;
	ConnectivityControl control;
	ConnectivityManager connectivity;

	@Before
	public void started() {
		// results and skipped are static and shared by every test, so they are emptied before each
		// one.
		results.clear();
		skipped.clear();
		app = MobileApplication.instance;
		control = app.connectivityControl;
		connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@After
	public void reset() {
		// These statics outlive a test. They are reset so that a call or activity left by one test
		// does not steer the analytics or call rescue of the next.
		BaseActivity.c_bCallActive = false;
		BaseActivity.c_oCurrentActivity = null;
		BaseActivity.c_oFallbackActivity = null;
	}

	/** The next line for key: a reference, or a method that has none. */
	static String next(Object key) throws InterruptedException {
		// Lines set aside by earlier calls are searched first, so each key's lines are taken in
		// the order they arrived.
		for (String line : skipped) {
			if (isFor(line, key)) {
				skipped.remove(line);
				return line;
			}
		}
		// Lines for other keys are kept in skipped rather than dropped, so a later next() for
		// their key still finds them. Each poll waits up to ten seconds, and the loop ends only on
		// a silence that long.
		for (String line; (line = results.poll(10, TimeUnit.SECONDS)) != null; skipped.add(line)) {
			if (isFor(line, key)) {
				return line;
			}
		}
		throw new AssertionError("nothing reported for " + key);
	}

	static void none(Object key) throws InterruptedException {
		// Absence can only be shown after a wait. Whatever is queued after half a second joins
		// skipped, where next() can still take it.
		Thread.sleep(500);
		results.drainTo(skipped);
		for (String line : skipped) {
			assertFalse(line, isFor(line, key));
		}
	}

	private static boolean isFor(String line, Object key) {
		String[] parts = line.split(" ", 3);
		// A key matches the first word, a method such as ReconnectRequest, or the second, a
		// reference. For example, "ConnectionResultTcpSslConnectionData 11 one" is for 11. A
		// one-word line can match only on its first word.
		return parts[0].equals(key.toString()) || (parts.length > 1 && parts[1].equals(key.toString()));
	}

	static ServerSocket listen() throws Exception {
		// Port 0 lets the system pick a free port, bound to loopback only. The timeout makes
		// accept fail after ten seconds instead of hanging.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(LOCAL));
		server.setSoTimeout(10000);
		return server;
	}

	/** A TCP connection started as the engine starts it, and its peer. */
	Socket connectTcp(ServerSocket server, int reference) throws Exception {
		control.IConnectionsStartTcpConnection(reference, LOCAL, server.getLocalPort());
		Socket peer = server.accept();
		peer.setSoTimeout(10000);
		// The connected line must be the first line for the reference.
		assertEquals("ConnectionResultTcpSslConnectionConnected " + reference, next(reference));
		return peer;
	}

	/** Starts the control again with the setting on, as the app does at its next start. */
	void restartWith(String setting) {
		// commit writes the setting before Stop and Start, and Start is where the control takes it
		// up.
		app.settings.edit().putInt(setting, 1).commit();
		control.Stop();
		control.Start();
	}

	/** The network of the given type has reached state; the active network is set beforehand. */
	void broadcast(int type, NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		// Runs the receiver on the main looper, so its effects are complete when broadcast
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

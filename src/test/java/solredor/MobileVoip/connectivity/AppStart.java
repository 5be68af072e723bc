package solredor.MobileVoip.connectivity;

import JavaVoipCommonCodebaseItf.Connections.Connections;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.MobileApplication;

/**
 * The start (not part of the suite): Robolectric, the host here, creates the app; then a few calls
 * as the engine makes them, and every line that reached Connections is printed.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		ConnectivityControl control = MobileApplication.instance.connectivityControl;
		System.out.println("internet connection type: " + control.IConnectionsGetCurrentInternetConnectionType());
		System.out.println("cellular network type: " + control.IConnectionsGetCurrentNativeCellularNetworkType());
		// Each query carries its own reference, so its result line can be told apart from the
		// other's.
		control.IConnectionsDnsQuery(1, "localhost");
		control.IConnectionsDnsQuery(2, "unknown.test");
		control.fastReconnect();
		// Polls until three seconds pass with no new line, so results that arrive late from the
		// DNS queries and the reconnect are still printed.
		for (String line; (line = Connections.getInstance().results.poll(3, TimeUnit.SECONDS)) != null; ) {
			System.out.println("Connections: " + line);
		}
	}
}

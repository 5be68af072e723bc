/*
 * Drives ConnectivityControl through its network inputs: the active NetworkInfo on Robolectric's
 * ConnectivityManager shadow, connectivity broadcasts, and the telephony and Wi-Fi shadows. It
 * checks what reaches the engine and StateRegister. activeNetwork only changes what the control
 * reads on its next query. Harness.broadcast also sends an intent and idles the main looper so the
 * receivers run. tracked exposes the control's private reference-to-protocol map, so tests can
 * seed connections without sockets and see which ones a network loss removes.
 */
package solredor.MobileVoip.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.Overview.StateRegister;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import shared.MobileVoip.ConnectionType;

/**
 * Start and Stop, the network monitors, and the network facts the engine reads.
 */
public class NetworkTest extends Harness {
	/**
	 * A null state means no active network: the shadow is given null, which is how the tests model
	 * being offline, and type is ignored.
	 */
	void activeNetwork(int type, NetworkInfo.State state) {
		NetworkInfo info = (state == null) ? null : ShadowNetworkInfo.newInstance(null, type, 0, true, state);
		shadowOf(connectivity).setActiveNetworkInfo(info);
	}

	int type() {
		return control.IConnectionsGetCurrentInternetConnectionType();
	}

	/**
	 * getField returns the control's own map object, so entries put here are the ones the control
	 * works with.
	 */
	Map<Integer, ConnectivityControl.ProtocolType> tracked() {
		return ReflectionHelpers.getField(control, "m_oConnectionsByReference");
	}

	@Test
	public void startedAppFollowsTheNetworkRobolectricReports() {
		// The started control has two receivers registered, and Stop is expected to remove them
		// all. After start, the default CookieHandler is expected to be a CookieManager.
		assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
		assertTrue(CookieHandler.getDefault() instanceof CookieManager);
		activeNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertEquals(ConnectionType.connectionTypeCellular.getValue(), type());
		activeNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertEquals(ConnectionType.connectionTypeWiFi.getValue(), type());
	}

	@Test
	public void startWithoutNetworkAndStopClosingEveryConnection() throws Exception {
		Socket peer = connectTcp(listen(), 71);

		// Stop must close the open socket, which the peer reads as end of stream (-1). It must
		// report no close for 71 and must leave both the receivers and the tracked map empty.
		control.Stop();
		assertEquals(-1, peer.getInputStream().read());
		none(71);
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertTrue(tracked().isEmpty());

		// Starting with no active network leaves the stored type at connectionTypeNoInternet and
		// the cellular type at "0".
		activeNetwork(0, null);
		control.Start();
		assertEquals(ConnectionType.connectionTypeNoInternet, ReflectionHelpers.getField(control, "m_eInternetConnectionType"));
		assertEquals("0", control.IConnectionsGetCurrentNativeCellularNetworkType());
	}

	@Test
	public void networkLossReportsTcpAndSslClosedAndKeepsUdp() throws Exception {
		// One reference per protocol is seeded without opening sockets.
		tracked().put(81, ConnectivityControl.ProtocolType.eTcp);
		tracked().put(82, ConnectivityControl.ProtocolType.eSsl);
		tracked().put(83, ConnectivityControl.ProtocolType.eUdp);
		// The shadow still reports an active network, so this DISCONNECTED broadcast counts as no
		// loss: nothing is reported and all three entries stay.
		broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		none(81);
		assertEquals(3, tracked().size());

		// With no active network, the same broadcast is a loss. TCP 81 and SSL 82 are reported
		// closed, with the fields 0 and an empty text, and removed. UDP 83 stays tracked and gets
		// no line.
		activeNetwork(0, null);
		broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		assertEquals("ConnectionResultTcpSslConnectionClosed 81 0 ", next(81));
		assertEquals("ConnectionResultTcpSslConnectionClosed 82 0 ", next(82));
		none(83);
		assertEquals(Arrays.asList(83), Arrays.asList(tracked().keySet().toArray()));
	}

	@Test
	public void networkLossReportsARescuedReferenceAlone() throws Exception {
		tracked().put(84, ConnectivityControl.ProtocolType.eTcp);
		// With m_iSystemReferenceSslException set to 85, the loss reports that reference alone: 85
		// is closed, while the tracked TCP 84 gets no line.
		ReflectionHelpers.setField(control, "m_iSystemReferenceSslException", 85);
		activeNetwork(0, null);
		broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		assertEquals("ConnectionResultTcpSslConnectionClosed 85 0 ", next(85));
		none(84);
	}

	@Test
	public void newNetworkRequestsReconnectOnlyWhenTheUserHadNoInternet() throws Exception {
		// With no active network and the user Disconnected, a Wi-Fi CONNECTED broadcast asks for
		// no reconnect.
		activeNetwork(0, null);
		app.userAccount.setUserState(IUserAccount.UserState.Disconnected, "", "");
		broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		none("ReconnectRequest");
		// In NoInternet, the Wi-Fi broadcast with no active network still asks nothing, while the
		// mobile broadcast right after it does. next matches such a line by its first word,
		// because it carries no reference.
		app.userAccount.setUserState(IUserAccount.UserState.NoInternet, "", "");
		broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		none("ReconnectRequest");
		broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertEquals("ReconnectRequest", next("ReconnectRequest"));

		// the network that comes back is the active one when its broadcast arrives
		activeNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		// Once Wi-Fi is the active network, its own CONNECTED broadcast asks for a reconnect
		// again.
		broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertEquals("ReconnectRequest", next("ReconnectRequest"));
	}

	SignalStrength gsm(int rssi) {
		// Only the GSM part is given, with the chosen RSSI; the other technologies are null.
		return new SignalStrength(null, new CellSignalStrengthGsm(rssi, 0, 0), null, null, null, null);
	}

	@Test
	public void signalStrengthReachesTheEngineAndTheOverviewWhenEnabled() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The register is seeded with 1 so that a value the control did not write stays visible.
		StateRegister.instance.Set("GSM", "dBm", 1);
		shadowOf(telephony).setSignalStrength(gsm(-83));
		// With an RSSI of -83, the engine reads 15. While OverviewEnabled is unset, the register
		// keeps 1.
		assertEquals(15, control.IConnectionsGetSignalStrength());
		assertEquals(1, StateRegister.instance.Get("GSM", "dBm"));

		// Once OverviewEnabled is set, the next signal writes -83 dBm. An RSSI of
		// Integer.MAX_VALUE, Android's unavailable value, is expected to give 0 dBm and a Strength
		// of 99.
		app.settings.edit().putInt("OverviewEnabled", 1).commit();
		shadowOf(telephony).setSignalStrength(gsm(-83));
		assertEquals(-83, StateRegister.instance.Get("GSM", "dBm"));
		shadowOf(telephony).setSignalStrength(gsm(Integer.MAX_VALUE));
		assertEquals(0, StateRegister.instance.Get("GSM", "dBm"));
		assertEquals(99, StateRegister.instance.Get("GSM", "Strength"));
	}

	@Test
	public void dataConnectionStateGivesTheCellularType() {
		// The listener is taken from the control and called as the telephony service would call
		// it. NETWORK_TYPE_LTE is 13 and comes back as the string "13".
		PhoneStateListener listener = ReflectionHelpers.getField(control, "m_oDataStateListener");
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals("13", control.IConnectionsGetCurrentNativeCellularNetworkType());
	}

	@Test
	public void scanResultOfTheConnectedWifiGoesToTheOverview() {
		// The overview is expected to take SSID, BSSID and level from the Home entry, named like
		// the connected network, and not from the second entry.
		app.settings.edit().putInt("OverviewEnabled", 1).commit();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Home".getBytes()).build());
		shadowOf(wifi).setScanResults(Arrays.asList(
			ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "WPA2", -50, 2412),
			ShadowScanResult.newInstance("Other", "00:00:00:00:00:02", "WPA2", -70, 5180)));
		// The scan-results broadcast reaches the receiver only when the main looper is idled.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Home", StateRegister.instance.Get("WIFI", "SSID"));
		assertEquals("00:00:00:00:00:01", StateRegister.instance.Get("WIFI", "BSSID"));
		assertEquals(-50, StateRegister.instance.Get("WIFI", "dBm level"));
	}

	@Test
	public void dataConnectionAndInternetTypeFollowTheActiveNetwork() {
		// A CONNECTING network already counts as a data connection. An Ethernet network maps to
		// connectionTypeUnknown.
		activeNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING);
		assertTrue(control.IConnectionsIsDataConnectionAvailable());
		activeNetwork(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED);
		assertEquals(ConnectionType.connectionTypeUnknown.getValue(), type());

		// A DISCONNECTED active network and no active network both give no data and
		// connectionTypeNoInternet. They differ in the user state they set: Disconnected for the
		// first, NoInternet for the second.
		activeNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		assertFalse(control.IConnectionsIsDataConnectionAvailable());
		assertEquals(ConnectionType.connectionTypeNoInternet.getValue(), type());
		assertEquals(IUserAccount.UserState.Disconnected, app.getUserState());

		activeNetwork(0, null);
		assertFalse(control.IConnectionsIsDataConnectionAvailable());
		assertEquals(ConnectionType.connectionTypeNoInternet.getValue(), type());
		assertEquals(IUserAccount.UserState.NoInternet, app.getUserState());
	}

	@Test
	public void wifiAndTelephonyFacts() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Home".getBytes()).setBssid("00:00:00:00:00:01").build());
		// The SSID comes back in quotes, as WifiInfo reports a UTF-8 name; the BSSID comes back as
		// set.
		assertEquals("\"Home\"", control.IConnectionsGetCurrentWifiSsid());
		assertEquals("00:00:00:00:00:01", control.IConnectionsGetCurrentWifiBssid());

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkCountryIso("ch");
		shadowOf(telephony).setNetworkOperator("22801");
		shadowOf(telephony).setSimCountryIso("de");
		shadowOf(telephony).setSimOperator("26201");
		shadowOf(telephony).setIsNetworkRoaming(true);
		// The five telephony facts are passed through unchanged and joined so one assertion checks
		// them all.
		assertEquals("ch 22801 de 26201 true", control.IConnectionsGetCurrentNetworkCountryIso() + " " + control.IConnectionsGetCurrentNetworkCountryOperator() + " "
			+ control.IConnectionsGetCurrentSimCountryIso() + " " + control.IConnectionsGetCurrentSimCountryOperator() + " " + control.IConnectionsIsRoaming());
	}

	@Test
	public void fastReconnectOnlyWithANetwork() throws Exception {
		// fastReconnect sends SetFastReconnect only when there is an active network, and a
		// CONNECTING one is enough.
		activeNetwork(0, null);
		control.fastReconnect();
		none("SetFastReconnect");
		activeNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING);
		control.fastReconnect();
		assertEquals("SetFastReconnect", next("SetFastReconnect"));
	}

	@Test
	public void wifiLockOnWifiIsHeldAndReleased() {
		// On Wi-Fi, lockWifi acquires the control's WifiLock and unlockWifi releases it. The lock
		// is read by reflection to check isHeld.
		activeNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		control.lockWifi();
		WifiManager.WifiLock lock = ReflectionHelpers.getField(control, "m_oWifiLock");
		assertTrue(lock.isHeld());
		control.unlockWifi();
		assertFalse(lock.isHeld());
	}

	@Test
	public void wifiLockOffWifiSwitchesOnlyAnEnabledWifiOffAndOnAgain() {
		// Off Wi-Fi, lockWifi switches an enabled Wi-Fi off and unlockWifi switches it back on.
		// Wi-Fi that was already off stays off after both calls.
		activeNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		control.lockWifi();
		assertFalse(wifi.isWifiEnabled());
		control.unlockWifi();
		assertTrue(wifi.isWifiEnabled());

		wifi.setWifiEnabled(false);
		control.lockWifi();
		control.unlockWifi();
		assertFalse(wifi.isWifiEnabled());
	}
}

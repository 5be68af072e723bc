/*
 * Static lookups that read WiFi and telephony facts from the system services on each call, with
 * nothing cached.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Facts about the WiFi and the mobile network that the device is on.
 */
public class NetworkInfoUtils {
	private static WifiManager wifi(Context context) {
		// The WiFi service is always fetched from the application context, not the context passed
		// in.
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getWifiSsid(Context context) {
		return wifi(context).getConnectionInfo().getSSID();
	}

	public static String getWifiBssid(Context context) {
		return wifi(context).getConnectionInfo().getBSSID();
	}

	public static String getNetworkCountryIso(Context context) {
		// Network values describe the cell network the device is registered on, SIM values the SIM
		// card; the two can differ while roaming.
		return telephony(context).getNetworkCountryIso();
	}

	public static String getNetworkOperator(Context context) {
		return telephony(context).getNetworkOperator();
	}

	public static String getSimCountryIso(Context context) {
		return telephony(context).getSimCountryIso();
	}

	public static String getSimOperator(Context context) {
		return telephony(context).getSimOperator();
	}

	public static boolean isRoaming(Context context) {
		return telephony(context).isNetworkRoaming();
	}
}

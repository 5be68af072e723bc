package solredor.MobileVoip.NonWidgets.web;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * Start of the web layer: one cookie store for the whole process, so that web requests keep a
 * session's cookies.
 */
public class ConnectivityHelper {
	private static final ConnectivityHelper instance = new ConnectivityHelper();

	public static ConnectivityHelper getInstance() {
		return instance;
	}

	public synchronized void start() {
		// A cookie handler that is already set is kept, so calling start again changes nothing.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager());
		}
	}
}

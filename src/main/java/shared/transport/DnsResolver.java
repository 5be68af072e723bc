/*
 * Resolves host names on one worker thread per query, keyed by the caller's reference, and reads
 * the active network's DNS servers. A query registers its thread in the map. When the thread
 * finishes, it reports to onDnsSuccess or onDnsError under CLock, but only if it can still remove
 * its own entry. So cancel, or a newer query with the same reference, silences it.
 */
package shared.transport;

import JavaVoipCommonCodebaseItf.CLock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import shared.MobileVoip.MobileApplication;

import solredor.MobileVoip.connectivity.ConnectionsListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves names on worker threads; a cancelled query reports nothing.
 */
public class DnsResolver {
	private static final DnsResolver instance = new DnsResolver();

	private final Map<Integer, Thread> queries = new ConcurrentHashMap<Integer, Thread>();

	public static DnsResolver getInstance() {
		return instance;
	}

	public void query(final int reference, final String name, final ConnectionsListener listener) {
		Thread worker = new Thread() {
			@Override
			public void run() {
				String ipAddress = null;
				String error = null;
				try {
					// Blocks only this worker; only UnknownHostException is caught, and its text
					// becomes the reported error.
					ipAddress = InetAddress.getByName(name).getHostAddress();
				}
				catch (UnknownHostException e) {
					error = e.toString();
				}

				CLock.getInstance().myLock();
				try {
					// Two-argument remove succeeds only if this thread is still the entry: after
					// query 7 and then query 7 again, the first thread reports nothing.
					if (queries.remove(reference, this)) {
						if (ipAddress != null) {
							listener.onDnsSuccess(reference, name, ipAddress);
						}
						else {
							listener.onDnsError(reference, name, error);
						}
					}
				}
				finally {
					CLock.getInstance().myUnlock();
				}
			}
		};
		// Put before start, so the worker finds its own entry when it finishes.
		queries.put(reference, worker);
		worker.start();
	}

	public void cancel(int reference) {
		queries.remove(reference);
	}

	/**
	 * The active network's DNS servers, comma-separated; empty when there are none.
	 */
	public String getDnsServerIpAddresses() {
		ConnectivityManager connectivityManager = (ConnectivityManager) MobileApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
		StringBuilder servers = new StringBuilder();
		if (linkProperties != null) {
			for (InetAddress server : linkProperties.getDnsServers()) {
				servers.append(servers.length() == 0 ? "" : ",").append(server.getHostAddress());
			}
		}
		return servers.toString();
	}
}

/*
 * Runs HTTP GET and POST requests, including domain-fronted posts, each on its own thread and
 * keyed by the caller's reference. A Request tries its own host, or each front host in order, and
 * stops at the first that gives any HTTP answer. It reports through finish, which calls back only
 * while the request is still the map entry. Cancel removes the entry, so it silences the request;
 * failure on every host gives code -1.
 */
package solredor.MobileVoip.NonWidgets.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs each web request on a worker thread and calls back once, unless it was cancelled.
 */
public class WebRequestManager {
	private static final WebRequestManager instance = new WebRequestManager();
	private static final int TIMEOUT_MS = 30000;

	private final Map<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();

	public static WebRequestManager getInstance() {
		return instance;
	}

	public void get(int reference, String url, WebRequestCallback callback) {
		start(new Request(reference, url, null, false, null, callback));
	}

	public void post(int reference, String url, byte[] data, WebRequestCallback callback) {
		start(new Request(reference, url, null, false, data, callback));
	}

	/**
	 * Sends the request to hostUrl with its host replaced by each front host in turn, until one
	 * answers; with addFrontHeader the real host goes in the Host header.
	 */
	public void postDomainFront(int reference, boolean addFrontHeader, List<String> frontHosts, String hostUrl, byte[] data, WebRequestCallback callback) {
		start(new Request(reference, hostUrl, frontHosts, addFrontHeader, data, callback));
	}

	/**
	 * Disconnects a request still running; its callback is not called.
	 */
	public void cancel(int reference) {
		Request request = requests.remove(reference);
		if (request != null) {
			request.cancel();
		}
	}

	private void start(Request request) {
		// Put before the thread starts so finish can find it; a later request with the same
		// reference replaces this one, which then never calls back.
		requests.put(request.reference, request);
		new Thread(request).start();
	}

	private static String baseUrl(URL url) {
		return url.getProtocol() + "://" + url.getHost() + ((url.getPort() != -1) ? ":" + url.getPort() : "");
	}

	private class Request implements Runnable {
		final int reference;
		final String url;
		final List<String> frontHosts;
		final boolean addFrontHeader;
		final byte[] data;
		final WebRequestCallback callback;
		volatile boolean canceled;
		volatile HttpURLConnection connection;

		Request(int reference, String url, List<String> frontHosts, boolean addFrontHeader, byte[] data, WebRequestCallback callback) {
			this.reference = reference;
			this.url = url;
			this.frontHosts = frontHosts;
			this.addFrontHeader = addFrontHeader;
			this.data = data;
			this.callback = callback;
		}

		void cancel() {
			canceled = true;
			HttpURLConnection current = connection;
			if (current != null) {
				current.disconnect();
			}
		}

		@Override
		public void run() {
			String base = null;
			try {
				URL requested = new URL(url);
				base = baseUrl(requested);
				for (String host : (frontHosts != null) ? frontHosts : Collections.singletonList(requested.getHost())) {
					// Keeps protocol, port, path and query, and swaps only the host.
					URL target = new URL(requested.getProtocol(), host, requested.getPort(), requested.getFile());
					base = baseUrl(target);
					// Checked before each host, so a cancel between tries stops the loop; true
					// from send means finish has already run.
					if (canceled || send(target, addFrontHeader ? requested.getHost() : null)) {
						return;
					}
				}
			}
			catch (IOException e) {
				// malformed URL: no answer
			}
			// Reached on a malformed URL or when every host failed; base is the last host tried,
			// or null if the URL could not be parsed.
			finish(-1, null, 0, base);
		}

		/**
		 * Returns false when no answer came.
		 */
		private boolean send(URL target, String hostHeader) {
			HttpURLConnection current = null;
			try {
				current = (HttpURLConnection) target.openConnection();
				// Stored before connecting so cancel can disconnect it from another thread.
				connection = current;
				current.setConnectTimeout(TIMEOUT_MS);
				current.setReadTimeout(TIMEOUT_MS);
				if (hostHeader != null) {
					// For domain fronting, the connection goes to the front host while the Host
					// header names the original one.
					current.setRequestProperty("Host", hostHeader);
				}
				if (data != null) {
					current.setDoOutput(true);
					current.setRequestMethod("POST");
					OutputStream out = current.getOutputStream();
					out.write(data);
					out.close();
				}
				int httpCode = current.getResponseCode();
				// From 400 up the body comes from the error stream; if that is null, read returns
				// an empty body.
				byte[] body = read((httpCode >= 400) ? current.getErrorStream() : current.getInputStream());
				finish(httpCode, body, body.length, baseUrl(current.getURL()));
				return true;
			}
			catch (IOException e) {
				// Any IO failure, including one caused by cancel's disconnect, moves on to the
				// next host.
				return false;
			}
			finally {
				if (current != null) {
					current.disconnect();
				}
			}
		}

		private void finish(int httpCode, byte[] body, int length, String base) {
			// The callback runs at most once, and never after cancel or after a newer request with
			// this reference.
			if (requests.remove(reference, this)) {
				callback.onResult(reference, httpCode, body, length, base);
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
		}
		return out.toByteArray();
	}
}

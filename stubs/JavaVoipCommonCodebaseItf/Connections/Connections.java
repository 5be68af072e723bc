// Stand-in for the VoIP engine's result interface (the engine is not part of this project).
package JavaVoipCommonCodebaseItf.Connections;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Receives every result of the connectivity layer. Each call becomes one readable line (method
 * name, reference, the other arguments, data as text) in {@link #results}.
 */
public class Connections {
	private static final Connections instance = new Connections();

	public final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();

	public static Connections getInstance() {
		return instance;
	}

	private void add(Object... parts) {
		StringBuilder line = new StringBuilder();
		for (Object part : parts) {
			line.append(line.length() == 0 ? "" : " ").append(part);
		}
		Log.i("Connections", line.toString());
		results.add(line.toString());
	}

	private static String text(byte[] data, int length) {
		return new String(data, 0, length, StandardCharsets.UTF_8);
	}

	public void ConnectionResultTcpSslConnectionConnected(int reference) {
		add("ConnectionResultTcpSslConnectionConnected", reference);
	}

	public void ConnectionResultTcpSslConnectionData(int reference, byte[] data, int length) {
		add("ConnectionResultTcpSslConnectionData", reference, text(data, length));
	}

	public void ConnectionResultTcpSslConnectionClosed(int reference, int errorCode, String error) {
		add("ConnectionResultTcpSslConnectionClosed", reference, errorCode, error);
	}

	public void ConnectionResultTcpSslConnectionError(int reference, int errorCode, int systemError, String error) {
		add("ConnectionResultTcpSslConnectionError", reference, errorCode, systemError, error);
	}

	public void ConnectionResultUdpConnectionData(int reference, byte[] data, int length) {
		add("ConnectionResultUdpConnectionData", reference, text(data, length));
	}

	public void ConnectionResultWebResponseData(int reference, int httpCode, byte[] data, int length, String baseUrl) {
		add("ConnectionResultWebResponseData", reference, httpCode, text(data, length), baseUrl);
	}

	public void DnsQueryResultOk(int reference, String hostName, String ipAddress) {
		add("DnsQueryResultOk", reference, hostName, ipAddress);
	}

	public void DnsQueryResultError(int reference, String hostName, String error) {
		add("DnsQueryResultError", reference, hostName, error);
	}

	public void ConnectionMailResultOk(int reference) {
		add("ConnectionMailResultOk", reference);
	}

	public void ConnectionMailResultError(int reference, String error) {
		add("ConnectionMailResultError", reference, error);
	}

	public void ReconnectRequest() {
		add("ReconnectRequest");
	}

	public void SetFastReconnect() {
		add("SetFastReconnect");
	}
}

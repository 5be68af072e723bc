/*
 * Singleton manager for SSL connections. connect starts an SslConnection that reports back here as
 * both its listener and its release callback, and each event goes to the ConnectionsListener
 * stored for that reference. Unlike the TCP manager, disconnect and failure events do not forget
 * the reference; that happens only in release, or in close and abort from the base class. An event
 * for a reference already forgotten finds no listener and is dropped.
 */
package shared.transport;

import shared.transport.async.ReleaseCallback;
import shared.transport.async.SslConnection;

import solredor.MobileVoip.connectivity.ConnectionsListener;

/**
 * Keeps the SSL connections by reference and hands their events on to the listener each was
 * started with.
 */
public class SslSocketManager extends SocketManager<SslConnection> implements ConnectionListener, ReleaseCallback {
	private static final SslSocketManager instance = new SslSocketManager();

	public static SslSocketManager getInstance() {
		return instance;
	}

	public void connect(int reference, String host, int port, String serviceName, ConnectionsListener listener) {
		start(reference, new SslConnection(reference, this, this, host, port, serviceName), listener);
	}

	@Override
	public void release(int connectionId) {
		forget(connectionId);
	}

	@Override
	public void onConnect(int connectionId) {
		ConnectionsListener listener = listeners.get(connectionId);
		if (listener != null) {
			listener.onSslConnected(connectionId);
		}
	}

	@Override
	public void onDisconnect(int connectionId, boolean exceptionOccurred) {
		ConnectionsListener listener = listeners.get(connectionId);
		if (listener != null) {
			listener.onSslClosed(connectionId, exceptionOccurred);
		}
	}

	@Override
	public void onReceive(int connectionId, byte[] data, int length) {
		ConnectionsListener listener = listeners.get(connectionId);
		if (listener != null) {
			listener.onSslData(connectionId, data, length);
		}
	}

	@Override
	public void onFailure(int connectionId, String error, boolean disconnect) {
		ConnectionsListener listener = listeners.get(connectionId);
		if (listener != null) {
			listener.onSslError(connectionId, error, disconnect);
		}
	}
}

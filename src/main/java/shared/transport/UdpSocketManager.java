/*
 * Singleton manager for UDP connections. connect starts a UdpConnection with this manager as its
 * listener and its close callback. Events go to the ConnectionsListener stored for the reference.
 * Connect, data, disconnect and error only look the listener up. The entry is forgotten in closed,
 * or by close and abort in the base class.
 */
package shared.transport;

import shared.transport.async.CloseCallback;
import shared.transport.async.UdpConnection;

import solredor.MobileVoip.connectivity.ConnectionsListener;

/**
 * Keeps the UDP connections by reference and hands their events on to the listener each was
 * started with.
 */
public class UdpSocketManager extends SocketManager<UdpConnection> implements UdpListener, CloseCallback {
	private static final UdpSocketManager instance = new UdpSocketManager();

	public static UdpSocketManager getInstance() {
		return instance;
	}

	public void connect(int reference, String host, int port, ConnectionsListener listener) {
		start(reference, new UdpConnection(reference, this, this, host, port), listener);
	}

	@Override
	public void closed(int connectionId) {
		forget(connectionId);
	}

	@Override
	public void onConnect(int connectionId) {
		ConnectionsListener listener = listeners.get(connectionId);
		if (listener != null) {
			listener.onUdpConnected(connectionId);
		}
	}

	@Override
	public void onDisconnect(int connectionId) {
		ConnectionsListener listener = listeners.get(connectionId);
		if (listener != null) {
			listener.onUdpClosed(connectionId);
		}
	}

	@Override
	public void onReceive(int connectionId, byte[] data, int length) {
		ConnectionsListener listener = listeners.get(connectionId);
		if (listener != null) {
			listener.onUdpData(connectionId, data, length);
		}
	}

	@Override
	public void onFailure(int connectionId, String error) {
		ConnectionsListener listener = listeners.get(connectionId);
		if (listener != null) {
			listener.onUdpError(connectionId, error);
		}
	}
}

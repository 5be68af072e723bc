/*
 * Singleton manager for TCP connections: connect starts a TcpConnection that calls back here, and
 * each event is handed to the ConnectionsListener stored for that reference.
 */
package shared.transport;

import shared.transport.async.TcpConnection;

import solredor.MobileVoip.connectivity.ConnectionsListener;

/**
 * Keeps the TCP connections by reference and hands their events on to the listener each was
 * started with.
 */
public class TcpSocketManager extends SocketManager<TcpConnection> implements ConnectionListener {
	private static final TcpSocketManager instance = new TcpSocketManager();

	public static TcpSocketManager getInstance() {
		return instance;
	}

	public void connect(int reference, String host, int port, ConnectionsListener listener) {
		start(reference, new TcpConnection(reference, this, host, port), listener);
	}

	@Override
	public void onConnect(int connectionId) {
		ConnectionsListener listener = listeners.get(connectionId);
		if (listener != null) {
			listener.onTcpConnected(connectionId);
		}
	}

	@Override
	public void onDisconnect(int connectionId, boolean exceptionOccurred) {
		// A disconnect ends the connection, so the entry is forgotten before the listener is told;
		// any later event for the same reference finds no listener.
		ConnectionsListener listener = forget(connectionId);
		if (listener != null) {
			listener.onTcpClosed(connectionId);
		}
	}

	@Override
	public void onReceive(int connectionId, byte[] data, int length) {
		ConnectionsListener listener = listeners.get(connectionId);
		if (listener != null) {
			listener.onTcpData(connectionId, data, length);
		}
	}

	@Override
	public void onFailure(int connectionId, String error, boolean disconnect) {
		ConnectionsListener listener = forget(connectionId);
		if (listener != null) {
			// The disconnect flag is dropped because onTcpError takes none, and the entry is
			// already forgotten here too.
			listener.onTcpError(connectionId, error);
		}
	}
}

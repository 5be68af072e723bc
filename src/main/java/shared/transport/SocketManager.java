package shared.transport;

import shared.transport.async.AsyncConnection;

import solredor.MobileVoip.connectivity.ConnectionsListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connections of one kind by reference, each with the listener that it was started with.
 */
abstract class SocketManager<C extends AsyncConnection> {
	final Map<Integer, C> connections = new ConcurrentHashMap<Integer, C>();
	final Map<Integer, ConnectionsListener> listeners = new ConcurrentHashMap<Integer, ConnectionsListener>();

	/**
	 * Runs the connection on a thread of its own; the caller does not wait for it.
	 */
	void start(int reference, C connection, ConnectionsListener listener) {
		// Both maps are filled before the thread starts, so the first event finds its listener.
		connections.put(reference, connection);
		listeners.put(reference, listener);
		new Thread(connection).start();
	}

	public void send(int reference, byte[] data) {
		C connection = connections.get(reference);
		// Data for an unknown or forgotten reference is dropped.
		if (connection != null) {
			connection.write(data);
		}
	}

	/**
	 * Queued writes still go out; nothing more is reported for the reference.
	 */
	public void close(int reference) {
		C connection = connections.get(reference);
		// Forgotten before closing, so events raised while closing find no listener.
		forget(reference);
		if (connection != null) {
			connection.close();
		}
	}

	/**
	 * Ends the connection without reporting anything more for it.
	 */
	public void abort(int reference) {
		C connection = connections.get(reference);
		forget(reference);
		if (connection != null) {
			connection.cancel();
		}
	}

	/**
	 * Returns the listener of the forgotten connection, or null.
	 */
	ConnectionsListener forget(int reference) {
		// Only start and forget touch these maps, so a reference is in both or in neither.
		connections.remove(reference);
		return listeners.remove(reference);
	}
}

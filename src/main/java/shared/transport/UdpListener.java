package shared.transport;

/**
 * Callbacks for one UDP connection, identified by the id given when the connection was created.
 */
public interface UdpListener {
	void onConnect(int connectionId);
	void onDisconnect(int connectionId);
	void onReceive(int connectionId, byte[] data, int length);
	/**
	 * Unlike ConnectionListener, these carry no disconnect or exception flag.
	 */
	void onFailure(int connectionId, String error);
}

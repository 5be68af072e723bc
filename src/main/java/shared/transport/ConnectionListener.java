/*
 * Events a connection reports, each tagged with its id: connect, disconnect, received data and
 * failure.
 */
package shared.transport;

public interface ConnectionListener {
	void onConnect(int connectionId);
	void onDisconnect(int connectionId, boolean exceptionOccurred);
	void onReceive(int connectionId, byte[] data, int length);
	void onFailure(int connectionId, String error, boolean disconnect);
}

package shared.transport.async;

/**
 * Events raised by the UDP receive thread to its owning connection.
 */
public interface ChannelHandler {
	void onData(byte[] data, int length);
	/**
	 * Called when receiving ends on an I/O error, unless cancelled first.
	 */
	void onClosed();
}

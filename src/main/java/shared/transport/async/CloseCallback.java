package shared.transport.async;

/**
 * Told when a connection has closed and can be forgotten.
 */
public interface CloseCallback {
	/**
	 * connectionId is the reference that the connection was created with.
	 */
	void closed(int connectionId);
}

package shared.transport.async;

/**
 * Told when a connection has ended and can be forgotten.
 */
public interface ReleaseCallback {
	/**
	 * connectionId is the reference that the connection was created with.
	 */
	void release(int connectionId);
}

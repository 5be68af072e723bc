package shared.transport.async;

/**
 * What a socket manager asks of the connections that it keeps.
 */
public interface AsyncConnection extends Runnable {
	void write(byte[] data);
	void close();
	/**
	 * cancel ends without reporting, while close lets queued writes go out first.
	 */
	void cancel();
}

/*
 * Callbacks for received data, a closed stream and read errors.
 */
package shared.transport.async;

public interface SslEventListener {
	void onData(byte[] data, int length);
	void onClosed(boolean exceptionOccurred);
	void onError(String error);
}

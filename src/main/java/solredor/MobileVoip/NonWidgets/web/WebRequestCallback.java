package solredor.MobileVoip.NonWidgets.web;

/**
 * reference is the one that the request was started with.
 */
public interface WebRequestCallback {
	/**
	 * httpCode is -1, data null and length 0 when no answer came.
	 */
	void onResult(int reference, int httpCode, byte[] data, int length, String baseUrl);
}

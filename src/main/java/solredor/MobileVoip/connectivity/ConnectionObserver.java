package solredor.MobileVoip.connectivity;

/**
 * The app side that the connectivity layer is set up with.
 */
public interface ConnectionObserver {
}

package no.almetia.friivii.network;

/**
 * Base interface for all Callbacks with Network requests.
 */
public interface BaseNetworkCallback {
    /**
     * Called when network request failed. Provides the message that better describes
     * error that happened.
     *
     * @param message error that happened during request.
     */
    void onError(String message);
}

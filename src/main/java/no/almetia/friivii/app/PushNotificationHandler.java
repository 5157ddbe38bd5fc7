package no.almetia.friivii.app;

/**
 * Interface providing callback for reacting on push notifications.
 */
public interface PushNotificationHandler {
    /**
     * Called when a push notification arrives. No payload is passed.
     */
    void onPushNotificationReceived();
}

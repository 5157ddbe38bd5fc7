/*
 * Wraps a list of notifications in one response object; the field holds the list last set, and is
 * null at first.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.models.Notification;

public class NotificationsResponse {
    private List<Notification> notifications;

    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }
}

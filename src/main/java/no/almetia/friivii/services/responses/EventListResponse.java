/*
 * Wraps a list of events in one object; the list is null until something sets it.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.models.Event;

public class EventListResponse {
    private List<Event> events;

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }
}

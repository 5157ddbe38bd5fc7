/*
 * Holds an EventHost list in the field hosts; no code in the class assigns it.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.models.EventHost;

public class EventHostListResponse {
    private List<EventHost> hosts;

    public List<EventHost> getHosts() {
        return hosts;
    }
}

/*
 * Holds Participant objects in a field named participators; a field-based mapper matches that
 * name, not getParticipants.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.models.Participant;

public class ParticipantsResponse {
    private List<Participant> participators;

    public List<Participant> getParticipants() {
        return participators;
    }
}

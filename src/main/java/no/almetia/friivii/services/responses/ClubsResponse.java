/*
 * Holds a Club list in the field clubs, which no code here assigns.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.models.Club;

public class ClubsResponse {

    private List<Club> clubs;

    public List<Club> getClubs() {
        return clubs;
    }
}

/*
 * Pairs a following flag with a participation flag, both fixed by the constructor because the
 * class has no setters.
 */
package no.almetia.friivii.services.responses;

public class EventFollowParticipateResponse {
    private boolean following;
    private boolean participation;

    public EventFollowParticipateResponse(boolean following, boolean participation) {
        this.following = following;
        this.participation = participation;
    }

    public boolean isFollowing() {
        return following;
    }

    public boolean isParticipation() {
        return participation;
    }
}

/*
 * Holds an Offer list in the field offers; no code here assigns it.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.models.Offer;

public class OffersResponse {

    private List<Offer> offers;

    public List<Offer> getOffers() {
        return offers;
    }
}

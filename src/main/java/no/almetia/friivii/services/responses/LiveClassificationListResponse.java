/*
 * Holds LiveClassification objects in a field named classifications, which getLiveClassifications
 * returns; a field-based mapper keys on the field name.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.models.LiveClassification;

public class LiveClassificationListResponse {
    private List<LiveClassification> classifications;


    public List<LiveClassification> getLiveClassifications() {
        return classifications;
    }

}

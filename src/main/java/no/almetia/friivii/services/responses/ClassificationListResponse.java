/*
 * Wraps a Classification list; nothing in the class assigns the field, so it is filled only by
 * reflection.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.models.Classification;

public class ClassificationListResponse {
    private List<Classification> classifications;

    public List<Classification> getClassifications() {
        return classifications;
    }
}

/*
 * Holds EventCategory values in the field categories; the class itself never assigns the list.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.enums.EventCategory;

public class EventCategoryResponse {
    private List<EventCategory> categories;

    public List<EventCategory> getCategories() {
        return categories;
    }
}

/*
 * Stores one labelled URL of an event as its own row with a generated id. setEvent fills the
 * foreign event column, which is how the eager links collection of EventDetails finds this row.
 */
package no.almetia.friivii.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class EventLink {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String label;
    @DatabaseField
    private String url;

    @DatabaseField(foreign = true)
    private EventDetails event;

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public void setEvent(EventDetails event) {
        this.event = event;
    }

}

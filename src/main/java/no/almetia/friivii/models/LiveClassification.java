/*
 * A stored live result classification with a generated key and an empty flag. It is linked to its
 * event by a plain id column, not a foreign key.
 */
package no.almetia.friivii.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A live result classification of an event; type is its name.
 */
@DatabaseTable
public class LiveClassification {
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Set through setEventId before saving.
     */
    @DatabaseField
    private int eventId;

    @DatabaseField
    private String type;

    @DatabaseField
    private boolean empty;

    public String getType() {
        return type;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }
}

package no.almetia.friivii.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Whether an event has been read, keyed by the event's id.
 */
@DatabaseTable
public class EventReadStatus {
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private boolean read;

    public void setId(int id) {
        this.id = id;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}

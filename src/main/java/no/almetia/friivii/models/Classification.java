/*
 * Classification is a Serializable ORMLite row naming an event's group, type, stage and klass, and
 * getDisplayName picks which of these form its label.
 */
package no.almetia.friivii.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import no.almetia.friivii.enums.ClassificationFilterType;

@DatabaseTable
public class Classification implements Serializable {
    /**
     * The database assigns the id on insert, so the constructor leaves it 0.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Has no setter here; its value only comes from storage and is read through isEmpty.
     */
    @DatabaseField
    private boolean empty;

    @DatabaseField
    private int eventId;

    @DatabaseField
    private String group;

    @DatabaseField
    private String type;

    @DatabaseField
    private String stage;

    @DatabaseField
    private String klass;

    /**
     * ORMLite needs a no-argument constructor to build rows.
     */
    public Classification() {
    }

    public Classification(int eventId, String group, String type, String stage, String klass) {
        this.eventId = eventId;
        this.group = group;
        this.type = type;
        this.stage = stage;
        this.klass = klass;
    }

    public String getGroup() {
        return group;
    }

    public String getType() {
        return type;
    }

    public String getStage() {
        return stage;
    }

    public String getKlass() {
        return klass;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * KLASS gives klass alone; TYPE_STAGE joins type and stage, so type T and stage S become "T /
     * S"; any other value gives null, and a null filterType throws NullPointerException at the
     * switch.
     */
    public String getDisplayName(ClassificationFilterType filterType) {
        String display = null;
        switch(filterType) {
            case KLASS:
                display = klass;
                break;
            case TYPE_STAGE:
                display = String.format("%s / %s", type, stage);
                break;
        }

        return display;
    }
}

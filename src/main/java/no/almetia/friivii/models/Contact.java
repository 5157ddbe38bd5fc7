/*
 * A contact person row with a generated key. Name, title, phone and email come from JSON, and the
 * event link is set locally.
 */
package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A contact person of an event, stored under its EventDetails.
 */
@DatabaseTable
public class Contact {

    @DatabaseField(generatedId = true)
    private int id;

    @SerializedName("name")
    @DatabaseField
    private String name;

    @SerializedName("title")
    @DatabaseField
    private String title;

    @SerializedName("phone")
    @DatabaseField
    private String phone;

    @SerializedName("email")
    @DatabaseField
    private String email;

    /**
     * Stores only the owning event's id; it stays null unless setEvent runs before saving.
     */
    @DatabaseField(foreign = true)
    private EventDetails event;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEvent(EventDetails event) {
        this.event = event;
    }
}

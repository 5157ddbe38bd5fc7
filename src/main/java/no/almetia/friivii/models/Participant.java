/*
 * Describes a person taking part in an event, with name and image parsed by Gson and stored under
 * the JSON id. eventId is not read from the JSON; callers set it through setEventId to tie
 * participants to an event.
 */
package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Participant {
    @DatabaseField(id = true)
    @SerializedName("id")
    private int id;

    @DatabaseField
    @SerializedName("first_name")
    private String firstName;

    @DatabaseField
    @SerializedName("last_name")
    private String lastName;

    @DatabaseField
    @SerializedName("image_url")
    private String imageUrl;

    /**
     * Stays 0 until setEventId is called.
     */
    @DatabaseField
    private int eventId;

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

}

/*
 * A notification read from JSON and kept under the server's id. Of its fields, only readAt can be
 * changed locally, which marks the notification read.
 */
package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A notification of the user. It points at an event or an offer through resource type and id.
 */
@DatabaseTable
public class Notification {

    @SerializedName("id")
    @DatabaseField(id = true)
    private int id;

    @SerializedName("title")
    @DatabaseField
    private String title;

    @SerializedName("message")
    @DatabaseField
    private String message;

    @SerializedName("resource_type")
    @DatabaseField
    private String resourceType;

    /**
     * Read together with resourceType: the id of the event or of the offer.
     */
    @SerializedName("resource_id")
    @DatabaseField
    private int resourceId;

    /**
     * Kept as the raw string, unlike readAt, which is a Date.
     */
    @SerializedName("created_at")
    @DatabaseField
    private String createdAt;

    /**
     * Null while the notification is unread.
     */
    @SerializedName("read_at")
    @DatabaseField
    private Date readAt;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getResourceType() {
        return resourceType;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Date getReadAt() {
        return readAt;
    }

    public void setReadAt(Date readAt) {
        // A date marks the notification read; null marks it unread again.
        this.readAt = readAt;
    }
}

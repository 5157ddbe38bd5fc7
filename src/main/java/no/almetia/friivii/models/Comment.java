/*
 * Comment holds an event comment parsed from JSON and stored with ORMLite. eventId and inQueue
 * carry no SerializedName, so Gson matches them only by their field names, and both have setters
 * for local use.
 */
package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Comment {
    private static final int IN_QUEUE_ID = -1;

    /**
     * Primary key taken from the server, so two comments saved with the same id refer to one row.
     */
    @SerializedName("id")
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int eventId;

    @SerializedName("content")
    @DatabaseField
    private String content;

    @SerializedName("author_name")
    @DatabaseField
    private String authorName;

    @SerializedName("event_owner")
    @DatabaseField
    private boolean eventOwner;

    @SerializedName("comment_owner")
    @DatabaseField
    private boolean commentOwner;

    @SerializedName("author_image_url")
    @DatabaseField
    private String authorImageUrl;

    @SerializedName("created_at")
    @DatabaseField
    private String createdAt;

    /**
     * Starts false for new and parsed objects alike and is persisted, so the flag survives a
     * reload from the database.
     */
    @DatabaseField
    private boolean inQueue = false;

    public int getId() {
        return id;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAuthorName() {
        return authorName;
    }

    public boolean isEventOwner() {
        return eventOwner;
    }

    public boolean isCommentOwner() {
        return commentOwner;
    }

    /**
     * commentOwner and content are the only server fields with setters, so local code can mark
     * ownership and change the text.
     */
    public void setCommentOwner(boolean value) {
        commentOwner = value;
    }

    public String getAuthorImageUrl() {
        return authorImageUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isInQueue() {
        return inQueue;
    }

    public void setInQueue(boolean value) {
        inQueue = value;
    }
}

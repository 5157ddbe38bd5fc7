/*
 * Models an event both as a Gson-parsed API object and as an ORMLite table row. EventDeserializer
 * reads one JSON object key by key into an Event. From the same object it builds an EventDetails
 * that gets the same id and is attached through the foreign eventDetails column. Required keys are
 * read directly. Optional keys are guarded by has checks, null checks or swallowed exceptions, so
 * a missing or JSON-null value leaves the field at its default. Some getters derive their answer
 * instead of returning a field: the sub-event count, editability and the create-sub-event
 * permission.
 */
package no.almetia.friivii.models;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Type;
import java.util.List;

@DatabaseTable
public class Event {

    /**
     * Action names are matched case-insensitively against the actions array; of these, only
     * ACTION_CREATE_SUB_EVENT is checked in this class.
     */
    public static final String ACTION_EDIT = "edit";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_CREATE_SUB_EVENT = "create_sub_event";

    /**
     * Parent id set when the JSON gives parent_event_id as null. It equals the int default, so an
     * absent key and a null value both end as 0.
     */
    public static final int NO_PARENT_ID = 0;

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;

    @SerializedName("host")
    @DatabaseField
    private String owner;

    @SerializedName("category_name")
    @DatabaseField
    private String category;

    @SerializedName("image_url")
    @DatabaseField
    private String imageUrl;

    @SerializedName("thumb_url")
    @DatabaseField
    private String thumbnailUrl;

    @SerializedName("start_at")
    @DatabaseField
    private String startAt;

    @SerializedName("end_at")
    @DatabaseField
    private String endAt;

    @DatabaseField
    private String updatedAt;

    @SerializedName("results_url")
    @DatabaseField
    private String resultsUrl;

    @SerializedName("following")
    @DatabaseField
    private boolean following;

    @SerializedName("participation")
    @DatabaseField
    private boolean participating;

    /**
     * A value of 0 marks an event without a parent (see NO_PARENT_ID).
     */
    @SerializedName("parent_event_id")
    @DatabaseField
    private int parentId;

    @SerializedName("edit_url")
    @DatabaseField
    private String editUrl;

    @SerializedName("new_related_activity_url")
    @DatabaseField
    private String newSubEventUrl;

    /**
     * Stored as one serialized blob column, so single actions cannot be matched in an SQL query.
     */
    @SerializedName("actions")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private
    String[] actions;

    /**
     * The deserializer never sets mine or filtered, so every parsed event starts with both false
     * until a caller changes them.
     */
    @DatabaseField
    private boolean mine = false;

    @DatabaseField
    private boolean filtered = false;

    /**
     * With foreignAutoRefresh, ORMLite loads the whole EventDetails row whenever an Event is read;
     * this table only stores its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private EventDetails eventDetails;

    @SerializedName("sub_events_count")
    @DatabaseField
    private int subEventsCount;

    @SerializedName("sub_event_ids")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] subEventIds;

    @SerializedName("comments_enabled")
    @DatabaseField
    private boolean commentsEnabled;

    @SerializedName("viewed")
    @DatabaseField
    private boolean viewed;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getStartAt() {
        return startAt;
    }

    public void setStartAt(String startAt) {
        this.startAt = startAt;
    }

    public String getEndAt() {
        return endAt;
    }

    public void setEndAt(String endAt) {
        this.endAt = endAt;
    }

    public String getResultsUrl() {
        return resultsUrl;
    }

    public void setResultsUrl(String resultsUrl) {
        this.resultsUrl = resultsUrl;
    }

    /**
     * Returns the same field as getCategory.
     */
    public String getEventCategory() {
        return category;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * Counts the id array rather than reading the subEventsCount field: ids [4, 7, 9] give 3, and
     * a null array (sub_event_ids absent) gives 0.
     */
    public int getSubEventsCount() {
        return subEventIds != null ? subEventIds.length : 0;
    }

    public int[] getSubEventIds() {
        return subEventIds;
    }

    public void setSubEventIds(int[] subEventIds) {
        this.subEventIds = subEventIds;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public EventDetails getEventDetails() {
        return eventDetails;
    }

    public void setEventDetails(EventDetails eventDetails) {
        this.eventDetails = eventDetails;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean isParticipating() {
        return participating;
    }

    public void setParticipating(boolean participating) {
        this.participating = participating;
    }

    public String getEditUrl() {
        return editUrl;
    }

    public void setEditUrl(String editUrl) {
        this.editUrl = editUrl;
    }

    /**
     * True only for a non-null, non-empty edit URL. An edit_url that arrived as JSON null stays
     * null and gives false.
     */
    public boolean isEditable() {
        return editUrl != null && !editUrl.isEmpty();
    }

    public String getNewSubEventUrl() {
        return newSubEventUrl;
    }

    public void setNewSubEventUrl(String url) {
        this.newSubEventUrl = url;
    }

    /**
     * Scans actions for create_sub_event while ignoring case, so "CREATE_SUB_EVENT" also matches.
     * A null actions array gives false.
     */
    public boolean isCreateSubEventActionEnabled() {
        if (actions != null) {
            for (int i = 0; i < actions.length; i++) {
                if (actions[i].equalsIgnoreCase(ACTION_CREATE_SUB_EVENT)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCommentsEnabled() {
        return commentsEnabled;
    }

    public void setCommentsEnabled(boolean commentsEnabled) {
        this.commentsEnabled = commentsEnabled;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public String[] getActions() {
        return actions;
    }

    public void setActions(String[] actions) {
        this.actions = actions;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    /**
     * Builds the Event by hand rather than through the field annotations, so a JSON key only
     * reaches a field if it is read here.
     */
    public static class EventDeserializer implements JsonDeserializer<Event> {

        @Override
        public Event deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            Event event = new Event();

            JsonObject jObj = json.getAsJsonObject();

            // id, name, following and participation must be present and non-null. get returns null
            // for a missing key, and getAsInt or getAsBoolean then throws, which fails the whole
            // parse.
            event.setId(jObj.get("id").getAsInt());
            event.setName(jObj.get("name").getAsString());

            event.setFollowing(jObj.get("following").getAsBoolean());

            event.setParticipating(jObj.get("participation").getAsBoolean());

            // Optional key; when it is absent, commentsEnabled stays false.
            if (jObj.has("comments_enabled"))
                event.setCommentsEnabled(jObj.get("comments_enabled").getAsBoolean());

            // Each timestamp is optional. A missing key (null element) or a JSON null (getAsString
            // throws) is swallowed and leaves the field null.
            try {
                event.setStartAt(jObj.get("start_at").getAsString());
            } catch (Exception e) {
            }
            try {
                event.setEndAt(jObj.get("end_at").getAsString());
            } catch (Exception e) {
            }
            try {
                event.setUpdatedAt(jObj.get("updated_at").getAsString());
            } catch (Exception e) {
            }

            // These four keys are read without guards, so each must be present with a non-null
            // value.
            event.setCategory(jObj.get("category_name").getAsString());
            event.setOwner(jObj.get("host").getAsString());
            event.setImageUrl(jObj.get("image_url").getAsString());
            event.setThumbnailUrl(jObj.get("thumb_url").getAsString());

            // A present but null edit_url makes getAsString throw. The exception is only logged
            // and editUrl stays null, so isEditable returns false.
            if (jObj.has("edit_url")) {
                try {
                    event.setEditUrl(jObj.get("edit_url").getAsString());
                } catch (Exception e) {
                    Log.d(EventDeserializer.class.getSimpleName(), "edit_url is null");
                }
            }

            // When viewed is absent, the default false is kept.
            if (jObj.has("viewed")) {
                event.setViewed(jObj.get("viewed").getAsBoolean());
            }

            if (jObj.has("new_related_activity_url")) {
                try {
                    event.setNewSubEventUrl(jObj.get("new_related_activity_url").getAsString());
                } catch (Exception e) {
                    Log.d(EventDeserializer.class.getSimpleName(), "new_related_activity_url is null");
                }
            }

            // Unlike the other optional strings, a JSON null is checked explicitly here instead of
            // being caught.
            if (jObj.has("results_url")) {
                JsonElement jResultsUrl = jObj.get("results_url");
                if (!jResultsUrl.isJsonNull())
                    event.setResultsUrl(jResultsUrl.getAsString());
            }

            // The context parses both arrays by Gson's normal rules. An absent key hands it null,
            // which yields a null array.
            event.setSubEventIds(context.<int[]>deserialize(jObj.get("sub_event_ids"), int[].class));
            event.setActions(context.<String[]>deserialize(jObj.get("actions"), String[].class));

            // There are three cases. A number sets that parent id, JSON null sets NO_PARENT_ID,
            // and a missing key leaves the default 0. For example, "parent_event_id": 12 gives 12
            // and "parent_event_id": null gives 0.
            JsonElement parentId = jObj.get("parent_event_id");
            if (parentId != null)
                if (!parentId.isJsonNull())
                    event.setParentId(jObj.get("parent_event_id").getAsInt());
                else
                    event.setParentId(NO_PARENT_ID);

            // The details share the event's id, which is also the value the foreign eventDetails
            // column stores.
            EventDetails eventDetails = new EventDetails();
            eventDetails.setId(event.getId());
            // Detail values go through the context, so a missing or null key gives null instead of
            // an exception; the Boolean ones can therefore be null rather than false. The "info"
            // key feeds description.
            eventDetails.setDescription(context.<String>deserialize(jObj.get("info"), String.class));
            eventDetails.setProgram(context.<String>deserialize(jObj.get("program"), String.class));
            eventDetails.setRegistrationStartAt(context.<String>deserialize(jObj.get("registration_start_at"), String.class));
            eventDetails.setRegistrationEndAt(context.<String>deserialize(jObj.get("registration_end_at"), String.class));
            eventDetails.setLocationLat(context.<String>deserialize(jObj.get("lat"), String.class));
            eventDetails.setLocationLong(context.<String>deserialize(jObj.get("long"), String.class));
            eventDetails.setLocationName(context.<String>deserialize(jObj.get("location_name"), String.class));
            eventDetails.setAddress(context.<String>deserialize(jObj.get("address"), String.class));
            eventDetails.setRegistrationEnabled(context.<Boolean>deserialize(jObj.get("registration_enabled"), Boolean.class));
            eventDetails.setRegistrationActive(context.<Boolean>deserialize(jObj.get("registration_active"), Boolean.class));

            // Each list is set only when its key exists; otherwise that collection stays null.
            if (jObj.has("links")) {
                JsonArray jLinks = jObj.get("links").getAsJsonArray();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // EventLink objects rather than untyped maps.
                Type listType = new TypeToken<List<EventLink>>() {
                }.getType();
                List<EventLink> links = context.deserialize(jLinks, listType);
                eventDetails.setLinks(links);
            }

            if (jObj.has("results")) {
                JsonArray jResults = jObj.get("results").getAsJsonArray();
                Type listType = new TypeToken<List<String>>() {
                }.getType();
                List<String> results = context.deserialize(jResults, listType);
                eventDetails.setResults(results);
            }


            if (jObj.has("contacts")) {
                JsonArray jContacts = jObj.get("contacts").getAsJsonArray();
                Type listType = new TypeToken<List<Contact>>() {
                }.getType();
                List<Contact> contacts = context.deserialize(jContacts, listType);
                eventDetails.setContacts(contacts);
            }

            if (jObj.has("recurrent"))
                eventDetails.setRecurrent(context.<Boolean>deserialize(jObj.get("recurrent"), Boolean.class));

            event.setEventDetails(eventDetails);

            // The read flag compares the text of viewed with "true", so both the boolean true and
            // the string "true" count as read.
            EventReadStatus status = new EventReadStatus();
            status.setId(event.getId());
            if (jObj.has("viewed")) {
                status.setRead(jObj.get("viewed").getAsString().equals("true"));
            }

            return event;
        }

    }
}

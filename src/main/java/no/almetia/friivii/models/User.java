package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A shooter with results in an event, as the shooter search lists them.
 */
@DatabaseTable
public class User {
    @SerializedName("id")
    @DatabaseField(id = true)
    private int mId;

    @SerializedName("first_name")
    @DatabaseField
    private String mFirstName;

    @SerializedName("last_name")
    @DatabaseField
    private String mLastName;

    @SerializedName("club_name")
    @DatabaseField
    private String mClubName;

    /**
     * Not in JSON; set so that the cached search can filter on the event.
     */
    @DatabaseField
    private int mEventId;

    public int getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getClubName() {
        return mClubName;
    }

    public void setEventId(int eventId) {
        mEventId = eventId;
    }
}

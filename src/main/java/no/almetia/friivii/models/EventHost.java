/*
 * Stores one host entry parsed from JSON (section, title, sub-title and url) under an id the
 * database generates on insert. parentEventId does not come from the JSON; callers set it to tie
 * the entry to an event, and until then it holds 0, the value of NO_PARENT_ID.
 */
package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class EventHost {
    public static final int NO_PARENT_ID = 0;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int parentEventId;

    @SerializedName("section")
    @DatabaseField
    private String section;

    @SerializedName("title")
    @DatabaseField
    private String title;

    @SerializedName("sub_title")
    @DatabaseField
    private String subTitle;

    @SerializedName("url")
    @DatabaseField
    private String url;

    public String getSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getUrl() {
        return url;
    }

    public int getParentEventId() {
        return parentEventId;
    }

    public void setParentEventId(int parentEventId) {
        this.parentEventId = parentEventId;
    }
}

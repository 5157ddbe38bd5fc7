/*
 * Holds one competitor's result, filled by Gson from the JSON keys named in each @SerializedName
 * and stored by ORMLite as a table row. Its Series rows point back to it through their foreign
 * mResult field and are loaded eagerly into mSeries. The event id, the five filter columns and the
 * live flag have no JSON key, so they are only set through setters after parsing. The score,
 * caption, innertiere and series-name getters all read the last series the collection yields.
 */
package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

@DatabaseTable
public class Result implements Serializable {
    /**
     * The JSON id doubles as the primary key, so two results with the same id map to one row.
     */
    @SerializedName("id")
    @DatabaseField(id = true)
    private int mId;
    @SerializedName("rank")
    @DatabaseField
    private int mRank;
    @SerializedName("first_name")
    @DatabaseField
    private String mFirstName;
    @SerializedName("last_name")
    @DatabaseField
    private String mLastName;
    @SerializedName("club_name")
    @DatabaseField
    private String mClubName;
    @SerializedName("cl")
    @DatabaseField
    private String mKlass;
    /**
     * After a database query this holds the Series rows whose mResult points here, loaded with the
     * result because eager is true; after Gson parsing it holds the "series" array instead.
     */
    @SerializedName("series")
    @ForeignCollectionField(eager = true)
    private Collection<Series> mSeries;
    @DatabaseField
    private int mEventId;
    @SerializedName("title")
    @DatabaseField
    private String mTitle;
    @SerializedName("medal")
    @DatabaseField
    private String mMedal;
    @SerializedName("eo")
    @DatabaseField
    private String mEo;
    @SerializedName("targetno")
    @DatabaseField
    private String mTargetNo;
    @SerializedName("target_url")
    @DatabaseField
    private String mTargetUrl;
    @SerializedName("cup")
    @DatabaseField
    private String mCup;
    /**
     * Stored as one serialized column because an array has no plain column type.
     */
    @SerializedName("categories")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] mCategories;
    @SerializedName("gift")
    @DatabaseField
    private String mGift;
    /**
     * These filter columns and mLive are stored so saved results can be selected by them.
     */
    @DatabaseField
    private String mGroupFilter;
    @DatabaseField
    private String mTypeFilter;
    @DatabaseField
    private String mStageFilter;
    @DatabaseField
    private String mKlassFilter;
    @DatabaseField
    private String mClassificationFilter;
    @DatabaseField
    private boolean mLive;

    public int getId() {
        return mId;
    }

    public int getRank() {
        return mRank;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getTargetNo() {
        return mTargetNo;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }

    public Collection<Series> getSeries() {
        return mSeries;
    }

    public int getEventId() {
        return mEventId;
    }

    public void setEventId(int eventId) {
        mEventId = eventId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getClubName() {
        return mClubName;
    }

    public String getKlass() {
        return mKlass;
    }

    public String getEo() {
        return mEo;
    }

    public String getMedal() {
        return mMedal;
    }

    public String getCup() {
        return mCup;
    }

    public String getGift() {
        return mGift;
    }

    public String[] getCategories() {
        return mCategories;
    }

    /**
     * An empty string counts as absent, the same as null; hasGift and hasMedal follow the same
     * rule.
     */
    public boolean hasEo() {
        return mEo != null && !mEo.isEmpty();
    }

    public boolean hasGift() {
        return mGift != null && !mGift.isEmpty();
    }

    public boolean hasMedal() {
        return mMedal != null && !mMedal.isEmpty();
    }

    /**
     * Iterates the whole collection and keeps the last element, so with series A, B, C it returns
     * C's sum. It returns "" when the collection is empty, and mSeries must not be null.
     */
    public String getScore() {
        String score = "";
        if (mSeries.size() > 0) {
            Series series = null;
            for (Series s : mSeries) {
                series = s;
            }
            score = series.getSum();
        }
        return score;
    }

    /**
     * Gives the same value as getSeriesName: the name of the last series, or "" when there are
     * none.
     */
    public String getScoreCaption() {
        String caption = "";
        if (mSeries.size() > 0) {
            Series series = null;
            for (Series s : mSeries) {
                series = s;
            }
            caption = series.getName();
        }
        return caption;
    }

    /**
     * Returns the "it" value of the last series, or "" when the collection is empty.
     */
    public String getInnertiere() {
        String innertiere = "";
        if (mSeries.size() > 0) {
            Series series = null;
            for (Series s : mSeries) {
                series = s;
            }
            innertiere = series.getIt();
        }
        return innertiere;
    }

    public void setLive(boolean live) {
        mLive = live;
    }

    public void setGroupFilter(String group) {
        mGroupFilter = group;
    }

    public void setTypeFilter(String type) {
        mTypeFilter = type;
    }

    public void setStageFilter(String stage) {
        mStageFilter = stage;
    }

    public void setKlassFilter(String clazz) {
        mKlassFilter = clazz;
    }

    public void setClassificationFilter(String classification) {
        mClassificationFilter = classification;
    }

    public String getSeriesName() {
        String seriesName = "";
        if (mSeries.size() > 0) {
            Series series = null;
            for (Series s : mSeries) {
                series = s;
            }
            seriesName = series.getName();
        }
        return seriesName;
    }
}

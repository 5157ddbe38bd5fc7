/*
 * Holds one series line of a Result, with name, sum and "it" kept as strings. ORMLite generates
 * mId and links each row to its owning result through mResult. setResult must be called before
 * saving, or the row will not appear in that result's eager series collection.
 */
package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Series implements Serializable {
    @DatabaseField(generatedId = true)
    private int mId;
    @SerializedName("name")
    @DatabaseField
    private String mName;
    @SerializedName("sum")
    @DatabaseField
    private String mSum;
    @SerializedName("it")
    @DatabaseField
    private String mIt;
    @DatabaseField(foreign = true)
    private Result mResult;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSum() {
        return mSum;
    }

    public String getIt() {
        return mIt;
    }

    public void setResult(Result result) {
        mResult = result;
    }
}

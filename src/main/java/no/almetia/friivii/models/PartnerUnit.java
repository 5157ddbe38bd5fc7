/*
 * A partner location of an offer, with a generated key. It is read from JSON with the coordinates
 * left as strings and linked to its Offer by setOffer.
 */
package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A shop or office of an offer's partner, stored under its Offer.
 */
@DatabaseTable
public class PartnerUnit {

    @DatabaseField(generatedId = true)
    private int id;

    @SerializedName("name")
    @DatabaseField
    private String name;

    @SerializedName("address")
    @DatabaseField
    private String address;

    /**
     * Latitude and longitude stay as the received text, so a caller that needs numbers must parse
     * them.
     */
    @SerializedName("lat")
    @DatabaseField
    private String latitude;

    @SerializedName("long")
    @DatabaseField
    private String longitude;

    /**
     * Stores only the offer's id; it stays null unless setOffer runs before saving.
     */
    @DatabaseField(foreign = true)
    private Offer offer;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }
}

/*
 * Describes a partner's offer tied to a membership, parsed by Gson and stored through ORMLite.
 * Validity and usage times are kept as the strings the JSON delivers. After parsing, only usedAt
 * can be changed. Some getters use other names: getKickbackPrice returns kickback and getClubName
 * returns resourceName. Partner units are child rows loaded eagerly with the offer.
 */
package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class Offer {

    @DatabaseField(id = true)
    @SerializedName("id")
    private int id;

    @DatabaseField
    @SerializedName("title")
    private String title;

    @DatabaseField
    @SerializedName("info")
    private String info;

    @DatabaseField
    @SerializedName("kickback")
    private String kickback;

    @DatabaseField
    @SerializedName("membership_id")
    private String membershipId;

    @DatabaseField
    @SerializedName("partner_name")
    private String partnerName;

    /**
     * Eager foreign collection: every PartnerUnit row that points at this offer is loaded when the
     * offer is read.
     */
    @ForeignCollectionField(eager = true)
    private
    Collection<PartnerUnit> partnerUnits;

    @DatabaseField
    @SerializedName("resource_name")
    private String resourceName;

    @DatabaseField
    @SerializedName("valid_from")
    private String validFrom;

    @DatabaseField
    @SerializedName("valid_till")
    private String validTill;

    @DatabaseField
    @SerializedName("image_url")
    private String imageUrl;

    @DatabaseField
    @SerializedName("used_at")
    private String usedAt;

    public int getId() {
        return id;
    }

    public Collection<PartnerUnit> getPartnerUnits() {
        return partnerUnits;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getKickbackPrice() {
        return kickback;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getClubName() {
        return resourceName;
    }

    public String getUsedAt() {
        return usedAt;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTill() {
        return validTill;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The only setter, so marking an offer as used changes nothing but usedAt.
     */
    public void setUsedAt(String usedAt) {
        this.usedAt = usedAt;
    }

    public String getMembershipId() {
        return membershipId;
    }

}

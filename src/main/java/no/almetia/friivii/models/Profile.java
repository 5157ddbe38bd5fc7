/*
 * The user's profile as read from the server's JSON and cached locally with its memberships. The
 * setters take form input, and getClubMemberships turns the stored memberships into the shape that
 * profile updates send.
 */
package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * The logged-in user's profile. The local cache keeps one row, always under id 1.
 */
@DatabaseTable
public class Profile {
    @DatabaseField(id = true)
    private int id;

    @SerializedName("first_name")
    @DatabaseField
    private String firstName;

    @SerializedName("last_name")
    @DatabaseField
    private String lastName;

    @SerializedName("email")
    @DatabaseField
    private String email;

    /**
     * The JSON key mobile_number maps to phone.
     */
    @SerializedName("mobile_number")
    @DatabaseField
    private String phone;

    @SerializedName("birthday")
    @DatabaseField
    private String birthday;

    @SerializedName("image_url")
    @DatabaseField
    private String imageUrl;

    /**
     * Local path of a newly picked image, sent with the next update; never read from JSON.
     */
    @DatabaseField
    private transient String image;

    /**
     * There is no setter, so the token changes only when a new profile is read.
     */
    @SerializedName("auth_token")
    @DatabaseField
    private String authToken;

    /**
     * confirmed and completionRequired have getters only, so their values come from the server.
     */
    @SerializedName("confirmed")
    @DatabaseField
    private boolean confirmed;

    @SerializedName("completion_required")
    @DatabaseField
    private boolean completionRequired;

    /**
     * Eager, so the memberships load together with the profile.
     */
    @SerializedName("memberships")
    @ForeignCollectionField(eager = true)
    private Collection<Membership> memberships;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isCompletionRequired() {
        return completionRequired;
    }

    public Collection<Membership> getMemberships() {
        return memberships;
    }

    /**
     * The memberships as the profile update sends them: club id and role of each.
     */
    public ClubMembership[] getClubMemberships() {
        // Without memberships, such as on a Profile built in code, an empty array is returned
        // instead of null.
        if (memberships == null) {
            return new ClubMembership[0];
        }
        // The array is sized from the collection and filled in its iteration order. For example,
        // two memberships with club ids 4 and 9 give a two-element array with resource ids 4 and 9
        // and their roles.
        ClubMembership[] result = new ClubMembership[memberships.size()];
        int i = 0;
        for (Membership membership : memberships) {
            result[i] = new ClubMembership();
            result[i].setResourceId(membership.getResourceId());
            result[i].setRole(membership.getRole());
            i++;
        }
        return result;
    }
}

package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;

/**
 * A club and the role in it, as the profile requests send them in the memberships part.
 */
public class ClubMembership {
    @SerializedName("resource_id")
    private int resourceId;

    @SerializedName("role")
    private String role;

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public void setRole(String role) {
        this.role = role;
    }
}

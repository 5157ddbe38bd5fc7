/*
 * Describes one membership of a profile in a resource: its role, its current role and the roles
 * that may be assigned. Gson parses it and ORMLite stores it. The two list methods walk
 * availableRoles the same way, mapping each name through UserRole.getRoleByName and keeping only
 * editable roles. Their results therefore line up index by index: the caption at position i
 * belongs to the role at position i.
 */
package no.almetia.friivii.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.enums.UserRole;

@DatabaseTable
public class Membership {
    @DatabaseField(id = true)
    @SerializedName("id")
    private int id;
    @SerializedName("resource_id")
    @DatabaseField
    private int resourceId;
    //profile this membership is bound to
    @DatabaseField(foreign = true)
    private Profile profile;

    @SerializedName("role")
    @DatabaseField
    private String role;
    //current membership's role
    @SerializedName("current_role")
    @DatabaseField
    private String currentRole;
    /**
     * Kept as a serialized blob column. It is null when the JSON had no available_roles, and both
     * list methods then return an empty list.
     */
    @SerializedName("available_roles")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private
    String[] availableRoles;
    @SerializedName("resource_type")
    @DatabaseField
    private String resourceType;
    // resource name
    @SerializedName("resource_name")
    @DatabaseField
    private String resourceName;
    @SerializedName("organization_name")
    @DatabaseField
    private String organizationName;

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public String getCurrentRole() {
        return currentRole;
    }

    public void setCurrentRole(String currentRole) {
        this.currentRole = currentRole;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String[] getAvailableRoles() {
        return availableRoles;
    }

    public void setAvailableRoles(String[] availableRoles) {
        this.availableRoles = availableRoles;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Order follows availableRoles. With three names, where one has no UserRole and one maps to a
     * role that is not editable, the result holds one role.
     */
    public List<UserRole> getEditableRoles() {
        List<UserRole> resultList = new ArrayList<>();
        if (availableRoles != null) {
            for (int i = 0; i < availableRoles.length; i++) {
                UserRole role = UserRole.getRoleByName(availableRoles[i]);
                if (role != null && role.isEditable())
                    resultList.add(role);
            }
        }
        return resultList;
    }

    /**
     * Needs a Context to resolve each role's caption string resource. It filters exactly like
     * getEditableRoles, so captions and roles match by position.
     */
    public List<String> getRoleCaptions(final Context context) {
        List<String> resultList = new ArrayList<>();
        if (availableRoles != null) {
            for (int i = 0; i < availableRoles.length; i++) {
                UserRole role = UserRole.getRoleByName(availableRoles[i]);
                if (role != null && role.isEditable())
                    resultList.add(context.getResources().getString(role.getCaptionResId()));
            }
        }
        return resultList;
    }

    public String getResourceName() {
        return resourceName;
    }
}

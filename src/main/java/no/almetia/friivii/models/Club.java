/*
 * Club is filled from JSON by its Gson names and stored with ORMLite, and it turns its role-name
 * strings into UserRole values and their localized captions.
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
public class Club {
    /**
     * Primary key taken from the server, not generated.
     */
    @SerializedName("id")
    @DatabaseField(id = true)
    private int id;

    @SerializedName("name")
    @DatabaseField
    private String name;

    @SerializedName("organization_name")
    @DatabaseField
    private String organizationName;

    /**
     * The whole array is stored serialized in one column.
     */
    @SerializedName("roles")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] availableRoles;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String[] getAvailableRoles() {
        return availableRoles;
    }

    /**
     * Builds on getClubRoles, so captions follow the order of availableRoles and are resolved
     * through the given Context's resources.
     */
    public List<String> getRoleCaptions(Context ctx) {
        List<UserRole> userRoles = getClubRoles();
        List<String> roleCaptions = new ArrayList<String>();

        for(UserRole role : userRoles) {
            String caption = ctx.getString(role.getCaptionResId());
            roleCaptions.add(caption);
        }

        return roleCaptions;
    }

    public List<UserRole> getClubRoles() {
        List<UserRole> userRoles = new ArrayList<UserRole>();
        UserRole role;
        // Expects availableRoles to be set; each name maps to one entry, keeping both order and
        // duplicates.
        for (String roleString : availableRoles) {
            role = UserRole.getRoleByName(roleString);
            userRoles.add(role);
        }

        return userRoles;
    }
}

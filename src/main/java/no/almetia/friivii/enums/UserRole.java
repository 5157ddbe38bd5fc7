package no.almetia.friivii.enums;

import no.almetia.friivii.app.R;

public enum UserRole {
    
    MEMBER("member", R.string.role_caption_member),
    SUPPORTER("supporter", R.string.role_caption_supporter),
    COACH("coach", R.string.role_caption_coach),
    PARENT("parent", R.string.role_caption_parent),
    MANAGER("manager", R.string.role_caption_manager);
    
    private String name;
    
    private int captionResId;
    
    private UserRole(String name, int captionId) {
        this.name = name;
        this.captionResId = captionId;
    }
    
    public String getName() {
        return name;
    }
    
    public int getCaptionResId() {
        return captionResId;
    }
    
    /**
     * Matching ignores case. An unknown name returns null, and so does a null name, because
     * equalsIgnoreCase(null) is false.
     */
    public static UserRole getRoleByName(String name) {
        for (UserRole role : UserRole.values()) {
            if (role.getName().equalsIgnoreCase(name)) {
                return role;
            }
        }
        return null;
    }
    
    /**
     * Check if an same FriiVii role is editable.
     * Supporter and parent roles are allowed to set details.
     * Other roles are not allowed to set details to same club user.
     */
    public boolean isEditable() {
        // Compares by name string, so only SUPPORTER and PARENT return true.
        return name.equals(SUPPORTER.getName()) || name.equals(PARENT.getName());
    }
}

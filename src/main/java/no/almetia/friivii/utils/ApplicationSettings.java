/*
 * Stores the auth token, a selected image path, a fragment name, a user name and several flags in
 * the private preferences file friivii_settings. Each setter commits synchronously, so the value
 * is on disk before the call returns. The user name is cached in memory when the object is built,
 * while every other getter reads the store on each call. First launch and unread notifications are
 * kept as the mere presence of a key; the two required-flags are stored as booleans.
 */
package no.almetia.friivii.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ApplicationSettings {
    private static final String SHARED_PREFS_NAME = "friivii_settings";

    private static final String USER_AUTH_TOKEN = "user_auth_token";
    private static final String SELECTED_IMAGE_PATH = "selected_image_path";
    private static final String WAITING_RESULT_FRAGMENT = "waiting_result_fragment";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String UNREAD_NOTIFICATIONS = "unread_notifications";
    private static final String USER_CONFIRMATION_REQUIRED = "user_confirmation_required";
    private static final String PROFILE_INCOMPLETE = "profile_incomplete";
    private static final String USER_NAME = "user_name";

    private SharedPreferences settings;

    /**
     * Read once in the constructor, so a name written through another instance is not seen here.
     */
    private String mUserName;

    public ApplicationSettings(Context ctx) {
        settings = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        mUserName = settings.getString(USER_NAME, null);
    }

    public String getUserAuthToken() {
        // An unset token yields an empty string, not null.
        return settings.getString(USER_AUTH_TOKEN, "");
    }

    public void setUserAuthToken(String authToken) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USER_AUTH_TOKEN, authToken);
        editor.commit();
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
        // Cache and store are updated together so getUserName agrees with the file.
        settings.edit().putString(USER_NAME, userName).commit();
    }

    public String getSelectedImagePath() {
        return settings.getString(SELECTED_IMAGE_PATH, "");
    }

    public void setSelectedImagePath(String path) {
        settings.edit().putString(SELECTED_IMAGE_PATH, path).commit();
    }

    public String getWaitingForResultFragmentName() {
        return settings.getString(WAITING_RESULT_FRAGMENT, "");
    }

    public void setWaitingForResultFragmentName(String name) {
        settings.edit().putString(WAITING_RESULT_FRAGMENT, name).commit();
    }

    public boolean isFirstLaunch() {
        // True until setFirstLaunchToken stores any value under the key; the stored value itself
        // is never read.
        return !settings.contains(FIRST_LAUNCH);
    }

    public void setFirstLaunchToken() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FIRST_LAUNCH, FIRST_LAUNCH);
        editor.commit();
    }

    public boolean areUnreadNotifications() {
        // The presence of the key alone means unread; setUnreadNotifications(false) removes the
        // key rather than storing false.
        return settings.contains(UNREAD_NOTIFICATIONS);
    }

    public void setUnreadNotifications(boolean areUnreadNotifications) {
        SharedPreferences.Editor editor = settings.edit();
        if (areUnreadNotifications) {
            editor.putString(UNREAD_NOTIFICATIONS, UNREAD_NOTIFICATIONS);
        } else {
            editor.remove(UNREAD_NOTIFICATIONS);
        }
        editor.commit();
    }

    public boolean isUserConfirmationRequired() {
        // Both required-flags default to false when never written.
        return settings.getBoolean(USER_CONFIRMATION_REQUIRED, false);
    }

    public void setUserConfirmationRequired(boolean isRequired) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(USER_CONFIRMATION_REQUIRED, isRequired);
        editor.commit();
    }

    public boolean isProfileCompletionRequired() {
        return settings.getBoolean(PROFILE_INCOMPLETE, false);
    }

    public void setProfileCompletionRequired(boolean incomplete) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PROFILE_INCOMPLETE, incomplete);
        editor.commit();
    }
}

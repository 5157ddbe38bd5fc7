package no.almetia.friivii.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device with the push service. The registration id is kept in the preferences;
 * ProfileService hands it to the API (android_reg_id) with every profile request.
 */
public class PushNotificationsUtil {
    private static final String TAG = PushNotificationsUtil.class.getSimpleName();
    private static final String PREFS_NAME = "friivii_push";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String SENDER_ID = "friivii";

    /**
     * True when the push service is available on this device.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Push service not available: " + resultCode);
            return false;
        }
        return true;
    }

    /**
     * Registers once; later calls keep the stored id.
     */
    public static void setupPushNotifications(Activity activity) {
        if (checkPlayServices(activity) && getRegistrationId(activity).isEmpty()) {
            try {
                String registrationId = GoogleCloudMessaging.getInstance(activity).register(SENDER_ID);
                getPreferences(activity).edit().putString(PROPERTY_REG_ID, registrationId).apply();
            } catch (IOException e) {
                Log.e(TAG, "Push registration failed", e);
            }
        }
    }

    /**
     * The stored registration id, or "" before registration.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

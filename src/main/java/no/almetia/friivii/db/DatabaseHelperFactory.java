package no.almetia.friivii.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Holds the one DatabaseHelper of the process. FriiViiApplication sets it on start.
 */
public class DatabaseHelperFactory {
    private static DatabaseHelper sHelper;

    public static void setHelper(Context context) {
        sHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    public static DatabaseHelper getHelper() {
        return sHelper;
    }
}

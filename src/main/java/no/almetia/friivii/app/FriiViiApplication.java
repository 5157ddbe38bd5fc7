/*
 * Process-wide Application object. onCreate sets up the database helper, the settings, the
 * analytics wrapper, and then the static instance. The auth token is kept in ApplicationSettings,
 * and the token accessors delegate to it. It also holds the push-notification handler that other
 * code registers.
 */
package no.almetia.friivii.app;

import android.app.Application;

import com.google.analytics.tracking.android.Tracker;

import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.utils.ApplicationSettings;
import no.almetia.friivii.utils.GoogleAnalyticsWrapper;

public class FriiViiApplication extends Application {

	private String selectedImagePath;
	private PushNotificationHandler mPushNotificationsHandler;
	private ApplicationSettings settings;

	@Override
	public void onCreate() {
		super.onCreate();
		// initialize database helper
		createDatabaseHelper();

		// create Application settings
		settings = new ApplicationSettings(this);

		// create GA wrapper
		sGAWrapper = new GoogleAnalyticsWrapper(this);

		// set instance
		sInstance = this;
	}

	@Override
	public void onTerminate() {
		sInstance = null;
		super.onTerminate();
	}

	private void createDatabaseHelper() {
		DatabaseHelperFactory.setHelper(this);
	}

	public ApplicationSettings getSettings() {
		return settings;
	}

	public String getAuthenticationToken() {
		return settings.getUserAuthToken();
	}

	public void setAuthenticationToken(String authToken) {
		settings.setUserAuthToken(authToken);
	}

	// ////////////////////////////////////////////////////
	// /// SINGLETON HANDLER
	// ////////////////////////////////////////////////////
	private static FriiViiApplication sInstance;

	/**
	 * Returns null before onCreate has run and after onTerminate.
	 */
	public static FriiViiApplication getInstance() {
		return sInstance;
	}
	
	/**
	 * The database is cleared first, then the token is set to null. LoginActivity treats a null
	 * token as logged out and stays on the login screen.
	 */
	public void clearApplicationData() {
		// clear Database
		DatabaseHelperFactory.getHelper().clearDatabase();

		// remove auth token
		setAuthenticationToken(null);
	}

	// ////////////////////////////////////////////////////
	// /// Google Analytics 
	// ////////////////////////////////////////////////////
	private static GoogleAnalyticsWrapper sGAWrapper;
	public static Tracker getGaTracker() {
		// sGAWrapper is only assigned in onCreate, so this must not be called before the
		// application has been created.
		return sGAWrapper.getTracker();
	}

	public PushNotificationHandler getPushNotificationsHandler() {
		return mPushNotificationsHandler;
	}

	public void setPushNotificationsHandler(
			PushNotificationHandler gcmNotificationsHandler) {
		// GcmIntentService casts the stored handler to MainActivity and runs its callback on that
		// activity's UI thread.
		this.mPushNotificationsHandler = gcmNotificationsHandler;
	}
}

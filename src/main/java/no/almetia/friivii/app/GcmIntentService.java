package no.almetia.friivii.app;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver and posts a notification for regular
 * messages.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;

	private static final String TAG = "GcmIntentService";

	private String mResourceType = null;
	private String mResourceId = null;

	private static GcmIntentService instance = null;

	public GcmIntentService() {
		super("GcmIntentService");
		instance = this;
	}

	public static GcmIntentService getInstance() {
		if (instance == null) {
			instance = new GcmIntentService();
		}
		return instance;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An empty bundle is skipped, but the wake lock below is still released for every intent.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.e(TAG, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.w(TAG, "Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Post notification of received message.

				mResourceType = extras.getString("resource_type", "");
				// Missing keys default to "", so sendNotification can use isEmpty() without null
				// checks.
				mResourceId = extras.getString("resource_id", "");
				String title = extras.getString("header", "");
				String message = extras.getString("message", "");
				sendNotification(mResourceType, mResourceId, title, message);

				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String resType, String resId, String title,
			String message) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, MainActivity.class);

		// Empty resource type or id is left out of the intent.
		if (!resType.isEmpty()) {
			intent.putExtra(MainActivity.EXTRA_PUSH_NOTIFICATION_RESOURCE_TYPE, resType);
		}

		if (!resId.isEmpty()) {
			intent.putExtra(MainActivity.EXTRA_PUSH_NOTIFICATION_RESOURCE_ID, resId);
		}

		// Extras are not part of a PendingIntent's match, so the one matching this intent is
		// updated to carry this message's extras.
		PendingIntent contentIntent = PendingIntent
				.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// use default application name in case of missing title
		if (title.isEmpty()) {
			title = FriiViiApplication.getInstance().getResources()
					.getString(R.string.app_name);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_stat_notify_logo)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setAutoCancel(true).setContentText(message);

		mBuilder.setContentIntent(contentIntent);
		// cancelAll before notify keeps at most one notification from the app on screen, always
		// under NOTIFICATION_ID.
		mNotificationManager.cancelAll();
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		PushNotificationHandler handler = FriiViiApplication.getInstance()
				.getPushNotificationsHandler();

		// onHandleIntent runs on a worker thread, so the handler callback is posted to the
		// activity's UI thread. The handler must be a MainActivity for the cast.
		if (handler != null) {
			final PushNotificationHandler h = handler;
			MainActivity activity = (MainActivity) handler;
			
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						h.onPushNotificationReceived();
					}
				});
			}
		}
	}

	/**
	 * Values from the last regular message. Null before any has been handled.
	 */
	public String getCurrentResourceType() {
		return mResourceType;
	}

	public String getCurrentResourceId() {
		return mResourceId;
	}
}

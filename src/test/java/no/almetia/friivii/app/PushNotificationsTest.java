/*
 * Follows push messaging from registration to the screen that a notification opens. receive plays
 * the push service: it broadcasts the receive intent, takes the service that the receiver starts,
 * runs GcmIntentService's onHandleIntent by hand on the test thread, and returns the notification
 * posted under its fixed id. Notifications are opened by building MainActivity from the intent
 * saved in their PendingIntent, and shown reports the fragment in the main frame once queued work
 * has run. field reads private state by reflection.
 */
package no.almetia.friivii.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.fragments.EventDetailsFragment;
import no.almetia.friivii.fragments.HomeFragment;
import no.almetia.friivii.fragments.OffersListFragment;
import no.almetia.friivii.utils.PushNotificationsUtil;

/**
 * Push messages: registration, an incoming message, and opening what it names.
 */
public class PushNotificationsTest extends AppTestCase {

    /** Delivers a message as the push service does and lets the receiver and service handle it. */
    private Notification receive(String type, String id, String header, String message) {
        // The receive action, with the app's package as category, is what the receiver is expected
        // to answer; the extras carry type, id, header and message.
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("resource_type", type).putExtra("resource_id", id)
                .putExtra("header", header).putExtra("message", message));
        // Robolectric only records the receiver's start of the service and does not run it, so the
        // test waits for the record and then runs the service itself.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // create() attaches the service. onHandleIntent is called directly, so the work runs at
        // once on the test thread instead of on the IntentService's worker thread.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message is read under this one id, and the second receive in
        // incomingMessageIsNotifiedAndMarksUnread gets the newer title, so a later message
        // replaces an earlier one.
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    /** A field of the backend replacement's state, which it keeps to itself. */
    private static Object field(Object owner, String name) {
        // getDeclaredField looks only at the owner's own class, not its superclasses. A missing
        // field becomes IllegalStateException, so callers need not declare checked exceptions.
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Fragment shown(MainActivity activity) {
        // Runs pending main-thread work first, so fragment transactions committed during setup
        // have taken effect.
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(R.id.frame_main);
    }

    private MainActivity open(String type, String id) {
        // Either extra may be null, as resourceTypesAndIdsDecideWhatOpens passes for the id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_PUSH_NOTIFICATION_RESOURCE_TYPE, type)
                .putExtra(MainActivity.EXTRA_PUSH_NOTIFICATION_RESOURCE_ID, id);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void registrationHandsTheIdToTheServer() {
        MainActivity activity = startMain();
        String registrationId = PushNotificationsUtil.getRegistrationId(activity);
        assertFalse(registrationId.isEmpty());
        // Reads the first user in the backend replacement's store, taking it to be the account
        // that startMain logged in.
        Object ola = ((List<?>) field(field(server, "store"), "users")).get(0);
        // The id reaches the server some time after registration, so the test waits for it.
        await(() -> registrationId.equals(field(ola, "androidRegId")));
        // MainActivity must be set as the application's handler for messages that arrive while it
        // runs.
        assertEquals(activity, FriiViiApplication.getInstance().getPushNotificationsHandler());
    }

    @Test
    public void incomingMessageIsNotifiedAndMarksUnread() {
        MainActivity activity = startMain();
        Notification notification = receive("Event", "1", "Julestevne Elverum", "New comment");
        assertEquals("Julestevne Elverum", shadowOf(notification).getContentTitle());
        assertEquals("New comment", shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_stat_notify_logo, notification.getSmallIcon().getResId());
        ImageView bell = activity.findViewById(R.id.action_bar_notification);
        // The action bar bell must switch to the red drawable; it is compared by the resource the
        // drawable was created from.
        assertEquals(R.drawable.ic_ab_bell_red, shadowOf(bell.getDrawable()).getCreatedFromResId());

        // without a header the app's name is the title
        notification = receive("", "", "", "Hello");
        assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
    }

    @Test
    public void openingTheNotificationShowsTheEvent() {
        startMain();
        Notification notification = receive("Event", "1", "Julestevne Elverum", "New comment");
        // The saved intent is the one the PendingIntent would send, so building MainActivity from
        // it is what a tap does.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Fragment fragment = shown(activity);
        assertTrue(fragment instanceof EventDetailsFragment);
        // The resource id arrives as the string "1" and must reach the fragment as an int
        // argument.
        assertEquals(1, fragment.getArguments().getInt(EventDetailsFragment.KEY_EVENT_ID));
    }

    @Test
    public void eachNotificationOpensItsOwnMessageInANewProcess() throws Exception {
        startMain();
        receive("Event", "1", "Julestevne Elverum", "New comment");
        Notification offer = receive("Offer", "2", "Sport 1 Elverum", "New offer");
        // a new process has no service that remembers the last message
        Field instance = GcmIntentService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set(null, null) clears it for the class as a fresh process would
        // start. The intent alone must then lead to the offer, not to the event received first.
        instance.set(null, null);
        Intent open = shadowOf(offer.contentIntent).getSavedIntent();
        // The second notification opens the offers list, so each notification's intent carries its
        // own resource.
        assertTrue(shown(Robolectric.buildActivity(MainActivity.class, open).setup().get()) instanceof OffersListFragment);
    }

    @Test
    public void aNotificationTappedWhileTheScreenRunsOpensWhatItNames() {
        // the notification came before the app was last started, so no message is remembered
        logIn("ola@example.com", "secret1");
        // Started without push extras, the screen shows home. The controller is kept to deliver a
        // new intent to the running activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shown(controller.get()) instanceof HomeFragment);
        // newIntent calls onNewIntent on the running instance instead of creating another one.
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_PUSH_NOTIFICATION_RESOURCE_TYPE, "Event")
                .putExtra(MainActivity.EXTRA_PUSH_NOTIFICATION_RESOURCE_ID, "1"));
        Fragment fragment = shown(controller.get());
        assertTrue(fragment instanceof EventDetailsFragment);
        assertEquals(1, fragment.getArguments().getInt(EventDetailsFragment.KEY_EVENT_ID));
    }

    @Test
    public void resourceTypesAndIdsDecideWhatOpens() {
        logIn("ola@example.com", "secret1");
        // An offer opens the offers list. An event without an id and the Notification type both
        // fall back to the home screen.
        assertTrue(shown(open("Offer", "2")) instanceof OffersListFragment);
        assertTrue(shown(open("Event", null)) instanceof HomeFragment);
        assertTrue(shown(open("Notification", "2")) instanceof HomeFragment);
    }
}

/*
 * Exercises DatabaseHelper through the helper that the factory hands out, building models from
 * JSON so the same field names and event parsing apply as for server answers. The tests cover how
 * a profile's memberships are replaced, how an event whose host equals the user name resists a
 * later save, the mine and filtered flags that decide which event rows survive each list save,
 * concurrent saves, offers that mirror the newest list, and the single event-filter row. The user
 * name in settings is what makes an event the user's own.
 */
package no.almetia.friivii.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.models.EventFilter;
import no.almetia.friivii.models.Offer;
import no.almetia.friivii.models.Profile;

/**
 * The database helper that FriiViiApplication sets up: its tables and the repository rules the
 * screens rest on.
 */
public class DatabaseHelperTest extends AppTestCase {

    /** Reads JSON the way the app's API adapter does. */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Event.class, new Event.EventDeserializer())
            .create();

    @Test
    public void savedProfileComesBackWithItsMemberships() throws Exception {
        DatabaseHelper helper = DatabaseHelperFactory.getHelper();
        // The JSON carries no id, so the profile is given id 1 in order to read the row back.
        Profile profile = gson.fromJson("{\"first_name\":\"Ola\",\"auth_token\":\"t\",\"confirmed\":true,"
                + "\"memberships\":[{\"id\":5,\"resource_id\":2,\"role\":\"member\"},{\"id\":6,\"resource_id\":3,\"role\":\"admin\"}]}", Profile.class);
        profile.setId(1);
        helper.saveProfile(profile);

        Profile stored = helper.getProfileDao().queryForId(1);
        assertEquals("Ola", stored.getFirstName());
        // Both memberships come back with the profile, so saveProfile stores them alongside it.
        assertEquals(2, stored.getMemberships().size());

        // a new save replaces the memberships
        Profile again = gson.fromJson("{\"memberships\":[{\"id\":6,\"resource_id\":3,\"role\":\"admin\"}]}", Profile.class);
        again.setId(1);
        // A second save with one membership under the same id leaves one, not three: earlier
        // membership rows are replaced, not merged.
        helper.saveProfile(again);
        assertEquals(1, helper.getProfileDao().queryForId(1).getMemberships().size());

        // clearDatabase empties the profile table, so the lookup finds nothing.
        helper.clearDatabase();
        assertNull(helper.getProfileDao().queryForId(1));
    }

    @Test
    public void ownEventIsNotOverwrittenByAnOlderCopy() throws Exception {
        DatabaseHelper helper = DatabaseHelperFactory.getHelper();
        // The user name equals event 1's host, which makes event 1 the user's own.
        no.almetia.friivii.app.FriiViiApplication.getInstance().getSettings().setUserName("Club A");
        helper.saveEvent(event(1, "Mine", "Club A", "2026-12-01 10:00"), true);
        // A second save of the own event, with a later updated_at and a new name, leaves the
        // stored name as it was.
        helper.saveEvent(event(1, "Changed", "Club A", "2026-12-02 10:00"), true);
        assertEquals("Mine", helper.getEventDao().queryForId(1).getName());

        helper.saveEvent(event(2, "Theirs", "Club B", "2026-12-01 10:00"), true);
        helper.saveEvent(event(2, "Theirs changed", "Club B", "2026-12-02 10:00"), true);
        // For another host, the later copy does replace the stored one.
        assertEquals("Theirs changed", helper.getEventDao().queryForId(2).getName());
    }

    @Test
    public void eventsKeepTheFlagsOfTheListsTheyAreOn() throws Exception {
        DatabaseHelper helper = DatabaseHelperFactory.getHelper();
        no.almetia.friivii.app.FriiViiApplication.getInstance().getSettings().setUserName("Club A");
        // Both events are on the filtered list first.
        helper.saveFilteredEvents(Arrays.asList(event(1, "Theirs", "Club B", "2026-12-01 10:00"),
                event(2, "Mine", "Club A", "2026-12-01 10:00")));
        // listed at home unchanged, or the user's own: both lists now hold them
        helper.saveMyEvents(Arrays.asList(event(1, "Theirs", "Club B", "2026-12-01 10:00"),
                event(2, "Mine", "Club A", "2026-12-01 10:00")));
        // assertFlags takes mine first, then filtered.
        assertFlags(helper, 1, true, true);
        assertFlags(helper, 2, true, true);

        // a changed copy stays on the filtered list; an event gone from home leaves only that list
        helper.saveMyEvents(Arrays.asList(event(1, "Theirs changed", "Club B", "2026-12-02 10:00")));
        assertEquals("Theirs changed", helper.getEventDao().queryForId(1).getName());
        assertFlags(helper, 1, true, true);
        // Event 1 keeps both flags although its name changed. Event 2 is missing from this save of
        // the user's events, so it loses mine but stays as filtered.
        assertFlags(helper, 2, false, true);

        // gone from the filtered list: kept only as the user's
        helper.saveFilteredEvents(Arrays.asList(event(3, "Other", "Club B", "2026-12-01 10:00")));
        // Event 2 now has both flags false, and such a row is deleted outright rather than kept.
        assertNull(helper.getEventDao().queryForId(2));
        assertFlags(helper, 1, true, false);
    }

    @Test
    public void eventSavedWhileTheHomeListIsSavedDoesNotWaitForever() throws Exception {
        DatabaseHelper helper = DatabaseHelperFactory.getHelper();
        // Two threads save overlapping rows, event 2 in both, 50 times each.
        List<Event> home = Arrays.asList(event(1, "One", "Club B", "2026-12-01 10:00"),
                event(2, "Two", "Club B", "2026-12-01 10:00"), event(3, "Three", "Club B", "2026-12-01 10:00"));
        // as the home list's answer on the main thread and an event details answer on Retrofit's
        ExecutorService threads = Executors.newFixedThreadPool(2);
        Future<?> list = threads.submit(() -> {
            for (int i = 0; i < 50; i++) {
                helper.saveMyEvents(home);
            }
            return null;
        });
        Future<?> details = threads.submit(() -> {
            for (int i = 0; i < 50; i++) {
                // The day digit is i % 9 + 1, cycling 1 to 9 (i = 8 gives 9, i = 9 gives 1 again),
                // so consecutive saves carry different updated_at values.
                helper.saveEvent(event(2, "Two", "Club B", "2026-12-0" + (i % 9 + 1) + " 10:00"), true);
            }
            return null;
        });
        // The timeout turns a deadlock into a TimeoutException instead of a hanging run, and an
        // exception inside a task comes back as ExecutionException, which fails the test too.
        list.get(30, TimeUnit.SECONDS);
        details.get(30, TimeUnit.SECONDS);
    }

    /**
     * The messages name the event and the flag that failed. A row missing from the database gives
     * null here, and so a NullPointerException.
     */
    private static void assertFlags(DatabaseHelper helper, int id, boolean mine, boolean filtered) throws Exception {
        Event stored = helper.getEventDao().queryForId(id);
        assertEquals("mine of " + id, mine, stored.isMine());
        assertEquals("filtered of " + id, filtered, stored.isFiltered());
    }

    @Test
    public void offersMirrorTheLatestList() throws Exception {
        DatabaseHelper helper = DatabaseHelperFactory.getHelper();
        // Offer 1 has one partner unit and offer 2 has none.
        Offer[] first = gson.fromJson("[{\"id\":1,\"partner_units\":[{\"name\":\"Shop\"}]},{\"id\":2}]", Offer[].class);
        helper.saveOffers(Arrays.asList(first));
        Offer[] second = gson.fromJson("[{\"id\":2,\"partner_units\":[{\"name\":\"A\"},{\"name\":\"B\"}]}]", Offer[].class);
        helper.saveOffers(Arrays.asList(second));

        // Only offer 2 is left, with its two new partner units: offers missing from the latest
        // list are removed, and partner units are replaced.
        List<Offer> stored = helper.getOfferDao().queryForAll();
        assertEquals(1, stored.size());
        assertEquals(2, stored.get(0).getPartnerUnits().size());
    }

    @Test
    public void filterIsStoredUnderOneRow() throws Exception {
        DatabaseHelper helper = DatabaseHelperFactory.getHelper();
        EventFilter filter = new EventFilter();
        filter.setMode(EventFilter.Mode.CLUBS);
        filter.setCategoryIds(new Integer[]{1, 3});
        filter.setPast(true);
        helper.saveEventFilter(filter);
        // A copy made by the copy constructor must update the same row, so the count stays at 1.
        helper.saveEventFilter(new EventFilter(filter));

        assertEquals(1, helper.getEventFilterDao().queryForAll().size());
        // The single row has id 1.
        EventFilter stored = helper.getEventFilterDao().queryForId(1);
        // equals compares the filter's values, so the row read back equals the saved filter.
        // Changing radius afterwards makes them differ, which shows that radius takes part in
        // equals.
        assertEquals(filter, stored);
        assertTrue(stored.isPast());
        stored.setRadius(10);
        assertFalse(filter.equals(stored));
    }

    /**
     * Builds the JSON by concatenation, so a quote or backslash in name or host would break it.
     */
    private Event event(int id, String name, String host, String updatedAt) {
        return gson.fromJson("{\"id\":" + id + ",\"name\":\"" + name + "\",\"following\":false,\"participation\":false,"
                + "\"category_name\":\"Rifle\",\"host\":\"" + host + "\",\"image_url\":\"\",\"thumb_url\":\"\","
                + "\"updated_at\":\"" + updatedAt + "\",\"contacts\":[{\"name\":\"Kari\"}]}", Event.class);
    }
}

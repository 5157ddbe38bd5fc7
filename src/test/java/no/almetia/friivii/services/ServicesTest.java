/*
 * Calls the app's service singletons against the test server and records every callback in the
 * shared answers list, then checks what each answer holds. Network answers arrive later, so each
 * batch waits with await until the expected count is reached. Reads these tests expect from the
 * local cache are checked right after the calls with no wait, so they must arrive before each call
 * returns. Answers that may come in any order are compared with containsAll, and cached ones with
 * equals, which also fixes their order.
 */
package no.almetia.friivii.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Classification;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.models.EventFilter;
import no.almetia.friivii.models.Place;
import no.almetia.friivii.models.Profile;

/**
 * The services' rules that the screens rest on: what reaches the callback and the error paths.
 */
public class ServicesTest extends AppTestCase {

    /**
     * Every callback in this class adds to this list in arrival order: a list, an error message or
     * a recorded line. JUnit builds a new test object for each test, so each test starts with the
     * list empty.
     */
    private final List<Object> answers = new ArrayList<>();

    private final LocationService.ResponseCallback places = new LocationService.ResponseCallback() {
        @Override
        public void onPlacesReceived(List<Place> placesList) {
            answers.add(placesList);
        }

        @Override
        public void onError(String errorMessage) {
            answers.add(errorMessage);
        }
    };

    @Test
    public void placeSearchGivesMatchingPlacesOrNone() {
        LocationService.getInstance().getPlaces("bergen", places);
        await(() -> answers.size() == 1);
        // The cast fails if onError came first, since that adds a String.
        List<?> found = (List<?>) answers.get(0);
        assertEquals(1, found.size());
        Place bergen = (Place) found.get(0);
        assertEquals("Bergen", bergen.getName());
        assertEquals(60.39f, bergen.getLatitude(), 0.01f);

        // A search with no match must still reach onPlacesReceived with an empty list, not
        // onError.
        LocationService.getInstance().getPlaces("zzz", places);
        await(() -> answers.size() == 2);
        assertTrue(((List<?>) answers.get(1)).isEmpty());
    }

    @Test
    public void unreachableServerGivesTheNoConnectionMessage() {
        // With the server stopped, the login cannot connect, and the answer must be the app's
        // no-connection string rather than an exception text.
        server.stop();
        LoginService.getInstance().performLogin("ola@example.com", "secret1", new LoginService.ResponseCallback() {
            @Override
            public void onLoginSuccessful(Profile profile) {
                answers.add(profile);
            }

            @Override
            public void onError(String errorMessage) {
                answers.add(errorMessage);
            }
        });
        await(() -> answers.size() == 1);
        assertEquals(FriiViiApplication.getInstance().getString(R.string.error_no_connection), answers.get(0));
    }

    @Test
    public void overlappingRequestsAnswerEachCallerAndAreCachedUnderTheirOwnEvent() {
        logIn("ola@example.com", "secret1");
        CommentService.getInstance().getComments(false, 1, recorder(CommentService.ResponseCallback.class, "c1"));
        CommentService.getInstance().getComments(false, 2, recorder(CommentService.ResponseCallback.class, "c2"));
        ParticipantsService.getInstance().getParticipants(false, 2,
                recorder(ParticipantsService.ResponseCallback.class, "p2"));
        ParticipantsService.getInstance().getParticipants(false, 3,
                recorder(ParticipantsService.ResponseCallback.class, "p3"));
        EventDetailsService.getInstance().getEventDetails(1, recorder(EventDetailsService.ResponseCallback.class, "e1"));
        EventDetailsService.getInstance().getEventDetails(2, recorder(EventDetailsService.ResponseCallback.class, "e2"));
        // Each recorded line reads tag, method, then arguments. The wait counts lines that carry
        // the false flag or end in Complete, and goes on once six are in, in any order.
        await(() -> answers.stream().map(String::valueOf).filter(a -> a.contains(" false") || a.endsWith("Complete")).count() == 6);
        // Event 1 has two comments and event 2 has one. Each tag must get its own event's count,
        // so answers crossing between overlapping calls would show here.
        assertTrue(answers.toString(), answers.containsAll(Arrays.asList("c1 onCommentsReceived false 2",
                "c2 onCommentsReceived false 1", "p2 onParticipantsReceived false 2",
                "p3 onParticipantsReceived false 0", "e1 onEventReceived 1", "e2 onEventReceived 2")));

        answers.clear();
        // The same calls with true are checked at once, with no await. They must answer from what
        // the first round stored, synchronously, in call order, and per event.
        CommentService.getInstance().getComments(true, 1, recorder(CommentService.ResponseCallback.class, "c1"));
        CommentService.getInstance().getComments(true, 2, recorder(CommentService.ResponseCallback.class, "c2"));
        ParticipantsService.getInstance().getParticipants(true, 2,
                recorder(ParticipantsService.ResponseCallback.class, "p2"));
        assertEquals(Arrays.asList("c1 onCommentsReceived true 2", "c2 onCommentsReceived true 1",
                "p2 onParticipantsReceived true 2"), answers);

        answers.clear();
        EventListService.getInstance().getMyEventsList(recorder(EventListService.ResponseCallback.class, "home"));
        EventListService.getInstance().getFilteredEventsList(new EventFilter(), 1,
                recorder(EventListService.ResponseCallback.class, "list"));
        await(() -> answers.stream().map(String::valueOf).filter(a -> a.endsWith(" false")).count() == 2);
        // The home and filtered lists come back with 6 and 7 events. containsAll is used because
        // the two answers may arrive in either order.
        assertTrue(answers.toString(), answers.containsAll(Arrays.asList("home onEventsReceived 6 false",
                "list onEventsReceived 7 false")));
    }

    @Test
    public void overlappingResultRequestsAnswerEachCallerAndAreCachedUnderTheirOwnEvent() {
        logIn("ola@example.com", "secret1");
        // Used by both getResults calls below: event 2 gives three results for it and event 1
        // gives none.
        Classification klass3 = new Classification(2, "Stevne", "Grunnlag", "Dag 1", "3");
        ClassificationService.getInstance().getResultsClassifications(false, 2,
                recorder(ClassificationService.ResponseCallback.class, "k2"));
        ClassificationService.getInstance().getResults(2, klass3, recorder(ClassificationService.ResponseCallback.class, "r2"));
        ClassificationService.getInstance().getResults(1, klass3, recorder(ClassificationService.ResponseCallback.class, "r1"));
        LiveClassificationService.getInstance().getLiveResults(2, "Finale",
                recorder(LiveClassificationService.ResponseCallback.class, "l2"));
        LiveClassificationService.getInstance().getLiveResults(1, "Finale",
                recorder(LiveClassificationService.ResponseCallback.class, "l1"));
        await(() -> answers.stream().map(String::valueOf).filter(a -> a.contains(" false")).count() == 5);
        assertTrue(answers.toString(), answers.containsAll(Arrays.asList("k2 onClassificationsReceived false 3",
                "r2 onResultsReceived false 3", "r1 onResultsReceived false 0",
                "l2 onLiveResultsReceived false 3", "l1 onLiveResultsReceived false 0")));

        // The results are saved on a thread of their own.
        await(() -> cachedResults(2, false) == 3 && cachedResults(2, true) == 3);
        answers.clear();
        ClassificationService.getInstance().getResultsClassifications(true, 2,
                recorder(ClassificationService.ResponseCallback.class, "k2"));
        // This cached read of event 2's classifications is checked only after both stores reach
        // three rows, at once and with flag true.
        assertEquals(Arrays.asList("k2 onClassificationsReceived true 3"), answers);
    }

    @Test
    public void eventsReadWithNoIdsAndNotOnlyTopLevelAreAllTheCachedOnes() {
        startMain();
        settle();
        EventListService.getInstance().getEventsListForIdsFromDb(null, true,
                recorder(EventListService.ResponseCallback.class, "top"));
        EventListService.getInstance().getEventsListForIdsFromDb(null, false,
                recorder(EventListService.ResponseCallback.class, "all"));
        // Passing null ids reads the whole cache. true keeps only the 4 top-level events and false
        // gives all 6, and both answer before the call returns.
        assertEquals(Arrays.asList("top onEventsReceived 4 true", "all onEventsReceived 6 true"), answers);
    }

    /**
     * A callback of the service's interface that notes each answer as "tag method arguments", a
     * list by its size and an event by its id.
     */
    private <T> T recorder(Class<T> type, String tag) {
        // A JDK dynamic proxy sends every interface method to this handler. args is null for
        // methods with no parameters, hence the empty array.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            StringBuilder answer = new StringBuilder(tag + " " + method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                // A list becomes its size and an event its id, so "c1 onCommentsReceived false 2"
                // means tag c1, flag false and a two-item list.
                answer.append(' ').append(arg instanceof List ? (Object) ((List<?>) arg).size()
                        : arg instanceof Event ? (Object) ((Event) arg).getId() : arg);
            }
            answers.add(answer.toString());
            return null;
        }));
    }

    private long cachedResults(int eventId, boolean live) {
        try {
            // Counts one event's cached result rows, split by the live flag, with an ORMLite query
            // on the meventid and mlive columns.
            return DatabaseHelperFactory.getHelper().getResultDao().queryBuilder().where()
                    .eq("meventid", eventId).and().eq("mlive", live).countOf();
        } catch (SQLException e) {
            // Turns the checked SQLException into a test failure that keeps the cause.
            throw new AssertionError(e);
        }
    }
}

package no.almetia.friivii.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Place;
import no.almetia.friivii.models.Profile;

/**
 * The services' rules that the screens rest on: what reaches the callback and the error paths.
 */
public class ServicesTest extends AppTestCase {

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
        List<?> found = (List<?>) answers.get(0);
        assertEquals(1, found.size());
        Place bergen = (Place) found.get(0);
        assertEquals("Bergen", bergen.getName());
        assertEquals(60.39f, bergen.getLatitude(), 0.01f);

        LocationService.getInstance().getPlaces("zzz", places);
        await(() -> answers.size() == 2);
        assertTrue(((List<?>) answers.get(1)).isEmpty());
    }

    @Test
    public void unreachableServerGivesTheNoConnectionMessage() {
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
}

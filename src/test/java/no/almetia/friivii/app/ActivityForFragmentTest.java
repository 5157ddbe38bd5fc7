/*
 * Builds ActivityForFragment from its own createIntent, given a fragment class name and an
 * argument bundle. It then checks the fragment the activity shows and its back button.
 */
package no.almetia.friivii.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.fragments.PlaceholderFragment;

/**
 * A fragment shown in its own activity, started as the results screens start it.
 */
public class ActivityForFragmentTest extends AppTestCase {

    @Test
    public void showsTheFragmentItIsGivenAndBackCloses() {
        Bundle args = new Bundle();
        args.putInt("id", 7);
        // The fragment is passed by class name, so the test checks that the activity made an
        // instance of that class.
        ActivityForFragment activity = Robolectric.buildActivity(ActivityForFragment.class, ActivityForFragment
                .createIntent(RuntimeEnvironment.getApplication(), PlaceholderFragment.class.getName(), args))
                .setup().get();
        // The fragment is looked up in android.R.id.content, the window's content container, and
        // must carry the id 7 put in the bundle.
        Fragment fragment = activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof PlaceholderFragment);
        assertEquals(7, fragment.getArguments().getInt("id"));

        activity.findViewById(R.id.action_bar_back).performClick();
        assertTrue(activity.isFinishing());
    }
}

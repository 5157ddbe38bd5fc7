package no.almetia.friivii;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import no.almetia.friivii.app.LoginActivity;

/**
 * The start in Robolectric, the app's host here: builds the launcher activity, lets it run and
 * prints what its screen shows. Run it as the README says, with the backend replacement started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null)) {
            TextView textView = (TextView) view;
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "(" + textView.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

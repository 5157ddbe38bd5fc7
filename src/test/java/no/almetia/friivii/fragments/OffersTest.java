/*
 * Checks the member offers reached from the side menu: the grid, an offer's details, the map link
 * and using an offer. openOffers and openOffer tap through and wait for each screen; scan taps the
 * use button and answers the scanner request as a ZXing scanner would; press taps a dialog's
 * positive button and idles the main looper. offerUsedAt reads the local offer row, so a use is
 * checked in the database as well as on screen. Some tests leave a screen before its answer comes;
 * they pass if nothing is raised.
 */
package no.almetia.friivii.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.sql.SQLException;
import java.util.List;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelperFactory;

/**
 * Member offers from the side menu: the grid, an offer's details and using it.
 */
public class OffersTest extends AppTestCase {

    private static Fragment top(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.frame_main);
    }


    private static GridView openOffers(MainActivity main) {
        main.findViewById(R.id.side_menu_offers).performClick();
        await(() -> top(main) instanceof OffersListFragment);
        // The grid sits inside a PullToRefreshGridView in the offers fragment's view.
        GridView grid = ((PullToRefreshGridView) top(main).getView().findViewById(R.id.grid_view)).getRefreshableView();
        // The offers load after the screen is shown, so at least one item is awaited.
        await(() -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    private static View openOffer(MainActivity main, GridView grid, int position) {
        // A GridView has no header rows, so position is the adapter index; the view and id are
        // unused.
        grid.performItemClick(null, position, 0);
        await(() -> top(main) instanceof OfferDetailsFragment);
        return top(main).getView();
    }

    private static String offerUsedAt(int id) {
        try {
            // The checked SQLException is rethrown unchecked so callers, including lambdas, need
            // not declare it. queryForId returns null for a missing row, and getUsedAt then
            // throws.
            return DatabaseHelperFactory.getHelper().getOfferDao().queryForId(id).getUsedAt();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps a side menu or action bar button and lets the screen change at once. */
    private static void go(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // executePendingTransactions commits the screen change now, not on a later turn of the
        // looper.
        main.getFragmentManager().executePendingTransactions();
    }

    /** Taps the use button and answers the scanner's request as the scanner app would. */
    private static void scan(MainActivity main, View details, int resultCode, Intent data) {
        details.findViewById(R.id.offer_button_use).performClick();
        // The started intent is taken from the shadow and must carry the ZXing scan action.
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        // receiveResult sends the code and data back to the activity as the scanner's result.
        shadowOf(main).receiveResult(scanner, resultCode, data);
        ShadowLooper.idleMainLooper();
    }

    private static Intent scanned(String format, String code) {
        // The extras use the result names the scanner returns.
        return new Intent().putExtra("SCAN_RESULT_FORMAT", format).putExtra("SCAN_RESULT", code);
    }

    private static AlertDialog press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void theSideMenuShowsTheCurrentOffersAndKeepsThem() throws Exception {
        MainActivity main = startMain();
        GridView grid = openOffers(main);
        assertEquals("Member offers", ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString());
        // Each expected string joins a row's texts in view order with '|'.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("20 % på ammunisjon|Elverum Skytterlag|50|From Elverum Skytterlag",
                text(grid.getAdapter().getView(0, null, grid)));
        assertEquals("Rabatt på hørselvern|Hamar Skytterlag|25|From Hamar Skytterlag",
                text(grid.getAdapter().getView(1, null, grid)));
        // The offers are also stored locally, two rows matching the grid.
        assertEquals(2, DatabaseHelperFactory.getHelper().getOfferDao().countOf());
    }

    @Test
    public void offerDetailsListThePartnerUnitsAndOpenOneOnTheMap() {
        MainActivity main = startMain();
        View details = openOffer(main, openOffers(main), 1);
        assertEquals("Rabatt på hørselvern", ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString());
        assertEquals("25 NOK is transferred to Hamar Skytterlag per deal", text(details.findViewById(R.id.offer_price_description)));
        ViewGroup units = details.findViewById(R.id.offer_partners_list);
        assertEquals("Hamar Jakt og Fiske, sentrum|Torggata 5, 2317 Hamar|Hamar Jakt og Fiske, Maxi|Vangsvegen 62, 2317 Hamar",
                text(units));

        // Tapping the second partner unit opens a dialog whose positive button starts the map.
        units.getChildAt(1).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog());
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI holds the unit's coordinates and its URL-encoded name: a space becomes %20
        // and the comma %2C.
        assertEquals("geo:0,0?q=60.8010,11.0900 (Hamar%20Jakt%20og%20Fiske%2C%20Maxi)", map.getDataString());
    }

    @Test
    public void usingAnOfferThanksTheUserAndTheOfferStaysUsed() throws Exception {
        MainActivity main = startMain();
        GridView grid = openOffers(main);
        View details = openOffer(main, grid, 0);
        // The use controls show only while the offer is unused.
        assertEquals(View.VISIBLE, details.findViewById(R.id.offer_validate_container).getVisibility());
        scan(main, details, Activity.RESULT_OK, scanned("QR_CODE", "REF-123"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog names the offer and the club whose members it serves.
        assertEquals("20 % på ammunisjon for Elverum Skytterlag members", shadowOf(confirm).getMessage().toString());

        press(confirm);
        // The thank-you dialog is a new one, so the wait is for the latest dialog to change.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("Thank you for shopping at Sport 1 Elverum — your club receives 50 NOK.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The use is also stored in the local offer row with id 1.
        assertNotNull(offerUsedAt(1));
        assertEquals(View.GONE, details.findViewById(R.id.offer_validate_container).getVisibility());

        main.onBackPressed();
        View again = openOffer(main, grid, 0);
        // Reopened after going back, the offer still shows as used.
        assertEquals(View.GONE, again.findViewById(R.id.offer_validate_container).getVisibility());
    }

    @Test
    public void offersAnsweringAfterTheUserHasLeftAreDropped() throws Exception {
        MainActivity main = startMain();
        openOffers(main);
        // the offers are shown again, ask again and are left; the answer is held until they have
        // been shown and left once more, within the first moments after showing
        go(main, R.id.action_bar_notification);
        main.getFragmentManager().popBackStackImmediate();
        go(main, R.id.action_bar_notification);
        Thread.sleep(1000); // the answer waits in the main looper
        main.getFragmentManager().popBackStackImmediate();
        go(main, R.id.action_bar_notification);
        settle();

        // a refusal after the user has gone home
        callServer("DELETE", "/logout");
        // The refused request comes after the user has gone home.
        go(main, R.id.side_menu_home);
        settle();
        settle();
    }

    @Test
    public void aUseAnsweredAfterLeavingTheOfferIsKept() {
        MainActivity main = startMain();
        GridView grid = openOffers(main);
        scan(main, openOffer(main, grid, 0), Activity.RESULT_OK, scanned("QR_CODE", "REF-123"));
        // The click alone does not send the use; the idle below does.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the click sends the use
        main.getFragmentManager().popBackStackImmediate();
        // The use answered after going back is still stored locally.
        await(() -> offerUsedAt(1) != null);

        // a refused use too
        int toasts = ShadowToast.shownToastCount();
        // An empty reference makes the server refuse the use of offer 1.
        scan(main, openOffer(main, grid, 1), Activity.RESULT_OK, scanned("QR_CODE", ""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.getFragmentManager().popBackStackImmediate();
        await(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void anEmptyReferenceIsRefusedWithTheServersMessage() throws Exception {
        MainActivity main = startMain();
        View details = openOffer(main, openOffers(main), 0);
        scan(main, details, Activity.RESULT_OK, scanned("QR_CODE", ""));
        press(ShadowAlertDialog.getLatestAlertDialog());
        // The server's refusal text is shown as a toast, the offer stays unused and the use
        // controls stay visible.
        await(() -> "Reference number is missing".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(offerUsedAt(1));
        assertEquals(View.VISIBLE, details.findViewById(R.id.offer_validate_container).getVisibility());
    }

    @Test
    public void aCancelledScanSaysSoAndOtherCodesAreIgnored() {
        MainActivity main = startMain();
        View details = openOffer(main, openOffers(main), 0);
        scan(main, details, Activity.RESULT_CANCELED, null);
        // A cancelled scan shows a "Canceled" toast.
        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A code that is not a QR code opens no confirm dialog, so the latest dialog is still the
        // earlier one.
        scan(main, details, Activity.RESULT_OK, scanned("EAN_13", "5701234567899"));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}

/*
 * Lets the user pick clubs from a searchable list and hands the picks back to the caller as the
 * activity result. Ids and roles passed in the launch Intent preselect entries once ClubService
 * delivers clubs; the clubs may arrive first from the local database and then fresh from the
 * server. The search view filters the full list kept in mClubs in memory on every keystroke, and
 * closing the search restores that list. Leaving by back or the back arrow always returns
 * RESULT_OK with the adapter's current selection, under the same two extra keys.
 */
package no.almetia.friivii.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.adapters.ClubListAdapter;
import no.almetia.friivii.models.Club;
import no.almetia.friivii.services.ClubService;

public class ChooseClubActivity extends Activity implements ClubService.ResponseCallback,
        View.OnClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * The same keys are read from the launch Intent and written into the result, so a caller can
     * pass a previous result straight back in.
     */
    public static final String EXTRA_CLUB_IDS = "EXTRA_CLUB_IDS";
    public static final String EXTRA_CLUB_ROLES = "EXTRA_CLUB_ROLES";

    /**
     * Stays null when the launch Intent lacks the extra; mClubRoles is handed to the adapter
     * together with these ids.
     */
    private ArrayList<Integer> mClubIds;
    private ArrayList<String> mClubRoles;
    private ClubListAdapter mAdapter;
    /**
     * The unfiltered list from the latest delivery, which both filterByQuery and onClose start
     * from; it is null until the first delivery.
     */
    private List<Club> mClubs;
    private SearchView mSearchView;
    private TextView mTitle;
    private View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are requested before super.onCreate and setContentView, because window features
        // must be set before any content exists.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_club);

        Intent intent = getIntent();
        if(intent.hasExtra(EXTRA_CLUB_IDS)) {
            mClubIds = intent.getIntegerArrayListExtra(EXTRA_CLUB_IDS);
        }
        if(intent.hasExtra(EXTRA_CLUB_ROLES)) {
            mClubRoles = intent.getStringArrayListExtra(EXTRA_CLUB_ROLES);
        }

        setupActionBar();
        setupViews();

        // Get the clubs
        ClubService.getInstance().getClubs(this);
        // The spinner stays on until the server's list arrives or onError reports a failure.
        setProgressBarIndeterminateVisibility(true);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_background));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.action_bar_choose_club);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle("");

        // get resources from custom view
        View customView = actionBar.getCustomView();
        View actionBarBack = customView.findViewById(R.id.action_bar_back);
        mTitle = (TextView) customView.findViewById(R.id.action_bar_title);
        actionBarBack.setOnClickListener(this);
        mSearchView = (SearchView) customView.findViewById(R.id.action_bar_search);
        mSearchView.setOnSearchClickListener(this);
        mSearchView.setOnCloseListener(this);
        mSearchView.setOnQueryTextListener(this);
    }

    private void setupViews() {
        // Setup list view
        ListView listView = (ListView) findViewById(R.id.list_view);
        mAdapter = new ClubListAdapter(this);
        listView.setAdapter(mAdapter);

        mEmptyView = findViewById(R.id.empty_view);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, this.getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onClubsReceived(boolean isFromDb, List<Club> clubs) {
        mClubs = clubs;
        mAdapter.setClubs(clubs, true);

        // The preselection is applied to the cached delivery and again to the server delivery.
        // Clearing the lists after the server delivery means any later delivery skips this block.
        if(mClubIds != null && !mClubIds.isEmpty()) {
            mAdapter.setSelectedClubs(mClubIds, mClubRoles);

            // Preselection is applied once the fresh list has arrived
            if(!isFromDb) {
                mClubIds.clear();
                mClubRoles.clear();
            }
        }

        // A database delivery is only interim, so the spinner is hidden only when the server's
        // list has arrived.
        if(!isFromDb) {
            setProgressBarIndeterminateVisibility(false);
        }

        // If there are no clubs to display
        mEmptyView.setVisibility(clubs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(String message) {
        setProgressBarIndeterminateVisibility(false);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_bar_back: {
                onBackPressed();
                break;
            }
            // The title is hidden while the search field is expanded; onClose and onBackPressed
            // make it visible again.
            case R.id.action_bar_search : {
                mTitle.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set even when nothing changed, so the caller always receives the selection
        // as it stands, possibly empty.
        Intent resultIntent = new Intent();
        resultIntent.putIntegerArrayListExtra(EXTRA_CLUB_IDS, mAdapter.getSelectedClubIds());
        resultIntent.putStringArrayListExtra(EXTRA_CLUB_ROLES, mAdapter.getSelectedClubRoles());
        setResult(Activity.RESULT_OK, resultIntent);

        // The search is collapsed and the title restored before the activity finishes.
        mSearchView.setIconified(true);
        mTitle.setVisibility(View.VISIBLE);
        finish();
    }

    @Override
    public boolean onClose() {
        // Returning true tells SearchView that the close was handled, so collapsing is done here
        // by hand, and the full list is put back.
        mSearchView.onActionViewCollapsed();
        mTitle.setVisibility(View.VISIBLE);
        mAdapter.setClubs(mClubs, false);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mAdapter.setClubs(filterByQuery(query), false);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mAdapter.setClubs(filterByQuery(newText), false);
        return true;
    }

    // Keeps clubs whose name and organization name contain every word of the query
    private List<Club> filterByQuery(String query) {
        // Trace: the query " Oslo  FK" becomes "oslo  fk" and splits to ["oslo","","fk"]. The
        // empty word is contained in every string, so only "oslo" and "fk" decide the match. An
        // empty query yields [""] and keeps every club.
        String[] params = query.toLowerCase().trim().split(" ");
        boolean isMatching;
        List<Club> clubs = new ArrayList<Club>();

        if (mClubs != null) {
            for(Club club : mClubs) {
                String clubName = club.getName().toLowerCase();
                String orgName = club.getOrganizationName().toLowerCase();
                // Joining with a space lets each word match either part; for example, the name
                // "Lyn" and the organization "Oslo" give "lyn oslo", which the query "oslo lyn"
                // matches.
                String stringForSearch = String.format("%s %s", clubName, orgName);

                isMatching = true;
                for (int j = 0; j < params.length; j++) {
                    isMatching &= stringForSearch.contains(params[j]);
                }
                if (isMatching) {
                    clubs.add(club);
                }
            }
        }
        return clubs;
    }
}

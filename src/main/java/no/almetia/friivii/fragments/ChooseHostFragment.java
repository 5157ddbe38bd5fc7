/*
 * Lists event hosts and opens the event-creation web page for the chosen host. The base list
 * fragment drives it through the hooks overridden here: createListAdapter, requestListItems,
 * updateItemsList, handleListItemClick and getListAdapter. mParentEventId, read from the
 * arguments, decides whether all hosts or the hosts of one parent event are requested, and which
 * title the auto-opened page gets. When a response that is not from the database holds exactly one
 * host, that host's page opens without a tap.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;

import no.almetia.friivii.adapters.EventHostAdapter;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.EventHost;
import no.almetia.friivii.services.EventHostService;
import no.almetia.friivii.utils.NetworkUtils;

/**
 * Hosts list fragment.
 *
 */
public class ChooseHostFragment extends FriiViiBaseListFragment
        implements
            EventHostService.ResponseCallback {

    /**
     * Bundle key for the parent event id, which is stored in the fragment arguments.
     */
    private static final String KEY_PARENT_EVENT_ID = "KEY_PARENT_EVENT_ID";

    protected EventHostAdapter mAdapter;

    protected List<EventHost> mHostsList;

    /**
     * ID of parent event, 0 if it is a regular event
     */
    private int mParentEventId;

    public static ChooseHostFragment newInstance() {
        return newInstance( 0 );
    }

    /**
     * The id goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static ChooseHostFragment newInstance( int parentEventId ) {
        ChooseHostFragment f = new ChooseHostFragment();
        Bundle b = new Bundle();
        b.putInt( KEY_PARENT_EVENT_ID, parentEventId );
        f.setArguments( b );

        return f;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The default is 0, which marks a regular event.
        mParentEventId = getArguments().getInt( KEY_PARENT_EVENT_ID, 0 );

        // The screen name is set on the tracker before the app-view hit is sent, so the hit
        // carries it.
        FriiViiApplication.getGaTracker().set( Fields.SCREEN_NAME, this.getClass().getSimpleName() );
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());

        return root;
    }

    @Override
    protected void updateItemsList(boolean isLoadingComplete) {
        // The progress bar is hidden whatever isLoadingComplete says.
        mAdapter.setEventHosts(mHostsList);
        mAdapter.notifyDataSetChanged();

        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void handleListItemClick(int position) {
        // Without a network connection, a tap only shows a toast and nothing opens.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // The host is read from the list view's own adapter at the tapped position.
            EventHost selectedHost = (EventHost) mListView.getAdapter().getItem(position);
            if (selectedHost != null) {
                addFragment(EventCrudWebFragment.newInstance(selectedHost.getUrl(), getString(R.string.event_create_title), null), true);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void createListAdapter() {
        mAdapter = new EventHostAdapter(getActivity());
    }

    @Override
    protected void requestListItems() {
        // 0 requests every host; any other value requests the hosts for that parent event.
        if (mParentEventId == 0) {
            EventHostService.getInstance().getEventHosts(this);
        } else {
            EventHostService.getInstance().getEventHostsById(this, mParentEventId);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_hosts_list;
    }

    @Override
    protected BaseAdapter getListAdapter() {
        return mAdapter;
    }

    @Override
    public void onEventHostsReceived(boolean isFromDb, List<EventHost> hosts) {
        mHostsList = hosts;
        // Loading counts as complete only for a response that is not from the database.
        handleListViewItemsReceived(!isFromDb);
        if (!isFromDb) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setProgressBarIndeterminateVisibility(false);
            }
            // This ends the pull-to-refresh indicator for network responses.
            mPullToRefreshLayout.onRefreshComplete();

            // With exactly one host, the list is skipped. If the parent id is 12, the page opens
            // with the subevent title; if it is 0, it opens with the event-create title.
            if ( hosts.size() == 1 ) {
                EventHost selectedHost = hosts.get( 0 );
                if ( selectedHost != null ) {
                    int title = mParentEventId == 0 ? R.string.event_create_title : R.string.event_create_subevent_title;
                    addFragment( EventCrudWebFragment.newInstance( selectedHost.getUrl(), getString( title ), null ), true);
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.event_choose_host_title);
    }

    @Override
    public boolean isSideMenuToggleEnabled() {
        return false;
    }
}

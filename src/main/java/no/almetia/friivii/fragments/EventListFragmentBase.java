/*
 * Holds the part shared by event list screens: the adapter, the loaded events and the empty view.
 * Subclasses supply the title, the ordering of events and the request. requestListItems shows the
 * refresh indicator and then calls requestEvents. onEventsReceived stores the sorted list, hides
 * the activity progress and, on a server answer, ends the refresh through onLoadingComplete.
 * updateItemsList passes getEventListForAdapter to the adapter and shows the empty view only once
 * loading is complete and no events are held.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.adapters.BaseEventListAdapter;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.services.EventListService;
import no.almetia.friivii.utils.NetworkUtils;

public abstract class EventListFragmentBase extends FriiViiBaseListFragment implements EventListService.ResponseCallback {
    protected BaseEventListAdapter mAdapter;
    /**
     * Starts as an empty list rather than null, so emptiness checks work before the first answer.
     */
    protected List<Event> mEventList = new ArrayList<Event>();
    /**
     * Looked up as R.id.empty_view; subclasses may point it at another view.
     */
    protected View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mEmptyView = view.findViewById(R.id.empty_view);

        return view;
    }

    @Override
    public void onEventsReceived(List<Event> eventList, boolean isFromDb) {
        // By default the whole list is replaced with the subclass's ordering.
        mEventList = sortReceivedEvents(eventList);
        handleListViewItemsReceived(!isFromDb);

        Activity activity = getActivity();
        if (activity != null) {
            activity.setProgressBarIndeterminateVisibility(false);
        }

        if (!isFromDb) {
            onLoadingComplete();
        }
    }

    /**
     * Hook between receiving and sorting, which by default defers to sortEventList.
     */
    protected List<Event> sortReceivedEvents(List<Event> eventList) {
        return sortEventList(eventList);
    }

    @Override
    protected void updateItemsList(boolean isLoadingComplete) {
        mAdapter.setEvents(getEventListForAdapter());
        mAdapter.notifyDataSetChanged();

        mProgressBar.setVisibility(View.INVISIBLE);

        // Check if list is empty
        if (isLoadingComplete && mEmptyView != null) {
            // Emptiness is judged on mEventList, not on the list given to the adapter, so a search
            // with no hits leaves the empty view hidden.
            mEmptyView.setVisibility(mEventList.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    protected List<Event> getEventListForAdapter() {
        return mEventList;
    }

    protected abstract List<Event> sortEventList(List<Event> eventList);

    @Override
    public void handleListItemClick(int position) {
        // Get event
        Event selectedEvent = (Event) mListView.getAdapter().getItem(position);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.resetMenuSelection();

        // mark as read if network available
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // The adapter is given an index one less than the list position used to read the item.
            mAdapter.markEventAsRead(position - 1);
        }
        // Show Event details fragment
        showEventDetailsFragment(selectedEvent.getId(), selectedEvent.getName());
    }

    private void showEventDetailsFragment(int eventId, String eventName) {
        EventDetailsFragment fragment = EventDetailsFragment.newInstance(eventId, eventName, false);
        addFragment(fragment, true);
    }

    public void onLoadingComplete() {
        // Ends the refresh indicator started in requestListItems.
        mPullToRefreshLayout.onRefreshComplete();
    }

    @Override
    public String getTitle() {
        return getResources().getString(getTitleResId());
    }

    protected abstract int getTitleResId();

    @Override
    protected void requestListItems() {
        mPullToRefreshLayout.setRefreshing();
        requestEvents();
    }

    /**
     * The subclass sends the request with itself as callback, so results arrive in
     * onEventsReceived.
     */
    protected abstract void requestEvents();

    @Override
    protected BaseAdapter getListAdapter() {
        return mAdapter;
    }
}

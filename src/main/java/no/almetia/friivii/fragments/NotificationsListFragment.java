/*
 * Shows the user's notifications, newest first, with pull-to-refresh, and opens what a tapped
 * notification points to. requestListItems shows the refresh spinner and asks NotificationService.
 * A cached answer arrives in onNotificationsReceivedFromDb, and the network answer in
 * onNotificationsReceived, which sorts the list, shows it and marks the notifications read through
 * MainActivity. Tapping an event notification fetches the event through EventDetailsService:
 * onEventReceived stores it and onEventLoadingComplete opens its details, so these two must be
 * called in that order. An offer notification opens the shared offers list.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import no.almetia.friivii.adapters.NotificationsAdapter;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.models.Notification;
import no.almetia.friivii.services.EventDetailsService;
import no.almetia.friivii.services.NotificationService;
import no.almetia.friivii.utils.NetworkUtils;

public class NotificationsListFragment extends FriiViiBaseListFragment implements NotificationService.ResponseCallback,
        EventDetailsService.ResponseCallback {

    /**
     * Replaced whole by each callback and may be null. The adapter reads it only in
     * updateItemsList.
     */
    protected List<Notification> mNotificationList;
    protected NotificationsAdapter mAdapter;
    /**
     * May be absent from the layout, so updateItemsList checks it for null.
     */
    protected View mEmptyView;
    private Event mEvent;


    public static NotificationsListFragment newInstance() {
        final NotificationsListFragment frag = new NotificationsListFragment();
        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView =  super.onCreateView(inflater, container, savedInstanceState);

        mEmptyView = parentView.findViewById(R.id.empty_view);

        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder
                .createAppView()
                .build());

        return parentView;
    }

    @Override
    public void onNotificationsReceived(List<Notification> notificationsList) {
        // Null or empty lists skip sorting but are still stored and shown.
        if ( ( notificationsList != null ) && ( !notificationsList.isEmpty() ) )
        {
            Collections.sort(notificationsList, new Comparator<Notification>() {

                // A later creation time sorts first. A null item or a null time compares as equal
                // to anything, so such items are not moved in a consistent way.
                @Override
                public int compare(Notification lhs, Notification rhs) {

                    // put the newest item first
                    return  ((lhs != null) &&
                            (rhs != null) &&
                            (lhs.getCreatedAt() != null) &&
                            (rhs.getCreatedAt() != null))
                        ? rhs.getCreatedAt().compareTo(lhs.getCreatedAt())
                        : 0;
                }
            });
        }

        mNotificationList = notificationsList;
        // true lets updateItemsList decide the empty view. The update itself may be postponed by
        // the base class.
        handleListViewItemsReceived(true);
        // Runs as soon as the network list arrives, and also clears the action-bar indicator.
        markNotificationsAsRead();

        // The refresh ends here right away, even when the list update is postponed.
        mPullToRefreshLayout.onRefreshComplete();
    }

    private void markNotificationsAsRead()
    {
        // The cast requires the host activity to be MainActivity. A detached fragment skips both
        // steps.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            activity.setProgressBarIndeterminateVisibility(false);
            activity.markNotificationsAsRead();
        }
    }


    @Override
    public void onNotificationsReceivedFromDb(List<Notification> notifications) {
        mNotificationList = notifications;
        // false leaves the empty view alone, so a cached empty list does not show it before the
        // network answer.
        handleListViewItemsReceived(false);
    }


    @Override
    protected void updateItemsList(boolean isLoadingComplete) {
        mAdapter.setNotifications(mNotificationList);
        mAdapter.notifyDataSetChanged();

        mProgressBar.setVisibility(View.INVISIBLE);

        // Example: an empty or null network list makes the empty view visible, and any items hide
        // it.
        if ((isLoadingComplete) && mEmptyView != null)
            mEmptyView.setVisibility((mNotificationList == null || mNotificationList.isEmpty()) ? View.VISIBLE : View.GONE);
    }


    @Override
    public void handleListItemClick(int position) {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // Marks the item read only when a network is available. mAdapter has no header row,
            // hence position - 1.
            mAdapter.markEventAsRead(position - 1);
        }
        // The list's own adapter counts the header row, so it takes the raw position and reaches
        // the same notification.
        final Notification selectedNotification = (Notification) mListView.getAdapter().getItem(position);
        String resourceType = selectedNotification.getResourceType();

        // The type is compared without regard to case. Other types only get the read mark.
        if (resourceType.equalsIgnoreCase("Event")) {
            EventDetailsService.getInstance().getEventDetails(selectedNotification.getResourceId(), false, this);
        } else if (resourceType.equalsIgnoreCase("Offer")) {
            int resourceId = selectedNotification.getResourceId();
            // An id of 0 does nothing. Any other id opens the shared offers list rather than a
            // specific offer.
            if (resourceId != 0) {
                final Fragment frag = OffersListFragment.getInstance();
                addFragment(frag, true);
            }
        }

        final Activity activity = getActivity();
        if (activity != null && resourceType.equalsIgnoreCase("Event"))
        {
            // Turned on for the event path alone, which clears it in onEventLoadingComplete or
            // onError.
            activity.setProgressBarIndeterminateVisibility(true);
        }
    }


    @Override
    protected void createListAdapter() {
        mAdapter = new NotificationsAdapter(getActivity());
    }


    public void onLoadingComplete() {
        mPullToRefreshLayout.onRefreshComplete();
    }


    @Override
    public String getTitle() {
        // Subclasses can change the title by overriding getTitleResId.
        return getResources().getString(getTitleResId());
    }


    @Override
    protected void requestListItems() {
        // The spinner shows at once, and onNotificationsReceived or onError ends it.
        mPullToRefreshLayout.setRefreshing();
        requestData();
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_notifications_list;
    }


    @Override
    protected BaseAdapter getListAdapter() {
        return mAdapter;
    }


    protected int getTitleResId() {
        return R.string.txt_notifications;
    }


    protected void requestData() {
        // The answer comes back through this fragment's NotificationService callbacks.
        NotificationService.getInstance().getNotificationsAsRead(this);
    }


    @Override
    public void onEventReceived(Event event) {
        // Only stored. The screen opens in onEventLoadingComplete.
        mEvent = event;
    }


    @Override
    public void onEventLoadingComplete() {
        final Activity activity = getActivity();
        if (activity != null)
        {
            activity.setProgressBarIndeterminateVisibility(false);
        }
        // Opens details only when an event was received and the fragment is still attached.
        if (mEvent != null && activity != null) {
            showFragment(EventDetailsFragment.newInstance(mEvent.getId(), mEvent.getName(), false, null, null, null, false), true);
        }
    }


    @Override
    public boolean isSideMenuToggleEnabled() {
        return false;
    }


    @Override
    public void onError(String message) {
        // Does not call the base handler, so no message is shown; the refresh ends, and the
        // action-bar indicator is cleared while the screen is attached.
        mPullToRefreshLayout.onRefreshComplete();
        final Activity activity = getActivity();
        if (activity != null)
        {
            activity.setProgressBarIndeterminateVisibility(false);
        }
    }
}

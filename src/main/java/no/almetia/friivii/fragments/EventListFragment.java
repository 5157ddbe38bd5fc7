/*
 * Shows the event list under three tabs, each of which sets a mode on a stored filter. Events load
 * page by page as the user scrolls, and the loaded list is narrowed in memory by a typed search.
 * On resume the filter is read from the database, and onFilterReceived either applies it through
 * switchMode or saves it. When a save is reported in onFilterSaved, paging is reset and page 1 is
 * requested. onEventsReceived then replaces the list or appends server pages, depending on
 * mScrollingMode, mLoadedAllEvents and mLoadingPage.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.almetia.friivii.adapters.EventListAdapter;
import no.almetia.friivii.app.FragmentActivity;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.models.EventFilter;
import no.almetia.friivii.services.EventFilterService;
import no.almetia.friivii.services.EventListService;
import no.almetia.friivii.utils.NetworkUtils;
import no.almetia.friivii.views.SideMenuView;

/**
 * One object serves as the click listener for tabs and empty-view links, the popup menu provider,
 * the listener for filter-screen results and the callback for filter persistence.
 */
public class EventListFragment extends EventListFragmentBase implements View.OnClickListener,
        MainActivity.MenuProvider,
        FilterActivitiesFragment.ResultListener,
        EventFilterService.ResponseCallback {
    public static final int ID = 52;
    /**
     * Row count at which scrolling may start paging. A list with fewer rows than this never asks
     * for page 2, even when its last row is on screen.
     */
    private static final int EVENTS_ON_PAGE_LIMIT = 25;
    /**
     * Shared instance, cleared in onDestroy only when it is this object.
     */
    private static EventListFragment instance;
    private EventFilter mFilter = new EventFilter();
    private View mEmptyViewClubs;
    private View mEmptyViewPrivate;
    private View mEmptyViewOpen;
    private String mSearchQuery;
    /**
     * True from the first scroll-triggered request until resetScrollingParams. While it is true,
     * server responses are appended and database responses leave the list unchanged.
     */
    private boolean mScrollingMode = false;
    /**
     * Page number sent with the filter to the event service. Page 1 is the first page.
     */
    private int mCurrentPage = 1;
    /**
     * Set by an empty server page. It stops scroll paging, and while paging it keeps the list
     * unchanged.
     */
    private boolean mLoadedAllEvents = false;
    /** A page asked for by scrolling has not been answered yet. */
    private boolean mLoadingPage = false;

    /**
     * Lazily creates one shared fragment, so list, filter and paging state carry over between
     * uses. It is let go when destroyed, so the views of a destroyed activity are not kept.
     */
    public static EventListFragment getInstance() {
        if (instance == null) {
            instance = new EventListFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Super runs first because the list view and the base empty view used below come from the
        // super chain.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setupOnClickListenerById(view, R.id.event_list_tab_clubs);
        setupOnClickListenerById(view, R.id.event_list_tab_private);
        setupOnClickListenerById(view, R.id.event_list_tab_open);

        setupEmptyViews(view);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty adapter reports zero items, so nothing is requested then.
                if (totalItemCount > 0) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // Fires when the last row is on screen. Example: first=15, visible=10,
                    // total=25 gives 25 == 25 and 25 >= 25, so page 2 is requested. Once an empty
                    // server page sets mLoadedAllEvents, scrolling requests nothing more until
                    // paging is reset. While a page is on its way, no further page is asked for.
                    if ((lastInScreen == totalItemCount) && lastInScreen >= EVENTS_ON_PAGE_LIMIT && !mLoadedAllEvents
                            && !mLoadingPage) {
                        mScrollingMode = true;
                        mLoadingPage = true;
                        mCurrentPage++;
                        requestEvents();
                    }
                }
            }
        });

        // A screen view is sent to analytics each time the view is created, named after this
        // class.
        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());

        return view;
    }

    @Override
    protected List<Event> getEventListForAdapter() {
        // With a non-empty query the adapter gets a new list filtered from mEventList, otherwise
        // mEventList itself, so reloads keep the typed search applied.
        return (mSearchQuery != null && !mSearchQuery.isEmpty()) ? filterByQuery(mSearchQuery) : mEventList;
    }

    private void setupEmptyViews(View rootView) {
        mEmptyViewClubs = rootView.findViewById(R.id.empty_view_clubs);
        mEmptyViewPrivate = rootView.findViewById(R.id.empty_view_private);
        mEmptyViewOpen = rootView.findViewById(R.id.empty_view_open);

        // The clubs empty view becomes the default, replacing the one the base class looked up;
        // switchMode changes it per tab.
        mEmptyView = mEmptyViewClubs;

        // Each link may be absent from the layout, so each lookup is checked for null before
        // wiring.
        View emptyViewClubsProfileLink = rootView.findViewById(R.id.event_list_profile_link_clubs);
        if (emptyViewClubsProfileLink != null) {
            emptyViewClubsProfileLink.setOnClickListener(this);
        }
        View emptyViewPrivateCreateLink = rootView.findViewById(R.id.event_list_create_link);
        if (emptyViewPrivateCreateLink != null) {
            emptyViewPrivateCreateLink.setOnClickListener(this);
        }
        View emptyViewOpenProfileLink = rootView.findViewById(R.id.event_list_profile_link_open);
        if (emptyViewOpenProfileLink != null) {
            emptyViewOpenProfileLink.setOnClickListener(this);
        }
    }

    /**
     * Replaces the base handling and does not sort the received list. An empty server page marks
     * the end. After that, pages are dropped while paging and the list stays as it is. Outside
     * paging, a response, an empty one too, replaces the list and sets the page back to 1.
     */
    @Override
    public void onEventsReceived(List<Event> eventList, boolean isFromDb) {
        // Only a server answer clears the pending-page flag and can mark the end of the data.
        if (!isFromDb) {
            mLoadingPage = false;
            if (eventList.isEmpty()) {
                mLoadedAllEvents = true;//there is no more data, user has scrolled to end
            }
        }
        // Example: while paging with mLoadedAllEvents true, both tests are false and the list is
        // left as it is. Outside paging the second test is true, so the list is replaced whatever
        // the end flag says.
        if (!mLoadedAllEvents || !mScrollingMode) {
            if (mScrollingMode) {
                // While paging, only server results are appended
                if (!isFromDb) {
                    mEventList.addAll(eventList);
                }
            } else {
                // The received list object itself becomes mEventList, so pages appended later go
                // into it.
                mEventList = eventList;
                mCurrentPage = 1;
            }
        }
        // Called in every case, also when the list was left unchanged. The flag passed is true
        // only for a server answer.
        handleListViewItemsReceived(!isFromDb);

        Activity activity = getActivity();
        if (activity != null) {
            activity.setProgressBarIndeterminateVisibility(false);
        }

        if (!isFromDb) {
            onLoadingComplete();
        }
    }

    @Override
    protected List<Event> sortEventList(List<Event> eventList) {
        // Stable two-pass split: unviewed events first, then viewed ones, each group in received
        // order. Example: [A viewed, B new, C new] gives [B, C, A].
        List<Event> sortedEvents = new ArrayList<Event>();
        Date now = new Date();

        // Sort
        // First, unviewed events
        for (Event event : eventList) {
            if (!event.isViewed()) sortedEvents.add(event);
        }

        // Then, other events
        for (Event event : eventList) {
            if (event.isViewed()) sortedEvents.add(event);
        }

        return sortedEvents;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only this instance clears the shared reference, so a newer instance created meanwhile is
        // kept.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved with no callback, so pausing does not trigger a reload.
        EventFilterService.getInstance().saveEventFilterToDb(mFilter, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The answer arrives in onFilterReceived, which leads to a fresh load of page 1.
        EventFilterService.getInstance().readEventFilterFromDb(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_event_list;
    }

    @Override
    protected int getTitleResId() {
        return R.string.action_bar_title_events;
    }

    @Override
    protected void createListAdapter() {
        mAdapter = new EventListAdapter(getActivity());
    }

    @Override
    protected View getFooterView() {
        return null;
    }

    @Override
    protected void requestListItems() {
        // Any reload through this method starts again at page 1 with the end flag cleared.
        resetScrollingParams();
        super.requestListItems();
    }

    @Override
    protected void requestEvents() {
        // The page number selects which page of the filtered events is fetched. Answers come back
        // to onEventsReceived on this fragment.
        EventListService.getInstance().getFilteredEventsList(mFilter, mCurrentPage, this);
    }

    @Override
    public void handleListItemClick(int position) {
        super.handleListItemClick(position);
        FragmentActivity fragmentActivity = (FragmentActivity) getActivity();
        // Skipped when the fragment is no longer attached.
        if (fragmentActivity != null) fragmentActivity.resetSearchView();
    }

    @Override
    protected boolean isNotificationButtonEnabled() {
        return true;
    }

    @Override
    public boolean isMenuButtonEnabled() {
        // Follows the network state each time it is asked.
        return NetworkUtils.isNetworkAvailable(getActivity());
    }

    @Override
    public void provideMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.inflate(R.menu.event_list);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Routed through onOptionsItemSelected so popup choices get the same network check
                // as other menu items.
                onOptionsItemSelected(menuItem);
                return true;
            }
        });

        popupMenu.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a network every item, unknown ones included, only shows a toast and is reported
        // as handled.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {

            switch (item.getItemId()) {
                case R.id.action_filter_activities:
                    showFilterActivitiesFragment();
                    return true;
                case R.id.action_create_activity:
                    onCreateAction();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }

        } else {
            Toast.makeText(getActivity(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    private void showFilterActivitiesFragment() {
        // The list is emptied and paging reset before the filter screen opens, so no old rows or
        // page number remain when the edited filter loads.
        mEventList.clear();
        resetScrollingParams();
        FilterActivitiesFragment fragment = FilterActivitiesFragment.newInstance();
        fragment.setListener(this);
        addFragment(fragment, true);
    }

    @Override
    public void onCreateAction() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            ChooseHostFragment fragment = ChooseHostFragment.newInstance();
            addFragment(fragment, true);
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean isSearchViewEnabled() {
        return true;
    }

    protected List<Event> filterByQuery(String query) {
        // The query is lowercased, trimmed and split on single spaces. An event matches only when
        // every token occurs in its lowercased name, owner and category joined by spaces. Example:
        // "jazz club" keeps an event named "Jazz Night" owned by "Club Nine".
        String[] params = query.toLowerCase().trim().split(" ");
        List<Event> filteredEvents = new ArrayList<Event>();

        // A null list gives an empty result.
        if (mEventList != null) {
            for (Event event : mEventList) {

                String title = event.getName().toLowerCase();
                String host = event.getOwner().toLowerCase();
                String category = event.getCategory().toLowerCase();

                String stringForSearch = String.format("%s %s %s", title, host, category);
                boolean isMatching = true;
                for (int i = 0; i < params.length; i++) {
                    // Tokens can match across fields or inside words, since the joined text is
                    // searched as one string.
                    isMatching &= stringForSearch.contains(params[i]);
                }

                if (isMatching) filteredEvents.add(event);
            }
        }
        return filteredEvents;
    }

    @Override
    public boolean onSearchTextSubmit(String query) {
        // Submitting and each text change both refilter the loaded list in memory; no request is
        // sent.
        mSearchQuery = query;
        filterEventsBySearchQuery();

        return true;
    }

    @Override
    public boolean onSearchTextChange(String newText) {
        mSearchQuery = newText;
        filterEventsBySearchQuery();

        return true;
    }

    @Override
    public void onSearchClose() {
        // Clearing the query also makes later reloads show the full list through
        // getEventListForAdapter.
        mSearchQuery = null;
        mAdapter.setEvents(mEventList);
        mAdapter.notifyDataSetChanged();
    }

    private void filterEventsBySearchQuery() {
        mAdapter.setEvents(filterByQuery(mSearchQuery));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String message) {
        super.onError(message);
        // A page that failed is answered too, so scrolling may ask for the next one.
        mLoadingPage = false;
    }

    @Override
    public void onLoadingComplete() {
        super.onLoadingComplete();
        // Redraws the list after the base class ends the refresh indicator.
        mListView.invalidate();
    }

    @Override
    public void onClick(View v) {
        // Tabs change the filter mode, while the empty-view links open the profile screen or the
        // create flow.
        switch (v.getId()) {
            case R.id.event_list_tab_clubs:
                switchMode(Mode.CLUBS);
                break;
            case R.id.event_list_tab_private:
                switchMode(Mode.PRIVATE);
                break;
            case R.id.event_list_tab_open:
                switchMode(Mode.OPEN);
                break;
            case R.id.event_list_profile_link_clubs:
            // Both profile links share one action.
            case R.id.event_list_profile_link_open:
                openProfileScreen();
                break;
            case R.id.event_list_create_link:
                onCreateAction();
                break;
            default:
                break;
        }
    }

    private void openProfileScreen() {
        MainActivity mainActivity = (MainActivity) getActivity();
        // Nothing happens when the fragment is detached.
        if (mainActivity != null) {
            mainActivity.onClickMenuItem(SideMenuView.MenuItemType.PROFILE);
        }
    }

    private void setupOnClickListenerById(View container, int id) {
        View button = container.findViewById(id);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    private void switchMode(Mode mode) {
        View view = getView();

        // Before the view exists nothing changes, not even the filter mode, so no save or reload
        // happens.
        if (view != null) {
            int[] tabIds = new int[]{R.id.event_list_tab_clubs,
                    R.id.event_list_tab_private,
                    R.id.event_list_tab_open};
            int resId = 0;

            // All three empty views are hidden, so updateItemsList can show only the view of the
            // new mode.
            mEmptyViewClubs.setVisibility(View.GONE);
            mEmptyViewPrivate.setVisibility(View.GONE);
            mEmptyViewOpen.setVisibility(View.GONE);

            switch (mode) {
                case CLUBS:
                    mEmptyView = mEmptyViewClubs;
                    resId = R.id.event_list_tab_clubs;
                    mFilter.setMode(EventFilter.Mode.CLUBS);
                    break;
                case PRIVATE:
                    mEmptyView = mEmptyViewPrivate;
                    resId = R.id.event_list_tab_private;
                    mFilter.setMode(EventFilter.Mode.PRIVATE);
                    break;
                case OPEN:
                    mEmptyView = mEmptyViewOpen;
                    resId = R.id.event_list_tab_open;
                    mFilter.setMode(EventFilter.Mode.OPEN);
                    break;
            }

            int padding = (int) getResources().getDimension(R.dimen.middle_horiz_margin);
            View tabButton;
            for (int id : tabIds) {
                tabButton = view.findViewById(id);
                if (tabButton != null) {
                    // The chosen tab gets the selected drawable and the others get the action bar
                    // colour.
                    tabButton.setBackgroundResource(id == resId ? R.drawable.tab_toolbar_selected
                            : R.color.action_bar_background);
                    // A background resource can change a view's padding to that of its drawable,
                    // so padding is set again after each background.
                    tabButton.setPadding(padding, padding, padding, padding);
                }
            }

            // Clear events
            EventListService.getInstance().clearEventsInDb();

            // Request new list
            EventFilterService.getInstance().saveEventFilterToDb(mFilter, this);
        }
    }

    /**
     * Null means no filter is stored. The current filter is then saved, and the save triggers the
     * first load. Otherwise the stored filter is taken, and its mode applied through switchMode,
     * which also saves and loads.
     */
    @Override
    public void onFilterReceived(EventFilter eventFilter) {
        if (eventFilter == null) {
            EventFilterService.getInstance().saveEventFilterToDb(mFilter, this);
        } else {
            // Taken before switchMode, so the mode is set on the stored filter, and that filter is
            // the one saved and requested.
            mFilter = eventFilter;
            switch (eventFilter.getMode()) {
                case CLUBS:
                    switchMode(Mode.CLUBS);
                    break;
                case PRIVATE:
                    switchMode(Mode.PRIVATE);
                    break;
                case OPEN:
                    switchMode(Mode.OPEN);
                    break;
            }
        }
    }

    @Override
    public void onFilterUpdated(EventFilter eventFilter) {
        // The filter edited on the filter screen replaces the current one. Once the save is
        // reported, onFilterSaved reloads page 1.
        mFilter = eventFilter;
        EventFilterService.getInstance().saveEventFilterToDb(mFilter, this);
    }

    @Override
    public void onFilterSaved(EventFilter eventFilter) {
        // Paging is reset before the request, so the filter starts at page 1 and an old end flag
        // cannot block scrolling.
        resetScrollingParams();
        requestEvents();
    }

    private void resetScrollingParams() {
        // mLoadingPage is left as it is; only the next server answer or error clears it.
        mCurrentPage = 1;
        mScrollingMode = false;
        mLoadedAllEvents = false;
    }

    /**
     * Tab modes, mapped one to one onto EventFilter.Mode in switchMode and onFilterReceived.
     */
    public enum Mode {
        CLUBS, PRIVATE, OPEN
    }
}

/*
 * Home screen that lists the user's own events. It builds on the event-list base by supplying the
 * home layout, the title, the adapter and a getMyEventsList request, and it leaves the event order
 * as the service returns it. A link in the layout switches MainActivity to the events section, and
 * each created view records an analytics screen view. getInstance hands out one shared object
 * until that object is destroyed.
 */
package no.almetia.friivii.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;

import no.almetia.friivii.adapters.HomeEventListAdapter;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.services.EventListService;
import no.almetia.friivii.views.SideMenuView;

public class HomeFragment extends EventListFragmentBase implements View.OnClickListener {

    /**
     * Created lazily on the first call, and later calls return this same fragment object until it
     * is destroyed, so the views and adapter of a destroyed activity are not kept.
     */
    private static HomeFragment instance;

    private TextView mEventListLink;

    public static HomeFragment getInstance() {
        if (instance == null) {
            instance = new HomeFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = super.onCreateView(inflater, container, savedInstanceState);

        // Looked up after the base class has inflated the home layout, so that layout must contain
        // the link.
        mEventListLink = (TextView) parentView.findViewById(R.id.home_event_list_link);
        mEventListLink.setOnClickListener(this);

        // Records an app-view hit whose screen name is the class's simple name.
        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder
                .createAppView()
                .build());
        return parentView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared only when it still points at this object, so destroying an older
        // fragment cannot drop a newer one that getInstance created since.
        if (instance == this) {
            instance = null;
        }
    }


    @Override
    protected List<Event> sortEventList(List<Event> filteredList) {
        // Unlike other event lists, home applies no sorting and returns the list unchanged.
        return filteredList;
    }


    @Override
    protected boolean isNotificationButtonEnabled() {
        return true;
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_home;
    }


    @Override
    protected int getTitleResId() {
        return R.string.action_bar_title_home;
    }


    @Override
    protected void createListAdapter() {
        mAdapter = new HomeEventListAdapter(getActivity());
    }


    @Override
    protected void requestEvents() {
        // This fragment receives the answer as the service callback.
        EventListService.getInstance().getMyEventsList(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cast requires the host activity to be MainActivity.
            case R.id.home_event_list_link:
                ((MainActivity)getActivity()).onClickMenuItem(SideMenuView.MenuItemType.EVENTS);
                break;
        }
    }

    public void refresh()
    {
        // Lets code outside the fragment reload the list through requestListItems.
        requestListItems();
    }
}

/*
 * Lets the user edit an event filter: a place found by text search, a radius slider, a now-or-past
 * period spinner and category check boxes. On view creation it asks one service for the stored
 * filter and another for the category list. Both answer through callbacks, so each handler copes
 * with the other one not having run yet. Edits are written straight into the received filter
 * object, while a copy taken on receipt is kept aside. Apply marks the changes as accepted and
 * triggers a back press, and onBackPressed hands the edited filter, or the untouched copy, to the
 * ResultListener.
 */
package no.almetia.friivii.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.almetia.friivii.adapters.PlaceListAdapter;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.enums.EventCategory;
import no.almetia.friivii.models.EventFilter;
import no.almetia.friivii.models.Place;
import no.almetia.friivii.services.EventCategoryService;
import no.almetia.friivii.services.EventFilterService;
import no.almetia.friivii.services.LocationService;
import no.almetia.friivii.utils.EventCategoryUtil;
import no.almetia.friivii.utils.NetworkUtils;

public class FilterActivitiesFragment extends FriiViiBaseFragment implements
        EventFilterService.ResponseCallback, EventCategoryService.ResponseCallback, SearchView.OnCloseListener,
        SearchView.OnQueryTextListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener,
        LocationService.ResponseCallback, AdapterView.OnItemClickListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener, MainActivity.OnBackPressListener {
    /**
     * One check box per category, in the order the categories arrived; the list is emptied and
     * refilled on every onCategoriesReceived call.
     */
    private List<CheckBox> mEventCategoryViews = new ArrayList<>();

    private Spinner mPeriodSpinner;
    private CheckBox mShowAllCheckBox;
    private LinearLayout mCategoriesContainer;
    
    /**
     * Category ids currently ticked. Every check-box change copies this set into mFilter, with an
     * empty set stored as null.
     */
    private Set<Integer> mSelectedCategories = new HashSet<>();
    /**
     * The filter being edited, which is the same object passed to onFilterReceived. It stays null
     * until that callback runs, and the UI handlers that write to it assume it has been set.
     */
    private EventFilter mFilter;
    /**
     * Copy taken in onFilterReceived before any edit; it is reported to the listener when the
     * screen is left without applying.
     */
    private EventFilter mFilterFromDB;
    private TextView mApplyButton; //this is a button, but looks like a textView
    private SearchView mSearchView;
    private TextView mPlaceCaption;
    private SeekBar mRadiusSeekBar;
    private TextView mRadiusCaption;
    private TextView mRadiusSectionTitle;
    private PlaceListAdapter mPlacesAdapter;
    private ResultListener mListener;

    private List<EventCategory> mEventCategories;
    /**
     * Set by updateViews so that the next query-text change is swallowed without starting a place
     * lookup; onQueryTextChange clears it again.
     */
    private boolean mApplyingFilterChanges;
    /**
     * Tracks the apply button's state. applyFilter acts only while this is true, because the
     * button itself only changes colour.
     */
    private boolean mApplyFilterEnabled = true;
    /**
     * Set by applyFilter, then read and cleared in onBackPressed to choose which filter to report.
     */
    private boolean mApplyChanges = false;

    public static FilterActivitiesFragment newInstance() {
        return new FilterActivitiesFragment();
    }

    /**
     * Same effect as setListener; both replace the single listener.
     */
    public void setResultListener(ResultListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_activities, container, false);
        setupViews(view);

        // Filter and categories are requested one after the other, and their callbacks may come
        // back in either order. onCategoriesReceived checks for a null mFilter, and updateViews
        // walks whatever check boxes already exist.
        EventFilterService.getInstance().readEventFilterFromDb(this);

        EventCategoryService.getInstance().getCategoryList(this);

        // Reports a screen view to the Google Analytics tracker, named by this class's simple
        // name.
        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());

        return view;
    }

    @Override
    protected void setupActionBar() {
        // Replaces the base action bar set-up with a custom bar holding clear and apply. Because
        // the base class calls setupActionBar on resume and on connectivity broadcasts, the apply
        // colour is refreshed from network availability each time.
        View actionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_filter, null);

        View btnClear = actionBarView.findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(this);

        mApplyButton = (TextView) actionBarView.findViewById(R.id.btn_apply);
        mApplyButton.setOnClickListener(this);

        // Apply starts enabled only when a network is available.
        setApplyButtonEnabled(NetworkUtils.isNetworkAvailable(getActivity()));

        getActivity().getActionBar().setCustomView(actionBarView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Binds the views and listeners. The radius slider and its captions start disabled and grey
     * until a place is picked or the loaded filter already holds a radius.
     */
    private void setupViews(View view) {
        mSearchView = (SearchView) view.findViewById(R.id.search_view);
        mSearchView.setOnCloseListener(this);
        mSearchView.setOnQueryTextListener(this);
        // A tap on the search icon is routed to onClick with the search view's id, which hides the
        // place caption.
        mSearchView.setOnSearchClickListener(this);

        mPlaceCaption = (TextView) view.findViewById(R.id.selected_place_caption);
        mPlaceCaption.setOnClickListener(this);

        mRadiusSeekBar = (SeekBar) view.findViewById(R.id.radius_seek_bar);
        mRadiusSeekBar.setOnSeekBarChangeListener(this);
        mRadiusSeekBar.setEnabled(false);

        mRadiusCaption = (TextView) view.findViewById(R.id.filter_activities_radius_caption);
        mRadiusCaption.setTextColor(getResources().getColor(R.color.text_color_light_grey));

        mRadiusSectionTitle = (TextView) view.findViewById(R.id.filter_activities_radius_section_title);
        mRadiusSectionTitle.setTextColor(getResources().getColor(R.color.text_color_light_grey));

        mCategoriesContainer = (LinearLayout) view.findViewById(R.id.filter_categories_container);

        mShowAllCheckBox = (CheckBox) view.findViewById(R.id.checkbox_show_all);
        mShowAllCheckBox.setOnCheckedChangeListener(this);

        mPeriodSpinner = (Spinner) view.findViewById(R.id.spinner);
        // Spinner position 0 means now and future and position 1 means past; onItemSelected and
        // updateViews both rely on this order.
        List<String> periods = new ArrayList<>();
        periods.add(getString(R.string.event_period_now_and_future));
        periods.add(getString(R.string.event_period_past));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, periods);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPeriodSpinner.setAdapter(dataAdapter);
        mPeriodSpinner.setOnItemSelectedListener(this);

        ListView placesList = (ListView) view.findViewById(R.id.filter_activities_places_list);
        placesList.setOnItemClickListener(this);

        mPlacesAdapter = new PlaceListAdapter(getActivity());
        placesList.setAdapter(mPlacesAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the reset text action in the host's action bar; a tap on it reaches onTextAction.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setTextActionLabel(R.string.filter_activities_reset);
            mainActivity.showTextActionButton(true);
        }
    }

    public void setListener(ResultListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public boolean isSideMenuToggleEnabled() {
        return false;
    }

    @Override
    public boolean isTextActionEnabled() {
        return true;
    }

    @Override
    public void onTextAction() {
        resetFilter();
    }

    /**
     * Needs mFilter and mEventCategories to be loaded. Checking show-all runs onCheckedChanged,
     * which ticks and disables every box and stores the full id array in mFilter. The two setters
     * below then overwrite that with null. They must come last, or the array written by the
     * listener would remain.
     */
    private void resetFilter() {
        resetPlaceAndRadius();

        mPeriodSpinner.setSelection(0);

        for (EventCategory category : mEventCategories) {
            mSelectedCategories.add(category.getId());
        }
        mShowAllCheckBox.setChecked(true);

        mFilter.setCategoryIds(null);
        mFilter.setPast(null);
    }

    /**
     * Clears the place suggestions and location fields. setProgress(0) can fire onProgressChanged,
     * which stores radius 1 and writes "1 km" into the caption. The caption and radius are
     * therefore blanked only after it, and this order must be kept.
     */
    private void resetPlaceAndRadius() {
        mPlaceCaption.setText(getText(R.string.filter_activities_location));
        mPlaceCaption.setVisibility(View.VISIBLE);

        mSearchView.setQueryHint(getString(R.string.filter_activities_location));

        mPlacesAdapter.getPlaces().clear();
        mPlacesAdapter.notifyDataSetChanged();

        mRadiusSeekBar.setProgress(0);
        mRadiusSeekBar.setEnabled(false);

        mRadiusCaption.setText("");
        mRadiusCaption.setTextColor(getResources().getColor(R.color.text_color_light_grey));
        mRadiusSectionTitle.setTextColor(getResources().getColor(R.color.text_color_light_grey));

        mFilter.setLatitude(null);
        mFilter.setLongitude(null);
        mFilter.setLocationName(null);
        mFilter.setRadius(null);
    }

    /**
     * Copies mFilter into the widgets. The place and radius are only set when present and are not
     * cleared when absent. The category loop only unticks boxes whose id is missing from the
     * selection; it never ticks any.
     */
    private void updateViews() {
        mApplyingFilterChanges = true;
        // update place and radius
        String locationName = mFilter.getLocationName();
        if (locationName != null) {
            mPlaceCaption.setVisibility(View.VISIBLE);
            mPlaceCaption.setText(locationName);
        }

        if (mFilter.getRadius() != null) {
            mRadiusSeekBar.setEnabled(true);
            // The filter stores kilometres and the slider steps in tens, so radius 30 gives
            // progress 3. Setting it fires onProgressChanged, which rewrites the radius from the
            // progress.
            mRadiusSeekBar.setProgress(mFilter.getRadius() / 10);
            mRadiusCaption.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
            mRadiusSectionTitle.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
        }

        // update period
        if (mFilter.isPast() != null && mFilter.isPast()) mPeriodSpinner.setSelection(1);
        else mPeriodSpinner.setSelection(0);

        // update categories checkboxes
        for (int i = 0; i < mEventCategoryViews.size(); i++) {
            CheckBox checkBox = mEventCategoryViews.get(i);
            if (checkBox != null) {
                EventCategory eventCategory = (EventCategory) checkBox.getTag();
                if (eventCategory != null && mEventCategories != null && !mEventCategories.isEmpty()) {
                    if (!mSelectedCategories.contains(eventCategory.getId())) {
                        checkBox.setChecked(false);
                    }
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.filter_activities_title);
    }

    @Override
    public void onFilterReceived(EventFilter filter) {
        // Snapshot taken before any edit touches mFilter.
        mFilterFromDB = new EventFilter(filter);
        mFilter = filter;
        Integer[] filterCategoryIds = mFilter.getCategoryIds();
        // A null or empty id array leaves the current selection as it is, so onCategoriesReceived
        // can fill it later.
        if (filterCategoryIds != null && filterCategoryIds.length > 0) {
            mSelectedCategories.clear();
            for (int i = 0; i < filterCategoryIds.length; i++) {
                mSelectedCategories.add(filterCategoryIds[i]);
            }
        }
        updateViews();
    }

    @Override
    public void onFilterSaved(EventFilter eventFilter) {}

    @Override
    public void onCategoriesReceived(List<EventCategory> objects, boolean fromDb) {
        // Kept for resetFilter. The check boxes below are rebuilt from scratch each time, taking
        // their ticked state from mSelectedCategories.
        mEventCategories = objects;
        // If the filter has no categories and none are selected, uncheck "show all" and select every category
        if (mFilter != null && mFilter.getCategoryIds() == null) {
            boolean isEmpty = mSelectedCategories.isEmpty();
            if (isEmpty) {
                // If show-all was checked, unchecking it runs its listener over any existing boxes
                // and greys out apply.
                mShowAllCheckBox.setChecked(false);
            }

            for (EventCategory category : objects) {
                if (isEmpty) {
                    mSelectedCategories.add(category.getId());
                }
            }
        }

        // Removing the old rows keeps repeated deliveries from stacking duplicate boxes.
        mCategoriesContainer.removeAllViews();
        mEventCategoryViews.clear();

        // When the fragment is detached no boxes are built, though mEventCategories has still been
        // updated.
        Activity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (EventCategory category : objects) {
                View checkBoxContainer = inflater.inflate(R.layout.list_category_item, null);
                CheckBox checkBox = (CheckBox) checkBoxContainer.findViewById(R.id.checkbox);
                // The view id doubles as the category id, which onCheckedChanged reads back
                // through getId.
                checkBox.setId(category.getId());
                checkBox.setMinHeight(50);
                String caption = EventCategoryUtil.getCategoryCaptionByName(getActivity(), category.getName());
                checkBox.setText(caption);
                // The state is set before the listener is attached, so building a row does not run
                // onCheckedChanged.
                checkBox.setChecked(mSelectedCategories.contains(category.getId()));
                checkBox.setOnCheckedChangeListener(this);
                checkBox.setTag(category);

                // While show-all is on, single categories are locked.
                if (mShowAllCheckBox.isChecked()) {
                    checkBox.setEnabled(false);
                }

                mCategoriesContainer.addView(checkBoxContainer);
                mEventCategoryViews.add(checkBox);
            }
        }
    }

    @Override
    public boolean onClose() {
        resetPlaceAndRadius();
        setApplyButtonEnabled(true);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Lookups start at three characters: "Os" does nothing and "Osl" queries LocationService.
        // Any text change, including a swallowed one, greys out apply.
        if (mApplyingFilterChanges) {
            mApplyingFilterChanges = false;
        } else if (s.length() > 2) {
            LocationService.getInstance().getPlaces(s, this);
        }
        setApplyButtonEnabled(false);
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Progress 0 maps to 1 km and any other step to ten times it: 1 gives 10 and 5 gives 50.
        // This also runs for progress set from code.
        mFilter.setRadius(i == 0 ? 1 : (i * 10));
        mRadiusCaption.setText(String.format("%d %s", mFilter.getRadius(), getString(R.string.kilometers)));
        setApplyButtonEnabled(true);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each category row is assumed to be a LinearLayout whose first child is the box. Checking
        // show-all ticks and locks every box. Unchecking it frees and unticks each one, and each
        // untick re-enters this method through the single-category branch.
        if (compoundButton.getId() == R.id.checkbox_show_all) {
            // Handle "All" check box
            setApplyButtonEnabled(isChecked);
            for (int i = 0; i < mCategoriesContainer.getChildCount(); i++) {
                LinearLayout checkBoxContainer = (LinearLayout) mCategoriesContainer.getChildAt(i);
                if (checkBoxContainer != null && checkBoxContainer.getChildCount() > 0) {
                    CheckBox checkBox = (CheckBox) checkBoxContainer.getChildAt(0);
                    if (checkBox != null) {
                        if (isChecked) {
                            checkBox.setChecked(true);
                            checkBox.setEnabled(false);

                            mSelectedCategories.add(checkBox.getId());
                        } else {
                            checkBox.setEnabled(true);
                            checkBox.setChecked(false);

                            mSelectedCategories.remove(checkBox.getId());
                        }
                    }
                }
            }
        } else {
            // handle single category
            if (isChecked) {
                mSelectedCategories.add(compoundButton.getId());

                // Re-enables apply only if it was off, for example after the last category was
                // unticked.
                if (!mApplyFilterEnabled) {
                    setApplyButtonEnabled(true);
                }
            } else {
                mSelectedCategories.remove(compoundButton.getId());

                if (mSelectedCategories.isEmpty()) {
                    setApplyButtonEnabled(false);
                }
            }
        }

        // Keeps the filter in step with the selection after every change. The array's order
        // follows HashSet iteration, so it is not sorted.
        if (mSelectedCategories.isEmpty()) {
            mFilter.setCategoryIds(null);
        } else {
            Integer[] selectedCategoriesArray = new Integer[mSelectedCategories.size()];
            mSelectedCategories.toArray(selectedCategoriesArray);
            mFilter.setCategoryIds(selectedCategoriesArray);
        }
    }

    /**
     * Only changes the colour. The flag is stored even before the action bar exists and
     * mApplyButton is still null.
     */
    private void setApplyButtonEnabled(boolean isEnabled) {
        mApplyFilterEnabled = isEnabled;

        if (mApplyButton != null) {
            mApplyButton.setTextColor(getResources().getColor(isEnabled ? R.color.white : R.color.text_color_light_grey));
        }
    }

    @Override
    public void onPlacesReceived(List<Place> places) {
        // Fills the suggestion list below the search view with the lookup results.
        mPlacesAdapter.setPlaces(places);
        mPlacesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Copies the place's coordinates and name into the filter, empties the suggestions and
        // collapses the search view. It also unlocks the radius slider but leaves the radius as it
        // was.
        Place place = (Place) mPlacesAdapter.getItem(position);
        if (place != null) {
            mFilter.setLatitude(place.getLatitude());
            mFilter.setLongitude(place.getLongitude());
            mFilter.setLocationName(place.getName());

            mPlacesAdapter.getPlaces().clear();
            mPlacesAdapter.notifyDataSetChanged();

            mPlaceCaption.setText(place.getName());
            mPlaceCaption.setVisibility(View.VISIBLE);

            mSearchView.setQueryHint(place.getName());
            mSearchView.onActionViewCollapsed();

            mRadiusSeekBar.setEnabled(true);
            mRadiusCaption.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
            mRadiusSectionTitle.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the caption opens the iconified search and hides the caption so the search field
        // takes its place.
        if (R.id.selected_place_caption == view.getId()) {
            if (mSearchView.isIconified()) {
                mSearchView.setIconified(false);

                mPlaceCaption.setVisibility(View.INVISIBLE);
            }
        } else if (R.id.search_view == view.getId()) {
            mPlaceCaption.setVisibility(View.INVISIBLE);
        } else if (view.getId() == R.id.btn_clear) {
            ((MainActivity)getActivity()).onBackPressed();
        } else if (view.getId() == R.id.btn_apply) {
            applyFilter();
        }
    }

    private void applyFilter() {
        // Ignored while apply is greyed out, for example with no network or no category selected.
        if (mApplyFilterEnabled) {
            mApplyChanges = true;
            ((MainActivity) getActivity()).onBackPressed();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The past flag is set to true or null, never false, so the now-and-future choice leaves
        // it unset.
        if (position == 1) mFilter.setPast(true);
        else mFilter.setPast(null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // do nothing
    }

    @Override
    public boolean onBackPressed() {
        // Return the applied filter, or the stored one if changes were not applied, to the listener
        if (mListener != null) {
            // mApplyChanges is reset so a later back press reports the stored copy again. If the
            // stored filter never arrived, mFilterFromDB is still null.
            if (mApplyChanges) {
                mListener.onFilterUpdated(mFilter);
                mApplyChanges = false;
            } else {
                mListener.onFilterUpdated(mFilterFromDB);
            }
        }

        //cleanup of action bar and search view
        mSearchView.setQuery(null, true);

        // Restores the host's normal action bar. It calls the base set-up directly, because this
        // class's override would reinstall the filter bar.
        getActivity().invalidateOptionsMenu();

        MainActivity mainActivity = ((MainActivity) getActivity());
        mainActivity.setupActionBar();
        super.setupActionBar();

        return false;
    }

    /**
     * Receives the resulting filter when the screen is left.
     */
    public interface ResultListener {
        void onFilterUpdated(EventFilter filter);
    }
}

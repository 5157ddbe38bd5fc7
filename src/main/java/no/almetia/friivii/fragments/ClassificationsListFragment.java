/*
 * Shows the result classifications of one event on two levels. Without group, type and stage
 * filters in the arguments it lists entries with distinct display names, and tapping one pushes
 * another instance of this fragment that carries those three values as filters. That instance
 * lists the matching klass entries, and tapping one opens an offline results list. Classification
 * data arrives through the ClassificationService callbacks; filterClassifications rebuilds
 * mClassificationList and updateAdapter copies it into the list adapter. A search mode swaps in a
 * user results adapter filled by getUsers, and tapping a user opens a shooter screen in a new
 * activity.
 */
package no.almetia.friivii.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SearchView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.adapters.ClassificationsListAdapter;
import no.almetia.friivii.adapters.UserResultsAdapter;
import no.almetia.friivii.app.ActivityForFragment;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.enums.ClassificationFilterType;
import no.almetia.friivii.models.Classification;
import no.almetia.friivii.models.Result;
import no.almetia.friivii.models.User;
import no.almetia.friivii.services.ClassificationService;

public class ClassificationsListFragment extends FriiViiBaseListFragment implements ClassificationService.ResponseCallback, MainActivity.OnBackPressListener {

    /**
     * The three filter keys decide the mode in getFilterType: when all three are non-null the mode
     * is KLASS, otherwise it is TYPE_STAGE.
     */
    public static final String KEY_EVENT_ID = "KEY_EVENT_ID";
    public static final String KEY_FILTER_GROUP = "KEY_FILTER_GROUP";
    public static final String KEY_FILTER_TYPE = "KEY_FILTER_TYPE";
    public static final String KEY_FILTER_STAGE = "KEY_FILTER_STAGE";
    private static final String EXTRA_SEARCH_TEXT = "EXTRA_SEARCH_TEXT";
    private ClassificationsListAdapter mClassificationsAdapter;
    /**
     * Display names already accepted by filterClassifications, used only to drop duplicates in
     * TYPE_STAGE mode; it is filled in step with mClassificationList.
     */
    private List<String> mClassificationNames = new ArrayList<String>();
    /**
     * Filtered entries backing the list; handleListItemClick subtracts one from the list position
     * before indexing into it.
     */
    private List<Classification> mClassificationList = new ArrayList<Classification>();
    private ClassificationFilterType mFilterType;
    private String mGroupFilter;
    private String mTypeFilter;
    private String mStageFilter;
    private int mEventId;
    private UserResultsAdapter mUserResultsAdapter;
    /**
     * Last search text acted on, so loadData can skip a repeat; it is restored from the saved
     * state in onCreate.
     */
    private String mSearchText;

    public static ClassificationsListFragment newInstance(int eventId) {
        final ClassificationsListFragment fragment = new ClassificationsListFragment();
        final Bundle args = new Bundle();
        args.putInt(KEY_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here but shown only while searching, when onSearchOpen puts it on the list view.
        mUserResultsAdapter = new UserResultsAdapter(getActivity());
        if (savedInstanceState != null) {
            mSearchText = savedInstanceState.getString(EXTRA_SEARCH_TEXT, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Mode and filters are read again on every view creation; a missing event id becomes 0.
        mEventId = arguments.getInt(KEY_EVENT_ID, 0);
        mGroupFilter = arguments.getString(KEY_FILTER_GROUP);
        mTypeFilter = arguments.getString(KEY_FILTER_TYPE);
        mStageFilter = arguments.getString(KEY_FILTER_STAGE);
        // mFilterType must be set before setActionBarTitle, which switches on it.
        mFilterType = getFilterType();
        setActionBarTitle();
        // onCreateView needs mClassificationsAdapter to exist already, and createListAdapter is
        // the only method that creates it.
        mClassificationsAdapter.setFilterType(getFilterType());

        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void updateItemsList(boolean receivingSuccessful) {
        if (receivingSuccessful) {
            // The refresh indicator is completed only on a successful receipt, but the adapter is
            // rebuilt from the current list either way.
            mPullToRefreshLayout.onRefreshComplete();
        }

        updateAdapter();
    }

    @Override
    public boolean onSearchTextChange(String newText) {
        loadData(newText);
        return false;
    }

    private void loadData(String searchText) {
        // A repeat of the last text does nothing; a null mSearchText never equals, so the first
        // text is always handled. One character, e.g. "a", clears the user list without a request,
        // and "ab" sends one.
        if (!searchText.equals(mSearchText)) {
            mSearchText = searchText;
            if (searchText.length() < 2) {
                mUserResultsAdapter.setData(null);
            }
            else if (searchText.length() >= 2) {
                ClassificationService.getInstance().getUsers(mEventId, searchText, this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that onCreate can restore it and loadData then ignores the same text again.
        outState.putSerializable(EXTRA_SEARCH_TEXT, mSearchText);
    }

    @Override
    protected void handleListItemClick(int position) {
        // In list mode the bounds check skips positions past the filtered list. TYPE_STAGE opens a
        // narrower instance of this fragment for the tapped entry; KLASS opens the offline results
        // for its klass with this fragment's filters.
        if (!mIsInSearchMode){
            if (position - 1 < mClassificationList.size()) {
                switch (mFilterType) {
                    case TYPE_STAGE:
                        Classification classification = mClassificationList.get(position - 1);
                        startResultsClassificationFragment(mEventId, classification.getGroup(), classification.getType(), classification.getStage());
                        break;
                    case KLASS:
                        String klass = mClassificationList.get(position - 1).getKlass();
                        startResultsListFragment(mEventId, mGroupFilter, mTypeFilter, mStageFilter, klass);
                        break;
                }
            }
        }
        else {
            // In search mode the same offset applies to the user adapter; the shooter name is the
            // first and last name joined by one space.
            final User user = (User) mUserResultsAdapter.getItem(position-1);
            Intent intent = ActivityForFragment.createIntent(getActivity(), ShooterFragment.class.getName(),
                    ShooterFragment.prepareArgs(mEventId, user.getId(), user.getFirstName() + " " + user.getLastName(), user.getClubName()));
            startActivity(intent);
        }
    }

    @Override
    protected void createListAdapter() {
        mClassificationsAdapter = new ClassificationsListAdapter(getActivity());
    }


    @Override
    protected void requestListItems() {
        // The first argument comes from getValuesFromDbOnly: false in TYPE_STAGE mode, true in
        // KLASS mode.
        ClassificationService.getInstance().getResultsClassifications(getValuesFromDbOnly(), mEventId, this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_classification_list;
    }

    @Override
    protected BaseAdapter getListAdapter() {
        return mClassificationsAdapter;
    }

    @Override
    public boolean isSideMenuToggleEnabled() {
        return false;
    }

    @Override
    public void onClassificationsReceived(boolean isFromDatabase, List<Classification> classificationList) {
        filterClassifications(classificationList);
        // Database results only rebuild the adapter; other results are passed to the base list
        // handling as a successful receipt.
        mProgressBar.setVisibility(View.INVISIBLE);
        if (isFromDatabase) {
            updateAdapter();
        }
        else {
            handleListViewItemsReceived(!isFromDatabase);
        }
    }

    @Override
    public void onResultsReceived(boolean isFromDatabase, List<Result> resultList) {
    }

    @Override
    public void onUserReceived(List<User> users) {
        mUserResultsAdapter.setData(users);
    }

    @Override
    protected void onPullToRefresh() {
        // Pull-to-refresh always asks with false as the first argument, in either mode.
        ClassificationService.getInstance().getResultsClassifications(false, mEventId, this);
    }

    @Override
    public boolean isPreviousFragmentWithSearchView() {
        return getFilterType() == ClassificationFilterType.KLASS;
    }

    @Override
    public void onSearchClose() {
        super.onSearchClose();
        // Closing search restores the classification adapter and re-enables pull-to-refresh,
        // undoing onSearchOpen.
        mIsInSearchMode = false;
        mListView.setAdapter(mClassificationsAdapter);
        mPullToRefreshLayout.setEnabled(true);
    }

    @Override
    public void onSearchOpen() {
        super.onSearchOpen();
        // Pull-to-refresh is off while searching, and the user list starts empty until a search
        // text of two or more characters arrives.
        mPullToRefreshLayout.setEnabled(false);
        mListView.setAdapter(mUserResultsAdapter);
        mUserResultsAdapter.setData(null);
    }

    @Override
    public boolean isSearchViewEnabled() {
        return true;
    }

    @Override
    public boolean isPreviousFragmentWithCustomAction() {
        return mFilterType == ClassificationFilterType.TYPE_STAGE;
    }

    private void startResultsListFragment(int eventId, String group, String type, String stage, String klass) {
        Classification classification = new Classification(eventId, group, type, stage, klass);
        addFragment(OfflineResultsListFragment.newInstance(eventId, classification), true);
    }

    /**
     * Replaces all elements of the classifications adapter with the current classification list.
     * This doesn't contact the server.
     */
    private void updateAdapter() {
        mClassificationsAdapter.clear();
        mClassificationsAdapter.addAll(mClassificationList);
        mClassificationsAdapter.notifyDataSetChanged();
    }

    private boolean getValuesFromDbOnly() {
        return mFilterType != ClassificationFilterType.TYPE_STAGE;
    }

    private void setActionBarTitle() {
        switch (mFilterType) {
            case TYPE_STAGE:
                setTitle(getActivity().getString(R.string.classifications_title));
                break;

            case KLASS:
                // The KLASS title joins the three filters, e.g. group A, type B and stage C give
                // "A / B / C".
                setTitle(String.format("%s / %s / %s", mGroupFilter, mTypeFilter, mStageFilter));
                break;
        }
    }

    /**
     * Rebuilds both lists from the given entries. TYPE_STAGE keeps the first entry for each
     * display name, so entries named X, X, Y give the two rows X and Y. KLASS keeps only entries
     * whose group, type and stage equal the filters.
     */
    private void filterClassifications(List<Classification> classifications) {
        mClassificationNames.clear();
        mClassificationList.clear();
        for (Classification classification : classifications) {
            String displayName = classification.getDisplayName(mFilterType);
            boolean addToList = false;
            switch (mFilterType) {
                case TYPE_STAGE:
                    if (!mClassificationNames.contains(displayName)) {
                        addToList = true;
                    }
                    break;

                case KLASS:
                    if (classification.getGroup().equals(mGroupFilter)
                            && classification.getType().equals(mTypeFilter)
                            && classification.getStage().equals(mStageFilter)) {
                        addToList = true;
                    }
                    break;
            }

            if (addToList) {
                mClassificationNames.add(displayName);
                mClassificationList.add(classification);
            }

        }
    }

    private ClassificationFilterType getFilterType() {
        return mGroupFilter != null && mTypeFilter != null && mStageFilter != null ?
                ClassificationFilterType.KLASS : ClassificationFilterType.TYPE_STAGE;
    }

    private void startResultsClassificationFragment(int eventId, String group, String type, String stage) {
        // The arguments use the same keys that onCreateView reads, so the new instance starts in
        // KLASS mode whenever all three values are non-null.
        Fragment fragment = new ClassificationsListFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putInt(ClassificationsListFragment.KEY_EVENT_ID, eventId);
        fragment.getArguments().putString(ClassificationsListFragment.KEY_FILTER_GROUP, group);
        fragment.getArguments().putString(ClassificationsListFragment.KEY_FILTER_TYPE, type);
        fragment.getArguments().putString(ClassificationsListFragment.KEY_FILTER_STAGE, stage);

        addFragment(fragment, true);
    }

    @Override
    protected boolean isShowActionBarTitle() {
        return !mIsInSearchMode;
    }

    @Override
    public boolean onBackPressed() {
        // In search mode the back press closes search through the activity as a
        // SearchView.OnCloseListener; any exception, including a failed cast, is ignored, and the
        // press still counts as handled. Otherwise false leaves it to the activity.
        boolean backPressHandled = false;
        if (mIsInSearchMode) {
            try {
                ((SearchView.OnCloseListener) getActivity()).onClose();
            }
            catch (Exception e){
                //Do nothing
            }
            backPressHandled = true;
        }

        return backPressHandled;
    }
}

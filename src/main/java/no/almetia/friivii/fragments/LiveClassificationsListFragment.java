/*
 * Lists the distinct classifications of one event's live results, and a tap opens the live results
 * for that classification. The event id comes from the arguments under KEY_EVENT_ID. Answers from
 * LiveClassificationService arrive in onLiveClassificationsReceived, which keeps one entry per
 * type. A cached answer goes into the adapter at once. A network answer goes through the base
 * class's resume-delay path, which also ends the pull refresh.
 */
package no.almetia.friivii.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.adapters.LiveClassificationsListAdapter;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.LiveClassification;
import no.almetia.friivii.models.Result;
import no.almetia.friivii.services.LiveClassificationService;

public class LiveClassificationsListFragment extends FriiViiBaseListFragment implements LiveClassificationService.ResponseCallback {
    public static final String KEY_EVENT_ID = "KEY_EVENT_ID";
    private LiveClassificationsListAdapter mAdapter;
    private int mEventId;
    private List<LiveClassification> mClassificationList = new ArrayList<LiveClassification>();
    /**
     * Types already seen during filtering. It runs parallel to mClassificationList and is rebuilt
     * on every answer.
     */
    private List<String> mClassificationNames = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, before onViewCreated sends the first request. A missing argument gives 0.
        mEventId = getArguments().getInt(KEY_EVENT_ID, 0);
        setTitle(getActivity().getString(R.string.live_classifications_title));
        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder
                .createAppView()
                .build());

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public boolean isSideMenuToggleEnabled() {
        return false;
    }


    @Override
    protected void updateItemsList(boolean isLoadingComplete) {
        if (isLoadingComplete) {
            // Only a finished network load stops the pull-to-refresh spinner.
            mPullToRefreshLayout.onRefreshComplete();
        }
        updateAdapter();
    }


    private void updateAdapter() {
        // The adapter content is replaced completely, never merged.
        mAdapter.clear();
        mAdapter.addAll(mClassificationList);
        mAdapter.notifyDataSetChanged();
    }


    @Override
    protected void handleListItemClick(int position) {
        // Subtracts 1 for the list header, and passes the item's type as the classification the
        // results screen filters by.
        addFragment(LiveResultsListFragment.newInstance(mEventId, mAdapter.getItem(position - 1).getType()),
                true);
    }


    @Override
    protected void createListAdapter() {
        mAdapter = new LiveClassificationsListAdapter(getActivity());
    }


    @Override
    protected void requestListItems() {
        LiveClassificationService.getInstance().getLiveResultsClassifications(mEventId, this);
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_classification_list;
    }


    @Override
    protected BaseAdapter getListAdapter() {
        return mAdapter;
    }


    @Override
    public void onLiveResultsReceived(boolean isFromDb, List<Result> resultsList) { }


    @Override
    public void onLiveClassificationsReceived(boolean isFromDb, List<LiveClassification> classificationList) {
        filterClassifications(classificationList);

        // The progress bar is hidden for both cached and network answers.
        mProgressBar.setVisibility(View.INVISIBLE);

        if (isFromDb) {
            updateAdapter();
        } else {
            // In this branch !isFromDb is true, so the update also ends the refresh.
            handleListViewItemsReceived(!isFromDb);
        }
    }


    /**
     * Keeps the first classification of each type and preserves its order. Example: types A, B, A
     * give two items, A then B.
     */
    private void filterClassifications(List<LiveClassification> classificationList) {
        mClassificationNames.clear();
        mClassificationList.clear();

        for (LiveClassification classification : classificationList) {
            String classificationName = classification.getType();
            if (!mClassificationNames.contains(classificationName)) {
                mClassificationNames.add(classificationName);
                mClassificationList.add(classification);
            }
        }
    }


    @Override
    public boolean isPreviousFragmentWithCustomAction() {
        return true;
    }
}

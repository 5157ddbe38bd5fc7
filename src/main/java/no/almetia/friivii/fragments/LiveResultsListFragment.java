/*
 * Lists the live results of one event and classification, both passed in as arguments, on top of
 * the shared results-list base class. performRequest asks LiveClassificationService, and answers
 * arrive in onLiveResultsReceived, possibly first from the database and then from the network.
 * Each answer replaces the adapter data and the summary line. Only a network answer stops the
 * progress indicators and decides the empty view. Tapping a row opens that result's web page.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;

import no.almetia.friivii.adapters.ResultsAdapter;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.LiveClassification;
import no.almetia.friivii.models.Result;
import no.almetia.friivii.services.LiveClassificationService;

public class LiveResultsListFragment extends BaseResultsListFragment implements LiveClassificationService.ResponseCallback {

    protected static final String EXTRA_CLASSIFICATION = "extra_classification";


    private TextView mResultsSummary;
    private View mSummaryDivider;

    protected String mClassification;


    public static LiveResultsListFragment newInstance(int eventId, String classification) {
        final LiveResultsListFragment frag = new LiveResultsListFragment();
        final Bundle b = new Bundle(1);
        b.putInt(EXTRA_EVENT_ID, eventId);
        b.putString(EXTRA_CLASSIFICATION, classification);
        frag.setArguments(b);
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also the screen title, via getTitle.
        mClassification = getArguments().getString(EXTRA_CLASSIFICATION);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View parentView = inflater.inflate(R.layout.fragment_live_results_list, container, false);

        // The base class wires the list before the summary views are looked up.
        setupListView(parentView);

        mResultsSummary = (TextView) parentView.findViewById(R.id.live_results_summary);
        mSummaryDivider = parentView.findViewById(R.id.live_results_summary_divider);

        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder
                .createAppView()
                .build());
        return parentView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Result result = (Result) mAdapter.getItem(position - 1); // position is offset by the list header

        final Fragment frag = LiveResultWebViewFragment.newInstance(result);
        addFragment(frag, true);

        // Gives the adapter the base class's mResultList again after the detail screen has been
        // added.
        mAdapter.setData(mResultList);
    }


    @Override
    public void onLiveClassificationsReceived(boolean isFromDb, List<LiveClassification> classificationList) {
    }


    @Override
    public void onLiveResultsReceived(boolean isFromDb, List<Result> resultsList) {
        // The list is handed to the base class before the adapter shows it.
        keepResultsList(resultsList);

        mAdapter.setData(resultsList);


        if (!isFromDb) {
            // The screen may have been left before the answer came.
            Activity activity = getActivity();
            if (activity != null) {
                activity.setProgressBarIndeterminateVisibility(false);
            }
            mPtr.onRefreshComplete();
            // Decided only for network answers, so an empty cached list does not show the empty
            // view.
            mEmptyView.setVisibility(resultsList.isEmpty() ? View.VISIBLE : View.GONE);
        }

        // The summary is updated for cached and network answers alike.
        setResultsSummary(resultsList);
    }


    private void setResultsSummary(List<Result> resultsList) {
        // An empty list leaves the summary views as they were. A first result with a null or ""
        // title hides the summary and its divider.
        if (!resultsList.isEmpty()) {
            // the summary text is the title of the first result
            Result summary = resultsList.get(0);
            String resultSummary = summary.getTitle();

            if ((resultSummary == null) || (resultSummary.isEmpty())) {
                mResultsSummary.setVisibility(View.GONE);
                mResultsSummary.setText("");
                mSummaryDivider.setVisibility(View.GONE);
            } else {
                mResultsSummary.setVisibility(View.VISIBLE);
                mResultsSummary.setText(resultSummary);
                mSummaryDivider.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    protected IResultsAdapter createAdapter() {
        // The shared adapter is created in its LIVE_RESULTS mode.
        return new ResultsAdapter(getActivity(), ResultsAdapter.Type.LIVE_RESULTS);
    }


    @Override
    protected void performRequest() {
        // The answer comes back to onLiveResultsReceived on this fragment.
        LiveClassificationService.getInstance().getLiveResults(mEventId, mClassification, this);
    }


    @Override
    public String getTitle() {
        // The action-bar title is the raw classification argument.
        return mClassification;
    }
}

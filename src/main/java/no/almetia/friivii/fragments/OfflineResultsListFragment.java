/*
 * Lists the results of one classification in an event. It builds on BaseResultsListFragment by
 * supplying the adapter, the request and the reply handling. The event id and classification come
 * from the arguments. performRequest asks ClassificationService for the results. onResultsReceived
 * fills the adapter, and only replies not from the database end the refresh, stop the spinner and
 * set the empty view. Tapping a row opens that result's details.
 */
package no.almetia.friivii.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.adapters.ResultsAdapter;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Classification;
import no.almetia.friivii.models.Result;
import no.almetia.friivii.models.User;
import no.almetia.friivii.services.ClassificationService;

public class OfflineResultsListFragment extends BaseResultsListFragment implements ClassificationService.ResponseCallback {

	private static final String EXTRA_CLASSIFICATION = "classification";
	private Classification mClassification;
	private List<Result> mResultList = new ArrayList<Result>();
	
	public static OfflineResultsListFragment newInstance(int eventId, Classification classification) {
		OfflineResultsListFragment fr = new OfflineResultsListFragment();
		Bundle args = new Bundle();
		// The event id is stored under the key defined by the base class.
		args.putSerializable(EXTRA_EVENT_ID, eventId);
		args.putSerializable(EXTRA_CLASSIFICATION, classification);
		fr.setArguments(args);
		return fr;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate, before the request and getTitle need it.
		mClassification = (Classification) getArguments().getSerializable(EXTRA_CLASSIFICATION);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_results_list, container, false);
		setupListView(rootView);

		FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
		FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// The list position is shifted by one before the lookup, so list position 1 maps to
		// adapter item 0.
		Fragment fr = ResultDetailsFragment.newInstance((Result)mAdapter.getItem(i-1), mClassification);
		addFragment(fr, true);
	}

	@Override
	protected IResultsAdapter createAdapter() {
		return new ResultsAdapter(getActivity(), ResultsAdapter.Type.RESULTS);
	}
	
	@Override
	protected void performRequest() {
		ClassificationService.getInstance().getResults(mEventId, mClassification, this);
	}

	@Override
	public void onClassificationsReceived(boolean isFromDb, List<Classification> classifications) {}

	@Override
	public void onResultsReceived(boolean isFromDb, List<Result> results) {
		keepResultsList(results);
		mAdapter.setData(results);
		// Database replies fill the list but leave the refresh indicator, spinner and empty view
		// unchanged.
		if (!isFromDb) {
			mPtr.onRefreshComplete();
			// Any exception from this call is swallowed, including the one thrown when the
			// activity is already gone.
			try {
                getActivity().setProgressBarIndeterminateVisibility(false);
            } catch (Exception e){

            }
			mEmptyView.setVisibility(results.isEmpty()?View.VISIBLE:View.GONE);
		}
	}

	@Override
	public void onUserReceived(List<User> users) {
		// not processed here
	}
	
	@Override
	public String getTitle() {
		// The title is the classification's getKlass value.
		return mClassification.getKlass();
	}

	@Override
	public boolean isPreviousFragmentWithSearchView() {
		return true;
	}
}

/*
 * Base fragment for a searchable pull-to-refresh list of results for one event. Subclasses supply
 * the adapter through createAdapter, which runs in onCreate, and the loading through
 * performRequest, which runs on first view creation and on every pull. A subclass has to call
 * setupListView with its root view before onError can run, because onError uses mPtr unchecked.
 * Search callbacks filter the full list stored through keepResultsList and push the matches into
 * the same adapter. Closing search pushes the full list back.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Result;

public abstract class BaseResultsListFragment extends FriiViiBaseFragment
        implements
            AdapterView.OnItemClickListener {
    
    /**
     * setData replaces every row shown, and it is used for both the full list and the search
     * matches.
     */
    public interface IResultsAdapter extends ListAdapter {
        public void setData(List<Result> resultList);
    }
    
    protected static final String EXTRA_EVENT_ID = "event_id";
    
    protected PullToRefreshListView mPtr;
    
    protected int mEventId;
    
    protected View mEmptyView;
    
    protected ListView mListView;
    
    protected IResultsAdapter mAdapter;
    
    /*
     * We need to keep list of all the results available. When user uses search, we filter this
     * list and set result to adapter. When the user cancels search mode, we set this list again to
     * adapter.
     */
    protected List<Result> mResultList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built here so that it already exists when setupListView attaches it to
        // the list.
        mAdapter = createAdapter();
        // Arguments must be set; a missing EXTRA_EVENT_ID reads as 0.
        mEventId = getArguments().getInt(EXTRA_EVENT_ID);
    }
    
    protected void setupListView(View root) {
        mPtr = (PullToRefreshListView)root.findViewById(R.id.list);
        // A pull re-runs performRequest, and the pull indicator stays until onRefreshComplete is
        // called, as onError does.
        mPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                performRequest();
            }
        });
        // The inner ListView reports clicks to this fragment, so concrete subclasses supply
        // onItemClick.
        mListView = mPtr.getRefreshableView();
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        mEmptyView = root.findViewById(R.id.empty_view);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner is turned on for the first load. onError turns it off again.
        getActivity().setProgressBarIndeterminateVisibility(true);
        performRequest();
    }
    
    protected abstract IResultsAdapter createAdapter();
    
    protected abstract void performRequest();
    
    @Override
    public boolean isSideMenuToggleEnabled() {
        return false;
    }
    
    @Override
    public void onError(String errorMessage) {
        // If the fragment is detached, getActivity is null, so the toast and spinner change are
        // skipped, but the pull refresh is still ended.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setProgressBarIndeterminateVisibility(false);
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    
        mPtr.onRefreshComplete();
    }
    
    @Override
    public boolean isSearchViewEnabled() {
        return true;
    }
    
    /**
     * Results need to be filtered on every word in the query string independently.
     * In addition, we cannot match only on name, but also the club name needs to be used.
     */
    protected List<Result> filterByQuery(String query) {
        // The query is split on single spaces, so "Anna  Oslo" gives ["anna", "", "oslo"]. An
        // empty token is contained in every string, so extra spaces and an empty query match
        // everything.
        String[] params = query.toLowerCase().trim().split(" ");
        List<Result> resultsList = new ArrayList<Result>();
        // Before keepResultsList has run, the search returns an empty list.
        if (mResultList != null) {
            for (Result result : mResultList) {
                String firstName = result.getFirstName().toLowerCase();
                String lastName = result.getLastName().toLowerCase();
                // A result without a club is searched by name alone.
                String clubName = result.getClubName() == null ? "" : result.getClubName().toLowerCase();
                String stringForSearch = String.format("%s %s %s", firstName, lastName, clubName);
                boolean isMatching = true;
                for (int i = 0; i < params.length; i++) {
                    // Every token must occur somewhere in "first last club", in any order. "ann
                    // oslo" matches "anna berg oslo ik", while "ann bergen" does not.
                    isMatching &= stringForSearch.contains(params[i]);
                }
                if (isMatching) {
                    resultsList.add(result);
                }
            }
        }
        return resultsList;
    }
    
    @Override
    public boolean onSearchTextSubmit(String query) {
        mAdapter.setData(filterByQuery(query));
        return true;
    }
    
    @Override
    public boolean onSearchTextChange(String newText) {
        mAdapter.setData(filterByQuery(newText));
        return true;
    }
    
    @Override
    public void onSearchClose() {
        // The full list is restored, and it is null if nothing has been kept yet.
        mAdapter.setData(mResultList);
    }
    
    /**
     * The caller keeps ownership of the list; it is stored by reference and never copied.
     */
    protected void keepResultsList(List<Result> resultList) {
        mResultList = resultList;
    }
}

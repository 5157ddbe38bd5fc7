/*
 * Base class for screens that show a pull-to-refresh list. onCreate asks the subclass for its
 * adapter. onCreateView inflates the subclass layout, wires the refresh gesture, an optional
 * footer, the adapter and item clicks, and onViewCreated then starts the first request. Subclasses
 * get their data through service callbacks and pass it to handleListViewItemsReceived, which holds
 * the view update back if it comes within TIME_DELTA milliseconds of onResume. onError stops the
 * refresh and hides both progress indicators.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import no.almetia.friivii.app.R;

public abstract class FriiViiBaseListFragment extends FriiViiBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Grace period in milliseconds after onResume during which list updates are postponed rather
     * than applied at once.
     */
    protected final static long TIME_DELTA = 300;
    protected PullToRefreshListView mPullToRefreshLayout;
    protected ProgressBar mProgressBar;
    /**
     * Set on each onResume. Until the first resume it is 0, so every update before then runs
     * immediately.
     */
    protected long mResumeTime;
    protected ListView mListView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist by now, because onCreateView hands getListAdapter() to the list.
        createListAdapter();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(getLayoutResId(), container, false);

        mProgressBar = (ProgressBar) parentView.findViewById(R.id.progress_bar);
        mPullToRefreshLayout = (PullToRefreshListView) parentView.findViewById(R.id.list_view);
        // The pull gesture only calls onPullToRefresh, so a subclass can change what a refresh
        // does by overriding that one method.
        mPullToRefreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                onPullToRefresh();
            }
        });

        mListView = mPullToRefreshLayout.getRefreshableView();
        // The footer is added before setAdapter, which older Android versions require.
        View footer = getFooterView();
        if (footer != null)
        {
            mListView.addFooterView(footer);
        }
        mListView.setAdapter(getListAdapter());
        mListView.setOnItemClickListener(this);

        return parentView;
    }


    protected View getFooterView()
    {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // show the action bar progress indicator while the items are loading
        getActivity().setProgressBarIndeterminateVisibility(true);
        // Requested only after the views exist, because the callbacks touch mPullToRefreshLayout
        // and mProgressBar.
        requestListItems();
    }


    @Override
    public void onResume() {
        super.onResume();
        mResumeTime = System.currentTimeMillis();
    }

    @Override
    public void onError(String message) {
        super.onError(message);
        mPullToRefreshLayout.onRefreshComplete();
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.setProgressBarIndeterminateVisibility(false);
        }
        mProgressBar.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleListItemClick(position);
    }


    /**
     * Updates listView. Items received within TIME_DELTA milliseconds of the last resume
     * are applied with a delay instead of immediately.
     */
    protected void handleListViewItemsReceived(final boolean isLoadingComplete) {
        long currentTime = System.currentTimeMillis();

        // update immediately only if more than TIME_DELTA milliseconds have passed since the last resume,
        // otherwise postpone the update until that time
        if (currentTime - TIME_DELTA > mResumeTime) {
            updateItemsList(isLoadingComplete);
        }  else {
            long delay = TIME_DELTA - currentTime + mResumeTime;
            Log.d("", delay+"ms");
            View parentView = getView();
            // With no view left, the postponed update is dropped.
            if (parentView != null) {
                parentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateItemsList(isLoadingComplete);
                    }
                }, TIME_DELTA - currentTime + mResumeTime);
            }
        }
    }

    protected void onPullToRefresh() {
        requestListItems();
    }

    /**
     * Called from onCreate. It must create the adapter that getListAdapter later returns.
     */
    protected abstract void createListAdapter();

    protected abstract int getLayoutResId();

    protected abstract BaseAdapter getListAdapter();

    protected abstract void updateItemsList(boolean isLoadingComplete);

    protected abstract void handleListItemClick(int position);

    protected abstract void requestListItems();
}

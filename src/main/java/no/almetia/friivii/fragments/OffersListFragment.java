/*
 * Shows the offers as a two-column pull-to-refresh grid and opens an offer's detail screen when it
 * is tapped. One shared instance is handed out by getInstance and cleared in onDestroy. Once the
 * view exists, and on each pull, OffersService is asked for offers, and its replies land in
 * onOffersReceived. Replies flagged as coming from the database only fill the grid. Other replies
 * also stop the activity spinner and the pull indicator. A grid update arriving within TIME_DELTA
 * ms of onResume is posted to run when that window ends.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.List;

import no.almetia.friivii.adapters.OffersGridAdapter;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Offer;
import no.almetia.friivii.services.OffersService;

public class OffersListFragment extends FriiViiBaseFragment implements AdapterView.OnItemClickListener, OffersService.ResponseCallback {
    /**
     * Holds the shared fragment returned by getInstance and is reset to null in onDestroy.
     */
    private static OffersListFragment instance;

    private GridView mGridView;
    private ProgressBar mProgressBar;
    private OffersGridAdapter mAdapter;

    private PullToRefreshGridView mPullToRefreshLayout;

    private View mEmptyView;
    /**
     * Latest list received. It is read when the grid update runs, so a delayed update shows the
     * newest reply.
     */
    private List<Offer> mOffersList;
    /**
     * Time of the last onResume, in ms. Grid updates are held back until TIME_DELTA ms after it.
     */
    private long mResumeTime;

    private static final long TIME_DELTA = 300L;

    /**
     * Created lazily, so every call returns the same fragment object until it is destroyed.
     */
    public static OffersListFragment getInstance() {
        if (instance == null) {
            instance = new OffersListFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made once per fragment and attached to each new grid in onCreateView, so
        // a recreated view reuses its data.
        createOffersAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared instance goes with its activity, so it keeps no old activity's adapter.
        instance = null;
    }

    /**
     * Create {@link no.almetia.friivii.adapters.OffersGridAdapter} instance.
     */
    private void createOffersAdapter() {
        mAdapter = new OffersGridAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offers_list, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        mPullToRefreshLayout = (PullToRefreshGridView) rootView.findViewById(R.id.grid_view);

        mPullToRefreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<GridView> listViewPullToRefreshBase) {
                onPullToRefresh();
            }
        });

        mGridView = mPullToRefreshLayout.getRefreshableView();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        mGridView.setNumColumns(2);

        mEmptyView = rootView.findViewById(R.id.empty_view);

        // A screen view is sent to analytics each time the view is created.
        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());
        return rootView;
    }

    private void onPullToRefresh() {
        requestOffers();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Turned off by a reply that is not from the database, or by onError.
        getActivity().setProgressBarIndeterminateVisibility(true);
        requestOffers();
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumeTime = System.currentTimeMillis();
    }

    @Override
    public void onError(String error) {
        super.onError(error);
        // Ends the pull indicator and both spinners. The activity may be null once the fragment
        // has been detached.
        mPullToRefreshLayout.onRefreshComplete();
        Activity activity = getActivity();
        if (activity != null) {
            activity.setProgressBarIndeterminateVisibility(false);
        }
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The offer is taken from the grid's own adapter at the tapped position.
        Offer offer = (Offer) mGridView.getAdapter().getItem(position);
        if (offer != null) {
            Fragment fragment = OfferDetailsFragment.newInstance(offer.getId());
            addFragment(fragment, true);
        }
    }

    private void requestOffers() {
        OffersService.getInstance().getOffers( this);
    }

    @Override
    public String getTitle() {
        return getString(R.string.offers_list_title);
    }


    @Override
    public void onOffersReceived(boolean isFromDb, List<Offer> offers) {
        mOffersList = offers;
        handleGridViewItemsReceived();
        if (!isFromDb) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setProgressBarIndeterminateVisibility(false);
            }
            mPullToRefreshLayout.onRefreshComplete();
        }
    }


    protected void handleGridViewItemsReceived() {
        long currentTime = System.currentTimeMillis();
        // Example: resumed at 1000 and a reply at 1200 gives 900, which is not above 1000, so the
        // update is posted with a delay of 300 + 1000 - 1200 = 100 ms and runs at 1300. A reply at
        // 1400 gives 1100 and updates at once.
        if (currentTime - TIME_DELTA > mResumeTime) {
            updateGridView();
        } else if (getView() != null) {
            Log.d("", (TIME_DELTA + mResumeTime - currentTime) + "ms");
            // With no view the update is dropped; the next view asks for the offers again.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateGridView();
                }
            }, ((TIME_DELTA - currentTime + mResumeTime)));
        }
    }

    private void updateGridView() {
        mAdapter.setOffers(mOffersList);
        mAdapter.notifyDataSetChanged();
        if (mEmptyView != null) {
            // The empty view shows only for an empty list. The list itself must not be null.
            mEmptyView.setVisibility(mOffersList.isEmpty() ? View.VISIBLE : View.GONE);
        }
        mProgressBar.setVisibility(View.INVISIBLE);
    }
}

/*
 * Lists one shooter's personal results for an event. The arguments carry event id, shooter id,
 * name and club. onCreate reads the ids and creates the adapter, and onCreateView puts name and
 * club into a list header and attaches the adapter. onViewCreated then asks ClassificationService
 * for results with this fragment as the callback, and only onResultsReceived acts, handing the
 * list to the adapter.
 */
package no.almetia.friivii.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import no.almetia.friivii.adapters.ResultsAdapter;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Classification;
import no.almetia.friivii.models.Result;
import no.almetia.friivii.models.User;
import no.almetia.friivii.services.ClassificationService;

public class ShooterFragment extends FriiViiBaseFragment implements ClassificationService.ResponseCallback {
    private static final String EXTRA_EVENT_ID  = "extra_event_id";
    private static final String EXTRA_SHOOTER_ID = "extra_shooter_id";
    private static final String EXTRA_NAME      = "extra_name";
    private static final String EXTRA_CLUB      = "extra_group";

    private PullToRefreshListView mPtrView;
    private TextView mHeaderName;
    private TextView mHeaderAdditionalInfo;

    /**
     * Filled from the arguments in onCreate; Bundle.getInt gives 0 when a key is absent.
     */
    private int mEventId;
    private int mShooterId;
    /**
     * Created once in onCreate, so it outlives view recreation and is reattached to each new list
     * in onCreateView.
     */
    private ResultsAdapter mResultsAdapter;

    public static Fragment newInstance(int eventId, int shooterId, String name, String club) {
        ShooterFragment fragment = new ShooterFragment();
        fragment.setArguments(prepareArgs(eventId, shooterId, name, club));
        return fragment;
    }

    /**
     * Public so callers can build the same Bundle without creating the fragment; its keys must
     * match those read in onCreate and onCreateView.
     */
    public static Bundle prepareArgs(int eventId, int shooterId, String name, String club) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_EVENT_ID, eventId);
        args.putInt(EXTRA_SHOOTER_ID, shooterId);
        args.putString(EXTRA_NAME, name);
        args.putString(EXTRA_CLUB, club);

        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEventId        = getArguments().getInt(EXTRA_EVENT_ID);
        mShooterId      = getArguments().getInt(EXTRA_SHOOTER_ID);

        mResultsAdapter = new ResultsAdapter(getActivity(), ResultsAdapter.Type.PERSONAL_RESULTS);
    }

    @Override
    public String getTitle() {
        return mApp.getString(R.string.txt_shooter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_results_list, container, false);
        mPtrView = (PullToRefreshListView)v.findViewById(R.id.list);

        // Name and club are read from the arguments each time the view is built, never stored in
        // fields.
        View header = inflater.inflate(R.layout.header_personal_results, null);
        mHeaderName = (TextView)header.findViewById(R.id.txt_name);
        mHeaderAdditionalInfo = (TextView)header.findViewById(R.id.txt_additional_info);
        mHeaderName.setText(getArguments().getString(EXTRA_NAME));
        mHeaderAdditionalInfo.setText(getArguments().getString(EXTRA_CLUB));
        // The header goes on the inner ListView before its adapter is set, as older ListView
        // versions require.
        mPtrView.getRefreshableView().addHeaderView(header);

        mPtrView.getRefreshableView().setAdapter(mResultsAdapter);

        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, this.getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requests results each time a view is created; the reply arrives through the callbacks
        // below.
        ClassificationService.getInstance().getResults(mEventId, mShooterId, this);
    }

    /**
     * Classifications and users are not used by this screen, so these callbacks do nothing.
     */
    @Override
    public void onClassificationsReceived(boolean isFromDb, List<Classification> classificationList) {

    }

    @Override
    public void onResultsReceived(boolean isFromDb, List<Result> resultsList) {
        // Every delivery goes to the adapter, whether or not it came from the database.
        mResultsAdapter.setData(resultsList);
    }

    @Override
    public void onUserReceived(List<User> usersList) {

    }
}

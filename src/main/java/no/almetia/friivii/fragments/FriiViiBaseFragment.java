/*
 * Base fragment that turns each screen's flags into the host activity's action bar. On create it
 * turns on the options menu and keeps the application object. On resume, on options-menu creation
 * and on each connectivity or Wi-Fi broadcast, it pushes the title and the visibility of each
 * action bar element to the host. Subclasses override the is...Enabled hooks and the empty action
 * handlers. The broadcast receiver is registered in onResume and removed in onPause, so the two
 * must stay paired.
 */
package no.almetia.friivii.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import no.almetia.friivii.app.FragmentActivity;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.utils.NetworkUtils;

public class FriiViiBaseFragment extends Fragment implements BaseNetworkCallback {
    private String mTitle;

    protected FriiViiApplication mApp;
    protected boolean mIsInSearchMode;

    /**
     * Re-runs setupActionBar so that subclass overrides, such as one reading network state,
     * refresh when connectivity changes.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupActionBar();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu would not be called and the action bar would not be
        // re-applied from there.
        setHasOptionsMenu(true);
        getActivity().setProgressBarIndeterminateVisibility(false);

        // The host's application must be a FriiViiApplication; onError uses it for its toast
        // context.
        mApp = (FriiViiApplication)getActivity().getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();

        // Refresh the action bar when the network status changes
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered each resume; onPause must unregister it, or the next resume would register it
        // twice and Android would report a leaked receiver.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Needs the host to be the project's FragmentActivity; when the fragment is detached nothing
     * happens. The search view is collapsed after the visibility flags are applied.
     */
    protected void setupActionBar() {
        FragmentActivity activity = (FragmentActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));

            activity.setActionBarTitle(getTitle());
            activity.showActionBarTitle(isShowActionBarTitle());
            activity.showActionbarToggle(isSideMenuToggleEnabled());
            activity.showMenuButton(isMenuButtonEnabled());
            activity.showCustomActionButton(isCustomActionEnabled());
            activity.showTextActionButton(isTextActionEnabled());
            activity.showSearchView(isSearchViewEnabled());
            activity.showNotificationButton(isNotificationButtonEnabled());
            activity.showEditActionButton(isEditActionEnabled());
            activity.showCreateActionButton(isCreateActionEnabled());

            activity.collapseSearchViewIfNeeded();
        }
    }

    protected boolean isNotificationButtonEnabled() {
        return false;
    }

    protected boolean isShowActionBarTitle() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops all current menu items before the action bar is rebuilt from this fragment's
        // flags.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        setupActionBar();
    }

    /**
     * Offline, the no-connection text always wins. Online, a null or empty error becomes the
     * general message, and any other error is shown as given.
     */
    @Override
    public void onError(String error) {
        String message = error;

        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (error == null || error.isEmpty()) {
                message = FriiViiApplication.getInstance().getString(R.string.error_general_message);
            }
        } else {
            message = FriiViiApplication.getInstance().getString(R.string.error_no_connection);
        }
        Toast.makeText(mApp.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Null unless setTitle was called; subclasses may override it instead.
     */
    public String getTitle() {
        return mTitle;
    }

    protected void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Default: the side-menu toggle is shown and every other optional action bar element is
     * hidden.
     */
    public boolean isSideMenuToggleEnabled() {
        return true;
    }

    public boolean isMenuButtonEnabled() {
        return false;
    }

    public boolean isCustomActionEnabled() {
        return false;
    }

    public boolean isTextActionEnabled() {
        return false;
    }

    public boolean isEditActionEnabled() {
        return false;
    }

    public boolean isCreateActionEnabled() {
        return false;
    }

    public boolean isSearchViewEnabled() {
        return false;
    }

    public boolean isPreviousFragmentWithCustomAction() {
        return false;
    }

    public boolean isPreviousFragmentWithParticipateAction() {
        return false;
    }

    public boolean isPreviousFragmentWithSearchView() {
        return false;
    }

    public void onCustomAction() {
        // Override this method
    }

    /**
     * Both helpers require the host activity to be MainActivity.
     */
    protected void addFragment(Fragment fragment, boolean addToBackStack) {
        ((MainActivity) getActivity()).addFragment(fragment, addToBackStack);
    }

    protected void showFragment(Fragment fragment, boolean addToBackStack) {
        ((MainActivity) getActivity()).showFragment(fragment, addToBackStack);
    }

    public boolean onSearchTextSubmit(String text) {
        return false;
    }

    public boolean onSearchTextChange(String text) {
        return false;
    }

    /**
     * mIsInSearchMode is only toggled here; subclasses read it.
     */
    public void onSearchClose() {
        mIsInSearchMode = false;
    }

    public void onSearchOpen() {
        mIsInSearchMode = true;
    }

    public void onTextAction() {
        // Override this method
    }

    public void onEditAction() {
        // Override this method
    }

    public void onCreateAction() {
        // Override this method
    }
}

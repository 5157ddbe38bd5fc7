/*
 * Hosts one content frame, R.id.frame_main, and decides which fragment fills it; the choice comes
 * from side-menu clicks, push-notification data and action-bar buttons. It also owns a custom
 * action bar. Some of its buttons act directly, and the rest are forwarded to whatever fragment
 * currently sits in the frame. onCreate builds the action bar and side menu, sets the layout, and
 * shows the home fragment. It then may hand off to the login, confirmation or profile-completion
 * activities, each of which finishes this one. Results from started activities are held in
 * ScheduledResultDetails for the fragment the settings name as waiting. Back presses are offered
 * to the visible fragment before the default handling runs.
 */
package no.almetia.friivii.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import no.almetia.friivii.fragments.EventDetailsFragment;
import no.almetia.friivii.fragments.EventListFragment;
import no.almetia.friivii.fragments.FriiViiBaseFragment;
import no.almetia.friivii.fragments.HomeFragment;
import no.almetia.friivii.fragments.NotificationsListFragment;
import no.almetia.friivii.fragments.OffersListFragment;
import no.almetia.friivii.fragments.PlaceholderFragment;
import no.almetia.friivii.fragments.ProfileFragment;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.services.ProfileService;
import no.almetia.friivii.utils.PushNotificationsUtil;
import no.almetia.friivii.views.SideMenuView;

/**
 * Implements the side menu, click, profile, search and push callbacks itself, so each of those
 * components reports straight into this activity, which routes the event to the frame or the
 * action bar.
 */
public class MainActivity extends Activity implements
    SideMenuView.onClickMenu, View.OnClickListener, ProfileService.ResponseCallback,
    FragmentActivity, SearchView.OnCloseListener, SearchView.OnQueryTextListener, PushNotificationHandler {

    /**
     * Created in setupSideMenu and used on every resume, menu toggle and profile hand-off, so it
     * must exist before any show method that reads the profile.
     */
    private SideMenuView mSideMenu;
    /**
     * Action-bar view references are looked up once in setupActionBar. The show and set methods
     * later change their visibility without null checks, so the custom layout is expected to
     * contain them.
     */
    private View mActionBarMainContainer;
    private View mToggleButton;
    private View mBackButton;
    private View mIcon;
    private TextView mTitle;
    private View mMenuButton;
    private View mMenuPlaceholder;
    private ImageView mCustomButton;
    private TextView mTextActionButton;
    private ImageView mNotificationButton;
    private ImageView mEditButton;
    private ImageView mCreateButton;
    private SearchView mSearchView;
    private View mSearchPlaceholder;

    /** Prevent needless calls to listener. */
    private SideMenuView.MenuItemType mLastSelectedMenuItem = null;

    /**
     * Main fragments are created lazily on first show and then reused, so switching menu items
     * back and forth keeps one instance of each.
     */
    private HomeFragment mHomeFragment;
    private EventListFragment mEventListFragment;
    private ProfileFragment mProfileFragment;
    private OffersListFragment mOffersListFragment;

    /**
     * Holds the last activity result meant for a waiting fragment. It stays set until
     * clearScheduledResultDetails is called, so a fragment that was not alive yet can still read
     * it through the getter.
     */
    private ScheduledResultDetails mScheduledResultDetails;

    /**
     * Class name of the last fragment shown through one of the four show methods. showFragment and
     * addFragment leave it unchanged, so screens opened from notifications or the action bar are
     * not what gets restored.
     */
    private String mCurrentFragmentName;

    private static final String BUNDLE_CURRENT_FRAGMENT = "BUNDLE_CURRENT_FRAGMENT";

    /**
     * Intent extra keys that handlePushNotificationsExtras reads when no resource type or id is
     * held by the GCM service.
     */
    public static final String EXTRA_PUSH_NOTIFICATION_RESOURCE_TYPE = "EXTRA_PUSH_NOTIFICATION_RESOURCE_TYPE";
    public static final String EXTRA_PUSH_NOTIFICATION_RESOURCE_ID = "EXTRA_PUSH_NOTIFICATION_RESOURCE_ID";

    public static final String EXTRA_SHOW_HELP_OVERLAY = "EXTRA_SHOW_HELP_OVERLAY";

    /**
     * Resource type values compared against the push data to choose between an event details
     * screen and the offers list.
     */
    public static final String RESOURCE_TYPE_EVENT = "Event";
    public static final String RESOURCE_TYPE_OFFER = "Offer";

    /**
     * A fragment in frame_main that implements this gets the first chance at a back press;
     * returning true stops the activity's default back handling.
     */
    public static interface OnBackPressListener {
        public boolean onBackPressed();
    }

    /**
     * A fragment that implements this receives the action-bar menu button view as the anchor for
     * its own menu when that button is clicked.
     */
    public static interface MenuProvider {
        public void provideMenu(View anchor);
    }

    public ScheduledResultDetails getScheduledResultDetails() {
        return mScheduledResultDetails;
    }

    public void clearScheduledResultDetails() {
        mScheduledResultDetails = null;
    }

    /**
     * Non-static inner class, so each instance also holds a reference to this activity; the fields
     * are public and set once by the constructor.
     */
    public class ScheduledResultDetails {
        public int requestCode;
        public int resultCode;
        public Intent data;

        public ScheduledResultDetails(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * Profile service errors are ignored here: nothing is shown and nothing is retried.
     */
    @Override
    public void onError(String message) { }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null if no main fragment was shown yet; onRestoreInstanceState treats that the
        // same as a missing key.
        outState.putString(BUNDLE_CURRENT_FRAGMENT, mCurrentFragmentName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Defaults to an empty string, so a bundle without the key falls through the emptiness
            // check below.
            final String fragmentName = savedInstanceState.getString(BUNDLE_CURRENT_FRAGMENT, "");

            // onCreate has already shown home and set the name to HomeFragment, so a saved home
            // screen is skipped. A saved EventListFragment name differs, so showEventListFragment
            // runs and clears the back stack. Unknown names match no branch and leave home in
            // place.
            if (fragmentName != null && !fragmentName.isEmpty() && !fragmentName.equals(mCurrentFragmentName)) {
                if (fragmentName.equals(HomeFragment.class.getName())) showHomeFragment();
                else if (fragmentName.equals(EventListFragment.class.getName())) showEventListFragment();
                else if (fragmentName.equals(OffersListFragment.class.getName())) showOffersListFragment();
                else if (fragmentName.equals(ProfileFragment.class.getName())) showProfileFragment();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The settings name the fragment that launched an activity for a result; null means no
        // fragment is waiting and the result is dropped here.
        final String waitingFragmentName = FriiViiApplication.getInstance().getSettings()
            .getWaitingForResultFragmentName();

        if (waitingFragmentName != null) {
            // The result is kept even when the waiting fragment is not the profile, or the profile
            // fragment was never created, so other fragments can pick it up later through
            // getScheduledResultDetails.
            mScheduledResultDetails = new ScheduledResultDetails(requestCode, resultCode, data);

            if (waitingFragmentName.equals(ProfileFragment.class.getName())
                    && mProfileFragment != null) {

                mProfileFragment.scheduleOnActivityResult(mScheduledResultDetails);
            }

            // Clears the waiting name so a later, unrelated result is not captured for the same
            // fragment.
            FriiViiApplication.getInstance().getSettings().setWaitingForResultFragmentName(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, which is why these run before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // Enables the title-bar spinner that onBackPressed hides with
        // setProgressBarIndeterminateVisibility(false).
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        // After every push or pop, the title and the toggle-versus-back button are re-read from
        // the fragment now in frame_main. Popping a notifications list back to home, for example,
        // restores home's title and the menu toggle. The options menu is rebuilt at the same time.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FriiViiBaseFragment fragment = (FriiViiBaseFragment) getFragmentManager().findFragmentById(R.id.frame_main);

                setActionBarTitle(fragment.getTitle());
                showActionbarToggle(fragment.isSideMenuToggleEnabled());
                invalidateOptionsMenu();
            }
        });


        // Setup push notifications (GCM)
        PushNotificationsUtil.setupPushNotifications(this);

        // The action bar's custom view does not depend on the content layout, so it can be built
        // first; the side menu must exist before showProfileFragment reads its profile.
        setupActionBar();
        setupSideMenu();

        setContentView(R.layout.activity_main);

        // Must follow setContentView, because the transaction replaces into R.id.frame_main, which
        // that layout provides.
        showHomeFragment();

        // The full-screen help overlay is shown only when the launching intent sets this extra to
        // true.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_HELP_OVERLAY, false)) {
            showHelpOverlay();
        }

        final FriiViiApplication app = FriiViiApplication.getInstance();

        // This will make sure GCM handler on the app will receive notification
        // even when it comes a moment after the activity is started,
        // but before it is resumed
        app.setPushNotificationsHandler(this);

        // Check for user confirmation and profile completion
        if (app.getSettings().isUserConfirmationRequired()) {
            // finish() does not return from onCreate, so the later checks and the push-extra
            // handling below still run during this call.
            startConfirmProfileActivity();
        }

        if (app.getSettings().isProfileCompletionRequired()) {
            startCompleteProfileActivity();
        }

        // A null or empty token sends the user to the login screen and finishes this activity.
        if (FriiViiApplication.getInstance().getAuthenticationToken() == null
                || FriiViiApplication.getInstance().getAuthenticationToken().isEmpty()) {
            showLoginScreen();
        }

        // Covers a cold start from a notification; later notifications for a running instance
        // arrive through onNewIntent.
        handlePushNotificationsExtras();
    }

    /**
     * Finishing after the start means back from the login screen does not return to this activity.
     */
    private void showLoginScreen() {
        final Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void startConfirmProfileActivity() {
        Intent intent = new Intent(this, ConfirmUserActivity.class);
        startActivity(intent);
        finish();
    }

    private void startCompleteProfileActivity() {
        Intent intent = new Intent(this, CompleteProfileActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent's extras are the ones that getIntent() gives below.
        setIntent(intent);
        handlePushNotificationsExtras();
    }

    /**
     * Values held by the GCM service win, and the intent extras fill in only when the service
     * value is null or empty. For example, with no service type and extras "Event" and "42", the
     * type resolves to "Event", the id to "42", and an EventDetailsFragment for 42 is added. Any
     * other type, or a missing id, changes nothing.
     */
    private void handlePushNotificationsExtras() {
        // If present from service
        String resourceType = GcmIntentService.getInstance().getCurrentResourceType();

        // If present in intent extras
        final String extraType = getIntent().getStringExtra(EXTRA_PUSH_NOTIFICATION_RESOURCE_TYPE);

        if (resourceType == null || resourceType.isEmpty()) {
            resourceType = extraType;
        }

        // If present from service
        String resourceId = GcmIntentService.getInstance().getCurrentResourceId();

        // If present in intent extras
        final String extraId = getIntent().getStringExtra(EXTRA_PUSH_NOTIFICATION_RESOURCE_ID);

        if (resourceId == null || resourceId.isEmpty()) {
            resourceId = extraId;
        }

        if (RESOURCE_TYPE_EVENT.equals(resourceType)) {
            if (resourceId != null && !resourceId.isEmpty()) {
                // A non-numeric id makes Integer.valueOf throw NumberFormatException.
                final Fragment fragment = EventDetailsFragment.newInstance(Integer.valueOf(resourceId), "...", false);
                // The event details are added on top of the current fragment with a back stack
                // entry, so back removes them and shows the screen underneath again.
                addFragment(fragment, true);
            }
        } else if (RESOURCE_TYPE_OFFER.equals(resourceType)) {
            if (resourceId != null && !resourceId.isEmpty()) {
                // The offers list is opened as a whole; the id only has to be present, and it is
                // not passed to the fragment.
                final Fragment fragment = OffersListFragment.getInstance();
                addFragment(fragment, true);
            }
        }
    }

    private void showHelpOverlay() {
        // The dialog is cancelable, so it closes either on a tap on the overlay image or on the
        // back key.
        final Dialog helpOverlay = new Dialog(this, R.style.FullScreenDialog);

        helpOverlay.setCancelable(true);
        helpOverlay.setContentView(R.layout.dialog_help_overlay);

        final View overlayView = helpOverlay.findViewById(R.id.image_overlay);

        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpOverlay.dismiss();
            }
        });

        helpOverlay.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics activity tracking is started here and stopped in onStop, keeping the two calls
        // paired with the visible lifetime.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on every resume, so the side menu reflects past events that may have changed
        // while the activity was in the background.
        mSideMenu.checkIfPastEventsAvailable();
        PushNotificationsUtil.checkPlayServices(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Unregisters before destruction so incoming notifications are not delivered to this
        // activity once it is gone; this pairs with the registration in onCreate.
        FriiViiApplication.getInstance().setPushNotificationsHandler(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The home item toggles the side menu instead of navigating up.
            case android.R.id.home:
                if (mSideMenu != null) mSideMenu.toggle();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    @Override
    public void onClickMenuItem(SideMenuView.MenuItemType type) {
        // Choosing the item already selected skips the fragment swap but still redraws the
        // selection. Types with no case get a new PlaceholderFragment through plain showFragment,
        // which leaves the back stack as it is.
        if (type != mLastSelectedMenuItem) {
            switch (type) {
                case HOME: showHomeFragment(); break;
                case EVENTS: showEventListFragment(); break;
                case PROFILE: showProfileFragment(); break;
                case OFFERS: showOffersListFragment(); break;
                default: showFragment(new PlaceholderFragment()); break;
            }
            mLastSelectedMenuItem = type;
        }

        mSideMenu.redrawSelectedItem(type);
    }

    @Override
    public void collapseSearchViewIfNeeded() {
        // Only an expanded search view is collapsed; an already iconified one is left untouched.
        if (!mSearchView.isIconified()) {
            mSearchView.setIconified(true);
        }
    }

    /**
     * Does nothing until the home fragment has been created by showHomeFragment.
     */
    public void refreshHomeFragment() {
        if (mHomeFragment != null) {
            mHomeFragment.refresh();
        }
    }

    public void showEventListFragment() {
        if (mEventListFragment == null) {
            mEventListFragment = EventListFragment.getInstance();
        }
        showFragmentOnTop(mEventListFragment);
        mCurrentFragmentName = EventListFragment.class.getName();
    }

    public void showHomeFragment() {
        if (mHomeFragment == null) {
            mHomeFragment = HomeFragment.getInstance();
        }
        showFragmentOnTop(mHomeFragment);
        mCurrentFragmentName = HomeFragment.class.getName();
    }

    public void showProfileFragment() {
        if (mProfileFragment == null) {
            mProfileFragment = ProfileFragment.getInstance();
        }
        // The side menu's current profile is handed over on every show, so a reused fragment gets
        // the latest data.
        mProfileFragment.setProfile(mSideMenu.getProfile());
        showFragmentOnTop(mProfileFragment);
        mCurrentFragmentName = ProfileFragment.class.getName();
    }

    public void showOffersListFragment() {
        if (mOffersListFragment == null) {
            mOffersListFragment = OffersListFragment.getInstance();
        }
        showFragmentOnTop(mOffersListFragment);
        mCurrentFragmentName = OffersListFragment.class.getName();
    }

    /**
     * Basic setup of the action bar (background, visibility of some elements).
     */
    public void setupActionBar() {
        // Hides the home icon and default title and uses a custom view instead, whose buttons all
        // route clicks to onClick.
        final ActionBar actionBar = getActionBar();

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_background));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.action_bar_custom);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle("");

        final View customView = actionBar.getCustomView();

        mActionBarMainContainer = customView.findViewById(R.id.action_bar_main_container);

        mToggleButton = customView.findViewById(R.id.action_bar_toggle_menu);
        mBackButton = customView.findViewById(R.id.action_bar_back);
        mIcon = customView.findViewById(R.id.action_bar_icon);
        mTitle = (TextView) customView.findViewById(R.id.action_bar_title);
        mMenuButton = customView.findViewById(R.id.action_bar_menu);
        mMenuPlaceholder = customView.findViewById(R.id.action_bar_menu_placeholder);
        mCustomButton = (ImageView) customView.findViewById(R.id.action_bar_custom_action);
        mTextActionButton = (TextView) customView.findViewById(R.id.action_bar_text_action);
        mSearchView = (SearchView) customView.findViewById(R.id.action_bar_search);
        mSearchPlaceholder = customView.findViewById(R.id.action_bar_search_placeholder);
        mNotificationButton = (ImageView) customView.findViewById(R.id.action_bar_notification);
        mEditButton = (ImageView) customView.findViewById(R.id.action_bar_edit);
        mCreateButton = (ImageView) customView.findViewById(R.id.action_bar_create);

        if (mToggleButton != null) mToggleButton.setOnClickListener(this);
        if (mBackButton != null) mBackButton.setOnClickListener(this);
        if (mIcon != null) mIcon.setOnClickListener(this);
        if (mTitle != null) mTitle.setOnClickListener(this);
        if (mMenuButton != null) mMenuButton.setOnClickListener(this);
        if (mCustomButton != null) mCustomButton.setOnClickListener(this);
        if (mTextActionButton != null) mTextActionButton.setOnClickListener(this);

        if (mSearchView != null) {
            mSearchView.setOnSearchClickListener(this);
            mSearchView.setOnCloseListener(this);
            mSearchView.setOnQueryTextListener(this);

            // Looks up the platform's internal search text field by name; 0 means the id was not
            // found, and the text colour is left unchanged.
            final int searchEditTextId = mSearchView.getContext().getResources().getIdentifier(
                    "android:id/search_src_text", null, null);

            if (searchEditTextId != 0) {
                final TextView searchEditText = (TextView) mSearchView.findViewById(searchEditTextId);

                if (searchEditText != null) {
                    searchEditText.setTextColor(Color.WHITE);
                }
            }
        }

        if (mNotificationButton != null) {
            mNotificationButton.setOnClickListener(this);

            // The bell's initial image comes from the stored unread flag;
            // updateNotificationIconReadStatus repeats this whenever the flag changes.
            final boolean unreadNotifications = FriiViiApplication.getInstance().getSettings().areUnreadNotifications();

            mNotificationButton.setImageResource(
                    unreadNotifications ? R.drawable.ic_ab_bell_red : R.drawable.ic_ab_bell);
        }

        if (mEditButton != null) {
            mEditButton.setOnClickListener(this);
        }

        if (mCreateButton != null) {
            mCreateButton.setOnClickListener(this);
        }


        // Starts in top-level mode, with the menu toggle shown and the back button hidden.
        showActionbarToggle(true);
    }

    @Override
    public void showActionbarToggle(boolean show) {
        // Exactly one of the toggle and back buttons is visible; onClick uses that to decide what
        // a title or icon tap does.
        mToggleButton.setVisibility(show ? View.VISIBLE : View.GONE);
        mBackButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showMenuButton(boolean show) {
        mMenuButton.setVisibility(show ? View.VISIBLE : View.GONE);
        // The placeholder follows the menu button's visibility so the layout spacing moves with
        // it.
        mMenuPlaceholder.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setActionBarTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    public void showActionBarTitle(boolean show) {
        mTitle.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setCustomActionIcon(int resId) {
        mCustomButton.setImageResource(resId);
    }

    public void setTextActionLabel(int resId) {
        mTextActionButton.setText(resId);
    }

    /**
     * Update the bell icon depending on if we have unread notifications or not.
     */
    public void updateNotificationIconReadStatus() {
        if (mNotificationButton != null) {
            final boolean unreadNotifications = FriiViiApplication.getInstance().getSettings().areUnreadNotifications();

            mNotificationButton.setImageResource(
                    unreadNotifications ? R.drawable.ic_ab_bell_red : R.drawable.ic_ab_bell);
        }
    }

    @Override
    public void showCustomActionButton(boolean show) {
        mCustomButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTextActionButton(boolean show) {
        mTextActionButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showEditActionButton(boolean show) {
        mEditButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCreateActionButton(boolean show) {
        mCreateButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSearchView(boolean show) {
        mSearchView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSearchPlaceholder.setVisibility(show ? View.VISIBLE : View.GONE);
        // Restores the title and container, which onClick hides while a search is open.
        mActionBarMainContainer.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNotificationButton(boolean show) {
        mNotificationButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void resetSearchView() {
        // Clears the query without submitting it, then collapses the view and brings the title
        // back.
        mSearchView.setQuery("", false);
        mSearchView.onActionViewCollapsed();
        mTitle.setVisibility(View.VISIBLE);
        mActionBarMainContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Initialize and setup side menu.
     */
    private void setupSideMenu() {
        // The listener set here is this activity, so side-menu selections arrive in
        // onClickMenuItem.
        mSideMenu = new SideMenuView(this);
        mSideMenu.setListener(this);
    }

    /**
     * Show specified fragment in the main content frame of the activity,
     * after popping every entry from the back stack.
     * @param fragment fragment to show
     */
    public void showFragmentOnTop(Fragment fragment) {
        final FragmentManager fragmentManager = getFragmentManager();

        // Remove all from backstack, since we always want to show this on top,
        // not added to backstack
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }

        showFragment(fragment);
    }

    @Override
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        final FragmentManager fragmentManager = getFragmentManager();

        // replace removes every fragment in frame_main, including ones stacked there with
        // addFragment, before adding the new one.
        FragmentTransaction tr  = fragmentManager.beginTransaction().replace(R.id.frame_main, fragment);

        // Entries are added without a name, so a plain back press pops them one at a time.
        if (addToBackStack) tr.addToBackStack(null);

        // commit is asynchronous; the fragment is attached on a later pass of the main thread, not
        // before this method returns.
        tr.commit();
    }

    public void showFragment(Fragment fragment) {
        showFragment(fragment, false);
    }

    /**
     * Remove selection from side menu.
     * Should be executed if menu item action has no link with side menu items.
     */
    public void resetMenuSelection() {
        // With no remembered item, the next side-menu click always swaps the fragment, even when
        // it chooses the item already shown.
        mLastSelectedMenuItem = null;
    }

    @Override
    public void onClick(View view) {
        FriiViiBaseFragment f;

        switch (view.getId()) {
            // Reuse the behaviour of toggle/back button
            case R.id.action_bar_title:
            case R.id.action_bar_icon:
                if (mToggleButton.getVisibility() == View.VISIBLE) {
                    mSideMenu.toggle();
                } else {
                    onBackPressed();
                }
                break;

            case R.id.action_bar_back:
                onBackPressed();
                break;

            case R.id.action_bar_search:
                // Forward behaviour to current visible fragment (allows to prepare content)
                if (mSearchView.getVisibility() == View.VISIBLE) {
                    mTitle.setVisibility(View.GONE);
                    mActionBarMainContainer.setVisibility(View.GONE);

                    f = (FriiViiBaseFragment) getFragmentManager().findFragmentById(R.id.frame_main);
                    if (f != null) f.onSearchOpen();
                }
                break;

            case R.id.action_bar_toggle_menu:
                mSideMenu.toggle();
                break;

            case R.id.action_bar_custom_action:
                // Forward click to currently visible fragment
                f = (FriiViiBaseFragment) getFragmentManager().findFragmentById(R.id.frame_main);
                if (f != null) f.onCustomAction();
                break;

            case R.id.action_bar_notification:
                // A new notifications list replaces the frame with a back stack entry, so back
                // returns to the previous screen.
                final NotificationsListFragment fragment = NotificationsListFragment.newInstance();
                showFragment(fragment, true);
                break;

            case R.id.action_bar_edit:
                // Forward click to currently visible fragment
                final FriiViiBaseFragment fragm = (FriiViiBaseFragment) getFragmentManager().findFragmentById(R.id.frame_main);
                if (fragm != null) fragm.onEditAction();
                break;

            case R.id.action_bar_create:
                // Forward click to currently visible fragment
                final FriiViiBaseFragment fragmentById = (FriiViiBaseFragment) getFragmentManager().findFragmentById(R.id.frame_main);
                if (fragmentById != null) fragmentById.onCreateAction();
                break;

            case R.id.action_bar_text_action:
                // Forward click to currently visible fragment
                f = (FriiViiBaseFragment) getFragmentManager().findFragmentById(R.id.frame_main);
                if (f != null) f.onTextAction();
                break;

            case R.id.action_bar_menu:
                // Forward click to currently visible fragment
                final Fragment fr = getFragmentManager().findFragmentById(R.id.frame_main);
                // A fragment that does not implement MenuProvider only causes a logged warning;
                // the click is otherwise ignored.
                try {
                    ((MenuProvider) fr).provideMenu(view);
                } catch (ClassCastException e) {
                    Log.w(MainActivity.class.getSimpleName(),
                            fr.getClass().getSimpleName() + " doesn't implement MenuProvider interface");
                }
                break;

            default:
        }
    }

    @Override
    public boolean onClose() {
        // Returning true tells SearchView the close was handled here; when the view is hidden,
        // false leaves the default behaviour.
        if (mSearchView.getVisibility() == View.VISIBLE) {
            mSearchView.onActionViewCollapsed();
            mTitle.setVisibility(View.VISIBLE);
            mActionBarMainContainer.setVisibility(View.VISIBLE);

            FriiViiBaseFragment fragment = (FriiViiBaseFragment) getFragmentManager().findFragmentById(R.id.frame_main);
            if (fragment != null) fragment.onSearchClose();

            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        final FriiViiBaseFragment fragment = (FriiViiBaseFragment) getFragmentManager().findFragmentById(R.id.frame_main);

        if (fragment != null) {
            // The fragment's return value tells SearchView whether the submission was consumed.
            return fragment.onSearchTextSubmit(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        final FriiViiBaseFragment fragment = (FriiViiBaseFragment) getFragmentManager().findFragmentById(R.id.frame_main);

        if (fragment != null) {
            return fragment.onSearchTextChange(newText);
        }
        return false;
    }

    @Override
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        final FragmentManager manager = getFragmentManager();

        final FragmentTransaction transaction = manager.beginTransaction();
        // Unlike showFragment, add keeps the existing fragment in the frame underneath the new
        // one.
        transaction.add(R.id.frame_main, fragment);

        if (addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        try {
            // Any open search is collapsed first on every back press, whether the fragment then
            // consumes the press or not.
            collapseSearchView();

            // A fragment that does not implement OnBackPressListener causes a ClassCastException.
            // The catch block then falls back to the default back handling.
            final boolean handled = ((OnBackPressListener) getFragmentManager()
                    .findFragmentById(R.id.frame_main)).onBackPressed();

            if (!handled) {
                // The progress spinner is hidden before the default back handling runs, so it does
                // not stay visible on the screen reached by going back.
                setProgressBarIndeterminateVisibility(false);
                super.onBackPressed();
            }
        } catch (ClassCastException e) {
            setProgressBarIndeterminateVisibility(false);
            super.onBackPressed();
        }

        // Runs whatever path was taken, so the options menu matches the fragment that is now
        // shown.
        invalidateOptionsMenu();
    }

    /**
     * Collapse/clear search view.
     */
    private void collapseSearchView() {
        if (mSearchView != null) {
            mSearchView.setIconified(true);
            mSearchView.onActionViewCollapsed();
        }
    }

    /**
     * Store the user name in the app settings and forward the profile to the side menu.
     * @param profile received profile
     */
    @Override
    public void onProfileReceived(Profile profile) {
        final String userName;

        // With first name "Ann" and last name "Lee", the stored name is "Ann Lee"; with no first
        // name, only the last name is stored.
        if (profile.getFirstName() != null) {
            // Include first name and last name
            userName = profile.getFirstName() + " " + profile.getLastName();
        } else { // otherwise use surname only
            userName = profile.getLastName();
        }

        ((FriiViiApplication)getApplication()).getSettings().setUserName(userName);

        // Send notification to SideMenuView
        mSideMenu.onProfileReceived(profile);
    }

    @Override
    public void onProfileUpdated() {
    }

    @Override
    public void onProfileCreated(Profile profile) {
        // Not called in this class since we do not create profile here
    }

    @Override
    public void onPushNotificationReceived() {
        // Stores the unread flag first, so the bell icon update reads the new value;
        // markNotificationsAsRead does the reverse.
        FriiViiApplication.getInstance().getSettings().setUnreadNotifications(true);
        updateNotificationIconReadStatus();
    }

    public void markNotificationsAsRead() {
        FriiViiApplication.getInstance().getSettings().setUnreadNotifications(false);
        updateNotificationIconReadStatus();
    }

}

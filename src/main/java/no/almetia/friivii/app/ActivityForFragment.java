/*
 * Hosts a single Fragment chosen by class name. createIntent packs that name and an argument
 * Bundle into the Intent, and onCreate instantiates the class into the content container the first
 * time the activity is created. The action bar is replaced by a custom view that shows only a back
 * arrow, an icon and a title, and tapping any of the three leads to onBackPressed. Of the
 * FragmentActivity callbacks, only setActionBarTitle has a visible effect: it writes into the
 * title view found during setup.
 */
package no.almetia.friivii.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ActivityForFragment extends Activity implements FragmentActivity, View.OnClickListener {

    private static final String EXTRA_FRAGMENT_NAME = "extra_fragment_name";
    private static final String EXTRA_FRAGMENT_ARGS = "extra_fragment_args";

    private TextView mTitle;

    /**
     * name must be a fully qualified Fragment class name, because onCreate passes it to
     * Fragment.instantiate; args becomes that fragment's arguments and may be null.
     */
    public static Intent createIntent(Context context, String name, Bundle args) {
        Intent intent = new Intent(context, ActivityForFragment.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, name);
        intent.putExtra(EXTRA_FRAGMENT_ARGS, args);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before any content is added, so these calls come
        // ahead of setupActionBar and the fragment transaction.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setupActionBar();

        // After a rotation or a process restore, the FragmentManager brings the fragment back by
        // itself, so adding it again here would stack a second copy.
        if (savedInstanceState == null){
            getFragmentManager().beginTransaction().add(android.R.id.content,
                    Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT_NAME),
                            getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS))).commit();
        }

    }

    /**
     * Must run before setActionBarTitle, because this is the only place mTitle gets assigned.
     */
    public void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().
                getDrawable(R.color.action_bar_background));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.action_bar_custom);
        actionBar.setDisplayShowCustomEnabled(true);
        // The platform title is blanked because the text is shown in the custom view's own title
        // field instead.
        actionBar.setTitle("");
        // get resources from custom view
        View customView = actionBar.getCustomView();
        // The toggle and menu buttons from the shared custom layout are hidden, and only the back
        // arrow is made visible.
        customView.findViewById(R.id.action_bar_toggle_menu).setVisibility(View.GONE);
        View actionBarBack = customView.findViewById(R.id.action_bar_back);
        customView.findViewById(R.id.action_bar_menu).setVisibility(View.GONE);
        actionBarBack.setVisibility(View.VISIBLE);
        actionBarBack.setOnClickListener(this);
        customView.findViewById(R.id.action_bar_icon).setOnClickListener(this);
        mTitle = (TextView) customView.findViewById(R.id.action_bar_title);
        mTitle.setOnClickListener(this);
    }
    @Override
    public void showCreateActionButton(boolean isVisible) {

    }

    @Override
    public void showTextActionButton(boolean isVisible) {

    }

    @Override
    public void showCustomActionButton(boolean isVisible) {

    }

    @Override
    public void showEditActionButton(boolean isVisible) {

    }

    @Override
    public void showActionBarTitle(boolean isVisible) {

    }

    @Override
    public void setActionBarTitle(String title) {
        // mTitle is null until setupActionBar has run, so this relies on onCreate having
        // completed.
        mTitle.setText(title);
    }

    @Override
    public void showActionbarToggle(boolean isVisible) {

    }

    @Override
    public void showMenuButton(boolean isVisible) {

    }

    @Override
    public void showSearchView(boolean isShowing) {

    }

    @Override
    public void showNotificationButton(boolean isVisible) {

    }

    @Override
    public void addFragment(Fragment fragment, boolean addToBackStack) {

    }

    @Override
    public void showFragment(Fragment fragment, boolean addToBackStack) {

    }

    @Override
    public void resetSearchView() {

    }

    @Override
    public void collapseSearchViewIfNeeded() {

    }

    @Override
    public void onClick(View view) {
        // No case ends with break, so title and back taps fall through to the icon case, and all
        // three end in onBackPressed.
        switch (view.getId()) {
            case R.id.action_bar_title: {
            }
            case R.id.action_bar_back: {
            }
            case R.id.action_bar_icon: {
                onBackPressed();
            }
        }
    }
}

/*
 * Builds a left-side sliding navigation menu attached to a host activity's window, wires its items
 * to one click handler, and asks ProfileService for the profile that fills in the avatar and name.
 * A click marks the chosen item, reports a MenuItemType to an onClickMenu listener and toggles the
 * menu. The selected id and the past-activities visibility are held as fields and applied together
 * by redrawMenuItems. The view also pads itself by the system window insets, adding the navigation
 * bar size on Lollipop and later.
 */
package no.almetia.friivii.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.sql.SQLException;
import java.util.Date;

import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.services.ProfileService;
import no.almetia.friivii.utils.DateUtil;
import no.almetia.friivii.utils.ImageUtil;

public class SideMenuView extends SlidingMenu implements View.OnClickListener, ProfileService.ResponseCallback {

	private onClickMenu mListener;
	/**
	 * Home is highlighted first; setSelectedItem redraws only when this value changes.
	 */
	private int mSelectedId = R.id.side_menu_home;
	/**
	 * Every menu item id, walked in this order both to attach listeners and to repaint selection.
	 */
	private int[] mElements = new int[] {
			R.id.side_menu_profile, R.id.side_menu_home, R.id.side_menu_events,
			R.id.side_menu_offers, R.id.side_menu_past_activities };
	private Profile mProfile;
	private boolean mActionbarOverlay;
	/**
	 * Starts hidden; checkIfPastEventsAvailable resets it from the stored events.
	 */
	private boolean mHidePastEvents = true;
	private Activity mHostActivity;

	public SideMenuView(Activity activity) {
		super(activity);
		mHostActivity = activity;
		setupSideMenu(activity);
	}

	private void setupSideMenu(Activity activity) {
		setMode(SlidingMenu.LEFT);
		setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		setFadeDegree(0f);
		attachToActivity(activity, SlidingMenu.SLIDING_WINDOW);
		// The menu must be set before setOnClickListeners, since that looks the item views up by
		// id inside it.
		setMenu(R.layout.view_side_menu);
		setOnClickListeners();
		setBehindWidthRes(R.dimen.side_menu_behind_width);
		// The result comes back through onProfileReceived or onError on this view.
		ProfileService.getInstance().getProfile(this);
	}

	public void checkIfPastEventsAvailable() {
		QueryBuilder<Event, Integer> queryBuilder = DatabaseHelperFactory.getHelper().getEventDao().queryBuilder();
		Where<Event, Integer> where = queryBuilder.where();
		int countOfItems = 0;
		try {
			where.lt("endat", DateUtil.getSDF().format(new Date()));
			countOfItems = (int) queryBuilder.countOf();
		} catch (SQLException e) {
			// On a failed query the count stays 0, so the past-activities item ends up hidden.
			e.printStackTrace();
		}

		// Example: three past events give a count of 3 and show the item, zero hides it; the menu
		// is redrawn in either case.
		if (countOfItems > 0) {
			mHidePastEvents = false;
		} else {
			mHidePastEvents = true;
		}
		redrawMenuItems();
	}

	public void setListener(onClickMenu listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.side_menu_profile: {
				setSelectedItem(R.id.side_menu_profile);
				mListener.onClickMenuItem(MenuItemType.PROFILE);
				break;
			}
			case R.id.side_menu_home: {
				setSelectedItem(R.id.side_menu_home);
				mListener.onClickMenuItem(MenuItemType.HOME);
				break;
			}
			case R.id.side_menu_events: {
				setSelectedItem(R.id.side_menu_events);
				mListener.onClickMenuItem(MenuItemType.EVENTS);
				break;
			}
			case R.id.side_menu_offers: {
				setSelectedItem(R.id.side_menu_offers);
				mListener.onClickMenuItem(MenuItemType.OFFERS);
				break;
			}
			case R.id.side_menu_past_activities: {
				setSelectedItem(R.id.side_menu_past_activities);
				mListener.onClickMenuItem(MenuItemType.PAST_EVENTS);
				break;
			}
		}
		// Runs after every click, including ids that match no case above.
		toggle(true);
	}

	/**
	 * Moves the highlight without notifying the listener; PAST_EVENTS, NOTES and CLUBS have no
	 * case and leave the selection as it was.
	 */
	public void redrawSelectedItem(MenuItemType type) {
		switch (type) {
			case PROFILE: {
				setSelectedItem(R.id.side_menu_profile);
				break;
			}
			case HOME: {
				setSelectedItem(R.id.side_menu_home);
				break;
			}
			case EVENTS: {
				setSelectedItem(R.id.side_menu_events);
				break;
			}
			case OFFERS: {
				setSelectedItem(R.id.side_menu_offers);
				break;
			}
		}
	}

	private void setOnClickListeners() {
		for (int elementId : mElements) {
			View v = findViewById(elementId);
			// Ids absent from the inflated layout are skipped.
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
	}

	private void setSelectedItem(int selectedId) {
		if (mSelectedId != selectedId) {
			mSelectedId = selectedId;
			redrawMenuItems();
		}
	}

	private void redrawMenuItems() {
		for (int i : mElements) {
			if (i == R.id.side_menu_past_activities) {
				if (mHidePastEvents) {
					findViewById(R.id.side_menu_past_activities).setVisibility(View.GONE);
				} else {
					findViewById(R.id.side_menu_past_activities).setVisibility(View.VISIBLE);
				}
			}
			if (i == R.id.side_menu_profile) {
				// The profile item is an avatar, so selection is shown through its border colour,
				// selected colour or white, instead of a background.
				CircleImageView imageView = (CircleImageView) findViewById(R.id.side_menu_profile);
				Resources resources = getResources();
				if (imageView != null && resources != null) {
					imageView.setBorderColor(
							resources.getColor(
									i == mSelectedId ? R.color.side_menu_background_selected : R.color.white));
				}
			} else {
				// Every other item gets the selected background when its id matches mSelectedId
				// and the plain menu background otherwise.
				View view = findViewById(i);
				if (view != null) {
					view.setBackgroundColor(
							i == mSelectedId
									? getResources().getColor(R.color.side_menu_background_selected)
									: getResources().getColor(R.color.side_menu_background));
				}
			}
		}
	}

	@Override
	public void onProfileReceived(final Profile profile) {
		if (profile != null) {
			mProfile = profile;

			final ImageView profileImageView = (ImageView) findViewById(R.id.side_menu_profile);
			// The image is loaded with the host activity as context.
			ImageUtil.loadProfileImage(mHostActivity, profile.getImageUrl(), profileImageView);

			TextView profileName = (TextView) findViewById(R.id.side_menu_profile_name);
			if (profileName != null) {
				profileName.setText(String.format("%s %s",
						profile.getFirstName(),
						profile.getLastName()));
			}
		}
	}

	@Override
	public void onProfileUpdated() {

	}

	@Override
	public void onProfileCreated(Profile profile) {

	}

	@Override
	public void onError(String error) {
		// Any profile error shows a short toast; the menu keeps whatever it already displays.
		Toast.makeText(mHostActivity, "Error loading profile details", Toast.LENGTH_SHORT).show();
	}

	public Profile getProfile() {
		return mProfile;
	}

	@SuppressLint("NewApi")
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Older inset path: unless in overlay mode, the insets become padding, and returning true
		// tells the framework they were handled.
		if (!mActionbarOverlay) {
			setMyPadding(insets);
		}
		return true;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		WindowInsets result;
		if (mActionbarOverlay) {
			// In overlay mode the insets are consumed but no padding is applied.
			result = insets.consumeSystemWindowInsets();
		} else {
			// Apply the system window insets as padding before consuming them
			Rect rect = new Rect(insets.getSystemWindowInsetLeft(),
					insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(),
					insets.getSystemWindowInsetBottom());
			setMyPadding(rect);
			result = insets.consumeSystemWindowInsets();
		}
		return result;
	}

	private void setMyPadding(Rect rect) {
		// Add the navigation bar size on the side it occupies for the current rotation
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			int rotation = wm.getDefaultDisplay().getRotation();
			switch (rotation) {
				case Surface.ROTATION_90: {
					rect.right += getNavBarWidth();
					break;
				}
				case Surface.ROTATION_180: {
					rect.top += getNavBarHeight();
					break;
				}
				case Surface.ROTATION_270: {
					rect.left += getNavBarWidth();
					break;
				}
				default: {
					rect.bottom += getNavBarHeight();
					break;
				}
			}
		}

		setPadding(rect.left, rect.top, rect.right, rect.bottom);
	}

	private int getNavBarWidth() {
		return getNavBarDimen("navigation_bar_width");
	}

	private int getNavBarHeight() {
		return getNavBarDimen("navigation_bar_height");
	}

	private int getNavBarDimen(String name) {
		int result = 0;
		Resources res = getResources();
		// Looks up the platform's own dimension by name; an id of 0 means the platform has none,
		// and 0 pixels is returned.
		int resourceId = res.getIdentifier(name, "dimen", "android");
		if (resourceId > 0) {
			result = res.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public enum MenuItemType {
		PROFILE, HOME, EVENTS, OFFERS, NOTES, CLUBS, PAST_EVENTS
	}

	public interface onClickMenu {
		void onClickMenuItem(MenuItemType type);
	}
}

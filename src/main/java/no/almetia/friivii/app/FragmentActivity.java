/*
 * Contract a host activity offers its fragments: boolean toggles that show or hide single
 * action-bar controls, the bar title, collapsing or resetting the search view, and placing a
 * fragment with or without a back-stack entry.
 */
package no.almetia.friivii.app;

import android.app.Fragment;

public interface FragmentActivity {
	
	public void showNotificationButton(boolean notificatedShow);
	
	public void showEditActionButton(boolean editButtonShow);
	
	public void showCreateActionButton(boolean createButtonShow);
	
	public void showCustomActionButton(boolean customButtonShow);
	
	public void showTextActionButton(boolean textButtonShow);
	
	public void setActionBarTitle(String title);
	
	public void showActionBarTitle(boolean showTitle);

	public void showMenuButton(boolean showMenuButton);
	
	public void showActionbarToggle(boolean showToggle);
	
	public void showSearchView(boolean showSearch);
	
	public void collapseSearchViewIfNeeded();
	
	public void resetSearchView();
	
	public void addFragment(Fragment fragment, boolean addToBackStack);
	
	public void showFragment(Fragment fragment, boolean addToBackStack);
}

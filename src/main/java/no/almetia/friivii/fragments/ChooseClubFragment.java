/*
 * Shows the clubs from ClubService for the user to pick. Clubs where the user already holds a role
 * that is not editable are dropped. mClubIds and mClubRoles are parallel lists: the role name at
 * index i belongs to the club id at index i. They preselect clubs in the adapter and drive the
 * role filter until a network response clears them. Search narrows the filtered list by club and
 * organization name. On back, the adapter's current selection is handed to the listener given to
 * newInstance.
 */
package no.almetia.friivii.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.adapters.ClubListAdapter;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.enums.UserRole;
import no.almetia.friivii.models.Club;
import no.almetia.friivii.services.ClubService;

public class ChooseClubFragment extends FriiViiBaseFragment
    implements ClubService.ResponseCallback, MainActivity.OnBackPressListener {

    private ClubListAdapter mAdapter;
    private List<Club> mClubs;
    private View mEmptyView;
    /**
     * It is set only by newInstance, so a fragment rebuilt by the framework has no listener, and
     * back reports nothing.
     */
    private OnClubChooseListener mListener;
    
    // Empty, not null, when the fragment is rebuilt through its default constructor.
    private ArrayList<Integer> mClubIds = new ArrayList<Integer>();
    /**
     * Parallel to mClubIds, holding the role name for the club id at the same index.
     */
    private ArrayList<String> mClubRoles = new ArrayList<String>();
    
    public interface OnClubChooseListener {
        public void onClubsChosen(ArrayList<Integer> clubIds, ArrayList<String> clubRoles);
    }

    /**
     * The caller's lists are kept by reference, so the clear calls in onClubsReceived also empty
     * the caller's lists.
     */
    public static ChooseClubFragment newInstance(ArrayList<Integer> clubIds, ArrayList<String> clubRoles, OnClubChooseListener listener) {
        ChooseClubFragment f = new ChooseClubFragment();
        f.mClubIds = clubIds;
        f.mClubRoles = clubRoles;
        f.mListener = listener;
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choose_club, container, false);
        setupActionBar();
        setupViews(root);
        // A fresh request starts each time the view is created. The spinner shown next is hidden
        // only by a response with isFromDb false, or by onError.
        ClubService.getInstance().getClubs(this);
        getActivity().setProgressBarIndeterminateVisibility(true);
        return root;
    }
    
    private void setupViews(View root) {
        ListView listView = (ListView) root.findViewById(R.id.list_view);
        mAdapter = new ClubListAdapter(getActivity());
        listView.setAdapter(mAdapter);
        
        mEmptyView = root.findViewById(R.id.empty_view);
    }
    
    @Override
    public void onClubsReceived(boolean isFromDb, List<Club> clubs) {
        // Filtering reads mClubIds and mClubRoles, so it must run before they are cleared below.
        mClubs = filterClubsByRoles(clubs);
        mAdapter.setClubs(mClubs, true);
        // Preselection repeats for database results and is cleared only after a network result.
        // After that, later responses preselect nothing, and filterClubsByRoles lets every club
        // through.
        if (mClubIds != null && !mClubIds.isEmpty()) {
            mAdapter.setSelectedClubs(mClubIds, mClubRoles);
            if (!isFromDb) {
                mClubIds.clear();
                mClubRoles.clear();
            }
        }
        if (!isFromDb && getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
        // The empty view reflects the role-filtered list, not the raw list.
        mEmptyView.setVisibility(mClubs.isEmpty() ? View.VISIBLE : View.GONE);
    }
    
    /**
     * A club is kept unless some entry with its id names a role whose isEditable is false. With
     * ids [5] and roles ["coach"], club 5 is dropped. With ["parent"] or ["supporter"], it stays.
     * Ids not in mClubIds are always kept.
     */
    private List<Club> filterClubsByRoles(List<Club> clubs) {
        List<Club> resultList = new ArrayList<Club>();
        for (Club club : clubs) {
            boolean allowRoleSelection = true;
            for (int i = 0; i < mClubIds.size(); i++) {
                // The Integer is unboxed so that the ids are compared by value, not by object
                // identity.
                if (club.getId() == (int) mClubIds.get(i)) {
                    UserRole role = UserRole.getRoleByName(mClubRoles.get(i));
                    if (!role.isEditable()) {
                        allowRoleSelection = false;
                    }
                }
            }
            if (allowRoleSelection) {
                resultList.add(club);
            }
        }
        return resultList;
    }
    
    @Override
    public void onError(String errorMessage) {
        // Dropped when the screen has left.
        if (getActivity() == null) {
            // A result that arrives after the screen has left is dropped.
            return;
        }
        getActivity().setProgressBarIndeterminateVisibility(false);
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public boolean isSideMenuToggleEnabled() {
        return false;
    }
    
    @Override
    public boolean isSearchViewEnabled() {
        return true;
    }
    
    @Override
    public String getTitle() {
        return getResources().getString(R.string.choose_club_title);
    }
    
    @Override
    public boolean onSearchTextSubmit(String query) {
        mAdapter.setClubs(filterByQuery(query), false);
        mAdapter.notifyDataSetChanged();
        return true;
    }
    
    @Override
    public boolean onSearchTextChange(String newText) {
        mAdapter.setClubs(filterByQuery(newText), false);
        mAdapter.notifyDataSetChanged();
        return true;
    }
    
    @Override
    public void onSearchClose() {
        // Restores the whole role-filtered list and drops the search matches.
        mAdapter.setClubs(mClubs, false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBackPressed() {
        if (mListener != null) {
            // Reports the adapter's selection, not the original preselection. The method returns
            // false in every case.
            mListener.onClubsChosen(mAdapter.getSelectedClubIds(), mAdapter.getSelectedClubRoles());
        }
        return false;
    }
    
    private List<Club> filterByQuery(String query) {
        // Splits the query on spaces, and every token must occur in "club organization". "nord
        // ski" matches a club "Nord IL" in organization "Skiforbund".
        String[] params = query.toLowerCase().trim().split(" ");
        List<Club> clubList = new ArrayList<Club>();
        if (mClubs != null) {
            for (Club club : mClubs) {
                String clubName = club.getName().toLowerCase();
                String organizationName = club.getOrganizationName().toLowerCase();
                String stringForSearch = String.format("%s %s", clubName, organizationName);
                boolean isMatching = true;
                for (int i = 0; i < params.length; i++) {
                    isMatching &= stringForSearch.contains(params[i]);
                }
                if (isMatching) {
                    clubList.add(club);
                }
            }
        }
        return clubList;
    }
}

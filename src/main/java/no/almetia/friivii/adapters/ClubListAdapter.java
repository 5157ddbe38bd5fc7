/*
 * Lists clubs with a checkbox each and lets the user pick a role per club in a dialog before a
 * club counts as selected. Selected club ids live in a set and the chosen role per club id in a
 * table; the dialog writes the role as soon as an option is tapped and restores it on cancel.
 * setClubs replaces the list, setSelectedClubs restores a saved selection, and getSelectedClubIds
 * with getSelectedClubRoles read it back out.
 */
package no.almetia.friivii.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import no.almetia.friivii.app.R;
import no.almetia.friivii.enums.UserRole;
import no.almetia.friivii.models.Club;

public class ClubListAdapter extends BaseAdapter {

	private final Context mContext;
	private List<Club> mClubs = new ArrayList<Club>();
	private LayoutInflater mInflater;
	/**
	 * Ids of clubs whose role was confirmed with OK; drives the checked state on every bind.
	 */
	private Set<Integer> mSelectedClubIds = new HashSet<>();
	/**
	 * Role name per club id; it can hold roles for clubs that are not selected, since unchecking
	 * only removes the id from the selection.
	 */
	private Hashtable<Integer, String> mClubRoles = new Hashtable<>();

	public ClubListAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mClubs.size();
	}

	@Override
	public Object getItem(int position) {
		return mClubs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View v = convertView;
		if (v == null) {
			holder = new ViewHolder();
			v = mInflater.inflate(R.layout.list_club_item, null);
			holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
			holder.checkBox.setTag(getItem(position)); 
			holder.clubName = (TextView) v.findViewById(R.id.club_name);
			holder.organizationName = (TextView) v
					.findViewById(R.id.organization_name);
			// Tapping the row reads the club from the checkbox tag, which each bind refreshes, so
			// a recycled row acts on the club it currently shows.
			v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
                    Club club = (Club) cb.getTag();
                    if (club != null && cb != null) {
                        showChooseRoleDialog(club, cb, true);
                    }
                }
            });
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Club club = (Club) holder.checkBox.getTag();
                    if (club != null) {
                        boolean value = holder.checkBox.isChecked();
                        // A tap that checks the box opens the role dialog; a tap that unchecks it
                        // drops the club from the selection but leaves its role stored.
                        if (value)
							showChooseRoleDialog(club, holder.checkBox, false);
						else
							mSelectedClubIds.remove(club.getId());
                    }
                }
            });
			
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		Object item = getItem(position);
		if (item != null) {
			Club club = (Club) item;
			// setChecked does not fire the click listeners, so restoring the state here never
			// opens the dialog.
			holder.checkBox.setChecked(mSelectedClubIds.contains(club.getId()));
			holder.checkBox.setTag(club);
			holder.clubName.setText(club.getName());
			holder.organizationName.setText(club.getOrganizationName());
		}

		return v;
	}

	/**
	 * rememberCheckboxStatus decides what Cancel does to the checkbox: true (row tap) puts back
	 * the state it had when the dialog opened, false (checkbox tap, which has already checked it)
	 * unchecks it.
	 */
	private void showChooseRoleDialog(Club club, CheckBox cb, boolean rememberCheckboxStatus) {
		List<String> itemsCaptions = club.getRoleCaptions(mContext);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.choose_role_title);
		// Captured before the dialog opens so Cancel can undo role changes the single-choice list
		// has already written.
		final  String previouslySetRole = mClubRoles.get(club.getId());
		final  boolean checkBoxChecked = cb.isChecked();
		// Not cancelable, so the dialog closes only through OK or Cancel and each opening ends in
		// either a confirmed selection or a restored role.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelectedClubIds.add(club.getId());
						cb.setChecked(true);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A club without a stored role goes back to having none.
						if (previouslySetRole != null)
							mClubRoles.put(club.getId(), previouslySetRole);
						else
							mClubRoles.remove(club.getId());
						cb.setChecked(rememberCheckboxStatus ? checkBoxChecked:false);
						dialog.dismiss();
					}
				});
		// Captions are matched to roles by index, so getRoleCaptions and getClubRoles must list
		// roles in the same order.
		CharSequence[] items = new CharSequence[itemsCaptions.size()];
		itemsCaptions.toArray(items);
		final List<UserRole> userRoles = club.getClubRoles();
        // indexOf gives -1 when the stored role is not among the club's roles, which leaves no
        // option preselected.
        int preselectedIndex = userRoles.indexOf(UserRole.getRoleByName(previouslySetRole));
		builder.setSingleChoiceItems(items, preselectedIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        UserRole role = userRoles.get(which);
                        mClubRoles.put(club.getId(), role.getName());
					}
				});

		builder.show();
	}

	/**
	 * With clearSelection true, nothing stays selected and every club in the new list is reset to
	 * the supporter role; with false the existing selection and roles are kept, even for clubs not
	 * in the new list.
	 */
	public void setClubs(List<Club> clubs, boolean clearSelection) {
		mClubs = clubs;
        if (clearSelection) {
            mSelectedClubIds.clear();
            mClubRoles.clear();
            for (Club club : clubs) {
                mClubRoles.put(club.getId(), UserRole.SUPPORTER.getName());
            }
        }

        notifyDataSetChanged();
	}

	static class ViewHolder {
		CheckBox checkBox;
		TextView clubName;
		TextView organizationName;
	}

	/**
	 * Returns a new list, so callers can change it without touching the adapter's selection.
	 */
	public ArrayList<Integer> getSelectedClubIds() {
		ArrayList<Integer> selected = new ArrayList<>();
		selected.addAll(mSelectedClubIds);
		return selected;
	}

    /**
     * Iterates the same set as getSelectedClubIds, so while the set is unchanged the two lists
     * pair up by index; a selected club with no stored role yields null.
     */
    public ArrayList<String> getSelectedClubRoles() {
        ArrayList<String> clubRoles = new ArrayList<>();
        for (int clubId : mSelectedClubIds) {
            clubRoles.add(mClubRoles.get(clubId));
        }

        return clubRoles;
    }

    /**
     * Expects parallel lists, e.g. ids [3, 7] with roles [a, b] store 3→a and 7→b; unequal sizes
     * throw before anything changes. Roles of other clubs stay in the table.
     */
    public void setSelectedClubs(ArrayList<Integer> clubIds, ArrayList<String> userRoles) {
        if (clubIds.size() != userRoles.size()) {
            throw new IllegalArgumentException("Club IDs and user roles arrays should have equal amount of items");
        }

        mSelectedClubIds.clear();
        for (int idx = 0; idx < clubIds.size(); idx++) {
            mClubRoles.put(clubIds.get(idx), userRoles.get(idx));
        }

        mSelectedClubIds.addAll(clubIds);
        notifyDataSetChanged();
    }
}

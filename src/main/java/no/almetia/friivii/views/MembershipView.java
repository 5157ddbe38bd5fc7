/*
 * Renders one membership row by inflating a profile item layout into itself, showing the
 * membership's resource name and a role label, and passing row and delete-button clicks to an
 * OnMembershipClickListener. Both the delete control's visibility and whether any click is passed
 * on depend on the membership's current role being editable. isRoleEditable reads mMembership, so
 * setMembership must be called before clicks arrive. The role label follows a separately set
 * UserRole, not the membership.
 */
package no.almetia.friivii.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.almetia.friivii.app.R;
import no.almetia.friivii.enums.UserRole;
import no.almetia.friivii.models.Membership;

public class MembershipView extends LinearLayout implements View.OnClickListener {

	private OnMembershipClickListener mListener;

	private Membership mMembership;
	
	private TextView mResourceName;
	private TextView mRoleName;

	private View mDeleteButtonContainer;

	private ImageView mDeleteButton;

	/**
	 * Drives only the role label; it stays SUPPORTER until setRole is called.
	 */
	private UserRole mUserRole = UserRole.SUPPORTER;

	public MembershipView(Context context) {
		super(context);
		init();
	}

	public MembershipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MembershipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Inflating with this view as root adds the layout's children directly to it, so the
		// findViewById lookups below must come after it.
		inflate(getContext(), R.layout.view_membership_item_profile, MembershipView.this);

		mDeleteButtonContainer = findViewById(R.id.button_delete_container);
		mDeleteButton = (ImageView) findViewById(R.id.button_delete);
		mDeleteButton.setOnClickListener(this);
		mResourceName = (TextView) findViewById(R.id.club_name);
		mRoleName = (TextView) findViewById(R.id.role_name);

		this.setOnClickListener(this);
	}

	public Membership getMembership() {
		return mMembership;
	}

	public void setMembership(Membership membership) {
		mMembership = membership;
		mResourceName.setText(membership.getResourceName());
		setRoleLabel();
		// The membership's role name is mapped to a UserRole; an editable role shows the delete
		// container, otherwise it is GONE and takes no space.
		mDeleteButtonContainer.setVisibility(isRoleEditable() ? VISIBLE : GONE);
	}

	private boolean isRoleEditable() {
		UserRole role = UserRole.getRoleByName(mMembership.getCurrentRole());
		return role.isEditable();
	}

	public void setRole(UserRole role) {
		mUserRole = role;
		setRoleLabel();
	}

	/**
	 * Each case sets the localized string for mUserRole; a role with no case here leaves the
	 * previous text in place.
	 */
	private void setRoleLabel() {
		switch (mUserRole) {
			case MEMBER: {
				mRoleName.setText(getResources().getString(R.string.club_role_member));
				break;
			}
			case SUPPORTER: {
				mRoleName.setText(
						getResources().getString(R.string.club_role_supporter));
				break;
			}
			case COACH: {
				mRoleName.setText(getResources().getString(R.string.club_role_coach));
				break;
			}
			case PARENT: {
				mRoleName.setText(getResources().getString(R.string.club_role_parent));
				break;
			}
			case MANAGER: {
				mRoleName.setText(getResources().getString(R.string.club_role_manager));
				break;
			}
		}
	}

	public void setOnMembershipClickListener(OnMembershipClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped when no listener is set or the role is not editable; the delete
		// button reports a delete, and a click anywhere else on the row reports a membership
		// click.
		if (mListener != null && isRoleEditable()) {
			if (v.getId() == R.id.button_delete) {
				mListener.onDeleteButtonClick(this);
			} else {
				mListener.onMembershipClick(this);
			}
		}
	}

	public interface OnMembershipClickListener {
		void onMembershipClick(MembershipView membershipView);

		void onDeleteButtonClick(MembershipView membershipView);
	}
}

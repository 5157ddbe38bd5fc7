/*
 * Row view for one club on a profile. It shows the club's name, the user's role in it and a delete
 * button. It inflates its layout into itself and is the click listener for both the row and the
 * delete button. Each click is forwarded to an OnClubClickListener with the row itself as
 * argument, so the receiver can call getClub. The role label is rebuilt whenever the club or the
 * role changes, so setClub and setClubRole may be called in either order.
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
import no.almetia.friivii.models.Club;

public class ClubView extends LinearLayout implements View.OnClickListener {

    private ImageView mDeleteButton;
    private OnClubClickListener mListener;
    private TextView mClubName;
    private TextView mRoleName;
    private Club mClub;
    /**
     * This is the role shown until setClubRole is called.
     */
    private UserRole mUserRole = UserRole.SUPPORTER;

    public ClubView(Context context) {
        super(context);
        init();
    }

    public ClubView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClubView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_club_item_profile, this);

        mDeleteButton = (ImageView)findViewById(R.id.button_delete);
        mDeleteButton.setOnClickListener(this);
        mClubName = (TextView)findViewById(R.id.club_name);
        mRoleName = (TextView)findViewById(R.id.role_name);

        setOnClickListener(this);
    }

    public Club getClub() {
        return mClub;
    }

    public void setClub(Club club) {
        mClub = club;
        // club must not be null, because its name is read straight away.
        mClubName.setText(club.getName());

        setClubRoleLabel();
    }

    public void setClubRole(UserRole userRole) {
        mUserRole = userRole;
        setClubRoleLabel();
    }

    private void setClubRoleLabel() {
        // A role with no case here leaves the label's text as it was.
        switch (mUserRole) {
            case MEMBER:
                mRoleName.setText(getResources().getString(R.string.club_role_member));
                break;
            case SUPPORTER:
                mRoleName.setText(getResources().getString(R.string.club_role_supporter));
                break;
            case COACH:
                mRoleName.setText(getResources().getString(R.string.club_role_coach));
                break;
            case PARENT:
                mRoleName.setText(getResources().getString(R.string.club_role_parent));
                break;
            case MANAGER:
                mRoleName.setText(getResources().getString(R.string.club_role_manager));
                break;
        }
    }

    public void setOnClubClickListener(OnClubClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // The delete button is recognized by its id; any other source is the row itself and
            // becomes a plain club click. Clicks are dropped while no listener is set.
            if(v.getId() == R.id.button_delete) {
                mListener.onDeleteButtonClick(this);
            } else {
                mListener.onClubClick(this);
            }
        }
    }

    public interface OnClubClickListener {
        void onClubClick(ClubView clubView);
        void onDeleteButtonClick(ClubView sender);
    }
}

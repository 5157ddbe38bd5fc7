/*
 * Shows the signed-in user's profile with name, email, phone, picture and club memberships, and
 * lets the user change them. Each resume and each pull-to-refresh asks ProfileService for the
 * profile. onProfileReceived then draws it, rebuilds the membership rows and the club-to-role
 * table mClubRoles, and forwards the profile to the hosting activity. Role edits, deletions and
 * club choices become ClubMembership records sent with the profile, and a successful update starts
 * a fresh fetch. A new picture from the camera or gallery is shown, rewritten as a rounded PNG and
 * uploaded on its own, while menu actions first pass a network check.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.LoginActivity;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.dialogs.AccountSettingsDialog;
import no.almetia.friivii.dialogs.ChangePasswordDialog;
import no.almetia.friivii.dialogs.ProfileDialogBase;
import no.almetia.friivii.dialogs.ProfileEditDialog;
import no.almetia.friivii.enums.UserRole;
import no.almetia.friivii.models.ClubMembership;
import no.almetia.friivii.models.Membership;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.services.LogoutService;
import no.almetia.friivii.services.ProfileService;
import no.almetia.friivii.utils.DialogUtils;
import no.almetia.friivii.utils.ImageUtil;
import no.almetia.friivii.utils.NetworkUtils;
import no.almetia.friivii.utils.Utils;
import no.almetia.friivii.views.MembershipView;

/**
 * Besides being a fragment, it receives profile and logout service answers, profile dialog saves,
 * the main activity's menu requests, membership row taps and club choices through the interfaces
 * it implements.
 */
public class ProfileFragment extends FriiViiBaseFragment implements ProfileService.ResponseCallback,
        LogoutService.ResponseCallback, ProfileDialogBase.ProfileUpdateListener, MainActivity.MenuProvider,
        MembershipView.OnMembershipClickListener, ChooseClubFragment.OnClubChooseListener {

    /**
     * The single shared fragment handed out by getInstance; it is created on first request and
     * kept afterwards, so its fields outlive any one view.
     */
    static private ProfileFragment instance;

    /**
     * Bundle keys for the picture path and the three text views, written in onSaveInstanceState
     * and read back in restoreInstanceState.
     */
    protected static final String BUNDLE_IMAGE_PATH = "BUNDLE_IMAGE_PATH";
    protected static final String BUNDLE_NAME = "BUNDLE_NAME";
    protected static final String BUNDLE_EMAIL = "BUNDLE_EMAIL";
    protected static final String BUNDLE_PHONE = "BUNDLE_PHONE";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; any other
     * code is ignored there.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_SELECT = 2;
    /**
     * Path suffix of the placeholder picture; showProfileInformation shows the image frame when
     * the image URL ends in it.
     */
    private static final String DEFAULT_IMAGE_URL = "/assets/defaults/thumb_default_user_image.png";

    /**
     * Local path of the picture being set: the camera's output file, or the picked file and then
     * its cached rounded copy, which is the file that gets uploaded.
     */
    protected String mCurrentImagePath;
    private ImageView mImageViewProfile;
    private Profile mProfile;
    private TextView mTextViewName;
    private TextView mTextViewEmail;
    private TextView mTextViewPhone;
    /**
     * Maps club resource id to role name. It is rebuilt from the profile and edited by the role
     * and delete dialogs, and each save sends the whole table.
     */
    protected Hashtable<Integer, String> mClubRoles = new Hashtable();
    private LinearLayout mMembershipsList;
    private ProgressDialog mProgressDialog;
    private PullToRefreshScrollView mPtrScrollView;
    protected View mProfileImageFrame;
    private boolean mIsMembershipsUpdateRequired = false;
    /**
     * A result handed over by scheduleOnActivityResult and replayed once in the next onResume.
     */
    private MainActivity.ScheduledResultDetails mScheduledResultDetails;

    /**
     * Lazily creates the shared fragment on the first call and returns that same object on every
     * later call.
     */
    public static ProfileFragment getInstance() {
        if (instance == null) {
            instance = new ProfileFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets the fragment take part in the options menu, so onOptionsItemSelected receives its
        // items.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The picture path is saved so that restoreInstanceState can decode and redraw the chosen
        // picture after recreation.
        bundle.putString(BUNDLE_IMAGE_PATH, mCurrentImagePath);
        bundle.putString(BUNDLE_NAME, mTextViewName.getText().toString());
        bundle.putString(BUNDLE_EMAIL, mTextViewEmail.getText().toString());
        bundle.putString(BUNDLE_PHONE, mTextViewPhone.getText().toString());
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Restoring here, after onCreateView, is needed because restoreInstanceState writes into
        // the views found there.
        restoreInstanceState(bundle);
    }

    private void restoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // A missing key yields an empty string, and an empty or null path leaves the image
            // view unchanged.
            mCurrentImagePath = bundle.getString(BUNDLE_IMAGE_PATH, "");
            if (mCurrentImagePath != null && !mCurrentImagePath.isEmpty()) {
                Bitmap bmp = ImageUtil.prepareBitmapForRoundedImage(mCurrentImagePath);
                mImageViewProfile.setImageBitmap(bmp);
            }
            mTextViewName.setText(bundle.getString(BUNDLE_NAME, ""));
            mTextViewEmail.setText(bundle.getString(BUNDLE_EMAIL, ""));
            mTextViewPhone.setText(bundle.getString(BUNDLE_PHONE, ""));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Pulling the scroll view down refetches the profile; the answer arrives in
        // onProfileReceived or onError, and both end the refresh.
        mPtrScrollView = (PullToRefreshScrollView) view.findViewById(R.id.ptr);
        mPtrScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> scrollViewPullToRefreshBase) {
                ProfileService.getInstance().getProfile(ProfileFragment.this);
            }
        });

        mTextViewName = (TextView) view.findViewById(R.id.profile_name);
        mTextViewEmail = (TextView) view.findViewById(R.id.profile_email);
        mTextViewPhone = (TextView) view.findViewById(R.id.profile_phone);
        mImageViewProfile = (ImageView) view.findViewById(R.id.profile_image);
        mProfileImageFrame = view.findViewById(R.id.profile_image_frame);

        // A profile passed in earlier through setProfile is drawn at once, before the fetch
        // started in onResume returns.
        if (mProfile != null) {
            showProfileInformation();
        }
        mMembershipsList = (LinearLayout) view.findViewById(R.id.profile_clubs_list);

        // Records a screen view with the analytics tracker, under the class's simple name, each
        // time the view is built.
        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, this.getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume shows the refresh indicator and refetches the profile; onProfileReceived or
        // onError turns the indicator off.
        mPtrScrollView.setRefreshing();
        ProfileService.getInstance().getProfile(this);
        // A result handed over while the fragment was not resumed is replayed now. The field is
        // then cleared, so the result runs only once.
        if (mScheduledResultDetails != null) {
            this.onActivityResult(mScheduledResultDetails.requestCode, mScheduledResultDetails.resultCode, mScheduledResultDetails.data);
            mScheduledResultDetails = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retValue = true;
        // Every action needs a connection. Without one, only a toast is shown and true is
        // returned, so the item still counts as handled.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            switch (item.getItemId()) {
                case R.id.menu_change_photo_camera:
                    dispatchTakePictureIntent();
                    break;

                case R.id.menu_change_photo_gallery:
                    pickImageFromDevice();
                    break;

                case R.id.action_profile_edit:
                    showEditProfileDialog();
                    break;

                case R.id.action_profile_account_settings:
                    showAccountSettingsDialog();
                    break;

                case R.id.action_profile_change_password:
                    showChangePasswordDialog();
                    break;
                case R.id.action_profile_choose_club:
                    showChooseClubFragment();
                    break;
                case R.id.action_profile_log_out:
                    performLogout();
                    break;
                default:
                    // Unknown items go to the superclass, whose answer becomes the return value.
                    retValue = super.onOptionsItemSelected(item);
                    break;
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT)
                    .show();
        }

        return retValue;
    }

    private void showChooseClubFragment() {
        // ChooseClubFragment gets ids and roles as two separate lists. Pairing them by index
        // relies on keySet and values walking the table in the same order, so mClubRoles must not
        // change between the two copies.
        ArrayList<Integer> clubIds = new ArrayList<Integer>();
        clubIds.addAll(mClubRoles.keySet());
        ArrayList<String> clubRoles = new ArrayList<String>();
        clubRoles.addAll(mClubRoles.values());
        ChooseClubFragment fragment = ChooseClubFragment.newInstance(clubIds, clubRoles, this);
        addFragment(fragment, true);
    }

    private void updateClubRolesFromMemberships() {
        // The table is cleared first so that clubs gone from the profile drop out. When a resource
        // id repeats, the later membership's role wins.
        mClubRoles.clear();
        if (mProfile != null && mProfile.getMemberships() != null) {
            for (Membership membership : mProfile.getMemberships()) {
                mClubRoles.put(membership.getResourceId(), membership.getCurrentRole());
            }
        }
    }

    private void pickImageFromDevice() {
        // Before KitKat a chooser over ACTION_GET_CONTENT is used; from KitKat on, ACTION_PICK on
        // the shared image store. Both branches store this class's name in the settings, then
        // start the activity with REQUEST_IMAGE_SELECT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            FriiViiApplication.getInstance().getSettings().setWaitingForResultFragmentName(ProfileFragment.class.getName());
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_IMAGE_SELECT);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            FriiViiApplication.getInstance().getSettings().setWaitingForResultFragmentName(ProfileFragment.class.getName());
            getActivity().startActivityForResult(intent, REQUEST_IMAGE_SELECT);
        }
    }

    private void showChangePasswordDialog() {
        // Each of the three dialogs gets the current profile and this fragment as its
        // ProfileUpdateListener, so a saved change comes back through onProfileUpdated(Profile).
        ChangePasswordDialog dialog = new ChangePasswordDialog(getActivity(), mProfile, this);
        dialog.show();
    }

    private void showAccountSettingsDialog() {
        AccountSettingsDialog dialog = new AccountSettingsDialog(getActivity(), mProfile, this);
        dialog.show();
    }

    private void showEditProfileDialog() {
        ProfileEditDialog dialog = new ProfileEditDialog(getActivity(), mProfile, this);
        dialog.show();
    }

    private void dispatchTakePictureIntent() {
        // Nothing happens unless some app can handle the capture intent.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            // The target file is made before the camera starts so that EXTRA_OUTPUT can point at
            // it. If creation throws, photoFile stays null and the camera is not launched.
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                // As in pickImageFromDevice, the class name is stored before the activity is
                // started, here with REQUEST_IMAGE_CAPTURE.
                FriiViiApplication.getInstance().getSettings().setWaitingForResultFragmentName(ProfileFragment.class.getName());
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private void performLogout() {
        // The token is read as an argument before clearApplicationData runs, so the request still
        // carries it. The answer is not awaited, and onLogoutSuccessful does nothing.
        LogoutService.getInstance().performLogout(FriiViiApplication.getInstance().getAuthenticationToken(),
                this);
        FriiViiApplication.getInstance().clearApplicationData();
        showLogoutScreen();
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is JPEG_, then the yyyyMMdd_HHmmss stamp, then an underscore. createTempFile
        // adds its own digits and .jpg, so two shots in the same second still get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The path is kept both in the field and in the settings, and onActivityResult reads a
        // capture's path back from the settings rather than from the field.
        mCurrentImagePath = image.getAbsolutePath();
        FriiViiApplication.getInstance().getSettings().setSelectedImagePath(mCurrentImagePath);
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for one of the two request codes is handled; cancelled or other
        // results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_SELECT) {
                // A capture uses the path stored by createImageFile. A pick replaces it with the
                // file path resolved from the returned content URI.
                mCurrentImagePath = FriiViiApplication.getInstance().getSettings().getSelectedImagePath();
                if (requestCode == REQUEST_IMAGE_SELECT) {
                    Uri selectedImageUri = data.getData();
                    mCurrentImagePath = Utils.getPath(getActivity(), selectedImageUri);
                }
                // The rounded bitmap is shown at once, before the file is written or uploaded.
                Bitmap bmp = ImageUtil.prepareBitmapForRoundedImage(mCurrentImagePath);
                mImageViewProfile.setImageBitmap(bmp);

                // The rounded bitmap is written as PNG over the captured file, or for a picked
                // photo, which stays the user's own, to a copy in the app's cache; the uploaded
                // file then holds what the user now sees. PNG ignores the quality value of 100.
                // When it cannot be opened, nothing is written.
                if (requestCode == REQUEST_IMAGE_SELECT) {
                    mCurrentImagePath = new File(getActivity().getCacheDir(), "profile_image.png").getAbsolutePath();
                }
                File file = new File(mCurrentImagePath);
                OutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (os != null) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                uploadProfileImage();
                return;
            }
        }
        return;
    }

    private void uploadProfileImage() {
        // A fresh Profile carrying only the image is sent, without memberships, so the upload does
        // not resend or clear the other fields held in mProfile.
        Profile profile = new Profile();
        profile.setImage(mCurrentImagePath);
        // The local file, given a file: scheme, is drawn and forwarded to the activity at once, so
        // the new picture appears before the server answers.
        mProfile.setImageUrl("file:" + mCurrentImagePath);
        showProfileInformation();

        // If the hosting activity is not a ProfileService.ResponseCallback, the cast fails and the
        // forwarding is skipped.
        try {
            ((ProfileService.ResponseCallback) getActivity()).onProfileReceived(mProfile);
        } catch (ClassCastException ignore) {
        }

        // The image-only update passes null where the membership updates pass a ClubMembership
        // array.
        ProfileService.getInstance().updateProfile(profile, null, this);

        // The progress dialog is closed by onProfileUpdated or onError.
        mProgressDialog = DialogUtils.showProgressDialog(getActivity(), R.string.profile_update_title,
                R.string.profile_update_message);
    }

    private void showProfileInformation() {
        if (mProfile != null) {
            // The name is shown as first and last name joined by one space.
            mTextViewName.setText(String.format("%s %s", mProfile.getFirstName(),
                    mProfile.getLastName()));
            mTextViewEmail.setText(mProfile.getEmail());
            mTextViewPhone.setText(mProfile.getPhone());

            if (mProfile != null && mProfile.getImageUrl() != null) {
                ImageUtil.loadProfileImage(getActivity(), mProfile.getImageUrl(), mImageViewProfile);

                // A URL ending in /assets/defaults/thumb_default_user_image.png shows the frame. A
                // file: URL from a new upload hides it, but as INVISIBLE it still takes its space,
                // and having no URL at all shows it.
                mProfileImageFrame.setVisibility(mProfile.getImageUrl().endsWith(DEFAULT_IMAGE_URL) ? View.VISIBLE : View.INVISIBLE);
            } else {
                mProfileImageFrame.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onError(String message) {
        super.onError(message);

        // Closes the upload progress dialog if one is open; the field is cleared either way.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = null;
        // Stops the pull-to-refresh indicator of a failed fetch or membership update.
        mPtrScrollView.onRefreshComplete();
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.action_bar_title_profile);
    }

    /**
     * Stores a profile without drawing it; onCreateView draws it if it is set before the view is
     * built.
     */
    public void setProfile(Profile profile) {
        mProfile = profile;
    }

    @Override
    public void onProfileReceived(Profile profile) {
        // The profile is kept even after the screen has left, so a later onCreateView can draw it.
        mProfile = profile;
        // Nothing is drawn once the screen has left; it asks again when it is shown.
        if (getActivity() == null) {
            return;
        }
        showProfileInformation();
        updateMemberships();
        // Forwards the profile to the hosting activity; only a NullPointerException is caught
        // here.
        try {
            ((ProfileService.ResponseCallback) getActivity()).onProfileReceived(profile);
        } catch (NullPointerException ignore) {
        }
        // Ends the refresh indicator started by onResume, a pull, onProfileUpdated or
        // onClubsChosen.
        mPtrScrollView.onRefreshComplete();
    }

    private void updateMemberships() {
        // The role table and the rows are rebuilt from the same profile, so they stay in step.
        updateClubRolesFromMemberships();
        mMembershipsList.removeAllViews();

        Collection<Membership> membershipList = mProfile.getMemberships();
        for (Membership membership : membershipList) {
            MembershipView membershipView = new MembershipView(getActivity());
            membershipView.setMembership(membership);
            membershipView.setOnMembershipClickListener(this);
            // A row gets a role only when its role name maps to a known UserRole; otherwise
            // setRole is not called.
            String name = membership.getCurrentRole();
            if (name != null) {
                UserRole roleByName = UserRole.getRoleByName(name);
                if (roleByName != null) {
                    membershipView.setRole(roleByName);
                }
            }
            mMembershipsList.addView(membershipView);
        }
    }

    @Override
    public void onProfileCreated(Profile profile) {
    }

    @Override
    public void onProfileUpdated() {
        // Dropped when the screen has left; the update is saved.
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(mImageViewProfile.getContext(), getString(R.string.dialog_profile_update_success),
                Toast.LENGTH_SHORT).show();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = null;
        // The refresh indicator goes on before the new fetch, whose answer turns it off.
        mPtrScrollView.setRefreshing();
        ProfileService.getInstance().getProfile(this);
    }

    @Override
    public void onLogoutSuccessful() {
    }

    @Override
    public boolean isMenuButtonEnabled() {
        // The menu button is enabled only while a connection is available.
        return NetworkUtils.isNetworkAvailable(getActivity());
    }

    @Override
    public void onProfileUpdated(Profile newProfile) {
        // Called by the edit, settings and password dialogs after a save. The returned profile
        // replaces the held one, is drawn and is forwarded to the activity, without a refetch or a
        // rebuild of memberships.
        mProfile = newProfile;
        showProfileInformation();
        try {
            ((ProfileService.ResponseCallback) getActivity()).onProfileReceived(mProfile);
        } catch (ClassCastException ignore) {
        }
    }

    @Override
    public void provideMenu(View view) {
        // Builds a popup of the profile menu anchored to the given view. Each pick goes through
        // onOptionsItemSelected, so the network check applies, and the click is always reported as
        // handled.
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.inflate(R.menu.profile);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onOptionsItemSelected(menuItem);
                return true;
            }
        });
        popupMenu.show();
    }

    private void showLogoutScreen() {
        // The activity is finished after the login screen starts, so Back does not return to the
        // signed-out profile.
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    protected boolean isNotificationButtonEnabled() {
        return true;
    }

    public void scheduleOnActivityResult(MainActivity.ScheduledResultDetails scheduledResultDetails) {
        // Only the latest result is kept; a second call before onResume replaces the first.
        mScheduledResultDetails = scheduledResultDetails;
    }

    @Override
    public void onMembershipClick(final MembershipView membershipView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Captions and editable roles are used as parallel lists: the tapped position indexes
        // userRoles, so both lists must hold the roles in the same order.
        List<String> roleCaptions = membershipView.getMembership().getRoleCaptions(getActivity());
        final List<UserRole> userRoles = membershipView.getMembership().getEditableRoles();
        CharSequence[] roleCaptionsArray = new CharSequence[roleCaptions.size()];
        roleCaptions.toArray(roleCaptionsArray);
        builder.setTitle(R.string.choose_role_title)
                .setItems(roleCaptionsArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Membership membership = membershipView.getMembership();
                        // The old role is removed and the chosen one stored under the same
                        // resource id. The row is then updated, and the whole table is sent.
                        mClubRoles.remove(membership.getResourceId());
                        UserRole userRole = userRoles.get(which);
                        mClubRoles.put(membership.getResourceId(), userRole.getName());
                        membershipView.setRole(userRole);
                        dialog.dismiss();
                        saveProfileMemberships();
                    }
                });
        builder.show();
    }
    
    @Override
    public void onDeleteButtonClick(final MembershipView membershipView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message is the resource text, a space, the organization name, then " ?".
        builder.setTitle(R.string.club_delete_title).setMessage(String.format("%s %s ?",getString(R.string.club_delete_message),
                membershipView.getMembership().getOrganizationName()))
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                     }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On OK the club leaves both the table and the list before the save, so
                        // only the remaining clubs are sent.
                        mClubRoles.remove(membershipView.getMembership().getResourceId());
                        mMembershipsList.removeView(membershipView);
                        dialog.dismiss();
                        saveProfileMemberships();
                    }
                });
        builder.show();
    }

    @Override
    public void onClubsChosen(ArrayList<Integer> clubIds, ArrayList<String> clubRoles) {
        // Lists of unequal length are ignored with no message, since updateProfileMemberships
        // pairs them by index.
        if (clubIds.size() == clubRoles.size()) {
            // The indicator goes off in onError if the update fails, or when the refetch started
            // by onProfileUpdated answers.
            mPtrScrollView.setRefreshing(true);
            updateProfileMemberships(clubIds, clubRoles);
        }
    }

    private void updateProfileMemberships(ArrayList<Integer> clubIds, ArrayList<String> clubRoles) {
        // Ids [5, 9] with roles ["a", "b"] give two records, 5 with "a" and 9 with "b"; empty
        // lists give an empty array.
        ClubMembership[] clubMemberships = new ClubMembership[clubIds.size()];
        for (int i = 0; i < clubIds.size(); i++) {
            clubMemberships[i] = new ClubMembership();
            clubMemberships[i].setResourceId(clubIds.get(i));
            clubMemberships[i].setRole(clubRoles.get(i));
        }
        // The whole held profile is sent along with the memberships. Success arrives in
        // onProfileUpdated, which refetches.
        ProfileService.getInstance().updateProfile(mProfile, clubMemberships, this);
    }

    private void saveProfileMemberships() {
        ArrayList<Integer> clubIds = new ArrayList<Integer>();
        ArrayList<String> clubRoles = new ArrayList<String>();
        // The full current table is sent, not just the changed club, built from the same key and
        // value copies as in showChooseClubFragment.
        clubIds.addAll(mClubRoles.keySet());
        clubRoles.addAll(mClubRoles.values());
        updateProfileMemberships(clubIds, clubRoles);
    }
}

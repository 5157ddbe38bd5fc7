/*
 * Abstract activity behind the profile creation and editing screens: it holds the name, email,
 * phone and birthday fields, a profile image and the chosen clubs, each with a role. Subclasses
 * supply the title, the login intent, the club chooser and the action run on accept. Club ids in
 * mClubIds and role names in mClubRoles are kept in step: the club chooser result and saved state
 * fill both by index, then ClubService is asked for the clubs and onClubsReceived rebuilds the
 * club list. A camera or gallery image is rounded, written as a PNG file and attached to mProfile.
 * Accept, and the accept icon's look, depend on validating every field through InputValidateUtil.
 */
package no.almetia.friivii.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import no.almetia.friivii.enums.UserRole;
import no.almetia.friivii.models.Club;
import no.almetia.friivii.models.ClubMembership;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.services.ClubService;
import no.almetia.friivii.services.ProfileService;
import no.almetia.friivii.utils.ImageUtil;
import no.almetia.friivii.utils.InputValidateUtil;
import no.almetia.friivii.utils.NetworkUtils;
import no.almetia.friivii.utils.Utils;
import no.almetia.friivii.views.ClubView;
import no.almetia.friivii.views.DatePickerEdit;

/**
 * Base class for the profile screens (profile creation and profile editing).
 */
public abstract class ProfileActivityBase extends Activity implements View.OnClickListener,
        ProfileService.ResponseCallback, View.OnFocusChangeListener, ClubService.ResponseCallback,
        ClubView.OnClubClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Keys under which onSaveInstanceState stores the form state and onRestoreInstanceState reads
     * it back; the ids and roles are stored as two parallel lists.
     */
    protected static final String BUNDLE_IMAGE_PATH  = "BUNDLE_IMAGE_PATH";
    protected static final String BUNDLE_FIRST_NAME  = "BUNDLE_FIRST_NAME";
    protected static final String BUNDLE_LAST_NAME   = "BUNDLE_LAST_NAME";
    protected static final String BUNDLE_EMAIL       = "BUNDLE_EMAIL";
    protected static final String BUNDLE_PHONE       = "BUNDLE_PHONE";
    protected static final String BUNDLE_BIRTHDAY    = "BUNDLE_BIRTHDAY";
    protected static final String BUNDLE_CLUB_IDS = "BUNDLE_CLUB_IDS";
    protected static final String BUNDLE_CLUB_ROLES = "BUNDLE_CLUB_ROLES";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so they must
     * stay distinct.
     */
    protected static final int REQUEST_IMAGE_SELECT = 1;
    protected static final int REQUEST_IMAGE_CAPTURE = 2;
    protected static final int REQUEST_CHOOSE_CLUB = 3;

    /**
     * Anchor for the image popup menu; uploadProfileImage hides it once an image path is set.
     */
    protected View mProfileImageFrame;

    protected ImageView mImageViewProfile;

    protected LinearLayout mClubsList;

    /**
     * List of selected club IDs.
     */
    protected ArrayList<Integer> mClubIds;

    /**
     * Hash table with clubID->role name.
     */
    protected Hashtable<Integer, String> mClubRoles = new Hashtable<Integer, String>();

    /**
     * Found in the action bar's custom view; onFocusChange and onDateSet switch its drawable
     * between enabled and disabled after a quiet validateAllInputs(false).
     */
    private ImageView mAcceptButton;

    /**
     * Path to profile image file.
     */
    protected String mCurrentImagePath;

    /**
     * Profile being edited; uploadProfileImage creates an empty one if it is still null when an
     * image arrives.
     */
    protected Profile mProfile;

    /**
     * Set by subclasses; onError dismisses it only when it exists.
     */
    protected ProgressDialog mProgressDialog;

    protected View mRootView;

    /**
     * Order matters: the window feature must be requested before content is added, then
     * setupActionBar needs that action bar, and setupViews looks up the form views by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android rejects window features requested after content is added, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setupActionBar();
        setupViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the image path and the raw text of each field; missing fields are stored as "" by
        // getEditTextValue.
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_IMAGE_PATH, mCurrentImagePath);
        outState.putString(BUNDLE_FIRST_NAME, getEditTextValue(R.id.profile_first_name));
        outState.putString(BUNDLE_LAST_NAME, getEditTextValue(R.id.profile_last_name));
        outState.putString(BUNDLE_EMAIL, getEditTextValue(R.id.profile_email));
        outState.putString(BUNDLE_PHONE, getEditTextValue(R.id.profile_phone));
        outState.putString(BUNDLE_BIRTHDAY, getEditTextValue(R.id.profile_birthday));
        // Ids and roles are saved only together; e.g. ids [4, 9] with roles {4: "coach"} save
        // roles ["coach", null], keeping the index pairing.
        if (mClubIds != null && mClubRoles != null) {
            outState.putIntegerArrayList(BUNDLE_CLUB_IDS, mClubIds);
            // Roles in the order of the ids, which restore pairs them with.
            ArrayList<String> clubRoles = new ArrayList<String>();
            for (Integer clubId : mClubIds) {
                clubRoles.add(mClubRoles.get(clubId));
            }
            outState.putStringArrayList(BUNDLE_CLUB_ROLES, clubRoles);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the views found in setupViews are already there to refill.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // An empty path means no image was chosen, so the image view is left as it is.
            mCurrentImagePath = savedInstanceState.getString(BUNDLE_IMAGE_PATH, "");
            if (mCurrentImagePath != null && ! mCurrentImagePath.isEmpty()) {
                Bitmap bmp = ImageUtil.prepareBitmapForRoundedImage(mCurrentImagePath);
                mImageViewProfile.setImageBitmap(bmp);
            }
            setEditTextValue(savedInstanceState.getString(BUNDLE_FIRST_NAME, ""),
                    R.id.profile_first_name);
            setEditTextValue(savedInstanceState.getString(BUNDLE_LAST_NAME, ""),
                    R.id.profile_last_name);
            setEditTextValue(savedInstanceState.getString(BUNDLE_EMAIL, ""), R.id.profile_email);
            setEditTextValue(savedInstanceState.getString(BUNDLE_PHONE, ""), R.id.profile_phone);
            setEditTextValue(savedInstanceState.getString(BUNDLE_BIRTHDAY, ""),
                    R.id.profile_birthday);

            // Roles are paired with ids by index only when both lists have the same length;
            // otherwise none are restored, but the clubs are still read back for display.
            mClubIds = savedInstanceState.getIntegerArrayList(BUNDLE_CLUB_IDS);
            ArrayList<String> rolesList = savedInstanceState.getStringArrayList(BUNDLE_CLUB_ROLES);
            if (mClubIds != null && rolesList != null) {
                if (mClubIds.size() == rolesList.size()) {
                    for (int i = 0; i < mClubIds.size(); i++) {
                        mClubRoles.put(mClubIds.get(i), rolesList.get(i));
                    }
                }
                // This activity is the callback, so the clubs come back through onClubsReceived,
                // which redraws the club list.
                ClubService.getInstance().readFromDatabaseByIds(mClubIds, this);
            }
        }
    }

    /**
     * Initialize all views.
     */
    protected void setupViews() {
        // Each input lookup tolerates a missing field, so layouts without some of these ids still
        // work.
        setupInputListeners();

        mProfileImageFrame = findViewById(R.id.profile_image_frame);
        mRootView = findViewById(R.id.root_view);
        mImageViewProfile = (ImageView) findViewById(R.id.profile_image);
        mImageViewProfile.setOnClickListener(this);

        mClubsList = (LinearLayout) findViewById(R.id.profile_clubs_list);

        // The add-club button is optional in a layout, hence the null check.
        Button addClubButton = (Button) findViewById(R.id.profile_add_club);
        if (addClubButton != null) {
            addClubButton.setOnClickListener(this);
        }
    }

    /**
     * Initialize views for validation.
     */
    protected void setupInputListeners() {
        setupInputListener(R.id.profile_first_name);
        setupInputListener(R.id.profile_last_name);
        setupInputListener(R.id.profile_email);
        setupInputListener(R.id.profile_phone);
        setupInputListener(R.id.profile_birthday);

        // The birthday field reports picked dates to onDateSet, which refreshes the accept icon.
        DatePickerEdit birthDatePickerEdit = (DatePickerEdit) findViewById(R.id.profile_birthday);
        if (birthDatePickerEdit != null) {
            birthDatePickerEdit.setDateChangeListener(this);
        }
    }

    /**
     * Initialize input field by its id.
     *
     * @param resId input field id
     */
    protected void setupInputListener(int resId) {
        // The focus listener lets onFocusChange validate a field when the user leaves it.
        EditText editText = getEditTextById(resId);
        if (editText != null) {
            editText.setOnFocusChangeListener(this);
        }
    }

    /**
     * Initialize action bar.
     */
    @SuppressWarnings("deprecation")
    public void setupActionBar() {
        // Available because FEATURE_ACTION_BAR was requested in onCreate; the default title is
        // blanked so only the custom layout's title shows.
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_background));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_profile);
        actionBar.setTitle("");

        // Back, icon and accept clicks from the custom view all go to onClick; each view is
        // optional in that layout.
        View customView = actionBar.getCustomView();
        View backButton = customView.findViewById(R.id.action_bar_back);
        View icon = customView.findViewById(R.id.action_bar_icon);
        mAcceptButton = (ImageView) customView.findViewById(R.id.action_bar_accept);
        TextView title = (TextView) customView.findViewById(R.id.action_bar_title);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        if (icon != null) {
            icon.setOnClickListener(this);
        }
        if (mAcceptButton != null) {
            mAcceptButton.setOnClickListener(this);
        }

        if (title != null) {
            // The title text comes from the subclass through getTitleResId.
            title.setText(getTitleResId());
        }
    }

    /**
     * Performs the profile action of the implementing screen.
     */
    protected abstract void executeProfileAction();

    /**
     * Gets resource id of the title.
     *
     * @return resource id of a string
     */
    protected abstract int getTitleResId();

    /**
     * Shows screen with clubs list.
     */
    protected abstract void showChooseClubScreen();
    /**
     * Gets information from UI and structure it as Club Membership entity.
     *
     * @return List<ClubMembership> list of user's club memberships
     */
    protected List<ClubMembership> getClubMemberships() {
        // One membership per selected club id, in selection order, with its role from mClubRoles,
        // or null if none is recorded; no selected clubs gives an empty list.
        List<ClubMembership> result = new ArrayList<ClubMembership>();

        if (mClubIds != null) {
            for (Integer clubId:mClubIds)  {
                ClubMembership membership = new ClubMembership();
                membership.setResourceId(clubId);
                membership.setRole(mClubRoles.get(clubId));
                result.add(membership);
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen clears the authentication token before going to login, and finish
        // drops this screen from the back stack.
        Intent intent = getLoginActivityIntent();
        FriiViiApplication.getInstance().setAuthenticationToken(null);
        startActivity(intent);
        finish();
    }

    /**
     * Returns login activity intent for the current screen.
     *
     * @return Intent
     */
    protected abstract Intent getLoginActivityIntent();

    @Override
    public void onClick(View v) {
        // Title, icon and back all behave as back; accept proceeds to executeProfileAction only
        // when every field validates.
        switch (v.getId()) {
            case R.id.action_bar_title:
            case R.id.action_bar_icon:
            case R.id.action_bar_back:
                // For button Back or Home
                onBackPressed();
                break;
            case R.id.action_bar_accept:
                // For button Accept in action bar
                if (validateAllInputs(true)) {
                    executeProfileAction();
                }
                break;
            case R.id.profile_add_club:
                showChooseClubScreen();
                break;
            case R.id.profile_image:
                showMenu();
                break;
        }
    }

    public void showMenu() {
        // Item clicks are forwarded to onOptionsItemSelected so both menus are handled in one
        // place.
        PopupMenu popupMenu = new PopupMenu(this, mProfileImageFrame);
        popupMenu.inflate(R.menu.image_profile);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onOptionsItemSelected(menuItem);
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the menu items
        boolean action_was_taken = true;

        // Offline, both photo actions are refused with a toast and the item is still reported as
        // handled, since action_was_taken starts as true.
        if (NetworkUtils.isNetworkAvailable(this)) {
            switch (item.getItemId()) {
                case R.id.menu_change_photo_camera:
                    dispatchTakePictureIntent();
                    action_was_taken = true;
                    break;

                case R.id.menu_change_photo_gallery:
                    pickImageFromDevice();
                    action_was_taken = true;
                    break;

                default:
                    action_was_taken = super.onOptionsItemSelected(item);
                    break;
            }
        } else {
            Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        }
        return action_was_taken;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_SELECT) {
                // retrieve the path to selected image
                mCurrentImagePath = FriiViiApplication.getInstance().getSettings().getSelectedImagePath();

                // For a capture the path stays as read from settings; for a gallery pick it is
                // replaced by the file path resolved from the returned Uri.
                if (requestCode == REQUEST_IMAGE_SELECT) {
                    Uri selectedImageUri = data.getData();
                    mCurrentImagePath = Utils.getPath(this, selectedImageUri);
                }

                // The rounded bitmap is made from the source photo before the path may be
                // redirected below.
                Bitmap bmp = ImageUtil.prepareBitmapForRoundedImage(mCurrentImagePath);
                mImageViewProfile.setImageBitmap(bmp);

                // A picked photo stays as it is: the rounded copy goes to a file of the app's own.
                if (requestCode == REQUEST_IMAGE_SELECT) {
                    mCurrentImagePath = new File(getCacheDir(), "profile_image.png").getAbsolutePath();
                }

                // PNG is a lossless format, the compression factor (100)
                // is ignored
                File file = new File(mCurrentImagePath);
                // For a capture the PNG overwrites the .jpg temp file made by createImageFile; for
                // a pick it replaces any earlier profile_image.png in the cache dir. If the file
                // can't be opened nothing is written, but the path is still used below.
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

                // Points mProfile at the written file and reloads the image view from it.
                uploadProfileImage();
            } else if (requestCode == REQUEST_CHOOSE_CLUB) {
                // Ids and roles from ChooseClubActivity are paired by index under the same
                // equal-length rule as restore, then the clubs are read for display.
                mClubIds = data.getIntegerArrayListExtra(ChooseClubActivity.EXTRA_CLUB_IDS);

                ArrayList<String> rolesList = data.getStringArrayListExtra(ChooseClubActivity.EXTRA_CLUB_ROLES);
                if (mClubIds.size() == rolesList.size()) {
                    for (int i = 0; i < mClubIds.size(); i++) {
                        mClubRoles.put(mClubIds.get(i), rolesList.get(i));
                    }
                }

                ClubService.getInstance().readFromDatabaseByIds(mClubIds, this);
            }
        }
    }

    private void uploadProfileImage() {
        // E.g. path "/cache/profile_image.png" gives image url "file:/cache/profile_image.png"; an
        // empty path leaves the profile and frame unchanged.
        if (mProfile == null) {
            mProfile = new Profile();
        }
        if (mCurrentImagePath != null && ! mCurrentImagePath.isEmpty()) {
            mProfile.setImage(mCurrentImagePath);
            mProfile.setImageUrl("file:"+mCurrentImagePath);
            ImageUtil.loadProfileImage(this, mProfile.getImageUrl(), mImageViewProfile);
            mProfileImageFrame.setVisibility(View.INVISIBLE);
        }
    }

    private void pickImageFromDevice() {
        // Before KitKat a GET_CONTENT chooser is used, from KitKat an ACTION_PICK on the media
        // store; both results arrive as a Uri resolved in onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_IMAGE_SELECT);

        } else {

            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_IMAGE_SELECT);
        }
    }

    private void dispatchTakePictureIntent() {
        // Without a camera app to handle the intent, startActivityForResult would throw
        // ActivityNotFoundException, so the capture is skipped.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure there is an activity (app) to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes the full image to this file, so the result intent's data is
                // not read for captures.
                Uri mSelectedImageUri = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mSelectedImageUri);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );

        // Remember the path so it can be read back when the capture result arrives
        mCurrentImagePath = image.getAbsolutePath();
        // onActivityResult reads this settings copy rather than the field for capture results.
        FriiViiApplication.getInstance().getSettings().setSelectedImagePath(mCurrentImagePath);

        return image;
    }

    /**
     * A missing view reads as "", so saving state works for any layout.
     */
    protected String getEditTextValue(int editId) {
        EditText editText = (EditText) findViewById(editId);
        return editText != null ? editText.getText().toString() : "";
    }
    /**
     * A missing view is skipped without error.
     */
    protected void setEditTextValue(String text, int editId) {
        EditText editText = (EditText) findViewById(editId);
        if (editText != null) {
            editText.setText(text);
        }
    }

    /**
     * Validates all required inputs.
     *
     * @param   showErrors  flag to set if error messages should be shown
     * @return  boolean     Validation result: shows if is valid to continue.
     */
    protected boolean validateAllInputs(boolean showErrors) {
        boolean result = true;
        // &= evaluates every call even after one fails, so with showErrors set all invalid fields
        // show their errors at once.
        result &= validateInput(R.id.profile_first_name, showErrors);
        result &= validateInput(R.id.profile_last_name, showErrors);
        result &= validateInput(R.id.profile_email, showErrors);
        result &= validateInput(R.id.profile_phone, showErrors);
        result &= validateInput(R.id.profile_birthday, showErrors);
        return result;
    }

    /**
     * Validate one specific input.
     *
     * @param   editId      Resource ID of the view.
     * @param   showErrors  flag to set if error messages should be shown
     * @return  boolean     Validation result: shows if is valid to continue.
     */
    protected boolean validateInput(int editId, boolean showErrors) {
        // Ids outside the five form fields give false.
        boolean result = false;

        switch (editId) {
            case R.id.profile_first_name:
            case R.id.profile_last_name:
                result = InputValidateUtil.validateNameInput(getEditTextById(editId), showErrors);
                break;

            case R.id.profile_email:
                result = InputValidateUtil.validateEmailInput(getEditTextById(editId), showErrors);
                break;

            case R.id.profile_phone:
                result = InputValidateUtil.validatePhoneInput(getEditTextById(editId), showErrors);
                break;

            case R.id.profile_birthday:
                result = InputValidateUtil.validateDateInput(getEditTextById(editId), showErrors);
                break;

            default:
                break;
        }
        return result;
    }

    protected EditText getEditTextById(int editId) {
        return (EditText) findViewById(editId);
    }

    // ProfileService callbacks
    @Override
    public void onProfileReceived(Profile profile) {
    }

    /**
     * Empty defaults; subclasses override the callbacks they use.
     */
    @Override
    public void onProfileUpdated() {
    }

    @Override
    public void onProfileCreated(Profile profile) {
    }

    @Override
    public void onError(String message) {
        // Dismisses the progress dialog if a subclass showed one, then shows the message as a
        // toast.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Exact class comparison, so views of any EditText subclass skip this; the birthday
            // field refreshes the icon through onDateSet instead.
            if (v.getClass() == EditText.class) {
                // The icon reflects the whole form, checked quietly, while only the field that
                // lost focus shows its error.
                if (validateAllInputs(false)) {
                    mAcceptButton.setImageResource(R.drawable.ic_ab_checkmark);
                } else {
                    mAcceptButton.setImageResource(R.drawable.ic_ab_checkmark_disabled);
                }

                validateInput(v.getId(), true);
            }
        }
    }

    @Override
    public void onClubsReceived(boolean isFromDb, List<Club> clubs) {
        // The list is rebuilt from scratch. When the clubs don't come from the database, roles are
        // reset and each club is recorded as SUPPORTER after its view is drawn, so those views
        // show no role; e.g. clubs 3 and 7 give {3: supporter, 7: supporter}.
        mClubsList.removeAllViews();
        if (!isFromDb || mClubRoles == null) {
            mClubRoles = new Hashtable<Integer, String>();
        }
        for (int i = 0; i < clubs.size(); i++) {
            ClubView clubView = new ClubView(this);

            Club club = clubs.get(i);
            clubView.setClub(club);
            clubView.setOnClubClickListener(this);

            String name = mClubRoles.get(club.getId());
            if (name != null) {
                // A role name that UserRole doesn't recognise leaves the view without a role.
                UserRole roleByName = UserRole.getRoleByName(name);
                if (roleByName != null) {
                    clubView.setClubRole(roleByName);
                }
            }

            mClubsList.addView(clubView);

            if (! isFromDb) {
                mClubRoles.put(club.getId(), UserRole.SUPPORTER.getName());
            }
        }
    }

    @Override
    public void onClubClick(final ClubView clubView) {
        // Captions and roles are read from the same club and indexed alike, so the tapped caption
        // index picks the role at that index.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final List<String> roleCaptions = clubView.getClub().getRoleCaptions(getApplication());
        final List<UserRole> userRoles = clubView.getClub().getClubRoles();

        CharSequence[] roleCaptionsArray = new CharSequence[roleCaptions.size()];
        roleCaptions.toArray(roleCaptionsArray);
        builder.setTitle(R.string.choose_role_title)
                .setItems(roleCaptionsArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Club club = clubView.getClub();
                        // The chosen role replaces the club's entry and is shown on its view at
                        // once.
                        mClubRoles.remove(club.getId());
                        UserRole userRole = userRoles.get(which);
                        mClubRoles.put(club.getId(), userRole.getName());
                        clubView.setClubRole(userRole);

                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    @Override
    public void onDeleteButtonClick(final ClubView clubView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Message reads as the delete text, the club name and " ?".
        builder.setTitle(R.string.club_delete_title)
                .setMessage(String.format("%s %s ?", getString(R.string.club_delete_message), clubView.getClub().getName()))
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing by the Integer object makes ArrayList.remove drop the matching
                        // id value rather than the element at that index.
                        Integer id = clubView.getClub().getId();
                        mClubRoles.remove(id);
                        mClubsList.removeView(clubView);
                        mClubIds.remove(id);

                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (validateAllInputs(false)) {
            mAcceptButton.setImageResource(R.drawable.ic_ab_checkmark);
        } else {
            mAcceptButton.setImageResource(R.drawable.ic_ab_checkmark_disabled);
        }
    }
}

/*
 * Shows an event's image and title from the fragment arguments and lets the user replace the image
 * with a camera photo or a gallery pick through a popup menu, which works only while a network is
 * available. For the camera, createImageFile makes the target file and records its path in this
 * object and in the app settings before the capture starts. onActivityResult reads that path back,
 * or resolves the picked URI to a path, and decodes the image at reduced size into the view. The
 * image service callbacks close the progress dialog and go back to a new event list.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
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
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.services.EventImageService;
import no.almetia.friivii.utils.NetworkUtils;
import no.almetia.friivii.utils.Utils;

public class EventCrudFragment extends FriiViiBaseFragment implements MainActivity.MenuProvider, EventImageService.ResponseCallback {

    /**
     * Argument keys read in onCreateView; a missing title becomes empty and a missing URL becomes
     * null, which skips the Picasso load.
     */
    private static final String KEY_IMAGE_URL = "KEY_IMAGE_URL";
    private static final String KEY_TITLE = "KEY_TITLE";
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private static final int REQUEST_IMAGE_SELECT = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;
    private ImageView mImageView;
    private Uri mSelectedImageUri;
    protected String mCurrentImagePath;
    private ProgressDialog mProgressDialog;
    private String mImageUrl;
    private String mTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        View view = inflater.inflate(R.layout.fragment_event_crud, container, false);
        mTitle = arguments.getString(KEY_TITLE, "");
        mImageUrl = arguments.getString(KEY_IMAGE_URL, null);
        mImageView = (ImageView) view.findViewById(R.id.image_view);
        if (mImageUrl != null) {
            Picasso.with(getActivity()).load(mImageUrl).into(mImageView);
        }

        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());
        return view;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isSideMenuToggleEnabled() {
        return false;
    }

    @Override
    public boolean isEditActionEnabled() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_SELECT) {
                // For a capture the path comes from settings, where createImageFile stored it; for
                // a pick it is replaced by the path resolved from the returned URI.
                mCurrentImagePath = FriiViiApplication.getInstance().getSettings().getSelectedImagePath();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A sample size of 4 decodes a quarter of the width and height, so a 4000 by 3000
                // photo becomes 1000 by 750.
                opts.inSampleSize = 4;
                if (requestCode == REQUEST_IMAGE_SELECT) {
                    mSelectedImageUri = data.getData();
                    mCurrentImagePath = Utils.getPath(getActivity(), mSelectedImageUri);
                }
                mImageView.setImageBitmap(BitmapFactory.decodeFile(mCurrentImagePath, opts));
            } else {
                // An OK result for any other request code only clears the selected URI.
                mSelectedImageUri = null;
            }
        }
    }

    private void pickImageFromDevice() {
        // Before KitKat a chooser over ACTION_GET_CONTENT is used, from KitKat on ACTION_PICK on
        // external images; both report back with REQUEST_IMAGE_SELECT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_IMAGE_SELECT);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_IMAGE_SELECT);
        }
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing is launched if no activity handles image capture or if creating the file fails,
        // in which case only the stack trace is printed.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                mSelectedImageUri = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mSelectedImageUri);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a generated part between the "JPEG_" timestamp prefix and ".jpg",
        // so two files made in the same second get distinct names.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        mCurrentImagePath = image.getAbsolutePath();
        // Stored in settings as well as the field so that onActivityResult can read the path for a
        // capture.
        FriiViiApplication.getInstance().getSettings().setSelectedImagePath(mCurrentImagePath);

        return image;
    }

    @Override
    public void provideMenu(View menuButton) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), menuButton);
        popupMenu.inflate(R.menu.event_crud);
        // Each popup item goes through onOptionsItemSelected, and the click is always reported as
        // handled.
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
        boolean handled = true;
        // Without a network every item is refused with a toast, and the selection is still
        // reported as handled.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            switch (item.getItemId()) {
                case R.id.menu_change_photo_camera:
                    dispatchTakePictureIntent();
                    break;

                case R.id.menu_change_photo_gallery:
                    pickImageFromDevice();
                    break;

                default:
                    handled = super.onOptionsItemSelected(item);
            }
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        }
        return handled;
    }

    @Override
    public boolean isMenuButtonEnabled() {
        return NetworkUtils.isNetworkAvailable(getActivity());
    }

    @Override
    public void onImageUpdated() {
        // A success and an error end the same way: the dialog is dismissed if it exists, and a new
        // EventListFragment replaces this screen.
        hideProgressDialog();
        showFragment(new EventListFragment(), false);
    }

    @Override
    public void onError(String message) {
        super.onError(message);
        hideProgressDialog();
        showFragment(new EventListFragment(), false);
    }

    private void showProgressDialog() {
        hideSoftwareKeyboard();
        // The dialog is created and shown only while mProgressDialog is null; hideProgressDialog
        // dismisses it but keeps the reference.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle(getString(R.string.event_crud_dialog_title));
            mProgressDialog.setMessage(getString(R.string.event_crud_dialog_message));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }
    }

    private void hideSoftwareKeyboard() {}

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}

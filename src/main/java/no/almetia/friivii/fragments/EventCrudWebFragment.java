/*
 * Hosts a server web page for creating, editing or deleting an event inside a WebView, and
 * attaches an optional picture to the event through EventImageService. The page URL from the
 * arguments gets the auth token appended and is reloaded on each resume, except the resume right
 * after the image picker or camera returns. Each request the WebView makes is handed to the UI
 * thread and classified by URL. An edit uploads the picture at once, using the id from the URL. A
 * create waits for the API response page and reads the new id from its HTML through the JavaScript
 * bridge. A progress dialog with a repeatable timeout covers the wait, and success, upload errors
 * and a closed timeout dialog all replace the page with the event list.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.config.Config;
import no.almetia.friivii.services.EventImageService;
import no.almetia.friivii.utils.NetworkUtils;
import no.almetia.friivii.utils.Utils;

/**
 * Serves as the main activity's menu provider for the photo menu and as the upload callback;
 * onImageUpdated and onError both close the progress dialog and show the event list.
 */
public class EventCrudWebFragment extends FriiViiBaseFragment implements MainActivity.MenuProvider, EventImageService.ResponseCallback {

    private static final String KEY_WEB_VIEW_URL = "KEY_WEB_VIEW_URL";
    private static final String KEY_IMAGE_URL = "KEY_IMAGE_URL";
    private static final String KEY_TITLE = "KEY_TITLE";
    /**
     * The two request codes share one branch in onActivityResult; only the gallery code reads the
     * picked URI from the result intent.
     */
    private static final int REQUEST_IMAGE_SELECT = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;

    private String mTitle;
    private String mWebViewUrl;
    private String mImageUrl;
    /**
     * Non-null means a picture must be uploaded once the form is submitted; after setPic it points
     * to the scaled PNG copy in the cache directory rather than the picked file.
     */
    private Uri mSelectedImageUri = null;
    /**
     * Reassigned only in handleInterceptedUrl, and only while no action is being processed, so it
     * keeps the action that opened the progress dialog.
     */
    private CrudAction mCurrentCrudAction = CrudAction.UNDEFINED;
    /**
     * Set before the picker or camera starts so the following onResume does not reload the page
     * and lose the form being filled in; that onResume clears it again.
     */
    private boolean mImageSelectMode = false;
    /**
     * Path that setPic decodes and saves back to the settings; createImageFile gives it a "file:"
     * prefix.
     */
    protected String mCurrentImagePath;

    private ProgressDialog mProgressDialog;
    private WebView mWebView;
    private ImageView mImageView;
    private View mMainContainer;
    /**
     * True from showProgressDialog until hideProgressDialog; while true, intercepted URLs are
     * ignored, so the result page's own requests cannot start a second action.
     */
    private boolean mProcessingCrudAction = false;
    /**
     * Volatile because WebViewClient callbacks write it and processHTML, which the JavaScript
     * bridge calls on a background thread, reads it.
     */
    private volatile String mLoadedPageUrl;

    /**
     * In milliseconds, so the timeout dialog appears 15 seconds after the timer is armed.
     */
    private static final int CRUD_TIMEOUT = 15000;
    private Handler mTimeoutHandler;
    private Runnable mTimeoutRunnable;

    /**
     * Appended as it stands, so ".../web/events/new" becomes
     * ".../web/events/new?auth_token=<token>"; a URL argument that already has a query would end
     * up with a second "?".
     */
    private static final String AUTH_TOKEN_SUFFIX = "?auth_token=";

    /**
     * The image URL is optional; when it is null the key is left out, and onCreateView then reads
     * null and loads no picture.
     */
    public static EventCrudWebFragment newInstance(String url, String title, String imageUrl) {
        EventCrudWebFragment fragment = new EventCrudWebFragment();
        Bundle args = new Bundle();
        args.putString(KEY_WEB_VIEW_URL, url);
        args.putString(KEY_TITLE, title);
        if (imageUrl != null) {
            args.putString(KEY_IMAGE_URL, imageUrl);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public EventCrudWebFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The token is read again each time the view is created, so a recreated view uses the
        // current token.
        mWebViewUrl = String.format("%s%s%s", arguments.getString(KEY_WEB_VIEW_URL, ""), AUTH_TOKEN_SUFFIX, FriiViiApplication.getInstance().getAuthenticationToken());
        View view = inflater.inflate(R.layout.fragment_event_crud_web, container, false);

        mWebView = (WebView) view.findViewById(R.id.web_view);

        setupWebView();

        mTitle = arguments.getString(KEY_TITLE, "");
        mImageUrl = arguments.getString(KEY_IMAGE_URL, null);
        mImageView = (ImageView) view.findViewById(R.id.image_view);
        // Only a non-empty URL is handed to Picasso; otherwise the image view stays empty until a
        // picture is picked.
        if (mImageUrl != null && !mImageUrl.isEmpty()) {
            Picasso.with(getActivity())
                    .load(mImageUrl)
                    .into(mImageView);
        }

        mMainContainer = view.findViewById(R.id.event_crud_main_container);

        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());

        return view;
    }

    private void setupWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSaveFormData(true);

        // Page scripts reach this object as window.HTMLOUT; onPageFinished uses that name to pass
        // the page HTML back to processHTML.
        mWebView.addJavascriptInterface(new CustomJavaScriptInterface(), "HTMLOUT");

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                Activity activity = getActivity();
                if (activity != null) {
                    // WebView reports progress from 0 to 100, while Activity.setProgress expects 0
                    // to 10000, so 50 becomes 5000.
                    activity.setProgress(progress * 100);
                    if (progress == 100) {
                        activity.setProgressBarIndeterminateVisibility(false);
                    } else {
                        activity.setProgressBarIndeterminateVisibility(true);
                    }
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    handleInterceptedUrl(url);
                                }
                            }
                    );
                }

                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded so processHTML can tell whether the HTML it receives came from the API.
                mLoadedPageUrl = url;
                // While a create or edit is under way, the container is hidden so the server's
                // response page does not show behind the dialog.
                if ((mCurrentCrudAction == CrudAction.CREATE || mCurrentCrudAction == CrudAction.EDIT) &&
                        mMainContainer != null) {
                    mMainContainer.setVisibility(View.INVISIBLE);
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoadedPageUrl = url;

                // For a create or edit without a picture, a finished page means nothing is left to
                // wait for; with a picture, the page HTML is pulled through the bridge so
                // processHTML can read the new event id.
                if (mCurrentCrudAction == CrudAction.CREATE || mCurrentCrudAction == CrudAction.EDIT) {
                    if (mSelectedImageUri == null) {
                        hideProgressDialog();
                    }
                    else {
                        mWebView.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);");
                    }
                }
            }
        });
    }

    /**
     * Its methods are called from page JavaScript on a WebView thread, not on the UI thread.
     */
    class CustomJavaScriptInterface {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void processHTML(String html) {
            // HTML from any page outside the API URL is skipped, because the id parser expects the
            // API's JSON response.
            if (!isApiPage(mLoadedPageUrl)) {
                return;
            }
            // An edit has uploaded its image already, with the id from the submitted URL.
            if (mCurrentCrudAction == CrudAction.CREATE && mSelectedImageUri != null) {
                Integer eventId = getEventIdFromResponse(html);
                if (eventId != null) {
                    // The running timeout is replaced with a fresh one, so the upload gets its own
                    // full 15 seconds.
                    cancelTimeoutRunnable();
                    EventImageService.getInstance().updateImage(eventId, Utils.getPath(getActivity(), mSelectedImageUri), EventCrudWebFragment.this);
                    startTimeoutRunnable();
                }
            }
        }
    }

    /**
     * Null on either side gives false instead of an exception.
     */
    private boolean isApiPage(String url) {
        String apiUrl = Config.SERVER_CONFIG.getApiUrl();
        return url != null && apiUrl != null && url.startsWith(apiUrl);
    }

    private void hideSoftwareKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
    }

    /**
     * Sets the processing flag first so URLs intercepted from now on are ignored; the dialog is
     * built, shown and given a timeout only while the field is still null.
     */
    private void showProgressDialog() {
        hideSoftwareKeyboard();

        mProcessingCrudAction = true;
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle(getString(R.string.event_crud_dialog_title));
            mProgressDialog.setMessage(getString(R.string.event_crud_dialog_message));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();

            startTimeoutRunnable();
        }
    }

    /**
     * Clearing the flag lets handleInterceptedUrl classify URLs again, and the pending timeout is
     * removed so its dialog cannot appear afterwards.
     */
    private void hideProgressDialog() {
        mProcessingCrudAction = false;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        cancelTimeoutRunnable();
    }

    private void startTimeoutRunnable() {
        // A new Handler, bound to the calling thread's Looper, and a new runnable replace the old
        // ones, so cancelTimeoutRunnable can remove only the most recent timer.
        mTimeoutHandler = new Handler();
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    showTimeoutDialog();
                                }
                            }
                    );
                }
            }
        };
        // Fires once; the timeout dialog's wait button arms it again.
        mTimeoutHandler.postDelayed(mTimeoutRunnable, CRUD_TIMEOUT);
    }

    private  void cancelTimeoutRunnable() {
        if (mTimeoutHandler != null && mTimeoutRunnable != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }
    }

    /**
     * "Wait" arms another 15-second timer and leaves the progress dialog up; "close" stops
     * waiting, drops the progress dialog and goes back to the event list.
     */
    private void showTimeoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.event_crud_dialog_timeout_title)
                .setMessage(R.string.event_crud_dialog_timeout_message)
                .setPositiveButton(R.string.button_wait, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startTimeoutRunnable();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        hideProgressDialog();
                        showFragment(new EventListFragment(), false);
                    }
                });
        builder.show();
    }

    /**
     * A create or edit with no picture shows the dialog and hides it at once, going straight to
     * the list. An edit with a picture uploads at once using the id from the URL; if that id
     * cannot be parsed, only the timeout ends the wait. A create with a picture keeps the dialog
     * up until processHTML starts the upload and the callback arrives. A delete shows no dialog.
     */
    private void handleInterceptedUrl(String url) {
        if (!mProcessingCrudAction) {
            mCurrentCrudAction = getCrudActionFromUrl(url);
            switch (mCurrentCrudAction) {

                case CREATE:
                    showProgressDialog();
                    hideWebView();
                    if (mSelectedImageUri == null) {
                        hideProgressDialog();
                        showFragment(new EventListFragment(), false);
                    }
                    break;
                case EDIT:
                    showProgressDialog();
                    hideWebView();
                    if (mSelectedImageUri != null) {
                        Integer eventId = getEventIdFromUrl(url);
                        if (eventId != null) {
                            EventImageService.getInstance().updateImage(eventId, Utils.getPath(getActivity(), mSelectedImageUri), EventCrudWebFragment.this);
                        }
                    }
                    else {
                        hideProgressDialog();
                        showFragment(new EventListFragment(), false);
                    }
                    break;
                case DELETE:
                    hideWebView();
                    showFragment(new EventListFragment(), false);
                    break;
                case UNDEFINED:
                default:
                    break;
            }
        }
    }

    private void hideWebView() {
        if (mWebView != null) {
            // The visibility change is posted to the UI thread, so the view is hidden after the
            // current callback returns.
            getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mWebView.setVisibility(View.GONE);
                    }
                }
            );
        }
    }

    /**
     * Takes everything after "/events/" as the id, so ".../web/events/42" gives 42, while
     * ".../events/42?auth_token=x" fails to parse and gives null.
     */
    private Integer getEventIdFromUrl(String url) {
        int startPos = url.indexOf("/events/");
        startPos += "/events/".length();
        String strId = url.substring(startPos);
        Integer value = null;
        try {
            value = Integer.valueOf(strId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reads the integer between `{"id":` and the next comma. For example, `{"id":17,"title":"x"}`
     * gives 17. Returns null when that text is missing or not an integer.
     */
    private Integer getEventIdFromResponse(String html) {
        int startPos = html.indexOf("{\"id\":");
        startPos += "{\"id\":".length();
        // With no comma after the id, endPos is -1, substring throws, and the catch below turns
        // that into null.
        int endPos = html.indexOf(",", startPos);

        Integer value = null;
        try {
            String strId = html.substring(startPos, endPos);
            value = Integer.valueOf(strId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * With the API URL as prefix: "<api>/web/events/42" gives EDIT,
     * "<api>/web/events/42?auth_token=t" gives DELETE and "<api>/web/events" gives CREATE. Any URL
     * containing "/new", "/edit" or "error" gives UNDEFINED, so loading the form pages starts no
     * action. Outside "/web/", only a URL with both "/events/" and "auth_token" counts, as DELETE.
     */
    private CrudAction getCrudActionFromUrl(String url) {
        String apiUrl = Config.SERVER_CONFIG.getApiUrl();
        if (url.startsWith(apiUrl) &&
                !url.contains("/new") && !url.contains("/edit") && !url.contains("error")) {
            if (url.contains("/web/")) {
                if (url.contains("/events/")) {
                    return url.contains("auth_token") ? CrudAction.DELETE : CrudAction.EDIT;
                }
                else if (url.contains("/events")) {
                    return CrudAction.CREATE;
                }
            }
            else {
                if (url.contains("/events/") && url.contains("auth_token")) {
                    return CrudAction.DELETE;
                }
            }
        }

        return CrudAction.UNDEFINED;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A result the main activity has scheduled is replayed here and then cleared, so each
        // result is handled only once.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            MainActivity.ScheduledResultDetails resultDetails = mainActivity.getScheduledResultDetails();
            if (resultDetails != null) {
                onActivityResult(resultDetails.requestCode, resultDetails.resultCode, resultDetails.data);
                mainActivity.clearScheduledResultDetails();
            }
        }

        // The page is reloaded on every resume except the one right after picking a picture, which
        // keeps the form's contents.
        if (!mWebViewUrl.isEmpty()) {
            if (!mImageSelectMode) {
                mWebView.loadUrl(mWebViewUrl);
            }
            else {
                mImageSelectMode = false;
            }
        }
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

    enum CrudAction {
        CREATE,
        EDIT,
        DELETE,
        UNDEFINED
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a cancelled picker or camera leaves the earlier
        // selection in place.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case REQUEST_IMAGE_CAPTURE:
                case REQUEST_IMAGE_SELECT:

                    if (requestCode == REQUEST_IMAGE_SELECT && data != null) {
                        mSelectedImageUri = data.getData();
                        mCurrentImagePath = Utils.getPath(getActivity(), mSelectedImageUri);
                    }
                    else {
                        // The camera result carries no URI in use here, so the path is read back
                        // from the settings where dispatchTakePictureIntent stored it.
                        mCurrentImagePath = FriiViiApplication.getInstance().getSettings().getSelectedImagePath();
                        mSelectedImageUri = Uri.parse(mCurrentImagePath);
                    }

                    setPic();

                    // The path of the source picture is saved, not that of the cached copy setPic
                    // just wrote.
                    FriiViiApplication.getInstance().getSettings().setSelectedImagePath(mCurrentImagePath);
                    break;

                default:
                    // Any other successful request code drops the selected picture.
                    mSelectedImageUri = null;
                    break;
            }
        }
    }

    private void setPic() {
        // Get the dimensions of the View
        int targetW = mImageView.getWidth();
        int targetH = mImageView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        if (targetH > 0 && targetW > 0) {// Only do this an anything greater than 0
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mCurrentImagePath, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // Determine how much to scale down the image
            int scaleFactor = Math.min(photoW/targetW, photoH/targetH);


            // Decode the image file into a Bitmap sized to fill the view
            bmOptions.inSampleSize = scaleFactor; // This makes it so, we wont get a bitmap that is much bigger than the actual view
        }

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentImagePath, bmOptions);

        // Rotation happens before the save, so the uploaded copy has the same orientation as the
        // preview.
        bitmap = fixOrientationIfNeeded(bitmap);

        // The scaled, rotated PNG goes to a file of the app's own, which the upload later reads;
        // the picked file stays as it was.
        File copy = new File(getActivity().getCacheDir(), "event_image.png");
        saveBitmapToFile(bitmap, copy.getPath());
        // From here on the selected URI points at the copy, so the upload later reads the scaled
        // and rotated PNG.
        mSelectedImageUri = Uri.fromFile(copy);

        mImageView.setImageBitmap(bitmap);

    }

    /**
     * FileOutputStream truncates an existing file, so each picked picture replaces the previous
     * copy. PNG is lossless, so the quality argument has no effect. Failures are only printed.
     */
    private void saveBitmapToFile(Bitmap bitmap, String filename) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only the 90 and 180 degree tags rotate the bitmap; every other tag returns it unchanged.
     */
    private Bitmap fixOrientationIfNeeded(Bitmap bitmap) {

        ExifInterface ei = null;
        try {
            ei = new ExifInterface(mCurrentImagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the EXIF data could not be read, the picture is taken as it is.
        int orientation = ei == null ? ExifInterface.ORIENTATION_NORMAL
                : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch(orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateImage(bitmap, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateImage(bitmap, 180);
                break;
        }
        return bitmap;
    }

    public Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // With the matrix applied and filtering on, a 90-degree turn swaps the sides, so 400x300
        // becomes 300x400.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }


    /**
     * The picker is started from the activity, not the fragment, so its result reaches
     * MainActivity and comes back here through the scheduled result that onResume replays.
     */
    private void pickImageFromDevice() {
        mImageSelectMode = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Before KitKat the generic content chooser is used; later versions pick straight from
            // the external media store.
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_IMAGE_SELECT);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            getActivity().startActivityForResult(intent, REQUEST_IMAGE_SELECT);
        }
    }

    /**
     * Nothing happens when no camera app can handle the intent or when the file cannot be created.
     */
    private void dispatchTakePictureIntent() {

        mImageSelectMode = true;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                mSelectedImageUri = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mSelectedImageUri);
                // The path is stored before the camera starts so that onActivityResult can find
                // the photo afterwards.
                FriiViiApplication.getInstance().getSettings().setSelectedImagePath(mSelectedImageUri.getPath());
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // createTempFile puts a random part between prefix and suffix, so two photos taken within
        // the same second still get different names.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentImagePath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    public void provideMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.inflate(R.menu.event_crud);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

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
                    break;
            }
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        }

        return handled;
    }

    @Override
    public boolean isMenuButtonEnabled() {
        // The menu button is only offered while a network connection is available.
        return NetworkUtils.isNetworkAvailable(getActivity());
    }

    @Override
    public void onImageUpdated() {
        hideProgressDialog();
        showFragment(new EventListFragment(), false);
    }

    @Override
    public void onError(String msg) {
        super.onError(msg);
        hideProgressDialog();
        showFragment(new EventListFragment(), false);
    }
}

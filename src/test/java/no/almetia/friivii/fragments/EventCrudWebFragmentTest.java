/*
 * Reaches the create and edit pages through the list menu's host chooser or an event's details,
 * with MainActivity's controller kept for pausing. submit reads the page the fragment loaded,
 * gathers its form fields and selected category, overrides some of them and posts the result
 * through navigate. Images come from a media store provider that start registers; pick feeds it
 * gallery results, and takePhoto plays a camera that writes to the file the provider was handed.
 * Results are checked on the backend replacement: the event list shown afterwards and the image
 * served for the event.
 */
package no.almetia.friivii.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.EventHost;
import no.almetia.friivii.utils.ApplicationSettings;

/**
 * Creating, editing and deleting events through the web pages in EventCrudWebFragment, with the
 * hosts to choose from and an event image. The WebView renders nothing here, so the tests act as
 * the WebView: they load the pages from the backend replacement, post its forms and tell the
 * fragment's WebViewClient (and its JavaScript bridge) what a WebView would.
 */
public class EventCrudWebFragmentTest extends AppTestCase {
    /**
     * These patterns match the backend replacement's markup exactly as written, attribute order
     * and quotes included; a page laid out otherwise yields no match.
     */
    private static final Pattern ACTION = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">");
    /**
     * Captures name and value of each input whose value attribute comes last; an input without a
     * value is skipped.
     */
    private static final Pattern INPUT = Pattern.compile("<input[^>]* name=\"([^\"]+)\" value=\"([^\"]*)\">");
    /**
     * Only numeric option values marked selected count. Each match overwrites category_id, so the
     * last selected one wins.
     */
    private static final Pattern SELECTED = Pattern.compile("<option value=\"(\\d+)\" selected>");
    /**
     * The captured href is still HTML-escaped.
     */
    private static final Pattern DELETE = Pattern.compile("<a id=\"delete\" href=\"([^\"]+)\">");

    /**
     * The one content URI the fake media store hands out, for gallery picks and scanned camera
     * photos alike.
     */
    private static final Uri MEDIA_URI = Uri.parse("content://media/external/images/media/42");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The file the fake media store reports for any query. pick sets it, and the provider's call
     * sets it to the path the app passes in, which takePhoto then writes to.
     */
    private File mediaFile;

    /** As startMain, keeping the controller to pause and resume the screen. */
    private void start() {
        logIn("ola@example.com", "secret1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The provider needs the activity as its context, so it is registered after the activity
        // exists.
        registerMediaStore();
    }

    private android.app.Fragment shown() {
        // Runs pending main-thread work first, so the latest fragment transaction has been
        // applied.
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(R.id.frame_main);
    }

    private void menu(int item) {
        // The action bar's menu button opens a popup, and the item is chosen through its listener
        // because nothing is drawn.
        activity.findViewById(R.id.action_bar_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** The host list from the list's menu; taps the host with that title. */
    private EventCrudWebFragment chooseHost(String title) {
        EventListFragmentTest.openList(activity);
        menu(R.id.action_create_activity);
        ChooseHostFragment hosts = (ChooseHostFragment) shown();
        // Entries whose getItem is null are passed over by the loop below.
        await(() -> hosts.mAdapter.getCount() == 4);
        ListView list = hosts.mListView;
        for (int i = 0; i < hosts.mAdapter.getCount(); i++) {
            EventHost host = (EventHost) hosts.mAdapter.getItem(i);
            if (host != null && host.getTitle().equals(title)) {
                // performItemClick takes the ListView position, which counts header views before
                // the adapter's items, so the header count is added. Every host with that title is
                // clicked, not only the first.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
            }
        }
        // shown idles the looper, so the fragment opened by the click is in the frame.
        return (EventCrudWebFragment) shown();
    }

    /** The details of the listed event with that name, as a tap on its row opens them. */
    private EventDetailsFragment details(String name) {
        EventListFragment list = EventListFragmentTest.openList(activity);
        // indexOf gives -1 for a name that is not listed, which would click a header or an invalid
        // row; adding the header count turns the adapter index into a list position.
        int row = EventListFragmentTest.names(list).indexOf(name) + list.mListView.getHeaderViewsCount();
        list.mListView.performItemClick(null, row, row);
        EventDetailsFragment details = (EventDetailsFragment) shown();
        // Waiting until the edit action is enabled lets callers press it at once.
        await(() -> details.isEditActionEnabled());
        return details;
    }

    private static WebView web(EventCrudWebFragment fragment) {
        return fragment.getView().findViewById(R.id.web_view);
    }

    /**
     * The device's media store, holding one picture: the one picked in the gallery, or the photo
     * that the camera's output file is scanned in as.
     */
    private void registerMediaStore() {
        ContentProvider provider = new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Every query answers one row whose DATA column holds mediaFile's path, whatever
                // URI or selection is asked for.
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[]{mediaFile.getPath()});
                return cursor;
            }

            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                // Records the path passed as arg, the output the app wants scanned in, and answers
                // with MEDIA_URI under EXTRA_STREAM.
                mediaFile = new File(arg);
                Bundle out = new Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, MEDIA_URI);
                return out;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // attachInfo calls onCreate and sets the authority. registerProviderInternal then routes
        // the media store authority of the shadow content resolver to this provider.
        provider.attachInfo(activity, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
    }

    /** Picks the file in the gallery: the result reaches MainActivity while it is paused. */
    private void pick(File file) {
        // Set before the result is delivered, because the provider's query reads it when the app
        // resolves MEDIA_URI.
        mediaFile = file;
        menu(R.id.menu_change_photo_gallery);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MEDIA_URI));
        // Resuming afterwards brings the screen back, as returning from the gallery would.
        controller.resume();
    }

    /** Picks a small image in the gallery. */
    private File pickImage() throws Exception {
        File file = new File(activity.getCacheDir(), "picked.png");
        // The picture's bytes come from the backend replacement's /images/picked, the same source
        // assertUploaded compares the file with.
        Files.write(file.toPath(), bytes(server.getUrl() + "/images/picked"));
        pick(file);
        return file;
    }

    /** Takes a photo with a camera app, which writes it where the fragment asked. */
    private File takePhoto() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Without a ResolveInfo, the capture intent would resolve to no activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        menu(R.id.menu_change_photo_camera);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the app's process is restarted while the camera runs, and makes its settings anew
        new ApplicationSettings(activity);
        // By now mediaFile is expected to be the output path the app handed to the provider's
        // call; writing the picture there plays the camera.
        Files.write(mediaFile.toPath(), bytes(server.getUrl() + "/images/picked"));
        controller.pause();
        // A camera that wrote to the requested output returns no data intent, hence null.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        controller.resume();
        return mediaFile;
    }

    /**
     * What the WebView does with a page's link or form: asks the client, loads the page, reports
     * its start and finish, and runs the JavaScript the fragment then loads.
     */
    private String navigate(EventCrudWebFragment fragment, String url, Map<String, String> form) throws Exception {
        WebView web = web(fragment);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Called only for its effects on the fragment; its answer is ignored and the page is still
        // fetched here.
        client.shouldInterceptRequest(web, url);
        // Posts the form when there is one, otherwise sends a GET.
        String page = new String(http(url, form), StandardCharsets.UTF_8);
        // Start and finish are reported after the page has been fetched, in the order a WebView
        // reports them.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // The bridge runs only if the fragment answered the finish by loading the HTMLOUT script.
        // It gets the text between the tags, where +6 skips the six characters of "<html>". A page
        // without the tags makes substring throw, and the catch swallows that too.
        if (shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML")) {
            try {
                ((EventCrudWebFragment.CustomJavaScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT"))
                        .processHTML(page.substring(page.indexOf("<html>") + 6, page.indexOf("</html>")));
            } catch (RuntimeException e) {
                // the WebView hands an exception of the bridge to the page's script, not to the app
            }
        }
        return page;
    }

    /** Loads the page the fragment opened and posts its form with the given values. */
    private String submit(EventCrudWebFragment fragment, Map<String, String> values) throws Exception {
        // Fetches again the URL the fragment last loaded; the assertion's message prints the page
        // if it has no form.
        String page = new String(bytes(shadowOf(web(fragment)).getLastLoadedUrl()), StandardCharsets.UTF_8);
        Matcher action = ACTION.matcher(page);
        assertTrue(page, action.find());
        Map<String, String> form = new LinkedHashMap<>();
        // LinkedHashMap keeps the page's field order for the posted body.
        for (Matcher m = INPUT.matcher(page); m.find(); ) {
            form.put(m.group(1), m.group(2));
        }
        for (Matcher m = SELECTED.matcher(page); m.find(); ) {
            form.put("category_id", m.group(1));
        }
        // The given values go in last, so they override the page's own fields.
        form.putAll(values);
        // The action is a path, so the server's base URL is prepended.
        return navigate(fragment, server.getUrl() + action.group(1), form);
    }

    private static Map<String, String> newEvent(String name) {
        // Five days ahead keeps the start in the future on any run.
        String start = LocalDateTime.now().plusDays(5).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        return Map.of("name", name, "start_at", start, "category_id", "2");
    }

    private static byte[] bytes(String url) throws Exception {
        return http(url, null);
    }

    /**
     * A non-null form makes a POST with an urlencoded body; null makes a GET. Statuses of 400 and
     * above are read from the error stream, so a refused form still returns its page.
     */
    private static byte[] http(String url, Map<String, String> form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                // Keys and values are URL-encoded as UTF-8, with & put before each pair after the
                // first.
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and reads the status.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The image the server now serves for the event. */
    private byte[] serverImage(int eventId) throws Exception {
        // Reads the event's JSON with the current auth token and fetches the first image_url it
        // contains.
        String json = new String(bytes(server.getUrl() + "/events/" + eventId + "?auth_token="
                + FriiViiApplication.getInstance().getAuthenticationToken()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"image_url\":\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        return bytes(m.group(1));
    }

    private EventListFragment awaitList(String name) {
        // Both conditions are checked on each try, since the list may be shown before it holds the
        // new event.
        await(() -> shown() instanceof EventListFragment
                && EventListFragmentTest.names((EventListFragment) shown()).contains(name));
        return (EventListFragment) shown();
    }

    @Test
    public void createFromTheListForAChosenHostWithAnImage() throws Exception {
        start();
        EventCrudWebFragment fragment = chooseHost("Elverum Skytterlag");
        assertEquals("Create activity", fragment.getTitle());
        createWithImage(fragment, pickImage());
    }

    @Test
    public void hostsOfOneNameAreListedWithAndWithoutSubtitle() throws Exception {
        // Ola also coaches a club of the same name that belongs to no organization
        Object hamar = stored("clubs").get(1);
        set(hamar, "name", "Elverum Skytterlag");
        set(hamar, "organizationName", null);
        set(((List<?>) get(stored("users").get(0), "memberships")).get(1), "role", "coach");
        // The stored clubs and memberships are changed before login, so the host list is built
        // from them.
        start();
        EventListFragmentTest.openList(activity);
        menu(R.id.action_create_activity);
        ChooseHostFragment hosts = (ChooseHostFragment) shown();
        // The extra coached club brings the count from 4 to 5.
        await(() -> hosts.mAdapter.getCount() == 5);
        // the smaller section first; in a section by title, then subtitle
        assertEquals("Ola Nordmann", ((EventHost) hosts.mAdapter.getItem(1)).getTitle());
        // Of the two same-title clubs, the one without an organization comes first, with a null
        // subtitle.
        assertNull(((EventHost) hosts.mAdapter.getItem(3)).getSubTitle());
        assertEquals("Det frivillige Skyttervesen", ((EventHost) hosts.mAdapter.getItem(4)).getSubTitle());
    }

    @Test
    public void createWithAPhotoFromTheCamera() throws Exception {
        start();
        createWithImage(chooseHost("Elverum Skytterlag"), takePhoto());
    }

    private void createWithImage(EventCrudWebFragment fragment, File image) throws Exception {
        String answer = submit(fragment, newEvent("Nyttårsskyting"));
        // The server's JSON answer gives the created event's id, which is used to read back its
        // image.
        Matcher id = Pattern.compile("\\{\"id\":(\\d+),\"status\":\"created\"}").matcher(answer);
        assertTrue(answer, id.find());
        awaitList("Nyttårsskyting");
        assertUploaded(image, serverImage(Integer.parseInt(id.group(1))));
    }

    /** The server holds the picture made from the picked one, which stays as it was. */
    private void assertUploaded(File image, byte[] uploaded) throws Exception {
        // The picked file still equals the source bytes, so the app left it untouched.
        assertArrayEquals(bytes(server.getUrl() + "/images/picked"), Files.readAllBytes(image.toPath()));
        Bitmap picked = BitmapFactory.decodeFile(image.getPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // Width and one pixel are compared rather than bytes, because the upload is a picture made
        // from the file and need not share its encoding.
        assertEquals(picked.getWidth(), bitmap.getWidth());
        assertEquals(picked.getPixel(1, 1), bitmap.getPixel(1, 1));
    }

    @Test
    public void aPictureWhoseFileIsGoneIsPassedOverForTheNextPick() throws Exception {
        start();
        EventCrudWebFragment fragment = chooseHost("Elverum Skytterlag");
        // gone.png is never written, so the media store points at a missing file for this first
        // pick.
        pick(new File(activity.getCacheDir(), "gone.png"));
        createWithImage(fragment, pickImage());
    }

    @Test
    public void editFromTheDetailsWithAnImage() throws Exception {
        start();
        details("Vintertrening");
        activity.findViewById(R.id.action_bar_edit).performClick();
        EventCrudWebFragment fragment = (EventCrudWebFragment) shown();
        assertEquals("Edit activity", fragment.getTitle());
        // The edit page loads event 3 with an auth token.
        assertTrue(shadowOf(web(fragment)).getLastLoadedUrl().startsWith(server.getUrl() + "/web/events/3/edit?auth_token="));
        File image = pickImage();

        // Only the name is overridden; the other fields keep the page's values.
        submit(fragment, Map.of("name", "Vintertrening for alle"));
        awaitList("Vintertrening for alle");
        assertUploaded(image, serverImage(3));
    }

    @Test
    public void deleteLinkRemovesTheEventAndShowsTheList() throws Exception {
        start();
        details("Julestevne Elverum");
        activity.findViewById(R.id.action_bar_edit).performClick();
        EventCrudWebFragment fragment = (EventCrudWebFragment) shown();
        Matcher link = DELETE.matcher(new String(bytes(shadowOf(web(fragment)).getLastLoadedUrl()), StandardCharsets.UTF_8));
        assertTrue(link.find());

        // &amp; is turned back into & before the link is requested as a GET.
        navigate(fragment, server.getUrl() + link.group(1).replace("&amp;", "&"), null);
        // Waiting for another event first shows that the list is on screen before the deleted one
        // is checked.
        EventListFragment list = awaitList("Vintertrening");
        // the list's cached copy still holds the event until the server's answer comes
        await(() -> !EventListFragmentTest.names(list).contains("Julestevne Elverum"));
    }

    @Test
    public void subEventHasTheParentsOnlyHostWhichOpensAtOnce() throws Exception {
        start();
        EventDetailsFragment details = details("Vintertrening");
        details.getView().findViewById(R.id.event_details_create_new).performClick();
        await(() -> shown() instanceof EventCrudWebFragment);
        EventCrudWebFragment fragment = (EventCrudWebFragment) shown();
        assertEquals("Create sub-activity", fragment.getTitle());
        // The URL names club 1 and parent 3, so the page opens with no host chooser.
        assertTrue(shadowOf(web(fragment)).getLastLoadedUrl().startsWith(server.getUrl() + "/web/events/new/club/1/parent/3?"));

        submit(fragment, newEvent("Vintertrening uke 3"));
        awaitList("Vintertrening uke 3");
    }

    @Test
    public void aRefusedFormWithAnImageWaitsUntilTheTimeoutAndCloseShowsTheList() throws Exception {
        start();
        EventCrudWebFragment fragment = chooseHost("Ola Nordmann");
        pickImage();

        // An empty name makes the server refuse the form; its error page comes back through the
        // error stream.
        String answer = submit(fragment, Map.of("name", ""));
        assertTrue(answer, answer.contains("Name can't be blank"));
        // The fragment stays on screen after a refused form.
        assertSame(fragment, shown());
        // Advancing the main looper's clock by 15 seconds fires the delayed timeout, which shows a
        // dialog.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
        timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // After its positive button and another 15 seconds, a new dialog is showing.
        assertNotSame(timeout, ShadowAlertDialog.getLatestAlertDialog());
        // The negative button of that dialog closes the editor and brings back the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(shown() instanceof EventListFragment);
    }
}

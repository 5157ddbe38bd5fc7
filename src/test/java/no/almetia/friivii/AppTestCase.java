package no.almetia.friivii;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import backend.BackendServer;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.LoginActivity;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;

/**
 * Base of the app's tests: a fresh backend replacement for each test, the app pointed at it, and
 * the app's process-wide singletons dropped after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("friivii.api.url", server.getUrl());
        System.setProperty("friivii.forecast.url", server.getUrl() + "/weatherapi");
        System.setProperty("friivii.place.url", server.getUrl() + "/maps/api/place/textsearch");
    }

    @After
    public void stopServerAndSingletons() throws Exception {
        // answers still in flight land in this test's database and looper, not the next test's
        await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && Stream.of(e.getValue()).anyMatch(f -> f.getClassName().startsWith("no.almetia.friivii.")
                        || f.getClassName().startsWith("retrofit.RxSupport") || f.getClassName().startsWith("retrofit.CallbackRunnable"))));
        server.stop();
        OpenHelperManager.releaseHelper();
        for (Class<?> cls : appClasses()) {
            for (Field field : cls.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Lets the requests in flight answer: screens ask more than once (a cached copy, then the
     * server's), and leaving a screen before its last answer has come is not what is tested.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    /**
     * Logs in through the launcher's form, as a user does.
     */
    protected void logIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edLogin)).setText(email);
        ((EditText) activity.findViewById(R.id.edPassword)).setText(password);
        forgetStarts(activity); // an earlier screen's start would pass for this login's
        activity.findViewById(R.id.login_button_login).performClick();
        await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
    }

    /**
     * Takes the earlier starts off Robolectric's list of started activities, which is one list for
     * the whole app, so that only what is started from here on is seen.
     */
    public static void forgetStarts(Activity activity) {
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) {
            // the list is emptied
        }
    }

    /**
     * Logs in as the seed's confirmed, complete user and opens the main screen after the login.
     */
    protected MainActivity startMain() {
        logIn("ola@example.com", "secret1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Runs the main looper until the condition holds: requests answer on other threads and post
     * their results to the main looper. The looper's clock moves on with each round, so delayed
     * posts run too.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pulls the view down as a finger would, from its top.
     */
    public static void pull(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    /**
     * Calls the backend replacement as the logged-in user, as another device would; the answer's
     * body.
     */
    protected String callServer(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path + "?auth_token="
                + FriiViiApplication.getInstance().getAuthenticationToken()).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The backend replacement's stored list of that name (clubs, users, shooters, ...), which it
     * keeps to itself: a test changes the server's data through it, as the server's own side would.
     */
    protected List<?> stored(String name) throws Exception {
        Field store = BackendServer.class.getDeclaredField("store");
        store.setAccessible(true);
        return (List<?>) get(store.get(server), name);
    }

    /** A field of one of the backend replacement's stored objects. */
    protected static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sets a field of one of the backend replacement's stored objects. */
    protected static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * A server in front of the backend replacement's path whose connection drops halfway through
     * each answer's body, as a lost connection does. Stop it after use.
     */
    protected HttpServer cutOffServer(String path) throws IOException {
        HttpServer cutOff = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cutOff.createContext("/", exchange -> {
            HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path + exchange.getRequestURI()).openConnection();
            byte[] body = c.getInputStream().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", c.getContentType());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.close();
        });
        cutOff.start();
        return cutOff;
    }

    /**
     * The texts of the view's shown text views, joined with "|".
     */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String part = text(((ViewGroup) view).getChildAt(i));
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return String.join("|", parts);
    }

    private static List<Class<?>> appClasses() throws Exception {
        Path root = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(root.resolve("no/almetia/friivii"))) {
            return files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("/R$"))
                    .map(p -> root.relativize(p).toString().replace(File.separatorChar, '.').replace(".class", ""))
                    .map(name -> {
                        try {
                            return (Class<?>) Class.forName(name, false, AppTestCase.class.getClassLoader());
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException(e);
                        }
                    })
                    .collect(Collectors.toList());
        }
    }
}

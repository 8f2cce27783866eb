package de.brisarix.eConnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.LiveData;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import de.brisarix.eConnect.activities.LoginActivity;
import stubs.bikedatacloud.BikeDataCloudServer;
import stubs.playservices.MapsStandIn;

/**
 * Drives the app as a user would under Robolectric: the stand-in server on this machine, the app's
 * launcher, typing and tapping, and following each screen the app starts.
 */
public final class AppSession {
    public static final String RIDER = "rider@example.com";
    public static final String SECOND = "second@example.com";
    public static final String PASSWORD = "Secret123";
    public static final String ICCID = "89490200001865100011";

    private AppSession() {
    }

    /** Starts the stand-in server from a seed and points the app's client at it. */
    public static BikeDataCloudServer startServer(Path seed) {
        BikeDataCloudServer server = BikeDataCloudServer.start(0, seed);
        System.setProperty("bikedatacloud.url", server.baseUrl());
        return server;
    }

    public static BikeDataCloudServer startServer() {
        return startServer(Paths.get("stubs/seed.json"));
    }

    /** The stand-in server's seed, for a test to change before it starts a server from it. */
    public static JsonObject seed() throws IOException {
        return JsonParser.parseString(Files.readString(Paths.get("stubs/seed.json"))).getAsJsonObject();
    }

    /** Starts the stand-in server from a seed that the test changed. */
    public static BikeDataCloudServer startServer(JsonObject seed) throws IOException {
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, seed.toString());
        return startServer(file);
    }

    /**
     * One request straight to the stand-in server, as another phone would make it; null when it
     * answers 401. Any other refusal fails the test.
     */
    public static JsonObject call(String method, String endpoint, String user, String password, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("bikedatacloud.url")
                    + endpoint + "?apikey=test").openConnection();
            connection.setRequestMethod(method);
            if (user != null) {
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code == 401) {
                return null;
            }
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (code >= 400) {
                    throw new AssertionError(code + " " + reply);
                }
                return reply;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the steps while the server can't be reached, as when the phone has lost its connection. */
    public static void unreachable(Runnable steps) {
        String url = System.getProperty("bikedatacloud.url");
        System.setProperty("bikedatacloud.url", "http://127.0.0.1:1/");
        try {
            steps.run();
        } finally {
            System.setProperty("bikedatacloud.url", url);
        }
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, for up to 20 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app's launcher activity, as the phone's home screen does. */
    public static LoginActivity launch() {
        MapsStandIn.install();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Pauses every screen still resumed and drops pending requests, so that no screen's timers or
     * late replies run on into the next test.
     */
    public static void leaveScreens() throws InterruptedException {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        de.brisarix.eConnect.rest.RestRequestHelper.Companion.stopPendingRequests();
        // Work handed to background threads before the pause comes back to this app.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Waits for the app to start the given activity, and starts it as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent intent = app.getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(expected.getName()))) {
                intent = app.getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        ActivityController<T> controller = Robolectric.buildActivity(expected, started[0]);
        return controller.setup().get();
    }

    /** Logs in with the login screen's fields and button, and returns the screen that follows. */
    public static <T extends Activity> T logIn(LoginActivity login, String email, String password, Class<T> expected) {
        type(login, R.id.activity_login_email, email);
        type(login, R.id.activity_login_password, password);
        tap(login, R.id.activity_login_login_btn);
        return next(expected);
    }

    /** The user switches to another app and back: the screen is paused and stopped, then started and resumed. */
    public static void awayAndBack(Activity activity) {
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many observers a LiveData of the app holds. */
    public static int observers(LiveData<?> data) {
        return ReflectionHelpers.<SafeIterableMap<?, ?>>getField(data, "mObservers").size();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts and controls of the dialogs that are showing, one a line. */
    public static String dialogs() {
        StringBuilder out = new StringBuilder();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                describe(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    /** The visible texts and controls of a screen, in layout order, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof CompoundButton) {
            out.append("[").append(((CompoundButton) view).isChecked() ? "x" : " ").append("] ")
                    .append(((CompoundButton) view).getText()).append("  (").append(id).append(")\n");
        } else if (view instanceof EditText) {
            out.append("[edit: ").append(((EditText) view).getText()).append("] ")
                    .append(((EditText) view).getHint() == null ? "" : ((EditText) view).getHint())
                    .append("  (").append(id).append(")\n");
        } else if (view instanceof Button) {
            out.append("<").append(((Button) view).getText()).append(">  (").append(id).append(")\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.isClickable()) {
            out.append("<image button>  (").append(id).append(")\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}

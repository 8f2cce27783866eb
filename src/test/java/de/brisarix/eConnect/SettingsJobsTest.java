package de.brisarix.eConnect;

import static de.brisarix.eConnect.AppSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;


import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import de.brisarix.eConnect.activities.AboutActivity;
import de.brisarix.eConnect.activities.DashboardActivity;
import de.brisarix.eConnect.activities.EmergencySettingsActivity;
import de.brisarix.eConnect.activities.LicensesActivity;
import de.brisarix.eConnect.activities.LoginActivity;
import de.brisarix.eConnect.activities.ServiceActivity;
import de.brisarix.eConnect.activities.SettingsOverviewActivity;
import stubs.bikedatacloud.BikeDataCloudServer;

/** Settings, service, about and the update check, each from the app's start. */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {
    private static BikeDataCloudServer server;

    @BeforeClass
    public static void start() {
        server = startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The phone leaves the screens of a test behind, as it does when the user leaves the app. */
    private static SettingsOverviewActivity settings() {
        // Logs in as the rider, waits for the bike "Trail One" on the dashboard, then opens the
        // settings.
        DashboardActivity dashboard = logIn(launch(), RIDER, PASSWORD, DashboardActivity.class);
        waitUntil(() -> screen(dashboard).contains("Trail One"));
        tap(dashboard, R.id.activity_dashboard_settings_btn);
        return next(SettingsOverviewActivity.class);
    }

    private static void pick(int item) {
        // Clicks a list item of the newest AlertDialog by its index, then waits for the app to
        // react.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        waitUntil(() -> true);
    }

    @Test
    public void settingsOverviewReachesItsScreensAndAboutItsLicences() {
        SettingsOverviewActivity settings = settings();
        tap(settings, R.id.activity_settings_overview_emergency_settings_btn);
        next(EmergencySettingsActivity.class);
        // The overview stays reachable after each screen it opens, so its buttons can be tapped
        // one after another.
        tap(settings, R.id.activity_settings_overview_service_btn);
        next(ServiceActivity.class);
        tap(settings, R.id.activity_settings_overview_about_btn);
        AboutActivity about = next(AboutActivity.class);
        assertEquals("Version 2.2.5", text(about, R.id.version_info));
        tap(about, R.id.activity_about_license_btn);
        assertTrue(screen(next(LicensesActivity.class)).contains("RxJava"));
    }

    /** A mail app on the phone. */
    private static void mailApp() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        shadowOf(App.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), mail);
    }

    /** The text of the mail that the service screen handed to the mail app. */
    private static String sentMail() {
        Intent sent = shadowOf(App.get()).getNextStartedActivity();
        // Skips every started activity that is not a send intent.
        while (sent != null && !Intent.ACTION_SEND.equals(sent.getAction())) {
            sent = shadowOf(App.get()).getNextStartedActivity();
        }
        // Subject and text, joined by a newline.
        return sent.getStringExtra(Intent.EXTRA_SUBJECT) + "\n" + sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void serviceMailNeedsSubjectAndBikeAndCarriesTheBikesData() {
        mailApp();
        SettingsOverviewActivity settings = settings();
        tap(settings, R.id.activity_settings_overview_service_btn);
        ServiceActivity service = next(ServiceActivity.class);
        // With neither subject nor bike chosen, continuing only asks to fill in the form.
        tap(service, R.id.activity_service_continue_btn);
        assertTrue(dialogs().contains(service.getString(R.string.please_fill_out)));

        tap(service, R.id.activity_service_subject_text);
        // Item 2 of the subject list is "Route recording".
        pick(2);
        assertEquals("Route recording", text(service, R.id.activity_service_subject_text));
        tap(service, R.id.activity_service_continue_btn);
        // A subject alone is not enough; the bike is still missing.
        assertTrue(dialogs().contains(service.getString(R.string.please_fill_out)));

        tap(service, R.id.activity_service_bike_choice_text);
        pick(0);
        assertEquals("Trail One", text(service, R.id.activity_service_bike_choice_text));
        type(service, R.id.activity_service_custom_text_edit, "The light stays off.");
        tap(service, R.id.activity_service_continue_btn);
        String body = sentMail();
        // The mail carries the text typed, the bike's ICCID, its frame numbers and the user's
        // account.
        assertTrue(body, body.startsWith("Route recording\n") && body.contains("The light stays off.") && body.contains("ICCID: " + ICCID)
                && body.contains("HT4K7Q21") && body.contains("#TR10452") && body.contains("User: " + RIDER));
    }

    @Test
    public void serviceMailOfABikeWithoutFrameNumbersMarksThemMissing() {
        mailApp();
        DashboardActivity dashboard = logIn(launch(), SECOND, PASSWORD, DashboardActivity.class);
        // The app's info has to be loaded before the service screen can list this account's bikes.
        waitUntil(() -> App.get().getMyInfo() != null);
        tap(dashboard, R.id.activity_dashboard_settings_btn);
        tap(next(SettingsOverviewActivity.class), R.id.activity_settings_overview_service_btn);
        ServiceActivity service = next(ServiceActivity.class);
        tap(service, R.id.activity_service_subject_text);
        pick(2);
        tap(service, R.id.activity_service_bike_choice_text);
        // Picks "City Two" by its index among the dialog's items rather than by a fixed position.
        pick(java.util.Arrays.asList(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()).indexOf("City Two"));
        tap(service, R.id.activity_service_continue_btn);
        String body = sentMail();
        // Both frame numbers of this bike are missing, and each shows as "-".
        assertTrue(body, body.contains("ICCID: 89490200001865100029\nFrame drawing number: -\nFrame serial number: -"));
    }

    private static BikeDataCloudServer serverWithApp(int current, int min) throws Exception {
        JsonObject seed = seed();
        JsonObject app = seed.getAsJsonObject("app_adjust").getAsJsonObject("App");
        // Both versions go into app_adjust.App of the seed, which the app reads at start.
        app.addProperty("Current_Android_Ver", current);
        app.addProperty("Min_Android_Ver", min);
        return startServer(seed);
    }

    @Test
    public void minimumVersionAboveThisOneDemandsTheUpdateAndStopsRequests() throws Exception {
        // The test depends on the minimum 163 being above the app's own version.
        BikeDataCloudServer killing = serverWithApp(170, 163);
        try {
            LoginActivity login = launch();
            waitUntil(() -> dialogs().contains(login.getString(R.string.update_necesary_message)));
            // Leaving the app closes the demand; coming back shows it again.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
            assertFalse(dialogs().contains(login.getString(R.string.update_necesary_message)));
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
            waitUntil(() -> dialogs().contains(login.getString(R.string.update_necesary_message)));
            type(login, R.id.activity_login_email, RIDER);
            type(login, R.id.activity_login_password, PASSWORD);
            // A login is tried; after a second's wait there is still no user, so the login request
            // did not go out.
            tap(login, R.id.activity_login_login_btn);
            waitUntil(() -> true);
            Thread.sleep(1000);
            waitUntil(() -> true);
            assertNull(App.get().getMyUser());
        } finally {
            killing.stop();
            System.setProperty("bikedatacloud.url", server.baseUrl());
        }
    }

    @Test
    public void newerCurrentVersionOffersTheUpdate() throws Exception {
        // The minimum 100 is below the app's version while 170 is above it, so an update is
        // offered and login still works.
        BikeDataCloudServer newer = serverWithApp(170, 100);
        try {
            LoginActivity login = launch();
            waitUntil(() -> dialogs().contains(login.getString(R.string.update_avail_message)));
            DashboardActivity dashboard = logIn(login, RIDER, PASSWORD, DashboardActivity.class);
            waitUntil(() -> screen(dashboard).contains("Trail One"));
        } finally {
            newer.stop();
            System.setProperty("bikedatacloud.url", server.baseUrl());
        }
    }
}

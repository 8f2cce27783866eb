/*
 * Checks login against a stub cloud server. A seeded account reaches the dashboard and is logged
 * in again without the form on a new start. A wrong password keeps the login screen and stores no
 * username. An unreachable server still ends the splash and the loading dialog.
 */
package de.brisarix.eConnect;

import static de.brisarix.eConnect.AppSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import de.brisarix.eConnect.activities.DashboardActivity;
import de.brisarix.eConnect.activities.LoginActivity;
import stubs.bikedatacloud.BikeDataCloudServer;

@RunWith(AppTestRunner.class)
public class LoginTest {
    private static BikeDataCloudServer server;

    @BeforeClass
    public static void start() {
        server = startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void seededAccountLogsInToTheDashboardAndAgainByItselfOnTheNextStart() throws Exception {
        LoginActivity login = launch();
        DashboardActivity dashboard = logIn(login, RIDER, PASSWORD, DashboardActivity.class);
        // Waits until the bike data has arrived and the dashboard shows the bike's name.
        waitUntil(() -> screen(dashboard).contains("Trail One"));
        assertTrue(screen(dashboard).contains("Bike lock\nInactive"));
        dashboard.finish();

        // A new start builds the client from the stored, encrypted credentials, as App.onCreate does.
        App.get().resetBikeDataCloudApi();
        launch();
        // No credentials are typed here, so the dashboard opening next shows that they were
        // restored.
        DashboardActivity again = next(DashboardActivity.class);
        waitUntil(() -> App.get().getMyInfo() != null);
        assertEquals(RIDER, App.get().getMyUser().getMy_User().getGeneral().getUser_Login_Email());
    }

    @Test
    public void wrongPasswordShowsTheDialogAndForgetsTheCredentials() {
        LoginActivity login = launch();
        type(login, R.id.activity_login_email, RIDER);
        type(login, R.id.activity_login_password, "wrong");
        tap(login, R.id.activity_login_login_btn);
        waitUntil(() -> dialogs().contains(login.getString(R.string.email_or_registration_not_activ)));
        assertFalse(login.isFinishing());
        // No activity was started, so the login screen stays the only one.
        assertNull(shadowOf(App.get()).getNextStartedActivity());
        // The username key is absent from the app's preferences after the failed attempt.
        assertFalse(App.get().getSharedPreferences("CONNECTED_BIKE_PREFS", 0).contains("PREF_USERNAME"));
    }

    @Test
    public void appSettingsThatFailToLoadStopTheSpinnerAndHideTheSplash() {
        unreachable(() -> {
            LoginActivity login = launch();
            // A hidden splash and no dialog still showing mean the failed settings load ended the
            // spinner rather than leaving it running.
            waitUntil(() -> login.findViewById(R.id.activity_login_splash).getVisibility() == View.GONE);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(dialog.isShowing());
            }
        });
    }
}

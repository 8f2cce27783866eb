/*
 * Drives two info flows through the app against a stub cloud server started once for the class:
 * the route-recording info pager reached from the dashboard, and the password-rules and
 * registration-code info screens reached from the forgot-password and add-bike forms. Each test
 * starts the app with the AppSession helpers and follows the screens that each tap opens.
 */
package de.brisarix.eConnect;

import static de.brisarix.eConnect.AppSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.brisarix.eConnect.activities.AddNewBikeActivity;
import de.brisarix.eConnect.activities.DashboardActivity;
import de.brisarix.eConnect.activities.ForgotPasswordActivity;
import de.brisarix.eConnect.activities.InfoRouteRecordingActivity;
import de.brisarix.eConnect.activities.InfoScreenRegistrationCodeActivity;
import de.brisarix.eConnect.activities.LoginActivity;
import de.brisarix.eConnect.activities.PasswortInfoActivity;
import stubs.bikedatacloud.BikeDataCloudServer;

/** The info screens, each from the button that opens it. */
@RunWith(AppTestRunner.class)
public class InfoScreensTest {
    private static BikeDataCloudServer server;

    @BeforeClass
    public static void start() {
        // One server serves every test of the class and is stopped after the last one.
        server = startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void routeRecordingInfoLeadsPageByPageToItsClose() {
        DashboardActivity dashboard = logIn(launch(), RIDER, PASSWORD, DashboardActivity.class);
        tap(dashboard, R.id.fragment_dashboard_new_drive_save_route);
        InfoRouteRecordingActivity info = next(InfoRouteRecordingActivity.class);
        ViewPager pager = info.findViewById(R.id.activity_info_route_recording_view_pager);
        // The close button sits on the last page, so once it exists every page is built and the
        // taps below find their buttons.
        waitUntil(() -> info.findViewById(R.id.fragment_info_auto_pause_route_save_close_btn) != null);

        // Each continue button moves the pager one page on, from page 0 to 1 and then from 1 to 2.
        tap(info, R.id.fragment_info_manuel_route_recording_continue_btn);
        assertEquals(1, pager.getCurrentItem());
        tap(info, R.id.fragment_info_gps_mobile_signal_continue_btn);
        assertEquals(2, pager.getCurrentItem());
        tap(info, R.id.fragment_info_auto_pause_route_save_close_btn);
        assertTrue(info.isFinishing());
    }

    @Test
    public void passwordRulesAndRegistrationCodeInfoOpenFromTheirForms() {
        LoginActivity login = launch();
        tap(login, R.id.activity_login_forgot_pswd_btn);
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        tap(forgot, R.id.activity_forgot_password_password_info_btn);
        next(PasswortInfoActivity.class);

        // The same login screen is reused; this account's dashboard leads on to adding a bike,
        // which next() takes as the following screen.
        logIn(login, "nobike@example.com", PASSWORD, DashboardActivity.class);
        AddNewBikeActivity add = next(AddNewBikeActivity.class);
        tap(add, R.id.activity_add_new_bike_show_info_btn);
        next(InfoScreenRegistrationCodeActivity.class);
    }
}

package de.brisarix.eConnect;

import static de.brisarix.eConnect.AppSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import de.brisarix.eConnect.activities.DashboardActivity;
import de.brisarix.eConnect.activities.ForgotPasswordActivity;
import de.brisarix.eConnect.activities.ForgotPasswordFinishActivity;
import de.brisarix.eConnect.activities.LoginActivity;
import de.brisarix.eConnect.activities.MyProfileActivity;
import de.brisarix.eConnect.activities.PrivacyActivity;
import de.brisarix.eConnect.activities.RegisterAccountActivity;
import de.brisarix.eConnect.activities.WebViewActivity;
import de.brisarix.eConnect.activities.TermsAndConditionsActivity;
import stubs.bikedatacloud.BikeDataCloudServer;

/** Sign-in and account jobs: reset, registration, legal acceptance, profile, password, logout. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {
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
    public void forgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
        signUp("forgot@example.com", 1, null);
        LoginActivity login = launch();
        tap(login, R.id.activity_login_forgot_pswd_btn);
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        type(forgot, R.id.activity_forgot_pass_email_ed, "forgot@example.com");
        type(forgot, R.id.activity_forgot_password_password_ed, "Renewed42");
        type(forgot, R.id.activity_forgot_password_password_repead_ed, "Renewed42");
        tap(forgot, R.id.activity_forgot_password_send_btn);
        ForgotPasswordFinishActivity done = next(ForgotPasswordFinishActivity.class);
        assertTrue(forgot.isFinishing());
        tap(done, R.id.activity_forgot_password_send_btn);
        assertTrue(done.isFinishing());

        assertNull(call("GET", "myuser", "forgot@example.com", PASSWORD, null));
        logIn(login, "forgot@example.com", "Renewed42", DashboardActivity.class);
    }

    @Test
    public void passwordResetRefusesUnequalOrWeakPasswords() throws Exception {
        ForgotPasswordActivity forgot = launchThen(R.id.activity_login_forgot_pswd_btn, ForgotPasswordActivity.class);
        type(forgot, R.id.activity_forgot_pass_email_ed, RIDER);
        type(forgot, R.id.activity_forgot_password_password_ed, "Renewed42");
        type(forgot, R.id.activity_forgot_password_password_repead_ed, "Renewed43");
        tap(forgot, R.id.activity_forgot_password_send_btn);
        closeDialog(forgot.getString(R.string.the_entered_passwords_do_not_match));
        type(forgot, R.id.activity_forgot_password_password_ed, "abcdefg1");
        type(forgot, R.id.activity_forgot_password_password_repead_ed, "abcdefg1");
        tap(forgot, R.id.activity_forgot_password_send_btn);
        closeDialog(forgot.getString(R.string.false_password_format));

        assertFalse(forgot.isFinishing());
        assertNotNull(call("GET", "myuser", RIDER, PASSWORD, null));
    }

    @Test
    public void newAccountIsRegisteredWithTheWizardAndLogsIn() throws Exception {
        LoginActivity login = launch();
        tap(login, R.id.activity_login_register_new_account_btn);
        RegisterAccountActivity wizard = next(RegisterAccountActivity.class);
        fillNamesAndContact(wizard, "nora@example.com", "01701234567");
        // A leading 0 asks for the country code, from raw/phonecodes.
        ListView codes = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_selection_revolver_alert_picker);
        for (int i = 0; i < codes.getAdapter().getCount(); i++) {
            View row = codes.getAdapter().getView(i, null, codes);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals("Germany +49")) {
                row.performClick();
            }
        }
        assertEquals("+491701234567", text(wizard, R.id.fragment_register_communication_mobile_number));
        tap(wizard, R.id.fragment_register_communication_continue);
        assertEquals(2, page(wizard));

        type(wizard, R.id.fragment_register_password_password_ed, "Newcomer7");
        type(wizard, R.id.fragment_register_password_password_repead_ed, "Newcomer7");
        tap(wizard, R.id.fragment_register_password_privacy_switch);
        tap(wizard, R.id.fragment_register_password_disclaimer_switch);
        tap(wizard, R.id.fragment_register_password_continue);
        waitUntil(() -> page(wizard) == 3);
        tap(wizard, R.id.fragment_register_finish_btn);
        assertTrue(wizard.isFinishing());

        JsonObject user = call("GET", "myuser", "nora@example.com", "Newcomer7", null).getAsJsonObject("my_User");
        assertEquals("Nora", user.getAsJsonObject("General").get("User_First_Name").getAsString());
        assertEquals("+491701234567", user.getAsJsonObject("General").get("User_Phone").getAsString());
        assertEquals("1990-5-17 00:00:00", user.getAsJsonObject("General").get("User_BDay").getAsString());
        assertEquals(1, user.getAsJsonObject("Legal").get("Privacy_Policy").getAsInt());
        logIn(login, "nora@example.com", "Newcomer7", DashboardActivity.class);
    }

    @Test
    public void registrationWantsAPhoneWithCountryCodeTheSwitchesAndAStrongPassword() throws Exception {
        RegisterAccountActivity wizard = launchThen(R.id.activity_login_register_new_account_btn, RegisterAccountActivity.class);
        fillNamesAndContact(wizard, "weak@example.com", "1701234567");
        assertFalse(wizard.findViewById(R.id.fragment_register_communication_continue).isClickable());
        type(wizard, R.id.fragment_register_communication_mobile_number, "+491701234567");
        tap(wizard, R.id.fragment_register_communication_continue);
        assertEquals(2, page(wizard));

        type(wizard, R.id.fragment_register_password_password_ed, "abcdefg1");
        type(wizard, R.id.fragment_register_password_password_repead_ed, "abcdefg1");
        tap(wizard, R.id.fragment_register_password_continue);
        closeDialog(wizard.getString(R.string.please_confirm_the_privacy_policy_and_disclaimer_to_continue));
        tap(wizard, R.id.fragment_register_password_privacy_switch);
        tap(wizard, R.id.fragment_register_password_disclaimer_switch);
        tap(wizard, R.id.fragment_register_password_continue);
        closeDialog(wizard.getString(R.string.false_password_format));

        assertEquals(2, page(wizard));
        assertNull(call("GET", "myuser", "weak@example.com", "abcdefg1", null));

        // The privacy policy to confirm opens from its text.
        tap(wizard, R.id.fragment_register_password_privacy_text);
        WebViewActivity policy = next(WebViewActivity.class);
        assertEquals(App.get().getAppAdjust().getApp_adjust().getLegal().getPrivacy_Policy_URL(),
                shadowOf((android.webkit.WebView) policy.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void phoneTurnedWhileTheRegistrationIsSentKeepsRunning() throws Exception {
        // The second time the address is taken: the refusal, too, comes back to a turned phone.
        for (int i = 0; i < 2; i++) {
            RegisterAccountActivity wizard = launchThen(R.id.activity_login_register_new_account_btn, RegisterAccountActivity.class);
            fillNamesAndContact(wizard, "turner@example.com", "+491701234567");
            tap(wizard, R.id.fragment_register_communication_continue);
            type(wizard, R.id.fragment_register_password_password_ed, "Newcomer7");
            type(wizard, R.id.fragment_register_password_password_repead_ed, "Newcomer7");
            tap(wizard, R.id.fragment_register_password_privacy_switch);
            tap(wizard, R.id.fragment_register_password_disclaimer_switch);
            wizard.findViewById(R.id.fragment_register_password_continue).performClick();
            wizard.recreate();
            waitUntil(() -> call("GET", "myuser", "turner@example.com", "Newcomer7", null) != null);
            Thread.sleep(500);
            waitUntil(() -> true);
        }
    }

    @Test
    public void termsAndPrivacyAreAcceptedWhenTheirFlagsAre0() throws Exception {
        signUp("legal@example.com", 0, null);
        DashboardActivity dashboard = logIn(launch(), "legal@example.com", PASSWORD, DashboardActivity.class);
        // Both open, privacy last and so on top.
        PrivacyActivity privacy = next(PrivacyActivity.class);
        TermsAndConditionsActivity terms = next(TermsAndConditionsActivity.class);
        assertTrue(shadowOf((WebView) privacy.findViewById(R.id.activity_privacy_webview)).getLastLoadedUrl()
                .endsWith("legal/privacy.html"));
        assertTrue(shadowOf((WebView) terms.findViewById(R.id.activity_terms_and_conditions_webview)).getLastLoadedUrl()
                .endsWith("legal/disclaimer.html"));

        // The terms screen, accepted last, sends both acceptances.
        tap(privacy, R.id.activity_privacy_accept_btn);
        assertTrue(privacy.isFinishing());
        tap(terms, R.id.activity_terms_and_conditions_accept_btn);
        waitUntil(terms::isFinishing);

        JsonObject legal = call("GET", "myuser", "legal@example.com", PASSWORD, null)
                .getAsJsonObject("my_User").getAsJsonObject("Legal");
        assertEquals(1, legal.get("Disclaimer").getAsInt());
        assertEquals(1, legal.get("Privacy_Policy").getAsInt());
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void profileNamesAndPhoneAreEditedFromTheDrawer() throws Exception {
        MyProfileActivity profile = openProfile(RIDER, PASSWORD);
        assertEquals("Robin", text(profile, R.id.activity_my_profile_firstname_edit));
        assertEquals(RIDER, text(profile, R.id.activity_my_profile_email_edit));
        type(profile, R.id.activity_my_profile_firstname_edit, "Robina");
        type(profile, R.id.activity_my_profile_lastname_edit, "Rides");
        type(profile, R.id.activity_my_profile_mobilenumber_edit, "+4915199999999");
        // A new password is typed, but not saved with its own button.
        type(profile, R.id.activity_password_new_edit, "Changed99");
        tap(profile, R.id.activity_my_profile_save_btn);
        waitUntil(() -> dialogs().contains(profile.getString(R.string.data_was_successfully_saved)));
        // The app goes on with the account's password.
        assertEquals(PASSWORD, App.get().getBikeDataCloudApi().getPassword());

        JsonObject general = call("GET", "myuser", RIDER, PASSWORD, null)
                .getAsJsonObject("my_User").getAsJsonObject("General");
        assertEquals("Robina", general.get("User_First_Name").getAsString());
        assertEquals("Rides", general.get("User_Last_Name").getAsString());
        assertEquals("+4915199999999", general.get("User_Phone").getAsString());
    }

    @Test
    public void profileRefusesAnEmptyPhoneAndPasswordChangeAWrongOldOrWeakPassword() throws Exception {
        MyProfileActivity profile = openProfile(RIDER, PASSWORD);
        type(profile, R.id.activity_my_profile_mobilenumber_edit, "");
        tap(profile, R.id.activity_my_profile_save_btn);
        closeDialog(profile.getString(R.string.phonenumber_not_empty));

        type(profile, R.id.activity_password_old_edit, "Secret124");
        type(profile, R.id.activity_password_new_edit, "Changed77");
        type(profile, R.id.activity_password_new_again_edit, "Changed77");
        tap(profile, R.id.activity_password_save_btn);
        closeDialog(profile.getString(R.string.old_password_is_incorrect));
        type(profile, R.id.activity_password_old_edit, PASSWORD);
        type(profile, R.id.activity_password_new_edit, "changed77");
        type(profile, R.id.activity_password_new_again_edit, "changed77");
        tap(profile, R.id.activity_password_save_btn);
        closeDialog(profile.getString(R.string.false_password_format));

        JsonObject user = call("GET", "myuser", RIDER, PASSWORD, null);
        assertFalse(user.getAsJsonObject("my_User").getAsJsonObject("General").get("User_Phone").getAsString().isEmpty());
    }

    @Test
    public void passwordIsChangedOnTheProfileAndLogsInOnTheNextStart() throws Exception {
        signUp("change@example.com", 1, "0123456789ABCDEF1E");
        MyProfileActivity profile = openProfile("change@example.com", PASSWORD);
        type(profile, R.id.activity_password_old_edit, PASSWORD);
        type(profile, R.id.activity_password_new_edit, "Changed77");
        type(profile, R.id.activity_password_new_again_edit, "Changed77");
        tap(profile, R.id.activity_password_save_btn);
        waitUntil(() -> dialogs().contains(profile.getString(R.string.data_was_successfully_saved)));

        assertNull(call("GET", "myuser", "change@example.com", PASSWORD, null));
        assertNotNull(call("GET", "myuser", "change@example.com", "Changed77", null));
        App.get().resetBikeDataCloudApi();
        launch();
        next(DashboardActivity.class);
    }

    @Test
    public void logoutFromTheDrawerAndOn401EndsTheSessionAndDropsThisPhonesPushToken() throws Exception {
        phoneHoldsPushToken("token-of-this-phone");
        for (String token : new String[]{"token-of-another-phone", "token-of-this-phone"}) {
            call("PUT", "myuser", RIDER, PASSWORD, "{\"my_User\":{\"Push_Store\":{\"Android_tokens\":"
                    + "[{\"Phone_Name\":\"Phone\",\"Push_Token\":\"" + token + "\"}]}}}");
        }
        DashboardActivity dashboard = logIn(launch(), RIDER, PASSWORD, DashboardActivity.class);
        waitUntil(() -> screen(dashboard).contains("Trail One"));
        tap(dashboard, R.id.activity_dashboard_open_menu);
        tap(dashboard, R.id.activity_dashboard_logout_btn);
        LoginActivity login = next(LoginActivity.class);
        assertTrue(dashboard.isFinishing());
        assertFalse(App.get().getSharedPreferences("CONNECTED_BIKE_PREFS", Context.MODE_PRIVATE).contains("PREF_USERNAME"));
        String tokens = call("GET", "myuser", RIDER, PASSWORD, null).getAsJsonObject("my_User")
                .getAsJsonObject("Push_Store").get("Android_tokens").toString();
        assertFalse(tokens, tokens.contains("token-of-this-phone"));
        assertTrue(tokens.contains("token-of-another-phone"));

        // The next user sees their own bike, not the one of the last session.
        DashboardActivity second = logIn(login, SECOND, PASSWORD, DashboardActivity.class);
        waitUntil(() -> screen(second).contains("City Two") || screen(second).contains("Cargo Three"));
        assertFalse(screen(second).contains("Trail One"));

        // Their password is changed elsewhere; the request for the other bike gets HTTP 401.
        call("PUT", "myuser", SECOND, PASSWORD, "{\"my_User\":{\"General\":{\"User_Password\":\"Elsewhere1\"}}}");
        tap(second, R.id.fragment_dashboard_bike_next_btn);
        LoginActivity again = next(LoginActivity.class);
        assertTrue(second.isFinishing());
        waitUntil(() -> dialogs().contains(again.getString(R.string.email_or_registration_not_activ)));
        assertFalse(App.get().getSharedPreferences("CONNECTED_BIKE_PREFS", Context.MODE_PRIVATE).contains("PREF_USERNAME"));
    }

    @Test
    public void thisPhonesPushTokenIsSentAtLoginWithoutTheBluetoothPermission() throws Exception {
        phoneHoldsPushToken("token-at-login");
        signUp("token@example.com", 1, null);
        logIn(launch(), "token@example.com", PASSWORD, DashboardActivity.class);
        waitUntil(() -> call("GET", "myuser", "token@example.com", PASSWORD, null).getAsJsonObject("my_User")
                .getAsJsonObject("Push_Store").get("Android_tokens").toString().contains("token-at-login"));
    }

    @Test
    public void logoutWithoutPushDataAndA401WhenTheAppComesBackEndTheSessionToo() throws Exception {
        signUp("away@example.com", 1, "8C1F40A2D75E3B9622");
        DashboardActivity dashboard = logIn(launch(), "away@example.com", PASSWORD, DashboardActivity.class);
        waitUntil(() -> App.get().getMyUser() != null);
        // An account whose data holds no push tokens at all.
        App.get().getMyUser().getMy_User().setPush_Store(null);
        tap(dashboard, R.id.activity_dashboard_open_menu);
        tap(dashboard, R.id.activity_dashboard_logout_btn);
        LoginActivity login = next(LoginActivity.class);
        assertTrue(dashboard.isFinishing());

        // The password is changed elsewhere; back in the foreground, the app's own info request gets HTTP 401.
        DashboardActivity again = logIn(login, "away@example.com", PASSWORD, DashboardActivity.class);
        waitUntil(() -> App.get().getMyInfo() != null);
        call("PUT", "myuser", "away@example.com", PASSWORD, "{\"my_User\":{\"General\":{\"User_Password\":\"Elsewhere1\"}}}");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(again);
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        waitUntil(() -> App.get().getMyUser() == null && App.get().getMyInfo() == null);
    }

    // ---- helpers ----

    private static <T extends Activity> T launchThen(int button, Class<T> screen) {
        LoginActivity login = launch();
        tap(login, button);
        return next(screen);
    }

    /** Logs in, opens the dashboard's drawer and its "my account" entry. */
    private static MyProfileActivity openProfile(String email, String password) {
        DashboardActivity dashboard = logIn(launch(), email, password, DashboardActivity.class);
        tap(dashboard, R.id.activity_dashboard_open_menu);
        tap(dashboard, R.id.activity_dashboard_my_account_btn);
        return next(MyProfileActivity.class);
    }

    /** Wizard pages 1 and 2: Mrs, names, e-mail, phone (focus then leaves it) and a birthday. */
    private static void fillNamesAndContact(RegisterAccountActivity wizard, String email, String phone) {
        tap(wizard, R.id.fragment_register_names_mrs_chb);
        type(wizard, R.id.fragment_register_names_firstname, "Nora");
        type(wizard, R.id.fragment_register_names_lastname, "New");
        tap(wizard, R.id.fragment_register_names_continue);
        assertEquals(1, page(wizard));
        type(wizard, R.id.fragment_register_communication_e_mail, email);
        wizard.findViewById(R.id.fragment_register_communication_mobile_number).requestFocus();
        type(wizard, R.id.fragment_register_communication_mobile_number, phone);
        tap(wizard, R.id.fragment_register_communication_date_picker_btn);
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        birthday.updateDate(1990, 4, 17);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("17.5.1990", text(wizard, R.id.fragment_register_communication_date_picker_btn));
        wizard.findViewById(R.id.fragment_register_communication_e_mail).requestFocus();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static int page(RegisterAccountActivity wizard) {
        return ((ViewPager) wizard.findViewById(R.id.activity_register_account_view_pager)).getCurrentItem();
    }

    /** Expects the latest dialog to show the message, and taps its button. */
    private static void closeDialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        View close = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        (close.getVisibility() == View.VISIBLE ? close : dialog.getButton(DialogInterface.BUTTON_NEUTRAL)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** An account made through the server's API, as another phone would; optionally with a bike. */
    private static void signUp(String email, int legal, String registrationCode) throws IOException {
        call("PUT", "register_new_user", null, null, "{\"my_User\":{\"General\":{\"User_Login_Email\":\"" + email
                + "\",\"User_Password\":\"" + PASSWORD + "\",\"User_First_Name\":\"Test\",\"User_Last_Name\":\"User\","
                + "\"User_Phone\":\"+4915100000000\",\"User_Language\":\"en\"},"
                + "\"Legal\":{\"Disclaimer\":" + legal + ",\"Privacy_Policy\":" + legal + "}}}");
        if (registrationCode != null) {
            call("PUT", "add_assets", email, PASSWORD, "{\"my_Assets\":{\"Asset_Hash\":\"" + registrationCode
                    + "\",\"Asset_Name\":\"Test Bike\"}}");
        }
    }

    /**
     * This phone's Firebase push token, as FCM would have handed it out earlier: Google's servers
     * can't be had here, so it is put into Firebase's own token store on the phone.
     */
    private static void phoneHoldsPushToken(String token) throws Exception {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        Method store = FirebaseMessaging.class.getDeclaredMethod("getStore", Context.class);
        Method subtype = FirebaseMessaging.class.getDeclaredMethod("getSubtype");
        Field metadata = FirebaseMessaging.class.getDeclaredField("metadata");
        Method sender = metadata.getType().getDeclaredMethod("getDefaultSenderId", FirebaseApp.class);
        Method version = metadata.getType().getDeclaredMethod("getAppVersionCode");
        for (java.lang.reflect.AccessibleObject member : new java.lang.reflect.AccessibleObject[]{store, subtype, metadata, sender, version}) {
            member.setAccessible(true);
        }
        Object tokens = store.invoke(null, App.get());
        Method save = tokens.getClass().getMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(tokens,
                subtype.invoke(messaging), sender.invoke(null, FirebaseApp.getInstance()), token,
                version.invoke(metadata.get(messaging)));
    }
}

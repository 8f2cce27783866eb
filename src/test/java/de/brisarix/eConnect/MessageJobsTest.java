/*
 * Tests the message inbox, push handling and emergency (SOS) features end to end against a stub
 * cloud server whose seed start() extends with extra events and SOS values. Tests log in with the
 * AppSession helpers, open screens by tapping, and check both what is shown and what the server
 * stored, reading the server back through the app's own API client via serverEvents() and
 * serverUser(). Pushes are delivered by push() as data maps on a worker thread, and crashPush()
 * builds crash pushes from seeded events with a chosen creation time. Contact picking is answered
 * by pickContact() with the single-row Contacts provider.
 */
package de.brisarix.eConnect;

import static de.brisarix.eConnect.AppSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import de.brisarix.eConnect.activities.DashboardActivity;
import de.brisarix.eConnect.activities.EmergencySettingsActivity;
import de.brisarix.eConnect.activities.LoginActivity;
import de.brisarix.eConnect.activities.MessagesActivity;
import de.brisarix.eConnect.activities.SettingsOverviewActivity;
import de.brisarix.eConnect.activities.messsages.BikeWasMovedActivity;
import de.brisarix.eConnect.activities.messsages.BikeWasStolenActivity;
import de.brisarix.eConnect.activities.messsages.DriveSystemUpdateAvailableActivity;
import de.brisarix.eConnect.activities.messsages.EConnectUpdateAvailable;
import de.brisarix.eConnect.activities.messsages.EmergencyCallActivity;
import de.brisarix.eConnect.activities.messsages.EmergencyCallTimeoutActivity;
import de.brisarix.eConnect.activities.messsages.InfoEmergencySettingsMessageActivity;
import de.brisarix.eConnect.activities.messsages.InformationMessageActivity;
import de.brisarix.eConnect.activities.messsages.LowChargeActivity;
import de.brisarix.eConnect.activities.messsages.LowChargeBatterySupportActivity;
import de.brisarix.eConnect.utils.messages.BrisarixFirebaseMessagingService;
import de.brisarix.eConnect.utils.messages.MessagesHelper;
import de.brisarix.eConnect.utils.messages.db.EntityMessages;
import de.quavobex.android.connectedbike.bikedatacloud.models.myevents.Events;
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.My_User;
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.PhonePushData;
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.Sos;
import stubs.bikedatacloud.BikeDataCloudServer;

/** Messages, pushes and the emergency (SOS) settings, from the app's start. */
@RunWith(AppTestRunner.class)
public class MessageJobsTest {
    /**
     * Keys of two of the second account's bikes, used both as event ICCIDs and as entries under
     * Units in the seed.
     */
    private static final String CITY_TWO = "89490200001865100029";
    private static final String CARGO_THREE = "89490200001865100037";
    /**
     * Started once in start() and shared by every test; changes a test makes on the server, such
     * as quit dates or SOS values, stay there for the tests that run later.
     */
    private static BikeDataCloudServer server;

    /**
     * The seed, plus the messages the other types need: rider gets a battery-support and two
     * update events; second gets two crash events, a 5 min call delay and crash SMS without contacts,
     * a move of Cargo Three, which never reported a time, and a theft of City Two, open with an
     * empty quit date.
     */
    @BeforeClass
    public static void start() throws Exception {
        // The seed is edited as JSON before the server starts, so every test sees these added
        // events.
        JsonObject seed = seed();
        JsonObject accounts = seed.getAsJsonObject("Accounts");
        JsonObject riderEvents = accounts.getAsJsonObject(RIDER).getAsJsonObject("Events");
        // The keys added to Events become the event numbers that serverEvents() later looks up,
        // such as "9" here; the last argument is the message type, and types 5, 6 and 7 each open
        // their own screen in the first test.
        riderEvents.add("9", event("2026-12-02 07:00:00", ICCID, 4,
                "Your battery is low; the support is reduced.", 5));
        riderEvents.add("10", event("2026-12-03 07:00:00", ICCID, 4, "An update for your eConnect unit is ready.", 6));
        riderEvents.add("11", event("2026-12-04 07:00:00", ICCID, 4, "An update for your drive system is ready.", 7));
        JsonObject second = accounts.getAsJsonObject(SECOND);
        JsonObject secondEvents = second.getAsJsonObject("Events");
        secondEvents.add("7", event("2026-12-05 07:00:00", CITY_TWO, 1, "A crash was detected on City Two.", 3));
        secondEvents.add("8", event("2026-12-06 07:00:00", CITY_TWO, 1, "Another crash was detected.", 3));
        secondEvents.add("12", event("2026-12-07 07:00:00", CARGO_THREE, 2, "Cargo Three was moved.", 1));
        // The theft gets an explicit empty Quit_Date, so the field is present yet the theft is
        // still open; aTheftStillOpenWithAnEmptyQuitDateCanBeEnded relies on this.
        JsonObject theft = event("2026-12-08 07:00:00", CITY_TWO, 1, "City Two is moving without you.", 2);
        theft.addProperty("Quit_Date", "");
        secondEvents.add("13", theft);
        // An empty Last_Time gives Cargo Three no reported time for its last position.
        seed.getAsJsonObject("Units").getAsJsonObject(CARGO_THREE).getAsJsonObject("GPS").addProperty("Last_Time", "");
        // theSosReminderOpensTheSettingsOrSwitchesCrashSmsOff expects this account's list to hold
        // the emergency-contacts reminder.
        second.getAsJsonObject("SOS").addProperty("SMS_Enable", 1);
        // The timer is in seconds: 300 s shows as "5:00" on the countdown screen and is the 5 min
        // delay the crash tests measure against.
        second.getAsJsonObject("SOS").addProperty("SMS_Emergency_Timer", 300);
        server = startServer(seed);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void messagesAreListedAndEachTextMessageOpensItsScreenAndIsQuit() {
        DashboardActivity dashboard = logIn(launch(), RIDER, PASSWORD, DashboardActivity.class);
        MessagesActivity messages = openMessages(dashboard);
        ListView list = messages.findViewById(R.id.activity_messages_list);
        List<String> titles = new ArrayList<>();
        // getView is called with no recycled view, so each row is built fresh and shows its own
        // title.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(textOf(list.getAdapter().getView(i, null, list), R.id.item_message_title));
        }
        // The three added rider events come first, the latest first, ahead of the seeded messages.
        assertEquals(List.of("An update for your drive system is ready.", "An update for your eConnect unit is ready.",
                "Your battery is low; the support is reduced.", "New functions are available for your bike.",
                "The battery of your bike is low (15 %).", "A crash was detected.",
                "Your bike is moving without you. It may have been stolen.", "Your bike was moved."), titles);

        // Pairs each event number with its text; the entry at the same index in types is the
        // screen that text must open.
        String[][] screens = {
                {"4", "The battery of your bike is low (15 %)."},
                {"9", "Your battery is low; the support is reduced."},
                {"10", "An update for your eConnect unit is ready."},
                {"11", "An update for your drive system is ready."},
                {"5", "New functions are available for your bike."}};
        Class<?>[] types = {LowChargeActivity.class, LowChargeBatterySupportActivity.class,
                EConnectUpdateAvailable.class, DriveSystemUpdateAvailableActivity.class, InformationMessageActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Before the click the server holds no quit date for the event.
            assertNull(serverEvents().get(screens[i][0]).getQuit_Date());
            row(messages, screens[i][1]).performClick();
            Activity opened = next(types[i].asSubclass(Activity.class));
            assertTrue(screen(opened), screen(opened).contains(screens[i][1]));
            // Copied into a local because the lambda below cannot capture the changing loop index;
            // the wait then shows that opening the screen quit the event on the server.
            String number = screens[i][0];
            waitUntil(() -> serverEvents().get(number).getQuit_Date() != null);
        }
    }

    @Test
    public void anAcknowledgedCrashMessageOpensNothing() {
        DashboardActivity dashboard = logIn(launch(), RIDER, PASSWORD, DashboardActivity.class);
        MessagesActivity messages = openMessages(dashboard);
        View crash = row(messages, "A crash was detected.");
        assertEquals(View.INVISIBLE, crash.findViewById(R.id.item_message_trip_go_to_details).getVisibility());
        crash.performClick();
        // Running the main looper lets any start posted by the click happen before the started
        // intents are drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Every intent started so far is taken in turn, and none may target the emergency-call
        // countdown.
        while ((started = shadowOf(App.get()).getNextStartedActivity()) != null) {
            assertFalse(started.toString(), started.getComponent() != null
                    && started.getComponent().getClassName().equals(EmergencyCallActivity.class.getName()));
        }
    }

    @Test
    public void aPushIsStoredAndNotifiedAndItsTapLeadsToTheTheftWhichTheRiderEnds() throws Exception {
        logIn(launch(), RIDER, PASSWORD, DashboardActivity.class);
        // Waits until the app has loaded the logged-in user before any push arrives.
        waitUntil(() -> App.get().getMyUser() != null);
        // The push copies the seeded theft event "2", so its text and ICCID match what the server
        // holds.
        Events theft = serverEvents().get("2");
        push(Map.of("my_Events_ID", "2", "Type", "2", "Prio", "1", "ICCID", theft.getICCID(),
                "Create_Date", theft.getCreate_Date(), "Text", theft.getText()));

        // The stored messages are read on a separate thread, and the test blocks on the result
        // with get().
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> MessagesHelper.Companion.getAllMessages()).get()
                .stream().anyMatch(m -> theft.getText().equals(m.getText())));
        NotificationManager notifications = App.get().getSystemService(NotificationManager.class);
        // The first posted notification is taken; its title carries the pushed text.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(theft.getText(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Firing the notification's intent starts the chain login, dashboard, messages and then
        // the theft screen, which next() takes in that order.
        notification.contentIntent.send();
        next(LoginActivity.class);
        next(DashboardActivity.class);
        next(MessagesActivity.class);
        BikeWasStolenActivity stolen = next(BikeWasStolenActivity.class);
        assertTrue(screen(stolen).contains(theft.getText()));

        // Ending the theft sends a quit date for event "2" to the server.
        tap(stolen, R.id.activity_bike_was_moved_theft_cleared_btn);
        waitUntil(() -> dialogs().contains(stolen.getString(R.string.diebstahl_wurde_beendet)));
        assertNotNull(serverEvents().get("2").getQuit_Date());
    }

    @Test
    public void aPushOfAnAnsweredCrashIsStoredWithItsQuitDate() throws Exception {
        logIn(launch(), RIDER, PASSWORD, DashboardActivity.class);
        waitUntil(() -> App.get().getMyUser() != null);
        // Type "3" with a Quit_Date field makes this an already answered crash, and the stored
        // message must keep that quit date as given.
        push(Map.of("my_Events_ID", "3", "Type", "3", "Prio", "1", "ICCID", ICCID, "Create_Date", "2026-11-26 15:00:00",
                "Text", "A crash was detected.", "Quit_Date", "2026-11-26 15:01:10"));
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> MessagesHelper.Companion.getAllMessages()).get()
                .stream().anyMatch(m -> "2026-11-26 15:01:10".equals(m.getQuitDate())));
    }

    @Test
    public void aPushWhosePriorityIsNoNumberIsStoredAndNotifiedToo() throws Exception {
        logIn(launch(), RIDER, PASSWORD, DashboardActivity.class);
        waitUntil(() -> App.get().getMyUser() != null);
        // Prio is an empty string, which is no number; the message must still be stored with its
        // type read as 9 and be notified.
        push(Map.of("my_Events_ID", "12", "Type", "9", "Prio", "", "ICCID", ICCID, "Create_Date", "2026-12-07 07:00:00",
                "Text", "Your bike has new settings."));
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> MessagesHelper.Companion.getAllMessages()).get()
                .stream().anyMatch(m -> "Your bike has new settings.".equals(m.getText()) && Integer.valueOf(9).equals(m.getType())));
        NotificationManager notifications = App.get().getSystemService(NotificationManager.class);
        assertEquals("Your bike has new settings.", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void bikeWasMovedShowsTheBikesLastPosition() {
        DashboardActivity dashboard = logIn(launch(), RIDER, PASSWORD, DashboardActivity.class);
        MessagesActivity messages = openMessages(dashboard);
        row(messages, "Your bike was moved.").performClick();
        BikeWasMovedActivity moved = next(BikeWasMovedActivity.class);
        assertTrue(screen(moved), screen(moved).startsWith("BikeWasMovedActivity\nYour bike was moved.\n"));
        assertTrue(screen(moved).contains("Last bike position"));

        // The regex at the end expects the longitude shown as "-" and, on the next line, the last
        // position's time as two-digit day and month, four-digit year, a bar and HH:mm:ss.
        RecyclerView list = moved.findViewById(R.id.activity_bike_was_moved_expanding_list_view);
        list.getChildAt(0).findViewById(R.id.item_accordeon_header_image_view).performClick();
        waitUntil(() -> screen(moved).contains("Latitude: "));
        // The address needs Google's geocoder; the time of the bike's last position is shown.
        assertTrue(screen(moved),
                screen(moved).matches("(?s).*Longitude: -\\n\\d\\d\\.\\d\\d\\.\\d{4} \\| \\d\\d:\\d\\d:\\d\\d\\n.*"));
    }

    /**
     * The geocoder shadow from DashboardJobsTest supplies an address, which is expected for Cargo
     * Three even though its Last_Time was emptied in the seed.
     */
    @Test
    @Config(shadows = DashboardJobsTest.GeocoderWithAddress.class)
    public void bikeWasMovedShowsTheAddressOfABikeThatNeverReportedATime() {
        DashboardActivity dashboard = logIn(launch(), SECOND, PASSWORD, DashboardActivity.class);
        // Waits until the app's bike info includes Cargo Three, so the moved screen can find that
        // bike's data.
        waitUntil(() -> App.get().getMyInfo() != null && App.get().getMyInfo().getMy_Info().containsKey(CARGO_THREE));
        row(openMessages(dashboard), "Cargo Three was moved.").performClick();
        BikeWasMovedActivity moved = next(BikeWasMovedActivity.class);
        RecyclerView list = moved.findViewById(R.id.activity_bike_was_moved_expanding_list_view);
        list.getChildAt(0).findViewById(R.id.item_accordeon_header_image_view).performClick();
        waitUntil(() -> screen(moved).contains("Marienplatz 1, 80331 München"));
    }

    @Test
    public void aTheftStillOpenWithAnEmptyQuitDateCanBeEnded() throws Exception {
        DashboardActivity dashboard = logIn(launch(), SECOND, PASSWORD, DashboardActivity.class);
        row(openMessages(dashboard), "City Two is moving without you.").performClick();
        BikeWasStolenActivity stolen = next(BikeWasStolenActivity.class);
        // Readies the screen's map view before the cleared button is checked and tapped.
        RideJobsTest.mapReady(stolen.findViewById(R.id.activity_bike_was_stolen_mapview));
        assertTrue(stolen.findViewById(R.id.activity_bike_was_moved_theft_cleared_btn).isClickable());
        tap(stolen, R.id.activity_bike_was_moved_theft_cleared_btn);
        waitUntil(() -> dialogs().contains(stolen.getString(R.string.diebstahl_wurde_beendet)));
        // An empty string no longer stands as the quit date: the server now holds a non-empty one.
        assertFalse(serverEvents().get("13").getQuit_Date().isEmpty());
    }

    @Test
    public void aCrashPushOpensTheCountdownWhichTheRiderStops() {
        logIn(launch(), SECOND, PASSWORD, DashboardActivity.class);
        waitUntil(() -> App.get().getMyUser() != null);
        // A crash created now leaves the whole 5 min delay to count down.
        crashPush("7", new Date());

        EmergencyCallActivity call = next(EmergencyCallActivity.class);
        assertEquals("5:00", text(call, R.id.activity_emergency_call_max_time_txt));
        // Matches 4:50 to 4:59, so the countdown has ticked at least once but for less than ten
        // seconds.
        waitUntil(() -> text(call, R.id.activity_emergency_stop_btn).matches("Emergency call in 4:5\\d"));

        // Without a connection the stop fails; back online, stop sends the quit date again.
        unreachable(() -> {
            tap(call, R.id.activity_emergency_call_stop);
            // The wait ends once the progress dialog of the failed stop has been dismissed,
            // leaving the screen open.
            waitUntil(() -> shadowOf(call.getProgressDialogHelper().getDialog()).hasBeenDismissed());
        });
        assertNull(serverEvents().get("7").getQuit_Date());
        tap(call, R.id.activity_emergency_call_stop);
        waitUntil(call::isFinishing);
        assertNotNull(serverEvents().get("7").getQuit_Date());
    }

    @Test
    public void aCrashCountdownThatRunsOutOpensTheTimeoutScreenThatCalls112() {
        logIn(launch(), SECOND, PASSWORD, DashboardActivity.class);
        waitUntil(() -> App.get().getMyUser() != null);
        // Created 6 min ago, the crash is already past its 5 min delay, so the countdown screen
        // passes straight on to the timeout screen.
        crashPush("8", new Date(System.currentTimeMillis() - 6 * 60 * 1000));

        EmergencyCallActivity call = next(EmergencyCallActivity.class);
        EmergencyCallTimeoutActivity timeout = next(EmergencyCallTimeoutActivity.class);
        assertTrue(call.isFinishing());
        // Running out also sends a quit date for event "8".
        assertNotNull(serverEvents().get("8").getQuit_Date());

        // Without the call permission the app asks for it, and calls once it is granted.
        tap(timeout, R.id.activity_emergency_timeout_call_dial_112_txt);
        // The first tap only requested the call permission; that request is answered below as
        // granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(timeout).getLastRequestedPermission();
        shadowOf(App.get()).grantPermissions(Manifest.permission.CALL_PHONE);
        timeout.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(timeout).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:112", dial.getData().toString());
        // With the permission now held, a second tap calls at once.
        tap(timeout, R.id.activity_emergency_timeout_call_dial_112_txt);
        assertEquals(Intent.ACTION_CALL, shadowOf(timeout).getNextStartedActivity().getAction());
    }

    @Test
    public void theSosReminderOpensTheSettingsOrSwitchesCrashSmsOff() {
        DashboardActivity dashboard = logIn(launch(), SECOND, PASSWORD, DashboardActivity.class);
        MessagesActivity messages = openMessages(dashboard);
        // The reminder's text is read from the app's strings, as the list shows it.
        String reminder = messages.getString(R.string.add_emergency_contacts);

        row(messages, reminder).performClick();
        InfoEmergencySettingsMessageActivity info = next(InfoEmergencySettingsMessageActivity.class);
        assertTrue(screen(info).contains(reminder));
        // The first choice opens the emergency settings and closes the reminder screen; the
        // reminder stays in the list, so it is opened again below.
        tap(info, R.id.activity_info_emergency_settings_message_to_emergency_settings_btn);
        next(EmergencySettingsActivity.class);
        assertTrue(info.isFinishing());

        row(messages, reminder).performClick();
        InfoEmergencySettingsMessageActivity again = next(InfoEmergencySettingsMessageActivity.class);
        // The second choice switches crash SMS off on the server instead of opening the settings.
        tap(again, R.id.activity_info_emergency_settings_message_deactivate_crash_sms_btn);
        waitUntil(again::isFinishing);
        assertEquals(Integer.valueOf(0), serverUser().getSOS().getSMS_Enable());
    }

    @Test
    public void aNewPushTokenIsSentOnceTheUserIsKnown() {
        launch();
        // The service is set up before anyone logs in, so this first token has no known user and
        // must not end up stored.
        BrisarixFirebaseMessagingService service = Robolectric.setupService(BrisarixFirebaseMessagingService.class);
        service.onNewToken("token-before-login");

        logIn(launch(), RIDER, PASSWORD, DashboardActivity.class);
        waitUntil(() -> App.get().getMyUser() != null);
        service.onNewToken("token-of-this-phone");
        // Beside a token that the phone may already hold, which the dashboard sends at login.
        waitUntil(() -> serverUser().getPush_Store().getAndroid_tokens().stream()
                .anyMatch(stored -> "token-of-this-phone".equals(stored.getPush_Token())));
        // Every stored token, including any the dashboard sent at login, must carry this phone's
        // model name.
        for (PhonePushData stored : serverUser().getPush_Store().getAndroid_tokens()) {
            assertFalse("token-before-login".equals(stored.getPush_Token()));
            assertEquals(Build.MODEL, stored.getPhone_Name());
        }
    }

    @Test
    public void twoPickedContactsTheSwitchAndTheWaitingTimeAreSaved() {
        EmergencySettingsActivity settings = openEmergencySettings();
        // The seeded first contact and the seeded 5 min waiting time are shown on opening.
        assertTrue(screen(settings), screen(settings).contains("Emergency contact Alex Rider\n+4915187654321"));
        assertTrue(screen(settings).contains("5 min"));

        // Contact 1 is set: the rider chooses to replace it.
        tap(settings, R.id.activity_emergency_settings_emergency_contact_1_layout);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A number with a leading 00 is turned into the + form: it is saved as +491701234567.
        pickContact(settings, "Jo Smith", "0049 170 1234567");
        // Contact 2 has a national number: the rider picks the country code.
        tap(settings, R.id.activity_emergency_settings_emergency_contact_2_layout);
        pickContact(settings, "Kim Lee", "0170 7654321");
        // The national number, starting with a single 0, brings up a country-code list; choosing
        // the +49 entry gives +491707654321, with the leading 0 dropped.
        Dialog codes = ShadowDialog.getLatestDialog();
        ListView list = codes.findViewById(R.id.dialog_text_selection_revolver_alert_picker);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View code = list.getAdapter().getView(i, null, list);
            // The entry with the wanted label is clicked wherever it stands in the list.
            if (textOf(code, android.R.id.text1).equals("Germany +49")) {
                code.performClick();
            }
        }
        tap(settings, R.id.activity_emergency_settings_sms_waiting_time_layout);
        Dialog waiting = ShadowDialog.getLatestDialog();
        ((NumberPicker) waiting.findViewById(R.id.dialog_number_picker_waiting_period_picker)).setValue(3);
        // The picker value is in minutes: 3 is shown as "3 min" and saved as 180 seconds.
        waiting.findViewById(R.id.dialog_number_picker_waiting_period_set).performClick();
        // The tap switches crash SMS off, shown by the "[ ] " mark and saved as SMS_Enable 0.
        tap(settings, R.id.activity_emergency_settings_crash_sms_switcher);
        assertTrue(screen(settings).contains("[ ] " + settings.getString(R.string.crash_function_messaging)));
        assertTrue(screen(settings), screen(settings).contains("3 min\nEmergency contact: Jo Smith\n+491701234567\n"
                + "Emergency contact: Kim Lee\n+491707654321"));

        tap(settings, R.id.activity_emergency_settings_save_btn);
        waitUntil(() -> dialogs().contains(settings.getString(R.string.data_was_successfully_saved)));
        Sos sos = serverUser().getSOS();
        assertEquals("+491701234567", sos.getSMS_Number_1());
        assertEquals("Jo Smith", sos.getSMS_Name_1());
        assertEquals("+491707654321", sos.getSMS_Number_2());
        assertEquals("Kim Lee", sos.getSMS_Name_2());
        assertEquals(Integer.valueOf(0), sos.getSMS_Enable());
        assertEquals(Integer.valueOf(180), sos.getSMS_Emergency_Timer());
        // The saved SMS text must begin with the accident notice for the seeded user.
        assertTrue(sos.getSMS_Txt(), sos.getSMS_Txt().startsWith("Robin may have had an accident."));
    }

    @Test
    public void savingAsksForTheContactsPermissionFirstAndSavesOnceItIsAnswered() {
        EmergencySettingsActivity settings = openEmergencySettings();
        // Denied here, so saving must first ask for the contacts permission.
        shadowOf(App.get()).denyPermissions(Manifest.permission.READ_CONTACTS);
        tap(settings, R.id.activity_emergency_settings_sms_waiting_time_layout);
        Dialog waiting = ShadowDialog.getLatestDialog();
        ((NumberPicker) waiting.findViewById(R.id.dialog_number_picker_waiting_period_picker)).setValue(7);
        // 7 on the picker is saved as 420 seconds once the save goes through.
        waiting.findViewById(R.id.dialog_number_picker_waiting_period_set).performClick();
        tap(settings, R.id.activity_emergency_settings_save_btn);

        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(App.get()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Answering the request as granted lets the held-back save go on.
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> dialogs().contains(settings.getString(R.string.data_was_successfully_saved)));
        assertEquals(Integer.valueOf(420), serverUser().getSOS().getSMS_Emergency_Timer());
    }

    @Test
    public void aNumberWithoutPrefixIsRefusedAndOneInAnotherFormIsNotSaved() {
        EmergencySettingsActivity settings = openEmergencySettings();
        // Kept to show at the end that nothing was saved.
        Sos before = serverUser().getSOS();
        tap(settings, R.id.activity_emergency_settings_emergency_contact_2_layout);
        // A number with neither a leading 0 nor a + is refused at once, and contact 2 stays at
        // "-".
        pickContact(settings, "Kim Lee", "170 7654321");
        assertTrue(dialogs().contains(settings.getString(R.string.selected_contact_invalid_number)));
        assertEquals("-", text(settings, R.id.activity_emergency_settings_emergency_contact_2));

        tap(settings, R.id.activity_emergency_settings_emergency_contact_2_layout);
        // A number with a + but with dashes is accepted when picked, yet refused on saving.
        pickContact(settings, "Kim Lee", "+49-170-7654321");
        tap(settings, R.id.activity_emergency_settings_save_btn);
        assertTrue(dialogs().contains(settings.getString(R.string.phonenumber_invalid_format)));
        assertEquals(before, serverUser().getSOS());
    }

    // ---- helpers ----

    private static JsonObject event(String created, String iccid, int prio, String text, int type) {
        // Builds one event as the seed stores it, with Prio and Type as numbers; Quit_Date is left
        // out unless the caller adds it.
        JsonObject event = new JsonObject();
        event.addProperty("Create_Date", created);
        event.addProperty("ICCID", iccid);
        event.addProperty("Prio", prio);
        event.addProperty("Text", text);
        event.addProperty("Type", type);
        return event;
    }

    private static Map<String, Events> serverEvents() {
        // Reads the server's current events through the app's own client and blocks for the first
        // answer; the map is keyed by event number, such as "2" or "13".
        return App.get().getBikeDataCloudApi().getMyEvents().blockingFirst().getMy_Events();
    }

    private static My_User serverUser() {
        // Reads the logged-in user as the server now holds it, blocking for the first answer.
        return App.get().getBikeDataCloudApi().getMyUser().blockingFirst().getMy_User();
    }

    /** Hands a data message to the app's push service, as Firebase delivers it. */
    private static void push(Map<String, String> data) {
        // A fresh service is set up for each push.
        BrisarixFirebaseMessagingService service = Robolectric.setupService(BrisarixFirebaseMessagingService.class);
        // Firebase hands messages to the service on its own worker thread.
        Thread worker = new Thread(() -> service.onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build()));
        worker.start();
        try {
            // Joining makes the push fully handled before the test goes on; an interrupt fails the
            // test.
            worker.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void crashPush(String number, Date created) {
        // The creation time is written in UTC with the same pattern the seed's dates use, so the
        // crash's age follows from the Date the caller passes.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // ICCID and text come from the seeded event of that number, so the push matches it.
        Events crash = serverEvents().get(number);
        push(Map.of("my_Events_ID", number, "Type", "3", "Prio", "1", "ICCID", crash.getICCID(),
                "Create_Date", utc.format(created), "Text", crash.getText()));
    }

    private static MessagesActivity openMessages(DashboardActivity dashboard) {
        tap(dashboard, R.id.activity_dashboard_messages_btn);
        MessagesActivity messages = next(MessagesActivity.class);
        // Waits until the list has an adapter, since row() and the title loop read through it.
        waitUntil(() -> ((ListView) messages.findViewById(R.id.activity_messages_list)).getAdapter() != null);
        return messages;
    }

    /** The list's row that shows the text, as the list draws it. */
    private static View row(MessagesActivity messages, String text) {
        ListView list = messages.findViewById(R.id.activity_messages_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by the text of the message item, not by what the row view shows.
            if (text.equals(((EntityMessages) list.getAdapter().getItem(i)).getText())) {
                // A fresh row view is built and its inner layout returned, which the tests click
                // to open a message.
                return list.getAdapter().getView(i, null, list).findViewById(R.id.item_message_layout_relative_layout);
            }
        }
        // A missing message fails the test, naming its text.
        throw new AssertionError("no message " + text + " in the list");
    }

    private static String textOf(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    private static EmergencySettingsActivity openEmergencySettings() {
        DashboardActivity dashboard = logIn(launch(), RIDER, PASSWORD, DashboardActivity.class);
        waitUntil(() -> App.get().getMyUser() != null);
        tap(dashboard, R.id.activity_dashboard_settings_btn);
        SettingsOverviewActivity overview = next(SettingsOverviewActivity.class);
        tap(overview, R.id.activity_settings_overview_emergency_settings_btn);
        // The contacts permission is granted before the settings screen is taken, so picking and
        // saving work without a request.
        shadowOf(App.get()).grantPermissions(Manifest.permission.READ_CONTACTS);
        return next(EmergencySettingsActivity.class);
    }

    /** Answers the contact picker that the screen started with one phone-book entry. */
    private static void pickContact(EmergencySettingsActivity settings, String name, String number) {
        // The provider answers any contacts query with the given name and number.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts(name, number));
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Other started activities are skipped until the pick intent is found.
        while (!Intent.ACTION_PICK.equals(picker.getAction())) {
            picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        }
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        // Idling the main looper lets the screen handle the result before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone book: one contact with one number. */
    public static final class Contacts extends ContentProvider {
        private final String name;
        private final String number;

        Contacts(String name, String number) {
            this.name = name;
            this.number = number;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; the fields are fixed at construction.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The query ignores its arguments and returns one row with the name and number
            // columns, whatever was asked.
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "data1"});
            cursor.addRow(new Object[]{name, number});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a single phone-number item.
            return "vnd.android.cursor.item/phone_v2";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The tests never write to the phone book, so the writing methods change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

/*
 * Runs end-to-end tests of adding and managing bikes under Robolectric, driving the app's screens
 * through AppSession's helpers while a local test server answers as the cloud backend. One server
 * is started for the whole class in start, where three fresh accounts are also registered through
 * its API, and it is stopped in stop, so whatever one test changes on the server is still there
 * for the tests that run after it. Each test logs in, follows the activities the app starts with
 * next, taps and types, and then checks what the screens, the dialogs and the server show. The
 * helpers bike and keys read the server's view back through its myinfo endpoint, using the
 * account's password.
 */
package de.brisarix.eConnect;

import static de.brisarix.eConnect.AppSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.JsonObject;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.brisarix.eConnect.activities.AddDrawingAndSerialNoActivity;
import de.brisarix.eConnect.activities.AddDrawingAndSerialNoInfoActivity;
import de.brisarix.eConnect.activities.AddNewBikeActivity;
import de.brisarix.eConnect.activities.AddNewBikeDoneActivity;
import de.brisarix.eConnect.activities.AddNewKeyActivity;
import de.brisarix.eConnect.activities.DashboardActivity;
import de.brisarix.eConnect.activities.MyBrisarixActivity;
import de.brisarix.eConnect.activities.MyBrisarixBikeDetailsActivity;
import de.brisarix.eConnect.activities.MyBrisarixKeysActivity;
import de.brisarix.eConnect.activities.MyHaibikeeconnectDetailsActivity;
import de.brisarix.eConnect.activities.camera.ObuidScannerActivity;
import de.brisarix.eConnect.fragments.drawingserialno.DrawingAndSerialNoInfo1Fragment;
import de.brisarix.eConnect.fragments.dashboard.dialogs.SelectBikeSheet;
import stubs.bikedatacloud.BikeDataCloudServer;

/** Jobs 26-33: add a bike (typed or scanned code, frame numbers), the bike's screens, its Bluetooth keys, delete it. */
@RunWith(AppTestRunner.class)
public class BikeJobsTest {
    /**
     * ICCID under which the first test expects to find the new bike on the server once its
     * registration code has been accepted.
     */
    private static final String NEW_UNIT = "89490200001865100045";
    /**
     * ICCID behind the code that leads to the frame-number screen; the account has no bike under
     * it until the frame numbers have been sent.
     */
    private static final String NEW_UNIT_TYPE_2 = "89490200001865100052";
    /**
     * A bike already on the SECOND account. The last test picks it by name in the dashboard's
     * sheet and deletes it.
     */
    private static final String CITY_TWO = "89490200001865100029";
    /**
     * A second bike on the SECOND account, whose drawing ID is edited and read back by the
     * frame-number test.
     */
    private static final String CARGO_THREE = "89490200001865100037";
    /**
     * Shared by every test. It is created in start before the first test and stopped in stop after
     * the last one, so changes such as a renamed bike or an added key stay visible to the tests
     * that follow.
     */
    private static BikeDataCloudServer server;

    @BeforeClass
    public static void start() {
        // The server's URL goes into the bikedatacloud.url system property, and call reads it from
        // there for every request.
        server = startServer();
        // These freshly registered accounts are the ones the add-bike tests log in with. Those
        // tests expect the app to open the add-bike screen right after the dashboard.
        for (String account : new String[]{"new@example.com", "scan@example.com", "frame@example.com"}) {
            // User is null, so no Authorization header is sent. A 401 would only make call return
            // null, which the loop ignores, while any other error status throws from call and
            // fails the class before any test runs.
            call("PUT", "register_new_user", null, null, "{\"my_User\":{\"General\":{\"User_Login_Email\":\"" + account
                    + "\",\"User_Password\":\"" + PASSWORD + "\"},\"Legal\":{\"Disclaimer\":1,\"Privacy_Policy\":1}}}");
        }
    }

    @AfterClass
    public static void stop() {
        // Runs once, after the last test of the class, so the same server serves all of them.
        server.stop();
    }

    /**
     * Launches the app at its login screen, logs in and waits until the app starts the dashboard.
     * Every account used here, seeded or registered in start, has PASSWORD.
     */
    private static DashboardActivity logInTo(String account) {
        return logIn(launch(), account, PASSWORD, DashboardActivity.class);
    }

    @Test
    public void addsABikeByItsRegistrationCodeAndShowsItOnTheDashboard() {
        DashboardActivity dashboard = logInTo("new@example.com");
        // No tap leads here: the app opens the add-bike screen on its own after the dashboard, so
        // the test only waits for it.
        AddNewBikeActivity add = next(AddNewBikeActivity.class);
        type(add, R.id.activity_add_new_bike_enter_registration_code_edt, "0123456789ABCDEF1E");
        type(add, R.id.activity_add_new_bike_bikename_edt, "Gravel Four");
        // This code passes the app's check. The variant ending in 1F is refused in the next test.
        tap(add, R.id.activity_add_new_bike_bike_add_btn);

        AddNewBikeDoneActivity done = next(AddNewBikeDoneActivity.class);
        assertEquals("Registration code: 0123456789ABCDEF1E", text(done, R.id.activity_add_new_bike_done_registration_code_txt));
        ImageView picture = done.findViewById(R.id.activity_add_new_bike_done_bike_picture);
        // The bike picture arrives later, so the main looper runs until the ImageView has a
        // drawable, rather than being checked at once.
        waitUntil(() -> picture.getDrawable() != null);
        tap(done, R.id.activity_add_new_bike_done_continue_btn);
        // Continue finishes only the done screen. The dashboard underneath is still the instance
        // that logIn returned, so the test waits on that same screen for the new bike's name.
        assertTrue(done.isFinishing());

        waitUntil(() -> screen(dashboard).contains("Gravel Four"));
        // The server is checked as well: myinfo for the account must now list NEW_UNIT with the
        // typed name under BIKE.Static.name.
        assertEquals("Gravel Four", bike("new@example.com", NEW_UNIT).getAsJsonObject("BIKE")
                .getAsJsonObject("Static").get("name").getAsString());
    }

    @Test
    public void refusesAWrongCodeAndABikeOfAnotherAccount() {
        // The dashboard that comes back is not needed; only the add-bike screen that the app
        // starts afterwards matters here.
        logInTo("scan@example.com");
        AddNewBikeActivity add = next(AddNewBikeActivity.class);
        type(add, R.id.activity_add_new_bike_bikename_edt, "Mine");
        type(add, R.id.activity_add_new_bike_enter_registration_code_edt, "0123456789ABCDEF1F");
        tap(add, R.id.activity_add_new_bike_bike_add_btn);
        // The dialog is checked straight after tap, with no waitUntil, so this refusal has to
        // appear during tap's single idle of the main looper.
        assertTrue(dialogs().contains(add.getString(R.string.entered_registration_code_not_valid)));

        // Dismissing it keeps its text out of dialogs(), which lists only dialogs that are still
        // showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(add, R.id.activity_add_new_bike_enter_registration_code_edt, "4E2A9B0C71D3F5E879");
        tap(add, R.id.activity_add_new_bike_bike_add_btn);
        // The test expects the server to refuse this code as already added to an account, and
        // RIDER's bike to stay listed afterwards.
        waitUntil(() -> dialogs().contains(add.getString(R.string.bike_already_added_to_an_account)));
        assertNotNull(bike(RIDER, ICCID));
        // Without a bike, back does not leave the screen.
        add.onBackPressed();
        assertFalse(add.isFinishing());
    }

    @Test
    public void scannedCodeFillsTheFieldOnceItPassesTheCheck() {
        logInTo("scan@example.com");
        AddNewBikeActivity add = next(AddNewBikeActivity.class);
        // The QR button makes the app start the scanner; next builds that screen the way the
        // system would.
        tap(add, R.id.activity_add_new_bike_qr_code_btn);
        ObuidScannerActivity scanner = next(ObuidScannerActivity.class);

        // The detector hands each barcode it sees to the screen, as the camera would on a phone.
        scanner.onDetectionUpdate(barcode("0123456789ABCDEF1F"));
        // A barcode that fails the check leaves the scanner running, ready for the next detection.
        assertFalse(scanner.isFinishing());
        scanner.onDetectionUpdate(barcode("0123456789ABCDEF1E"));
        // The first barcode that passes finishes the scanner with a result set.
        assertTrue(scanner.isFinishing());

        // receiveResult finds the request under which the add screen started the scanner's intent.
        // It then calls the add screen back with the scanner's result code and data.
        shadowOf(add).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The field holds the barcode that passed, not the one refused before it.
        assertEquals("0123456789ABCDEF1E", text(add, R.id.activity_add_new_bike_enter_registration_code_edt));
    }

    @Test
    public void typeTwoBikeNeedsValidFrameNumbersWhichReachTheServer() {
        logInTo("frame@example.com");
        AddNewBikeActivity add = next(AddNewBikeActivity.class);
        // Unlike the first test's code, this one leads to the frame-number screen instead of the
        // done screen.
        type(add, R.id.activity_add_new_bike_enter_registration_code_edt, "8C1F40A2D75E3B9622");
        type(add, R.id.activity_add_new_bike_bikename_edt, "Cargo Five");
        tap(add, R.id.activity_add_new_bike_bike_add_btn);

        AddDrawingAndSerialNoActivity frame = next(AddDrawingAndSerialNoActivity.class);
        // The unit is held back from the account until its frame numbers are there.
        waitUntil(() -> bike("frame@example.com", NEW_UNIT_TYPE_2) == null);
        tap(frame, R.id.activity_add_drawing_and_serial_no_show_info_drawing_id_btn);
        AddDrawingAndSerialNoInfoActivity info = next(AddDrawingAndSerialNoInfoActivity.class);
        // screen() writes buttons in angle brackets, so this finds the info screen's visible
        // Continue button.
        assertTrue(screen(info).contains("<Continue>"));
        // The first page is the first info page, the in-tube picture.
        ViewPager pages = info.findViewById(R.id.activity_add_drawing_and_serial_no_info_view_pager);
        // instantiateItem(pages, 0) asks the pager's adapter for its item at position 0, and that
        // item must be the first info fragment.
        assertTrue(pages.getAdapter().instantiateItem(pages, 0) instanceof DrawingAndSerialNoInfo1Fragment);
        // The serial number is typed with a lowercase letter. The server later holds it
        // uppercased.
        type(frame, R.id.activity_add_drawing_and_serial_no_enter_serial_no_edt, "#ab12");
        type(frame, R.id.activity_add_drawing_and_serial_no_enter_drawing_id_edt, "HT12345");
        // A drawing ID one character short shows the pattern error and keeps the add button
        // disabled. type sets the text at once, so no wait is needed before checking.
        assertEquals(frame.getString(R.string.frame_drawing_pattern_no_match), text(frame, R.id.activity_add_drawing_and_serial_no_error_txt));
        assertFalse(frame.findViewById(R.id.activity_add_drawing_and_serial_no_bike_add_btn).isEnabled());

        // With the extra digit the ID matches the pattern, and the button becomes enabled.
        type(frame, R.id.activity_add_drawing_and_serial_no_enter_drawing_id_edt, "HT123456");
        assertTrue(frame.findViewById(R.id.activity_add_drawing_and_serial_no_bike_add_btn).isEnabled());
        tap(frame, R.id.activity_add_drawing_and_serial_no_bike_add_btn);
        AddNewBikeDoneActivity done = next(AddNewBikeDoneActivity.class);
        assertEquals("Registration code: 8C1F40A2D75E3B9622", text(done, R.id.activity_add_new_bike_done_registration_code_txt));
        ImageView picture = done.findViewById(R.id.activity_add_new_bike_done_bike_picture);
        waitUntil(() -> picture.getDrawable() != null);

        // All three values the user entered are now on the server: the name, the drawing ID and
        // the serial number, with the serial number uppercased.
        JsonObject bikeStatic = bike("frame@example.com", NEW_UNIT_TYPE_2).getAsJsonObject("BIKE").getAsJsonObject("Static");
        assertEquals("Cargo Five", bikeStatic.get("name").getAsString());
        assertEquals("HT123456", bikeStatic.get("rahmen_drawing_id").getAsString());
        assertEquals("#AB12", bikeStatic.get("rahmen_serialno").getAsString());
    }

    @Test
    public void bikeOverviewShowsThePictureAndRenamesTheBike() {
        DashboardActivity dashboard = logInTo(RIDER);
        // openOverview first waits until the app knows the current bike and has its info, then
        // taps through to the overview.
        MyBrisarixActivity overview = openOverview(dashboard);
        assertTrue(screen(overview).contains("Trail One"));
        // The overview stores the bike picture in the app's files directory, under bike_images
        // with the ICCID as the file name. The test waits for that file to exist.
        waitUntil(() -> new File(App.get().getFilesDir(), "bike_images/" + ICCID).exists());

        tap(overview, R.id.activity_my_brisarix_bike_details_btn);
        MyBrisarixBikeDetailsActivity details = next(MyBrisarixBikeDetailsActivity.class);
        assertTrue(screen(details).contains("MS451101"));
        // For this bike the drawing-number field is disabled. The type-two bike in the next test
        // has the same field edited.
        assertFalse(details.findViewById(R.id.activity_my_brisarix_bike_details_frame_drawing_number_txt).isEnabled());
        type(details, R.id.activity_my_brisarix_bike_details_bike_name_txt, "Trail Renamed");
        tap(details, R.id.activity_my_brisarix_bike_details_save_btn);
        // The success dialog appears once the server has answered. The overview behind it is then
        // expected to show the new name as well.
        waitUntil(() -> dialogs().contains(details.getString(R.string.successfully_saved)));
        waitUntil(() -> screen(overview).contains("Trail Renamed"));
        assertEquals("Trail Renamed", bike(RIDER, ICCID).getAsJsonObject("BIKE").getAsJsonObject("Static").get("name").getAsString());
    }

    @Test
    public void frameNumbersOfATypeTwoBikeAreCheckedAndSaved() {
        DashboardActivity dashboard = logInTo(SECOND);
        // SECOND has more than one bike, so Cargo Three is chosen in the dashboard's sheet before
        // the overview opens.
        chooseBike(dashboard, "Cargo Three");
        MyBrisarixActivity overview = openOverview(dashboard);
        tap(overview, R.id.activity_my_brisarix_bike_details_btn);
        MyBrisarixBikeDetailsActivity details = next(MyBrisarixBikeDetailsActivity.class);
        assertTrue(screen(details).contains("HB9C3X07"));
        type(details, R.id.activity_my_brisarix_bike_details_frame_drawing_number_txt, "HT12345");
        // An ID that does not fit this bike's pattern keeps save disabled.
        assertFalse(details.findViewById(R.id.activity_my_brisarix_bike_details_save_btn).isEnabled());

        // A matching ID typed in lowercase is accepted. The server holds it uppercased afterwards.
        type(details, R.id.activity_my_brisarix_bike_details_frame_drawing_number_txt, "hb9c3x08");
        assertTrue(details.findViewById(R.id.activity_my_brisarix_bike_details_save_btn).isEnabled());
        // Without a connection the save fails, and the screen says so.
        unreachable(() -> {
            // Inside unreachable the URL property points at port 1 on the local host, so the save
            // request fails and the screen reports the generic service error.
            tap(details, R.id.activity_my_brisarix_bike_details_save_btn);
            waitUntil(() -> dialogs().contains(details.getString(R.string.universal_webservice_error)));
        });
        // The failed save must not also show the success message.
        assertFalse(dialogs().contains(details.getString(R.string.successfully_saved)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // unreachable has put the URL back by now, so this same tap succeeds. This shows that a
        // failed save leaves the screen ready for another try.
        tap(details, R.id.activity_my_brisarix_bike_details_save_btn);
        waitUntil(() -> dialogs().contains(details.getString(R.string.successfully_saved)));
        assertEquals("HB9C3X08", bike(SECOND, CARGO_THREE).getAsJsonObject("BIKE").getAsJsonObject("Static")
                .get("rahmen_drawing_id").getAsString());
    }

    @Test
    public void eConnectModuleDetailsShowTheUnitAndTheContractExpiry() throws Exception {
        DashboardActivity dashboard = logInTo(RIDER);
        MyBrisarixActivity overview = openOverview(dashboard);
        tap(overview, R.id.activity_my_brisarix_econnect_details_btn);
        String screen = screen(next(MyHaibikeeconnectDetailsActivity.class));
        for (String shown : new String[]{"OBU0451101", "356938035643809", "3.8.1", "1.4.2", "B2", "OBU-2", ICCID, "88 %"}) {
            // The assertion message names the missing value and prints the whole screen text, to
            // show what was there instead.
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        // The expiry comes from the server's myuser reply for RIDER, under Contract, keyed by the
        // ICCID.
        String expiry = call("GET", "myuser", RIDER, PASSWORD, null).getAsJsonObject("my_User").getAsJsonObject("Contract")
                .getAsJsonObject(ICCID).get("Expird_Date").getAsString();
        // The server's expiry is a UTC timestamp. The screen is expected to show it through a
        // second format that has no zone set, so it is rendered in the JVM's default time zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(screen, screen.contains(new SimpleDateFormat("dd.MM.yyyy' | 'HH:mm:ss").format(utc.parse(expiry))));
    }

    @Test
    public void exactlyOneNewKeyFoundByTheScanIsAddedUnderItsName() {
        // openAddKey logs in as RIDER, grants the scan permissions and turns Bluetooth on before
        // the add-key screen is built.
        AddNewKeyActivity add = openAddKey();
        tap(add, R.id.activity_my_brisarix_keys_add_new_key_btn);
        // scanning idles the main looper so the app's scan has started, then takes its callback
        // from the shadow LE scanner.
        ScanCallback scan = scanning();
        scan.onScanResult(CALLBACK_TYPE_ALL_MATCHES, key("C4:7F:51:0A:12:07"));
        // The same key reported twice still counts as exactly one new key.
        scan.onScanResult(CALLBACK_TYPE_ALL_MATCHES, key("C4:7F:51:0A:12:07"));
        // Advancing the main looper's clock by 16 s runs the end of the scan, which opens the
        // naming dialog for the one key found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dialog_add_key_name_routename)).setText("Neighbour's key");
        name.findViewById(R.id.dialog_add_key_name_add).performClick();
        // The add screen finishes once the named key has been added.
        waitUntil(add::isFinishing);
        // The server holds the new key under its ID, with the typed text in its Name field.
        assertEquals("Neighbour's key", keys(RIDER, ICCID).getAsJsonObject("C4:7F:51:0A:12:07").get("Name").getAsString());
    }

    @Test
    public void noneSeveralOrAKnownKeyEachGetTheirDialog() {
        AddNewKeyActivity add = openAddKey();
        tap(add, R.id.activity_my_brisarix_keys_add_new_key_btn);
        scanning();
        // With no results at all, the end of the scan shows the empty-battery dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(dialogs().contains(add.getString(R.string.msg_dialog_key_battery_empty)));
        // The dialog's retry scans again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry starts a new scan, so its callback is fetched again.
        ScanCallback scan = scanning();
        scan.onScanResult(CALLBACK_TYPE_ALL_MATCHES, key("C4:7F:51:0A:12:08"));
        scan.onScanResult(CALLBACK_TYPE_ALL_MATCHES, key("C4:7F:51:0A:12:09"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // Two different keys seen in one scan give the too-many-keys dialog.
        assertTrue(dialogs().contains(add.getString(R.string.to_much_bluetooth_keys)));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap(add, R.id.activity_my_brisarix_keys_add_new_key_btn);
        // A key that is already on RIDER's bike gives the already-registered dialog, and the
        // screen stays open.
        scanning().onScanResult(CALLBACK_TYPE_ALL_MATCHES, key("C4:7F:51:0A:12:01"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(dialogs().contains(add.getString(R.string.key_pairing_already_registered)));
        assertFalse(add.isFinishing());
        // None of these three scans added a key on the server.
        assertEquals(2, keys(RIDER, ICCID).size());

        // Left during a scan that sees only a known key, the screen shows nothing afterwards.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap(add, R.id.activity_my_brisarix_keys_add_new_key_btn);
        scanning().onScanResult(CALLBACK_TYPE_ALL_MATCHES, key("C4:7F:51:0A:12:01"));
        // The screen is paused, stopped and destroyed by hand while its scan is still running.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(add);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(add);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(add);
        // Running the scan's remaining time after the destroy must not open the dialog on the
        // destroyed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(dialogs().contains(add.getString(R.string.key_pairing_already_registered)));
    }

    @Test
    public void aKeyScanAsksForEachMissingPermissionAndNeedsNoBluetoothOneBeforeAndroid12() {
        AddNewKeyActivity add = openAddKey();
        // With location denied, the tap requests that permission and no scan starts, so no
        // progress dialog shows.
        shadowOf(App.get()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(add, R.id.activity_my_brisarix_keys_add_new_key_btn);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(add.getProgressDialogHelper().getDialog().isShowing());

        // Android 11 has neither Bluetooth permission: location is enough to scan.
        shadowOf(App.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(App.get()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        int sdk = Build.VERSION.SDK_INT;
        // ReflectionHelpers overwrites the static final SDK_INT so that the app's version checks
        // see Android 11 during this tap. finally restores the value Robolectric runs with, so the
        // tests that follow see it unchanged.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            tap(add, R.id.activity_my_brisarix_keys_add_new_key_btn);
            assertNotNull(scanning());
            // The progress dialog shows while a scan is running.
            assertTrue(add.getProgressDialogHelper().getDialog().isShowing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void swipingAKeyRenamesOrDeletesIt() {
        DashboardActivity dashboard = logInTo(RIDER);
        tap(openOverview(dashboard), R.id.activity_my_brisarix_econnect_keys_btn);
        MyBrisarixKeysActivity keys = next(MyBrisarixKeysActivity.class);
        RecyclerView list = keys.findViewById(R.id.activity_my_brisarix_keys_key_list_lin_lay);
        // The keys screen fills its list from the server, so the test waits until both key names
        // it uses appear on screen.
        waitUntil(() -> screen(keys).contains("Key ring") && screen(keys).contains("Spare key"));
        // The list's adapter is wrapped by the swipe library, so the app's own adapter is reached
        // through WrapperAdapterUtils to get its items and its swipe handling.
        MyBrisarixKeysActivity.Adapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), MyBrisarixKeysActivity.Adapter.class);

        // A short swipe to the left opens the row's buttons; its edit button renames the key.
        MyBrisarixKeysActivity.ViewHolder ring = holder(list, adapter, "Key ring");
        // swipe reports the slide amount to the holder first, then runs the adapter's action for a
        // left swipe at the holder's position.
        swipe(adapter, ring, -0.4f);
        ring.getBrisarix_keys_element_edit_btn().performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.dialog_edit_key_routename)).setText("Front door key");
        // The edit dialog's button sends the new name, and the list shows it once the server has
        // answered.
        edit.findViewById(R.id.dialog_edit_key_add).performClick();
        waitUntil(() -> screen(keys).contains("Front door key"));

        // A long swipe to the left removes the key; the row below it then edits its own key.
        MyBrisarixKeysActivity.ViewHolder spare = holder(list, adapter, "Spare key");
        // The row below Spare key is fetched before the delete and must hold the renamed key.
        // After the rows shift, the test can check that this holder still edits its own key.
        MyBrisarixKeysActivity.ViewHolder below = (MyBrisarixKeysActivity.ViewHolder) list.findViewHolderForAdapterPosition(spare.getAdapterPosition() + 1);
        assertEquals("Front door key", below.getBrisarix_keys_element_key_title_txt().getText().toString());
        // A slide of 0.8 of the width counts as a long swipe, which deletes Spare key.
        swipe(adapter, spare, -0.8f);
        // This holder was bound before the delete. Its edit button must rename the key it shows,
        // not the one that was at its old position.
        below.getBrisarix_keys_element_edit_btn().performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.dialog_edit_key_routename)).setText("Front gate key");
        again.findViewById(R.id.dialog_edit_key_add).performClick();
        // Each wait reads the server or the screen again. It ends when the deleted key is gone
        // from the server, its row is gone from the list, and the other key holds the second name.
        waitUntil(() -> !keys(RIDER, ICCID).has("C4:7F:51:0A:12:02"));
        waitUntil(() -> !screen(keys).contains("Spare key"));
        waitUntil(() -> keys(RIDER, ICCID).getAsJsonObject("C4:7F:51:0A:12:01").get("Name").getAsString().equals("Front gate key"));
    }

    @Test
    public void deletingABikeDiscardsItsRunningRideAndDetachesIt() {
        // A route is opened for City Two directly on the server before login, so the app finds a
        // ride running on the bike it is about to delete.
        call("POST", "mymanroutes/" + CITY_TWO, SECOND, PASSWORD, "{\"man_routes\":{\"new\":{\"Route_Name\":\"Running\"}}}");
        DashboardActivity dashboard = logInTo(SECOND);
        chooseBike(dashboard, "City Two");
        MyBrisarixActivity overview = openOverview(dashboard);

        tap(overview, R.id.acitivty_my_brisarix_delete_btn);
        assertTrue(dialogs().contains(overview.getString(R.string.do_you_realy_want_to_delete_the_bike)));
        // The negative button cancels the delete, and the server still lists the bike.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(bike(SECOND, CITY_TWO));

        tap(overview, R.id.acitivty_my_brisarix_delete_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the app react to the confirmation with its second dialog, which is about
        // ending the running ride.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogs().contains(overview.getString(R.string.route_active_end_active_route)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the second dialog leads to the delete. The overview finishes once that is
        // done.
        waitUntil(overview::isFinishing);

        // The bike is gone both from the server and from the app's cached info, and the dashboard
        // then shows SECOND's remaining bike.
        assertNull(bike(SECOND, CITY_TWO));
        assertFalse(App.get().getMyInfo().getMy_Info().containsKey(CITY_TWO));
        waitUntil(() -> screen(dashboard).contains("Cargo Three"));
    }

    // ---- helpers: the user's way to a screen, and the server's state read back through its API ----

    private static MyBrisarixActivity openOverview(DashboardActivity dashboard) {
        // The dashboard's overview button relies on the current ICCID and the account info, so the
        // tap waits until both are loaded.
        waitUntil(() -> App.get().getCurrentICCID() != null && App.get().getMyInfo() != null);
        tap(dashboard, R.id.activity_dashboard_my_brisarix_btn);
        return next(MyBrisarixActivity.class);
    }

    /** Picks a bike in the sheet that the bike name on the dashboard opens. */
    private static void chooseBike(DashboardActivity dashboard, String name) {
        waitUntil(() -> App.get().getMyInfo() != null && App.get().getCurrentICCID() != null);
        // The sheet opens as a child of one of the dashboard's fragments, so the child managers of
        // all of them are searched for it.
        tap(dashboard, R.id.fragment_dashboard_bike_name_btn);
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            for (Fragment sheet : fragment.getChildFragmentManager().getFragments()) {
                if (!(sheet instanceof SelectBikeSheet)) {
                    continue;
                }
                ListView bikes = sheet.getView().findViewById(R.id.select_bike_sheet_alert_picker);
                for (int i = 0; i < bikes.getAdapter().getCount(); i++) {
                    // Each row view comes straight from the adapter, with no view to reuse. It is
                    // clicked when its text equals the name, so several matching rows would each
                    // be clicked.
                    TextView row = (TextView) bikes.getAdapter().getView(i, null, bikes);
                    if (row.getText().toString().equals(name)) {
                        row.performClick();
                    }
                }
            }
        }
        // The wait ends only when the app's current bike, looked up in its info by the current
        // ICCID, carries the chosen name.
        waitUntil(() -> App.get().getMyInfo().getMy_Info().get(App.get().getCurrentICCID()).getBIKE().getStatic().getName().equals(name));
    }

    private static AddNewKeyActivity openAddKey() {
        DashboardActivity dashboard = logInTo(RIDER);
        tap(openOverview(dashboard), R.id.activity_my_brisarix_econnect_keys_btn);
        MyBrisarixKeysActivity keys = next(MyBrisarixKeysActivity.class);
        tap(keys, R.id.activity_my_brisarix_keys_add_new_key_btn);
        // Permissions are granted and Bluetooth is enabled before next builds the add-key screen,
        // so a scan can start as soon as the screen is there.
        shadowOf(App.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return next(AddNewKeyActivity.class);
    }

    /** The app's callback of the Bluetooth LE scan that is running. */
    private static ScanCallback scanning() {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first registered callback is taken. The iterator throws NoSuchElementException
        // if no scan was started.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** A key fob as the radio sees it: it advertises its ID as its name. */
    private static ScanResult key(String id) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(id);
        shadowOf(device).setName(id);
        // The signal strength and the nano time only complete the ScanResult, and the scan record
        // is left null.
        return new ScanResult(device, null, -60, System.nanoTime());
    }

    private static MyBrisarixKeysActivity.ViewHolder holder(RecyclerView list, MyBrisarixKeysActivity.Adapter adapter, String name) {
        // Keys are matched by name in the app's adapter items. The holder is then the one at that
        // position, which is null if that row has not been laid out.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getMItems().get(i).getKeyValue().getValue().getName().equals(name)) {
                return (MyBrisarixKeysActivity.ViewHolder) list.findViewHolderForAdapterPosition(i);
            }
        }
        throw new AssertionError("no key " + name);
    }

    /** Lets go of a row swiped to the left by the given part of its width, as the swipe manager does. */
    private static void swipe(MyBrisarixKeysActivity.Adapter adapter, MyBrisarixKeysActivity.ViewHolder holder, float amount) {
        holder.onSlideAmountUpdated(amount, 0f, true);
        // performAction runs whatever the adapter decided for this swipe result, the same call the
        // swipe manager makes once the row is released.
        adapter.onSwipeItem(holder, holder.getAdapterPosition(), RecyclerViewSwipeManager.RESULT_SWIPED_LEFT).performAction();
    }

    private static Barcode barcode(String value) {
        // Only rawValue is set; every other field keeps its default.
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        return barcode;
    }

    private static JsonObject bike(String account, String iccid) {
        // myinfo lists the account's bikes under my_Info, keyed by ICCID, and an unlisted bike
        // gives null. A 401 reply would make call return null, and this line would then throw a
        // NullPointerException.
        JsonObject info = call("GET", "myinfo", account, PASSWORD, null).getAsJsonObject("my_Info");
        return info.has(iccid) ? info.getAsJsonObject(iccid) : null;
    }

    private static JsonObject keys(String account, String iccid) {
        // Keys sit under KEYS in the bike's object, keyed by key ID. A bike that is not listed
        // makes this line throw.
        return bike(account, iccid).getAsJsonObject("KEYS");
    }
}

/*
 * Robolectric tests that log in against a stub cloud server, started once for the class, and drive
 * the dashboard through its tiles, bike switching, lock choice, timers, connectivity handling and
 * removal of data for bikes the account no longer owns. Helpers read the visible text of a tile,
 * act as another phone through a second API client while putting this phone's stored prefs back,
 * and run database reads and writes on a separate thread. Tests that change the bike's lock on the
 * server set it back to 0 as their last step, so later tests start from the inactive state. Two
 * Geocoder shadows supply a fixed address, and one of them holds its answer until the test
 * releases it.
 */
package de.brisarix.eConnect;

import static de.brisarix.eConnect.AppSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import de.brisarix.eConnect.activities.AddNewBikeActivity;
import de.brisarix.eConnect.activities.BikePositionActivity;
import de.brisarix.eConnect.activities.DashboardActivity;
import de.brisarix.eConnect.activities.LetsGoActivity;
import de.brisarix.eConnect.activities.NoInternetConnectionActivity;
import de.brisarix.eConnect.activities.StatisticsActivity;
import de.brisarix.eConnect.fragments.dashboard.DashboardBikeFragment;
import de.brisarix.eConnect.services.LocationService;
import de.brisarix.eConnect.utils.messages.db.EntityMessages;
import de.brisarix.eConnect.utils.ridetracking.db.EntityRunningRoute;
import de.quavobex.android.connectedbike.bikedatacloud.Auth;
import de.quavobex.android.connectedbike.bikedatacloud.BikeDataCloudApi;
import de.quavobex.android.connectedbike.bikedatacloud.models.MyAssets;
import de.quavobex.android.connectedbike.bikedatacloud.models.myassets.Delete_assets;
import de.quavobex.android.connectedbike.bikedatacloud.models.myassets.My_Assets;
import stubs.bikedatacloud.BikeDataCloudServer;

/** The dashboard, the bike's status and the background work, each from the app's start. */
@RunWith(AppTestRunner.class)
public class DashboardJobsTest {
    /**
     * The two bikes of the SECOND account. Which one is shown first is read at run time, not
     * assumed.
     */
    private static final String CITY_TWO = "89490200001865100029";
    private static final String CARGO_THREE = "89490200001865100037";
    private static final String NOBIKE = "nobike@example.com";
    /**
     * A bike the rider does not own. Its image, a ride and a message are planted under this ICCID
     * so the dashboard's cleanup can be watched removing them.
     */
    private static final String FOREIGN = "89490200001865100045";
    /**
     * Shared by every test in the class; it lives from start() to stop().
     */
    private static BikeDataCloudServer server;

    @BeforeClass
    public static void start() {
        // Runs once before any test, so all logins in the class reach the same server and its
        // state.
        server = startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The phone leaves the screens of a test behind, as it does when the user leaves the app. */
    private static DashboardActivity dashboard(String email, String bikeName) {
        // The wait on the bike's name means callers start with that bike's data already on screen,
        // not with an empty dashboard.
        DashboardActivity dashboard = logIn(launch(), email, PASSWORD, DashboardActivity.class);
        waitUntil(() -> screen(dashboard).contains(bikeName));
        return dashboard;
    }

    /** The visible texts of one tile of the dashboard. */
    private static String tile(FragmentActivity activity, int fragmentId) {
        // requireView throws if the fragment has no view, so a tile that is missing or not yet
        // built fails the test loudly instead of giving empty text.
        return describe(activity.getSupportFragmentManager().findFragmentById(fragmentId).requireView());
    }

    /**
     * Depth-first walk that collects the text of each visible TextView, each text followed by a
     * newline. A hidden ViewGroup skips its whole subtree. For example, a tile with the texts
     * "Bike lock" and "Inactive" gives "Bike lock\nInactive\n".
     */
    private static String describe(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The client of another phone of the account; this phone's stored login stays as it was. */
    private static BikeDataCloudApi cloud(String email) {
        // This phone's stored prefs are copied before the second client is built, so anything
        // written there while building it is undone below.
        SharedPreferences prefs = App.get().getSharedPreferences("CONNECTED_BIKE_PREFS", 0);
        Map<String, ?> kept = new HashMap<>(prefs.getAll());
        BikeDataCloudApi other = new BikeDataCloudApi("KEY", new Auth(email, PASSWORD), App.get());
        // clear() drops keys the other client added, and then every kept entry is written back.
        // Each value is cast to String, so a non-string entry in these prefs would throw
        // ClassCastException here.
        SharedPreferences.Editor restore = prefs.edit().clear();
        kept.forEach((key, value) -> restore.putString(key, (String) value));
        // commit() writes synchronously, so the restored login is in place before the caller uses
        // the app again.
        restore.commit();
        return other;
    }

    private static int lockOnServer(String email, String iccid) {
        // The value comes from the server through a second client, not from the app's cached
        // myinfo. In these tests, 0 shows on the tile as Inactive, 1 as Active and 2 as Automatic.
        return cloud(email).getMyInfo(iccid).blockingFirst().getMy_Info().get(iccid).getBIKE().getBikeManualLocked();
    }

    /** Runs on a background thread, as the app does with its databases. */
    private static <T> T offMain(Callable<T> work) {
        try {
            // The FutureTask runs on a new thread, and get() blocks the caller until the work
            // finishes.
            FutureTask<T> task = new FutureTask<>(work);
            new Thread(task).start();
            return task.get();
        } catch (Exception e) {
            // An exception thrown by the work arrives wrapped by get(). It is rethrown as an
            // AssertionError so the test fails with the cause attached.
            throw new AssertionError(e);
        }
    }

    /** The recorded rides and the ICCIDs of the stored messages. */
    private static String storedIccids() {
        // Result format: "[" then each ride as routeId, a space and its ICCID, with no separator,
        // then "]" then the sorted set of message ICCIDs. With no rides and one message for ICCID,
        // the result is "[][" + ICCID + "]".
        StringBuilder out = new StringBuilder("[");
        for (EntityRunningRoute route : App.get().getAppDatabase().listRunningRouteDao().getAll()) {
            out.append(route.getRouteId()).append(' ').append(route.getIccid());
        }
        return out.append("]").append(new TreeSet<>(App.get().getMessageAppDatabase().listMessagesDao().getAllIccids())).toString();
    }

    /** The dashboard that the phone made anew when it was turned. */
    private static Activity turned(DashboardActivity dashboard) {
        // After recreate() the new instance is found by being resumed and not being the old
        // object. get() throws if none is resumed yet, which is why callers let pending work run
        // first.
        return ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
                .filter(activity -> activity instanceof DashboardActivity && activity != dashboard).findFirst().get();
    }

    private static void pick(int item) {
        // Clicks the row at the given index in the newest AlertDialog, which has to be a list
        // dialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        // The condition holds at once. The call only gives the click's follow-up work a turn
        // before the caller goes on.
        waitUntil(() -> true);
    }

    @Test
    public void dashboardShowsTheBikeTilesAndFollowsTheServerOnItsTimer() {
        DashboardActivity dashboard = dashboard(RIDER, "Trail One");
        String screen = screen(dashboard);
        // The whole screen text is the failure message, so a mismatch shows what was really
        // displayed.
        assertTrue(screen, screen.contains("Last update: ") && screen.contains("72%\nECO\n64.8 km"));
        assertTrue(tile(dashboard, R.id.activity_dashboard_my_routes_fragment).contains("My routes\n2 routes"));
        assertTrue(tile(dashboard, R.id.activity_dashboard_route_month_fragment).contains("9\n.7\nkm"));
        assertTrue(tile(dashboard, R.id.activity_dashboard_time_month_fragment).contains("Total time\n00:33"));
        assertTrue(tile(dashboard, R.id.activity_dashboard_bike_lock_fragment).contains("Bike lock\nInactive"));
        assertTrue(tile(dashboard, R.id.activity_dashboard_total_distance_fragment).contains("1534"));
        assertTrue(tile(dashboard, R.id.activity_dashboard_transport_mode_fragment).contains("Transport mode\nActive"));

        // Another phone of the rider sets the lock to automatic; the 15 s refresh brings it here.
        cloud(RIDER).getMyInfoSetLock(ICCID, 2).blockingFirst();
        waitUntil(() -> tile(dashboard, R.id.activity_dashboard_bike_lock_fragment).contains("Automatic"));
        // Puts the lock back to 0 so the tests that follow start inactive.
        cloud(RIDER).getMyInfoSetLock(ICCID, 0).blockingFirst();
    }

    @Test
    public void accountWithoutBikeIsSentToAddABike() {
        logIn(launch(), NOBIKE, PASSWORD, DashboardActivity.class);
        next(AddNewBikeActivity.class);
    }

    @Test
    public void switchingBikesKeepsTheChoiceAndShowsTheChosenBike() {
        DashboardActivity dashboard = dashboard(SECOND, "Three");
        String first = App.get().getCurrentICCID();
        // The starting bike depends on what was shown last, so the target is whichever of the two
        // is not current.
        String other = first.equals(CITY_TWO) ? CARGO_THREE : CITY_TWO;
        String otherName = other.equals(CITY_TWO) ? "City Two" : "Cargo Three";
        // Sorted by name, Cargo Three comes first: the arrow towards the other bike.
        tap(dashboard, other.equals(CITY_TWO) ? R.id.fragment_dashboard_bike_next_btn : R.id.fragment_dashboard_bike_before_btn);
        waitUntil(() -> text(dashboard, R.id.fragment_dashboard_bike_name_btn).equals(otherName));
        // The switch is saved under PREF_LAST_SHOWN_BIKE as the chosen bike's ICCID.
        assertEquals(other, App.get().getSharedPreferences("CONNECTED_BIKE_PREFS", 0)
                .getString(DashboardBikeFragment.PREF_LAST_SHOWN_BIKE, null));

        // Back through the sheet of bikes.
        tap(dashboard, R.id.fragment_dashboard_bike_name_btn);
        String firstName = first.equals(CITY_TWO) ? "City Two" : "Cargo Three";
        // The sheet's rows are built straight from the adapter and clicked themselves. Only the
        // row whose text is the first bike's name is clicked.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.select_bike_sheet_alert_picker);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().equals(firstName)) {
                row.performClick();
            }
        }
        // Waiting on myinfo as well makes sure the chosen bike's data has arrived, not just its
        // name.
        waitUntil(() -> text(dashboard, R.id.fragment_dashboard_bike_name_btn).equals(firstName)
                && App.get().getMyInfo().getMy_Info().get(first) != null);
        assertEquals(first, App.get().getSharedPreferences("CONNECTED_BIKE_PREFS", 0)
                .getString(DashboardBikeFragment.PREF_LAST_SHOWN_BIKE, null));

        // The phone is turned while the sheet is open: the dashboard comes back with the chosen bike.
        tap(dashboard, R.id.fragment_dashboard_bike_name_btn);
        dashboard.recreate();
        waitUntil(() -> true);
        Activity turned = turned(dashboard);
        waitUntil(() -> text(turned, R.id.fragment_dashboard_bike_name_btn).equals(firstName));
    }

    @Test
    public void tilesHandleEachUpdateOnceAfterTheUserLeavesTheAppAndComesBack() {
        DashboardActivity dashboard = dashboard(RIDER, "Trail One");
        // Observer counts are taken once the dashboard is settled. After two trips away and back
        // they must be the same, or each update would reach a tile more than once.
        int info = observers(App.get().getMyInfoViewModel().getCurrentMyInfo());
        int user = observers(App.get().getMyUserViewModel().getCurrentMyUser());
        awayAndBack(dashboard);
        awayAndBack(dashboard);
        assertEquals(info, observers(App.get().getMyInfoViewModel().getCurrentMyInfo()));
        assertEquals(user, observers(App.get().getMyUserViewModel().getCurrentMyUser()));
    }

    @Test
    public void lockTileSendsTheChoiceAndShowsTheStateThatComesBack() {
        DashboardActivity dashboard = dashboard(RIDER, "Trail One");
        // The click goes to the tile's whole view, which opens the lock dialog.
        dashboard.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_bike_lock_fragment).requireView()
                .findViewById(R.id.fragment_dashboard_image_tile_whole_view).performClick();
        waitUntil(() -> dialogs().contains("Automatic"));
        // Item 1 is expected to send lock value 1, checked next on the server and then shown as
        // Active.
        pick(1);
        waitUntil(() -> lockOnServer(RIDER, ICCID) == 1);
        waitUntil(() -> tile(dashboard, R.id.activity_dashboard_bike_lock_fragment).contains("Bike lock\nActive"));
        cloud(RIDER).getMyInfoSetLock(ICCID, 0).blockingFirst();
    }

    @Test
    public void firstRideHintOpensForABikeWithoutARide() {
        // A bike added to the account just now, that has not been ridden since.
        BikeDataCloudApi cloud = cloud(NOBIKE);
        // The bike is added through a second client, so the phone learns of it only from the
        // server on login.
        cloud.putBikeAdd(new MyAssets(new My_Assets("0123456789ABCDEF1E", "New One", null), null, null)).blockingFirst();
        try {
            DashboardActivity dashboard = dashboard(NOBIKE, "New One");
            // A bike with no recorded ride shows the Let's go prompt, which leads to the
            // first-ride screen.
            assertTrue(screen(dashboard).contains("Let's go"));
            tap(dashboard, R.id.fragment_dashboard_bike_lets_go);
            assertTrue(screen(next(LetsGoActivity.class)).contains("Take your first ride"));
        } finally {
            cloud.putBikeAdd(new MyAssets(null, new Delete_assets(FOREIGN), null)).blockingFirst();
        }
    }

    /** The phone's geocoder, answering with one address for any place. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The same address is returned for any coordinates. The given latitude and longitude
            // are kept on it, and maxResults is ignored.
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, "Marienplatz 1, 80331 München");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = GeocoderWithAddress.class)
    public void bikePositionShowsTheAddressAndTimeAndThePhonesPosition() {
        DashboardActivity dashboard = dashboard(RIDER, "Trail One");
        // The location permission is granted before anything on the position screen asks for it.
        shadowOf(App.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A real LocationService is created, and its binder is registered for its component name.
        // A bindService call from the app then connects to this instance.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(App.get()).setComponentNameAndServiceForBindService(
                new ComponentName(App.get(), LocationService.class), service.onBind(new Intent()));
        // The whole layout of the position tile is the click target that opens
        // BikePositionActivity.
        dashboard.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_bike_position_fragment).requireView()
                .findViewById(R.id.fragment_dashboard_bike_position_whole_layout).performClick();
        BikePositionActivity position = next(BikePositionActivity.class);
        waitUntil(() -> screen(position).contains("Marienplatz 1, 80331 München"));
        assertTrue(screen(position).startsWith("BikePositionActivity\nLive position\n"));
        // The phone's own position comes from Google Play services' fused location, which is not here.
        tap(position, R.id.activity_bike_position_my_position_img_btn);
        // With no position for the phone, tapping the button shows the
        // location_currently_not_available toast.
        assertEquals(position.getString(R.string.location_currently_not_available), ShadowToast.getTextOfLatestToast());
    }

    /** The timer threads that are running. */
    private static Set<Thread> timers() {
        Set<Thread> timers = new java.util.HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" followed by a number. Living threads with
            // that prefix therefore count the running timers.
            if (thread.isAlive() && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void userUpdatesKeepOneEmergencyCheckAndAClosedDashboardStopsItsTimers() throws Exception {
        DashboardActivity dashboard = dashboard(RIDER, "Trail One");
        // Lets the timers started by the opening dashboard begin before the baseline set is taken.
        Thread.sleep(500);
        Set<Thread> before = timers();
        // Each refresh of the user, as the 3-minute timer's request ends, checks for crash messages anew.
        for (int i = 0; i < 3; i++) {
            dashboard.requestMyUserDone();
            waitUntil(() -> true);
            Thread.sleep(200);
        }
        // After three user refreshes, at most one timer thread may be new. Each refresh must
        // replace the emergency check rather than add one more.
        waitUntil(() -> {
            Set<Thread> added = timers();
            added.removeAll(before);
            return added.size() <= 1;
        });
        // Destroying the dashboard must end at least three timers. For example, with 5 running the
        // wait lasts until 2 or fewer remain.
        int open = timers().size();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(dashboard);
        waitUntil(() -> timers().size() <= open - 3);
    }

    /** The phone's geocoder, answering only when the test lets it. */
    @Implements(Geocoder.class)
    public static class SlowGeocoder {
        /**
         * The latches are static with a count of 1, so they work for one lookup only. A second
         * test using this shadow in the same class load would not block.
         */
        static final CountDownLatch asked = new CountDownLatch(1);
        static final CountDownLatch answer = new CountDownLatch(1);

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
            // Tells the test that the lookup has started, then blocks that thread until the test
            // counts down answer.
            asked.countDown();
            answer.await();
            // Once released, it answers with the same single address as GeocoderWithAddress.
            return new GeocoderWithAddress().getFromLocation(latitude, longitude, maxResults);
        }
    }

    @Test
    @Config(shadows = SlowGeocoder.class)
    public void phoneTurnedWhileTheBikesAddressIsLookedUpShowsTheAddress() throws Exception {
        DashboardActivity dashboard = dashboard(RIDER, "Trail One");
        // The rotation happens only once the address lookup is under way, so its result arrives
        // after the first dashboard is gone.
        SlowGeocoder.asked.await();
        dashboard.recreate();
        SlowGeocoder.answer.countDown();
        // Gives the released lookup thread time to post its result before the main looper is run.
        Thread.sleep(300);
        waitUntil(() -> true);
        Activity turned = turned(dashboard);
        // The address must reach the new dashboard, not only the destroyed one.
        waitUntil(() -> screen(turned).contains("Marienplatz 1, 80331 München"));
    }

    @Test
    public void statisticsOpenFromTheDrawer() {
        DashboardActivity dashboard = dashboard(RIDER, "Trail One");
        tap(dashboard, R.id.activity_dashboard_statistics_btn);
        String statistics = screen(next(StatisticsActivity.class));
        // With no recorded data, each statistic value shows as "-".
        assertTrue(statistics, statistics.contains("Distance\n-\nMax.\n-\nTorque\nNm\nAvg.\n-\nSpeed\nkm/h\nTop\n-\nSpeed\nkm/h"));
    }

    @Test
    public void lostConnectionOpensTheNoInternetScreenWhichClosesWhenItReturns() {
        DashboardActivity dashboard = dashboard(RIDER, "Trail One");
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(ConnectivityManager.class);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // The active network is replaced by a disconnected WiFi entry. The test then sends the
        // connectivity broadcast itself so the app reacts to the change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        App.get().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        NoInternetConnectionActivity noInternet = next(NoInternetConnectionActivity.class);
        assertFalse(noInternet.isFinishing());
        // Putting back the network info read earlier and broadcasting again must finish the
        // no-internet screen.
        shadowOf(cm).setActiveNetworkInfo(connected);
        App.get().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitUntil(noInternet::isFinishing);
    }

    @Test
    public void foregroundAsksForMyInfoAndRemovesDataOfBikesNoLongerOwned() throws Exception {
        // Left on the phone from a bike the rider no longer owns, beside the rider's own.
        File images = new File(App.get().getFilesDir(), "bike_images");
        images.mkdirs();
        File foreignImage = new File(images, FOREIGN);
        File ownImage = new File(images, ICCID);
        // createNewFile returns false for a file that already exists, so this also requires both
        // files to be absent at the start.
        assertTrue(foreignImage.createNewFile() && ownImage.createNewFile());
        // Both databases are written off the main thread through offMain.
        offMain(() -> {
            App.get().getAppDatabase().listRunningRouteDao().insertAll(
                    new EntityRunningRoute("7", FOREIGN, 0, "", "", "2026-01-01 10:00:00", null));
            App.get().getMessageAppDatabase().listMessagesDao().insertAll(
                    new EntityMessages("2026-01-01 10:00:00", FOREIGN, "ONLINE", 1, null, "old", 9, 70),
                    new EntityMessages("2026-01-01 10:00:00", ICCID, "ONLINE", 1, null, "own", 9, 71));
            return null;
        });

        DashboardActivity dashboard = dashboard(RIDER, "Trail One");
        // Cleanup is done once the foreign image is deleted and no stored ride or message names
        // FOREIGN.
        waitUntil(() -> !foreignImage.exists() && !offMain(DashboardJobsTest::storedIccids).contains(FOREIGN));
        String stored = offMain(DashboardJobsTest::storedIccids);
        // The own image must survive. "[][" means no rides remain, and the message list must end
        // with the rider's own ICCID.
        assertTrue(stored, ownImage.exists() && stored.startsWith("[][") && stored.endsWith(ICCID + "]"));

        // Back in the foreground, myinfo is asked for again; the cleanup waits for its minute.
        assertTrue(foreignImage.createNewFile());
        // Compared by identity, so only a newly fetched myinfo object counts as a fresh answer.
        Object before = App.get().getMyInfo();
        // The lock is changed on the server so the fetched myinfo can be told apart by its value
        // 1.
        cloud(RIDER).getMyInfoSetLock(ICCID, 1).blockingFirst();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        // Stopping and starting the process lifecycle acts as the whole app going to the
        // background and coming back.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        waitUntil(() -> App.get().getMyInfo() != before
                && App.get().getMyInfo().getMy_Info().get(ICCID).getBIKE().getBikeManualLocked() == 1);
        waitUntil(() -> true);
        // The image is still present, because cleanup waits for its minute and does not run with
        // this foreground fetch.
        assertTrue(foreignImage.exists());

        // The server lock goes back to 0 for the tests that follow.
        cloud(RIDER).getMyInfoSetLock(ICCID, 0).blockingFirst();
    }
}

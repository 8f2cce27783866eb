/*
 * Runs the ride-recording, trip-list, trip-detail and map-detail screens end to end under
 * Robolectric against a local BikeDataCloudServer. The server is started once for the class from
 * the seed plus an extra ride, "Trainer", whose track points carry no coordinates. Tests log in
 * with the AppSession helpers, tap views and use waitUntil to let the app's background work
 * finish. They then check the screens against the server's records, which they fetch through the
 * app's own API client. mapReady hands each map view a GoogleMap whose proxy delegates append
 * every polyline to the shared static list drawn, and callers clear drawn first so it holds only
 * the latest map's lines.
 */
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
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.brisarix.eConnect.activities.DashboardActivity;
import de.brisarix.eConnect.activities.MyTripsListActivity;
import de.brisarix.eConnect.activities.TripDetailsActivity;
import de.brisarix.eConnect.activities.TripMapDetailsActivity;
import de.brisarix.eConnect.fragments.TripMapDetailsTypeFragment;
import de.brisarix.eConnect.fragments.tripdetail.TripDetailsSupportFragment;
import de.brisarix.eConnect.utils.BrisarixMapView;
import de.brisarix.eConnect.utils.ridetracking.db.EntityRunningRoute;
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails;
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.My_Info;
import stubs.bikedatacloud.BikeDataCloudServer;

/** Jobs 11-13: record a ride, list the trips of a month, a trip's details and its map details. */
@RunWith(AppTestRunner.class)
public class RideJobsTest {
    /**
     * Started in start and stopped in stop; tests that start a server of their own point
     * bikedatacloud.url back at this one's base URL when they finish.
     */
    private static BikeDataCloudServer server;
    /** What the app drew on the maps that became ready, in order. */
    private static final List<PolylineOptions> drawn = new ArrayList<>();

    /** The seed, plus a ride of the rider's bike whose GPS had no fix: "Trainer", 0 km, its points without coordinates. */
    @BeforeClass
    public static void start() throws Exception {
        JsonObject seed = seed();
        // The seeded unit of the rider's bike, keyed by ICCID; the extra ride and its track are
        // added to it before the server starts.
        JsonObject unit = seed.getAsJsonObject("Units").getAsJsonObject(ICCID);
        // Man_Routes keys are route ids, so "4" adds a route beside the seed's; the times use the
        // seed's "yyyy-MM-dd HH:mm:ss" form.
        unit.getAsJsonObject("Man_Routes").add("4", JsonParser.parseString(
                "{\"Route_Start\": \"2026-12-01 03:00:00\", \"Route_Stop\": \"2026-12-01 03:06:00\", \"Route_Name\": \"Trainer\"}"));
        // Three points three minutes apart span the route's 03:00-03:06 exactly; each has speed,
        // cadence, assistance, flow and roughness but no latitude or longitude.
        for (String at : new String[]{"2026-12-01T03:00:00Z", "2026-12-01T03:03:00Z", "2026-12-01T03:06:00Z"}) {
            unit.getAsJsonObject("Track").add(at, JsonParser.parseString("{\"CAN_Ass_Level\": 2, \"CAN_Cadence\": 70.0, "
                    + "\"CAN_Speed\": 20.0, \"MyFlow\": 5.0, \"MyRoughness\": 2.0, \"Route_CAN_km\": 1524.379}"));
        }
        // Started only after the seed is complete, so the Trainer ride is served from the first
        // request on.
        server = startServer(seed);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void rideIsKeptInRoomAndOnTheServerAndAStopMadeOfflineIsSentOnceOnline() throws Exception {
        // The second account's bikes are offline (last GPS fix weeks ago) and locked.
        DashboardActivity dashboard = dashboard(SECOND);
        // The bike chosen after logging in as SECOND; every server check in this test uses it.
        String iccid = App.get().getCurrentICCID();
        // Kept so the end of the test can check that the bike gets back the lock state it had
        // before the ride.
        int locked = onServer(iccid).getBIKE().getBikeManualLocked();
        assertTrue(locked != 0);
        tap(dashboard, R.id.fragment_dashboard_new_ride_play_btn);
        // Without a GPS fix the play button asks first; the positive button starts anyway.
        waitUntil(() -> dialogs().contains(dashboard.getString(
                R.string.gps_is_not_available_do_you_still_want_to_start_the_recording)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A locked bike then brings up the lock-status dialog; after its neutral button the server
        // shows the bike unlocked (checked below).
        waitUntil(() -> dialogs().contains(dashboard.getString(R.string.lock_status)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The started ride becomes one row of the Room running-route table, and its route id is
        // also the route's id on the server.
        waitUntil(() -> running().size() == 1);
        String id = running().get(0).getRouteId();
        // On the server the route has a start but no stop while the ride runs.
        assertNull(route(iccid, id).getRoute_Stop());
        assertNotNull(route(iccid, id).getRoute_Start());
        assertEquals(0, onServer(iccid).getBIKE().getBikeManualLocked());

        // Both mobile and Wi-Fi report disconnected from here on.
        online(dashboard, false);
        tap(dashboard, R.id.fragment_dashboard_new_ride_stop_btn);
        Dialog save = ShadowDialog.getLatestDialog();
        TextView name = save.findViewById(R.id.dialog_save_man_route_routename);
        // The name field is first filled with the default my_route text; waiting for it keeps the
        // typed name from being set before that default arrives.
        waitUntil(() -> name.getText().toString().equals(dashboard.getString(R.string.my_route)));
        name.setText("Evening ride");
        save.findViewById(R.id.dialog_save_man_route_add).performClick();
        // Offline, the stop is recorded only in the local row; the server's route still has no
        // stop.
        waitUntil(() -> running().get(0).getStopTime() != null);
        String stoppedAt = running().get(0).getStopTime();
        assertNull(route(iccid, id).getRoute_Stop());

        // Back online, the next try (every 10 s) sends the stop taken offline, then locks the bike again.
        online(dashboard, true);
        // The row is deleted once the stop has reached the server.
        waitUntil(() -> running().isEmpty());
        waitUntil(() -> route(iccid, id).getRoute_Stop() != null);
        assertEquals("Evening ride", route(iccid, id).getRoute_Name());
        // The server keeps the time taken while offline, not the time the stop was sent.
        assertEquals(stoppedAt, route(iccid, id).getRoute_Stop());
        waitUntil(() -> onServer(iccid).getBIKE().getBikeManualLocked() == locked);
    }

    @Test
    public void withoutAConnectionNoRideStarts() throws Exception {
        // The rider's account, with the connection cut before the ride is started.
        DashboardActivity dashboard = dashboard();
        online(dashboard, false);
        tap(dashboard, R.id.fragment_dashboard_new_ride_play_btn);
        // Only a toast answers: dialogs() is empty, no row is written and the server's active
        // route id stays 0.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("", dialogs());
        assertTrue(running().isEmpty());
        assertEquals(0, App.get().getBikeDataCloudApi().getMyInfo(ICCID).blockingFirst()
                .getMy_Info().get(ICCID).getRoutes().getRoute_active_id());
    }

    @Test
    public void monthPickerListsTheRidesOfThatMonth() {
        // 6.398 + 3.326 = 9.724 km; the tile splits that into the whole "9" and the fraction ".7".
        DashboardActivity dashboard = dashboard();
        // This month's rides, 6.398 and 3.326 km, on the dashboard's tile.
        waitUntil(() -> textIn(dashboard.findViewById(R.id.activity_dashboard_route_month_fragment),
                R.id.fragment_abstract_2_line_text_tile_float_value).equals(".7"));
        assertEquals("9", textIn(dashboard.findViewById(R.id.activity_dashboard_route_month_fragment),
                R.id.fragment_abstract_2_line_text_tile_value));

        MyTripsListActivity trips = openTrips(dashboard);
        String thisMonth = screen(trips);
        // Each row shows name, start-stop times and km to one decimal: 6.398 gives "6.4", 3.326
        // gives "3.3".
        assertTrue(thisMonth, thisMonth.contains("Way home\n16:00 - 16:11\n3.3 km") && thisMonth.contains("Commute\n05:10 - 05:32\n6.4 km"));
        assertFalse(thisMonth.contains("Englischer Garten loop"));

        // The seed's times are moved to this month; its first ride is in the month before.
        Calendar before = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1 for the picker, whose months run 1-12.
        before.add(Calendar.MONTH, -1);

        tap(trips, R.id.activity_my_trips_list_date_selector);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.dialog_year_month_picker_month_picker)).setValue(before.get(Calendar.MONTH) + 1);
        ((NumberPicker) picker.findViewById(R.id.dialog_year_month_picker_year_picker)).setValue(before.get(Calendar.YEAR));
        // Applies the chosen month and year; the list is then reloaded for that month.
        picker.findViewById(R.id.dialog_year_month_picker_waiting_period_set).performClick();
        waitUntil(() -> screen(trips).contains("Englischer Garten loop"));
        String monthBefore = screen(trips);
        assertFalse(monthBefore, monthBefore.contains("Commute"));
        assertTrue(monthBefore, monthBefore.contains("8.7 km") && monthBefore.contains("07:00 - 07:33"));
        // One ride from 07:00 to 07:33, so the total time reads "00:33 h".
        assertEquals("1", text(trips, R.id.activity_my_trips_list_number_trips_txt));
        assertEquals("00:33 h", text(trips, R.id.activity_my_trips_list_total_time_txt));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void tripDetailsShowTheServersFiguresOfTheRide() throws Exception {
        MyTripsListActivity trips = openTrips(dashboard());
        // openTrip has already made the details map ready, so drawn holds only this trip's lines.
        TripDetailsActivity details = openTrip(trips, "Commute");
        // Route 2 of the seed: 12 points, 05:10-05:32, 6.398 CAN km, moving 1320 s.
        assertTrue(screen(details), screen(details).contains("Commute\n6\n.4\n" + String.format("01.%1$tm.%1$tY", Calendar.getInstance()) + "\n05:10 - 05:32\n00:22\n"
                + "<image button>  (activity_trip_details_map_details_img_btn)\nRide time\n00:22\n"
                + "Avg.\n17\n.4\nSpeed\nkm/h\nMax.\n17\n.2\nSpeed\nkm/h\nCadence\n57\n.5\n1/min\n"
                + "Flow\n5\n.4\nAverage\nRoughness\n2\n.8\nAverage\n"
                + "36%\nSTD\nOFF\n9%\nECO+\n18%\nECO\n28%\nSTD\n36%\nHIGH\n9%\nEXPW\n0%\n"));
        // The blank route on the map runs through all 12 points of the ride.
        assertEquals(12, drawn.get(0).getPoints().size());
        // The share's text is as large as the resources say, on a dense screen too.
        assertEquals(details.getResources().getDimension(R.dimen.mid_font_size),
                ((TextView) details.findViewById(R.id.fragment_trip_details_support_percent_txt)).getTextSize(), 0.01f);

        // The last point of the way home has no cadence: the others give the mean.
        TripDetailsActivity home = openTrip(trips, "Way home");
        // Only points that have a cadence enter the mean, which is why the result is 62.7.
        assertTrue(screen(home), screen(home).contains("Cadence\n62\n.7\n1/min"));
    }

    @Test
    public void tripMapDetailsFillTheChartAndEveryLayerFromTheRoutesPoints() throws Exception {
        TripMapDetailsActivity map = openMapDetails();
        LineChart chart = map.findViewById(R.id.activity_trip_map_details_line_chart);
        // The first data set is the speed; it has one entry per point of the route, 12 in all.
        List<Entry> speeds = ((LineDataSet) chart.getData().getDataSets().get(0)).getEntries();
        assertEquals(map.getString(R.string.speed), chart.getData().getDataSets().get(0).getLabel());
        assertEquals(12, speeds.size());
        assertEquals(17.2f, speeds.get(1).getY(), 0.001f);

        // Clears the lines of the details map so that only the map-details layers are counted.
        drawn.clear();
        mapReady(map.findViewById(R.id.activity_map_trip_details_mapview));
        // The last point of the Commute route; every layer ends there.
        LatLng last = new LatLng(48.17707, 11.55687);
        // Speed, cadence, flow and roughness layers, then the assistance layer: each reaches the last point.
        List<Integer> layerEnds = new ArrayList<>();
        // A layer may be drawn in several pieces, so the index of each polyline ending at the last
        // point marks where one layer ends.
        for (int i = 0; i < drawn.size(); i++) {
            List<LatLng> points = drawn.get(i).getPoints();
            if (points.get(points.size() - 1).equals(last)) {
                layerEnds.add(i);
            }
        }
        assertEquals(5, layerEnds.size());
        // The fifth end is the last polyline drawn, so the assistance layer comes after the other
        // four.
        assertEquals(drawn.size() - 1, (int) layerEnds.get(4));
        // The assistance pieces take their level's colour.
        TripDetailsSupportFragment.AssistanceLevelPair[] levels =
                TripDetailsSupportFragment.Companion.getAssistanceLevelData(map, 1);
        Set<Integer> colours = new HashSet<>();
        // Everything after the fourth layer's end belongs to the assistance layer.
        for (int i = layerEnds.get(3) + 1; i < drawn.size(); i++) {
            colours.add(drawn.get(i).getColor());
        }
        assertTrue(colours.toString(), colours.size() > 1);
        assertTrue(colours.contains(Color.parseColor(levels[3].getColor())));
    }

    @Test
    public void aTripWithoutGpsFixesShowsItsDetailsAndMapDetailsWithoutARoute() throws Exception {
        // The ride whose track points have no coordinates, added in start.
        TripDetailsActivity details = openTrip(openTrips(dashboard()), "Trainer");
        tap(details, R.id.activity_trip_details_map_details_img_btn);
        TripMapDetailsActivity map = next(TripMapDetailsActivity.class);
        drawn.clear();
        mapReady(map.findViewById(R.id.activity_map_trip_details_mapview));
        // With no coordinates nothing is drawn, yet the screen stays open.
        assertTrue(drawn.isEmpty());
        assertFalse(map.isFinishing());
    }

    @Test
    public void tripMapDetailsPagesTurnThroughAllFiveWithTheArrowsAndBackBySwiping() throws Exception {
        TripMapDetailsActivity map = openMapDetails();
        ViewPager pager = map.findViewById(R.id.activity_map_trip_details_view_pager);
        // Page titles in the pager's order; the index of each title is its page number.
        int[] titles = {R.string.speed, R.string.cadence, R.string.roughness, R.string.support, R.string.flow};
        // Right to the last page with the arrows, then back by swiping: only the ends block an arrow.
        int[] shown = {0, 1, 2, 3, 4, 3, 2, 1, 0};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], pager.getCurrentItem());
            View page = page(map, map.getString(titles[shown[i]]));
            View left = page.findViewById(R.id.fragment_trip_map_details_type_left_btn);
            View right = page.findViewById(R.id.fragment_trip_map_details_type_rigth_btn);
            // The left arrow is clickable on every page but the first, the right one on every page
            // but the fifth.
            assertEquals(shown[i] != 0, left.isClickable());
            assertEquals(shown[i] != 4, right.isClickable());
            if (i + 1 < shown.length) {
                if (shown[i + 1] > shown[i]) {
                    right.performClick();
                } else {
                    swipeRight(pager);
                }
                // An always-true wait serves as a pause so the page change settles before the next
                // check.
                waitUntil(() -> true);
            }
        }
    }

    @Test
    public void aRideWithoutAnyDistanceIsListedAndOneOfNearly13KmShows13() throws Exception {
        // A fresh seed with two extra routes, served by a server of this test alone.
        JsonObject seed = seed();
        JsonObject routes = seed.getAsJsonObject("Units").getAsJsonObject(ICCID).getAsJsonObject("Man_Routes");
        // The bike's sensor measured no distance, and there is no GPS distance.
        routes.add("4", JsonParser.parseString("{\"Route_Start\":\"2026-12-02 08:00:00\",\"Route_Stop\":\"2026-12-02 08:05:00\","
                + "\"Route_Name\":\"Standstill\",\"Route_CAN_km\":0,\"Route_GPS_km\":null}"));
        routes.add("5", JsonParser.parseString("{\"Route_Start\":\"2026-12-03 09:00:00\",\"Route_Stop\":\"2026-12-03 09:40:00\","
                + "\"Route_Name\":\"Long tour\",\"Route_CAN_km\":12.97}"));
        BikeDataCloudServer own = startServer(seed);
        try {
            MyTripsListActivity trips = openTrips(dashboard());
            // With CAN km 0 and GPS km null, the list still shows the ride, as "0 km".
            assertTrue(screen(trips), screen(trips).contains("Standstill\n08:00 - 08:05\n0 km"));
            TripDetailsActivity details = openTrip(trips, "Long tour");
            // 12.97 km rounds to one decimal as 13.0, shown as "13" and ".0".
            assertTrue(screen(details), screen(details).contains("Long tour\n13\n.0\n"));
        } finally {
            own.stop();
            // Points the app back at the class's server for the tests that follow.
            System.setProperty("bikedatacloud.url", server.baseUrl());
        }
    }

    /** The phone's geocoder, which knows an address at the Marienplatz only. */
    @Implements(Geocoder.class)
    public static class GeocoderKnowingTheMarienplatz {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setLocality("München");
            // Only the exact latitude written into the ride row below gives an address, locality
            // München; every other position gives an empty list.
            return latitude == 48.13743 ? Collections.singletonList(address) : Collections.emptyList();
        }
    }

    @Test
    @Config(shadows = GeocoderKnowingTheMarienplatz.class)
    public void rideFromAnAddressToAPlaceWithoutOneIsStopped() throws Exception {
        DashboardActivity dashboard = dashboard();
        tap(dashboard, R.id.fragment_dashboard_new_ride_play_btn);
        waitUntil(() -> running().size() == 1);
        // The stand-in's bike stays put: the ride is kept as started at the Marienplatz.
        EntityRunningRoute ride = running().get(0);
        // Room is written off the main thread; get() blocks until the row has been replaced.
        Executors.newSingleThreadExecutor().submit(() -> {
            App.get().getAppDatabase().listRunningRouteDao().deleteEntity(ride);
            // The same row with start coordinates 48.13743, 11.57549, which the shadowed geocoder
            // resolves; no stop time yet.
            App.get().getAppDatabase().listRunningRouteDao().insertAll(new EntityRunningRoute(ride.getRouteId(),
                    ride.getIccid(), ride.getBikeLockStatus(), "48.13743", "11.57549", ride.getStartTime(), null));
        }).get();
        tap(dashboard, R.id.fragment_dashboard_new_ride_stop_btn);
        // Gives the stop's background work time before the save dialog is read.
        Thread.sleep(500);
        waitUntil(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_save_man_route_discard).performClick();
        // Discarding deletes the local row and clears the server's active route.
        waitUntil(() -> running().isEmpty() && onServer(ICCID).getRoutes().getRoute_active_id() == 0);
        // Sets the bike's lock on the server back to 0, since the class's server is shared by
        // every test.
        App.get().getBikeDataCloudApi().getMyInfoSetLock(ICCID, 0).blockingFirst();
    }

    // ---- helpers ----

    private static DashboardActivity dashboard() {
        return dashboard(RIDER);
    }

    private static DashboardActivity dashboard(String account) {
        DashboardActivity dashboard = logIn(launch(), account, PASSWORD, DashboardActivity.class);
        // Done only when the app has a current bike, knows its info and the dashboard shows that
        // bike's name.
        waitUntil(() -> App.get().getCurrentICCID() != null && bike(App.get().getCurrentICCID()) != null
                && screen(dashboard).contains(bike(App.get().getCurrentICCID()).getBIKE().getStatic().getName()));
        return dashboard;
    }

    private static MyTripsListActivity openTrips(DashboardActivity dashboard) {
        dashboard.findViewById(R.id.activity_dashboard_my_routes_fragment)
                .findViewById(R.id.fragment_dashboard_image_tile_layout).performClick();
        // The trips list opens on the current month, whose "Way home" ride shows once loading is
        // done.
        MyTripsListActivity trips = next(MyTripsListActivity.class);
        waitUntil(() -> screen(trips).contains("Way home"));
        return trips;
    }

    /** Taps the trip's row, and lets the map of the details become ready. */
    private static TripDetailsActivity openTrip(MyTripsListActivity trips, String name) throws Exception {
        // Only rows currently laid out are children of the ListView, so the trip has to be among
        // the visible rows.
        ListView list = trips.findViewById(R.id.activity_my_trips_list_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textIn(list.getChildAt(i), R.id.item_my_trip_layout_trip_title).equals(name)) {
                list.getChildAt(i).performClick();
            }
        }
        TripDetailsActivity details = next(TripDetailsActivity.class);
        // Cleared before the map becomes ready, so drawn holds just this trip's lines.
        drawn.clear();
        mapReady(details.findViewById(R.id.activity_trip_details_mapview));
        // The from-to text is filled in asynchronously; waiting for it means the details have
        // loaded.
        waitUntil(() -> !text(details, R.id.activity_trip_details_map_from_to_txt).isEmpty());
        return details;
    }

    /** The map details of the trip "Commute", from its details' button. */
    private static TripMapDetailsActivity openMapDetails() throws Exception {
        TripDetailsActivity details = openTrip(openTrips(dashboard()), "Commute");
        tap(details, R.id.activity_trip_details_map_details_img_btn);
        return next(TripMapDetailsActivity.class);
    }

    private static String textIn(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The view of the map details page that has the given title. */
    private static View page(TripMapDetailsActivity map, String title) {
        // The pager keeps several page fragments alive at once, so the page is picked by its title
        // rather than by position.
        for (Fragment fragment : map.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            if (fragment instanceof TripMapDetailsTypeFragment && view != null
                    && textIn(view, R.id.fragment_trip_map_details_type_name).equals(title)) {
                return view;
            }
        }
        throw new AssertionError("no page " + title);
    }

    /** A finger drags the pager's page most of its width to the right. */
    private static void swipeRight(ViewPager pager) {
        // Drags from 10% to 90% of the width: ten moves of 8% each, 20 ms apart; the up event
        // comes at 220 ms.
        float y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.1f, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    pager.getWidth() * (0.1f + 0.08f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, pager.getWidth() * 0.9f, y, 0));
    }

    /** The rows of the app's running-route table (read off the main thread, as the app does). */
    private static List<EntityRunningRoute> running() {
        try {
            // Room refuses queries on the main thread, so the read runs on its own thread and
            // get() waits for the rows.
            Future<List<EntityRunningRoute>> rows = Executors.newSingleThreadExecutor()
                    .submit(() -> App.get().getAppDatabase().listRunningRouteDao().getAll());
            return rows.get();
        } catch (Exception e) {
            // Any failure of the query fails the test.
            throw new AssertionError(e);
        }
    }

    /** The route as the server keeps it. */
    private static RouteDetails route(String iccid, String id) {
        // Fetched through the app's API client, so it shows what the server has stored, not the
        // app's local state.
        return App.get().getBikeDataCloudApi().getManRoute(iccid, id).blockingFirst().getMan_routes().get(id);
    }

    /** The bike as the server keeps it. */
    private static My_Info onServer(String iccid) {
        return App.get().getBikeDataCloudApi().getMyInfo(iccid).blockingFirst().getMy_Info().get(iccid);
    }

    /** The bike as the app last heard of it. */
    private static My_Info bike(String iccid) {
        // Null until the app has loaded its info; the waits in dashboard rely on that.
        return App.get().getMyInfo() == null || App.get().getMyInfo().getMy_Info() == null ? null
                : App.get().getMyInfo().getMy_Info().get(iccid);
    }

    private static void online(Activity activity, boolean on) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Mobile and Wi-Fi get the same state, so whichever one the app checks gives the same
        // answer.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, true, state));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /**
     * Plays Google Play services' part, which Robolectric lacks: the map that the map view asked
     * for becomes ready, and each polyline the app draws on it is kept in {@link #drawn}.
     */
    static void mapReady(BrisarixMapView view) throws Exception {
        // Gives CameraUpdateFactory a proxy delegate, so camera updates the app builds come from
        // the stub.
        CameraUpdateFactory.zza(stub(ICameraUpdateFactoryDelegate.class));
        GoogleMap map = new GoogleMap(stub(IGoogleMapDelegate.class));
        // The MapView's first field of type DeferredLifecycleHelper, which holds the callbacks
        // queued by getMapAsync.
        Object lifecycle = field(view.getMMapView(), MapView.class, DeferredLifecycleHelper.class);
        @SuppressWarnings("unchecked")
        List<OnMapReadyCallback> waiting = (List<OnMapReadyCallback>) field(lifecycle, lifecycle.getClass(), List.class);
        // Iterates over a copy, so a callback that changes the queue does not break the loop.
        for (OnMapReadyCallback callback : new ArrayList<>(waiting)) {
            callback.onMapReady(map);
        }
        // Lets the work that the ready callbacks posted run before the caller checks drawn.
        waitUntil(() -> true);
    }

    /**
     * Returns the first declared field whose type fits; getDeclaredFields has no guaranteed order,
     * so this relies on just one field matching.
     */
    private static Object field(Object owner, Class<?> declaring, Class<?> type) throws IllegalAccessException {
        for (Field field : declaring.getDeclaredFields()) {
            if (type.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field.get(owner);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + declaring.getName());
    }

    /**
     * A map-side delegate that does nothing, answers with further such delegates (and a marker's
     * position with 0, 0), and keeps polylines.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals and hashCode go by identity, and toString gives the interface name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            // Every addPolyline, on any stub at any depth, lands in drawn in call order.
            if (method.getName().equals("addPolyline")) {
                drawn.add((PolylineOptions) args[0]);
            }
            Class<?> answer = method.getReturnType();
            if (answer == LatLng.class) {
                return new LatLng(0, 0);
            }
            // Interface results become further stubs, so chained calls on what the app gets back
            // keep working.
            if (answer.isInterface()) {
                return stub(answer);
            }
            // A fresh one-element array yields a primitive's default (0, false); void and class
            // results are null.
            return answer.isPrimitive() && answer != void.class ? Array.get(Array.newInstance(answer, 1), 0) : null;
        });
    }
}

/*
 * Each test drives BikeDataCloudApi as the app does, against one BikeDataCloudServer shared by the
 * whole class. The server starts from the seed file, and clients find it through the
 * bikedatacloud.url property. A key pair is made before every test because the client keeps its
 * credentials encrypted with it. Tests that change seeded values set them back to the values other
 * tests expect. One test briefly points the URL at a raw socket, to check that an error arriving
 * after disposal does not reach RxJava's global error handler.
 */
package de.quavobex.android.connectedbike.bikedatacloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;

import de.brisarix.eConnect.AppTestRunner;
import de.quavobex.android.connectedbike.bikedatacloud.exceptions.HttpStatusException;
import de.quavobex.android.connectedbike.bikedatacloud.models.AddKey;
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute;
import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents;
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo;
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser;
import de.quavobex.android.connectedbike.bikedatacloud.models.keys.AddKeyData;
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails;
import de.quavobex.android.connectedbike.bikedatacloud.models.myevents.Events;
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.General;
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.My_User;
import de.quavobex.android.connectedbike.bikedatacloud.utils.KeystoreCryptoUtil;
import stubs.bikedatacloud.BikeDataCloudServer;

/** The client against the stand-in server, through BikeDataCloudApi as the app uses it. */
@RunWith(AppTestRunner.class)
public class BikeDataCloudApiTest {
    static final String RIDER = "rider@example.com";
    static final String PASSWORD = "Secret123";
    /**
     * The bike that the lock, key and route calls address.
     */
    static final String ICCID = "89490200001865100011";
    private static BikeDataCloudServer server;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the server take a free port; baseUrl reports it, and the property then
        // points every client at it.
        server = BikeDataCloudServer.start(0, Paths.get("stubs/seed.json"));
        System.setProperty("bikedatacloud.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void keyPair() {
        // Makes the key pair under which the client stores credentials, so each test starts with
        // one in place.
        new KeystoreCryptoUtil(RuntimeEnvironment.getApplication()).createKeyPair(RuntimeEnvironment.getApplication());
    }

    private static BikeDataCloudApi login(String user, String password) {
        // Each call builds a fresh client with its own credentials, so a test can mix accounts, or
        // an empty login, without shared state.
        return new BikeDataCloudApi("KEY", new Auth(user, password), RuntimeEnvironment.getApplication());
    }

    /**
     * The HttpStatusException can arrive wrapped, because blockingFirst wraps checked exceptions
     * in a RuntimeException. So the cause chain is walked until one is found, and the test fails
     * if there is none.
     */
    private static int statusOf(Throwable e) {
        Throwable t = e;
        while (t != null && !(t instanceof HttpStatusException)) {
            t = t.getCause();
        }
        assertNotNull("no HTTP status in " + e, t);
        return ((HttpStatusException) t).getStatusCode();
    }

    @Test
    public void loginStoresCredentialsAndAWrongPasswordIsRefused() {
        MyUser user = login(RIDER, PASSWORD).getMyUser().blockingFirst();
        assertEquals(RIDER, user.getMy_User().getGeneral().getUser_Login_Email());

        // The stored, encrypted credentials log a new client in by themselves.
        BikeDataCloudApi stored = new BikeDataCloudApi("KEY", null, RuntimeEnvironment.getApplication());
        assertTrue(stored.getLastUserAvailable());
        assertEquals("Robin", stored.getMyUser().blockingFirst().getMy_User().getGeneral().getUser_First_Name());

        try {
            // A wrong password has to end in status 401 and not in some other failure.
            login(RIDER, "wrong").getMyUser().blockingFirst();
            fail("a wrong password logged in");
        } catch (RuntimeException e) {
            assertEquals(401, statusOf(e));
        }
    }

    @Test
    public void profileChangeIsShownByTheNextGet() {
        BikeDataCloudApi api = login(RIDER, PASSWORD);
        General general = new General();
        general.setUser_First_Name("Robyn");
        My_User myUser = new My_User();
        myUser.setGeneral(general);
        // Only the first name is set; the following get shows whether the server applied it.
        assertEquals("OK", api.putMyUser(new MyUser(myUser)).blockingFirst().getStatus());
        assertEquals("Robyn", api.getMyUser().blockingFirst().getMy_User().getGeneral().getUser_First_Name());
        // Restores the seeded name, which the login test expects to read as "Robin".
        general.setUser_First_Name("Robin");
        api.putMyUser(new MyUser(myUser)).blockingFirst();
    }

    @Test
    public void registeringCreatesAnAccountThatLogsIn() {
        General general = new General();
        general.setUser_Login_Email("new@example.com");
        general.setUsername("new@example.com");
        general.setUser_Password("Newpass12");
        general.setUser_First_Name("Nia");
        My_User myUser = new My_User();
        myUser.setGeneral(general);
        // Registration runs from a client logged in with empty credentials; the new account must
        // then log in with its own.
        assertEquals("OK", login("", "").putRegisterNewUser(new MyUser(myUser)).blockingFirst().getStatus());
        assertEquals("Nia", login("new@example.com", "Newpass12").getMyUser().blockingFirst()
                .getMy_User().getGeneral().getUser_First_Name());
    }

    @Test
    public void lockStateAndKeysChangeOnTheBike() {
        BikeDataCloudApi api = login(RIDER, PASSWORD);
        // Setting the lock returns the updated info. The separate read below confirms that the
        // server kept the change, and the lock is then reset to 0.
        MyInfo locked = api.getMyInfoSetLock(ICCID, 1).blockingFirst();
        assertEquals(1, locked.getMy_Info().get(ICCID).getBIKE().getBikeManualLocked());
        assertEquals(1, api.getMyInfo(ICCID).blockingFirst().getMy_Info().get(ICCID).getBIKE().getBikeManualLocked());
        api.getMyInfoSetLock(ICCID, 0).blockingFirst();

        api.putAddKey(new AddKey(new AddKeyData(ICCID, "AA:BB:CC:DD:EE:01", "Spare key"))).blockingFirst();
        assertEquals("Spare key", api.getMyInfo(ICCID).blockingFirst().getMy_Info().get(ICCID)
                .getKEYS().get("AA:BB:CC:DD:EE:01").getName());
        try {
            // Adding the same address a second time must fail; only that it throws is checked, not
            // the status.
            api.putAddKey(new AddKey(new AddKeyData(ICCID, "AA:BB:CC:DD:EE:01", "Again"))).blockingFirst();
            fail("a known key was added twice");
        } catch (RuntimeException expected) {
            // refused
        }
    }

    @Test
    public void quitDateOfAnEventIsStored() {
        BikeDataCloudApi api = login(RIDER, PASSWORD);
        HashMap<String, Events> quit = new HashMap<>();
        Events event = new Events();
        event.setQuit_Date("2026-12-02 08:00:00");
        // The key "4" names an event that is expected in the seed data.
        quit.put("4", event);
        api.putMyEvents(new MyEvents(quit)).blockingFirst();
        assertEquals("2026-12-02 08:00:00", api.getMyEvents().blockingFirst().getMy_Events().get("4").getQuit_Date());
    }

    @Test
    public void manualRouteStartsStopsAndIsListed() {
        BikeDataCloudApi api = login(RIDER, PASSWORD);
        HashMap<String, RouteDetails> start = new HashMap<>();
        RouteDetails details = new RouteDetails();
        details.setRoute_Start("2026-12-01 10:00:00");
        // The key "new" asks the server to start a route. The reply's map key is the id the server
        // assigned, which must differ from "new".
        start.put("new", details);
        ManRoute started = api.postManRoute(ICCID, new ManRoute(start, null)).blockingFirst();
        String id = started.getMan_routes().keySet().iterator().next();
        assertFalse(id.equals("new"));
        assertNotNull(api.getManRoute(ICCID, id).blockingFirst().getMan_routes().get(id));

        HashMap<String, RouteDetails> stop = new HashMap<>();
        RouteDetails stopped = new RouteDetails();
        stopped.setRoute_Stop("2026-12-01 10:30:00");
        stopped.setRoute_Name("Test ride");
        // The stop is posted under the assigned id, carrying the stop time and a name.
        stop.put(id, stopped);
        api.postManRoute(ICCID, new ManRoute(stop, null)).blockingFirst();
        // The day given here matches the route's start day, so the listing has to include it.
        RouteDetails listed = api.getManRoutes(ICCID, "2026-12-01").blockingFirst().getMan_routes().get(id);
        assertEquals("Test ride", listed.getRoute_Name());
        assertEquals("2026-12-01 10:30:00", listed.getRoute_Stop());
    }

    @Test
    public void aGetThatFailsAfterItsSubscriberLeftEndsQuietly() throws Exception {
        List<Throwable> undelivered = new ArrayList<>();
        // Errors that RxJava cannot deliver go to its global handler. Collecting them here lets
        // the test assert that none arrived.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        // A server that answers only once the subscriber has gone, and then with an error.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("bikedatacloud.url", "http://127.0.0.1:" + slow.getLocalPort() + "/");
            TestObserver<MyEvents> left = new TestObserver<>();
            // The request runs on its own thread so that this thread can accept the connection and
            // answer while the request waits.
            Thread request = new Thread(() -> login(RIDER, PASSWORD).getMyEvents().subscribe(left));
            request.start();
            try (Socket answer = slow.accept()) {
                // The observer is disposed before the 500 is written, so the error comes back with
                // no subscriber left.
                left.dispose();
                answer.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            request.join();
        } finally {
            // The URL and handler are restored even on failure, because the property and the
            // server are shared by the class.
            System.setProperty("bikedatacloud.url", server.baseUrl());
            RxJavaPlugins.reset();
        }
        // An empty list means the late error was dropped quietly instead of being reported as
        // undeliverable.
        assertEquals(List.of(), undelivered);
    }

    @Test
    public void appAdjustAnswersTheVersions() {
        // The app-adjust call needs no account, so an empty login is enough to read the versions
        // from the seed.
        assertEquals(162, login("", "").getAppAdjust().blockingFirst().getApp_adjust().getApp().getCurrent_Android_Ver());
    }
}

/*
 * main hands its arguments to the test through system properties, because JUnitCore builds the
 * class and calls start() itself, and then turns the JUnit result into the process exit code.
 * start() brings up the seeded server, opens the login screen, waits for its splash to go and
 * prints it. With an e-mail set, it then logs in, waits for the account info and prints the
 * dashboard. The server is stopped however the test ends.
 */
package de.brisarix.eConnect;

import static de.brisarix.eConnect.AppSession.*;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;

import de.brisarix.eConnect.activities.DashboardActivity;
import de.brisarix.eConnect.activities.LoginActivity;
import stubs.bikedatacloud.BikeDataCloudServer;

/**
 * Starts the app as a phone would, with Robolectric as its host, against the stand-in server:
 * {@code bash build/start.sh [seed.json] [e-mail password]}. Prints the login screen and, given an
 * account, the dashboard it leads to.
 */
@RunWith(AppTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.seed", args.length > 0 ? args[0] : "stubs/seed.json");
        // The password is read from args[2], so an e-mail given alone (two arguments) is ignored
        // and no login is tried.
        if (args.length > 2) {
            System.setProperty("start.email", args[1]);
            System.setProperty("start.password", args[2]);
        }
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit status is 0 only when the run succeeded and 1 otherwise, so the calling script
        // can test it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        BikeDataCloudServer server = startServer(Paths.get(System.getProperty("start.seed", "stubs/seed.json")));
        try {
            LoginActivity login = launch();
            waitUntil(() -> login.findViewById(R.id.activity_login_splash).getVisibility() != android.view.View.VISIBLE);
            System.out.println(screen(login));
            String email = System.getProperty("start.email");
            if (email != null) {
                DashboardActivity dashboard = logIn(login, email, System.getProperty("start.password"), DashboardActivity.class);
                // The dashboard is printed only once App holds the info fetched after login.
                waitUntil(() -> App.get().getMyInfo() != null);
                System.out.println(screen(dashboard));
            }
        } finally {
            server.stop();
        }
    }
}

/*
 * Starts the API server stand-in on 127.0.0.1 and launches the app from MainActivity under
 * Robolectric, pointed at that server; prints the screen that the app reaches.
 * Run: mvn -B -q test-compile exec:exec@start
 */
package com.dramebex.giveaway.stubserver;

import android.app.Activity;
import android.content.Intent;

import com.dramebex.giveaway.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

public class AppLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the app only inside a JUnit runner; this is the one launch it runs. */
    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launchFromMainActivity() throws Exception {
            ApiServer server = ApiServer.start();
            System.out.println("API server stand-in on " + server.baseUrl);
            Activity screen = AppHost.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
            for (Activity next = AppHost.followStart(4000); next != null; next = AppHost.followStart(4000)) {
                screen = next;
            }
            System.out.println("The app reached: " + AppHost.describe(screen));
            AppHost.destroyAll();
        }
    }
}

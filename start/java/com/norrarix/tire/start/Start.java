/*
 * Runs the app's scripted session as a single Robolectric test: main hands its arguments to Run
 * through a system property, since JUnitCore builds the test class itself. Run writes any server=
 * address into the preferences before launching Main, then plays the other steps in order,
 * printing and saving the screen after each one; the exit code tells whether the test passed.
 */
package com.norrarix.tire.start;


import com.norrarix.tire.activities.Main;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;



/**
 * Starts the app on Robolectric's host from a main(): launches Main, plays the steps given on the
 * command line, and after each one prints what the screen shows and draws it to target/screens/.
 * Steps: server=URL, login=EMAIL, agree, decline, tap=N, hold=N, menu=ID, choose=N (dialog list
 * item, or button: -1 positive, -2 negative; with no dialog, the Bluetooth request), back, wait=SECONDS, watch, home, popup=ID,
 * notification=N[:A], bubble, drag=DX:DY, car=NAME, extra=NAME, reading=POS:KPA:CELSIUS:BATTERY[:ERROR],
 * type=[ID:]TEXT, click=ID, pick=R,M,X, photo, unit=AIRPAIR[:FIRMWARE]|off, sync, push=TYPE,
 * revoke=EMAIL, install=NAME, fix=LAT,LON[,ALTITUDE], bluetooth=on|off, sensor=NAME|N, xsensor=NAME,
 * press=ID, tab=N (see README).
 */
public class Start {

    public static void main(String[] args) {
        // The steps are joined with newlines and split back in run(), so an argument that holds a
        // newline turns into several steps.
        System.setProperty("start.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = MediaBitmaps.class)
    public static class Run {
        private Host host;
        private int shot;

        @Test
        public void run() throws Exception {
            host = new Host();
            // With no arguments the property is empty and split gives one empty step, which both
            // loops pass over.
            String[] steps = System.getProperty("start.steps", "").split("\n");
            for (String step : steps) {
                if (step.startsWith("server=")) {
                    setServer(host.app, step.substring(7));
                }
            }
            host.launch(Main.class, null);
            host.follow();
            show("start");
            for (String step : steps) {
                if (!step.isEmpty() && !step.startsWith("server=")) {
                    host.step(step);
                    show(step);
                }
            }
        }

        private void show(String step) throws Exception {
            System.out.println("### " + step);
            System.out.print(host.screen());
            // Every character other than a letter or digit becomes an underscore, and the count is
            // padded to two digits: the fifth shot, taken after step tap=3, is named 04-tap_3.
            System.out.println("   (" + host.png(String.format("%02d-%s", shot++, step.replaceAll("[^A-Za-z0-9]", "_"))) + ")");
        }
    }

    /** Points the app at a cloud service (the stand-in in stubs/) instead of the default one. */
    public static void setServer(android.content.Context context, String url) {
        // A url u is stored as u/ and u/elevation; a url that already ends in a slash gets no
        // second one.
        context.getSharedPreferences("com.norrarix.tire", 0).edit()
                .putString("BASEURL", url.endsWith("/") ? url : url + "/")
                .putString("ELEVATIONURL", (url.endsWith("/") ? url : url + "/") + "elevation").commit();
    }
}

package com.norrarix.tire.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.norrarix.tire.R;
import com.norrarix.tire.activities.IncarListActivity;
import com.norrarix.tire.activities.Main;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric's host from a main(): launches Main, plays the steps given on the
 * command line, and after each one prints what the screen shows and draws it to target/screens/.
 * Steps: server=URL, login=EMAIL, agree, decline, tap=N, hold=N, menu=ID, choose=N (dialog list
 * item, or button: -1 positive, -2 negative), back, wait=SECONDS, watch.
 */
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        private Host host;
        private int shot;

        @Test
        public void run() throws Exception {
            host = new Host();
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
                    play(step);
                    show(step);
                }
            }
        }

        private void play(String step) {
            String arg = step.contains("=") ? step.substring(step.indexOf('=') + 1) : "";
            Activity activity = host.activity();
            switch (step.contains("=") ? step.substring(0, step.indexOf('=')) : step) {
                case "login":
                    advance(1000);
                    ((EditText) activity.findViewById(R.id.email)).setText(arg);
                    activity.findViewById(R.id.loginButton).performClick();
                    host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null
                            || Host.dialog() != null && !(Host.dialog() instanceof ProgressDialog), 20000);
                    break;
                case "agree":
                    activity.findViewById(R.id.agree).performClick();
                    break;
                case "decline":
                    activity.findViewById(R.id.decline).performClick();
                    break;
                case "tap":
                    list(activity).performItemClick(null, Integer.parseInt(arg), 0);
                    break;
                case "hold":
                    ListView list = list(activity);
                    int row = Integer.parseInt(arg);
                    list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
                    break;
                case "menu":
                    activity.onCreateOptionsMenu(new RoboMenu(activity));
                    shadowOf(activity).clickMenuItem(host.app.getResources().getIdentifier(arg, "id", host.app.getPackageName()));
                    break;
                case "choose":
                    choose(Integer.parseInt(arg));
                    break;
                case "back":
                    activity.onBackPressed();
                    break;
                case "wait":
                    advance(Long.parseLong(arg) * 1000);
                    break;
                case "watch":
                    host.launch(IncarListActivity.class, null);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            Host.idle();
            host.runServices();
            host.follow();
        }

        private void choose(int which) {
            Dialog dialog = Host.dialog();
            if (which < 0) {
                ((AlertDialog) dialog).getButton(which).performClick();
            } else {
                ListView list = ((AlertDialog) dialog).getListView();
                list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
            }
        }

        private ListView list(Activity activity) {
            return (ListView) host.find(activity.getWindow().getDecorView(), ListView.class);
        }

        private void advance(long ms) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }

        private void show(String step) throws Exception {
            System.out.println("### " + step);
            System.out.print(host.screen());
            System.out.println("   (" + host.png(String.format("%02d-%s", shot++, step.replaceAll("[^A-Za-z0-9]", "_"))) + ")");
        }
    }

    /** Points the app at a cloud service (the stand-in in stubs/) instead of the default one. */
    public static void setServer(android.content.Context context, String url) {
        context.getSharedPreferences("com.norrarix.tire", 0).edit()
                .putString("BASEURL", url.endsWith("/") ? url : url + "/")
                .putString("ELEVATIONURL", (url.endsWith("/") ? url : url + "/") + "elevation").commit();
    }
}

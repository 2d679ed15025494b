/*
 * Simulates the Android system around the app inside Robolectric's sandbox. It tracks one activity
 * in front plus a back stack, and a map of service controllers that stands for the running
 * services. Steps are driven as text commands through step(), each followed by settle() and
 * follow(). Those run the main looper, deliver queued service starts and stops, launch the
 * activities the app asked for and hand results back when a screen closes. screen() and png()
 * render what the user would see. install() swaps the app's whole data directory and preferences
 * so several phones can be played in turn.
 */
package com.norrarix.tire.start;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.wearable.view.WearableListView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norrarix.tire.R;
import com.norrarix.tire.activities.IncarListActivity;
import com.norrarix.tire.activities.Main;
import com.norrarix.tire.data.BaseModel;
import com.norrarix.tire.data.User;
import com.norrarix.tire.internet.CloudSyncTask;
import com.norrarix.tire.internet.WebAsyncTask;
import com.norrarix.tire.services.AlarmMng;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.services.NBTState;
import com.norrarix.tire.services.NGcm;
import com.norrarix.tire.services.WearService;
import com.norrarix.tire.services.XSensorAlarmMng;
import com.norrarix.tire.stubs.InCarUnit;
import com.norrarix.tire.utils.Application;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part, played inside Robolectric's sandbox: launches the activities and services
 * that the app starts, hands bound services to their callers, and reads what a screen shows.
 * Used by the start command (Start) and by the tests.
 */
public class Host {
    /**
     * The sandbox's single application; every context, shadow and preference lookup goes through
     * it.
     */
    public final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the activity in front; after "home" it still points at the left activity, with
     * stage 0.
     */
    public ActivityController<? extends Activity> current;
    /** How far the activity in front got: 1 created, 2 started, 3 resumed. */
    private int stage;
    /**
     * One controller per service class. Being in this map is what counts as running, both for
     * runServices' report to ActivityManager and for bluetooth()'s wait.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Filled by the create listener in the constructor, in creation order, so sounds() lists plays
     * in order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** The activities in the background, the last one left on top. */
    private final Deque<ActivityController<? extends Activity>> background = new ArrayDeque<>();
    /** Activities the app started outside itself (home screen, store, system settings) not yet shown. */
    public final List<Intent> outside = new ArrayList<>();
    /** The preferences of the installs put aside (see install), by install name. */
    private final Map<String, Map<String, Map<String, ?>>> installs = new HashMap<>();
    /**
     * The name the current data will be shelved under at the next install(); the first install is
     * "first".
     */
    private String installName = "first";

    public Host() {
        ShadowApplication shadowApp = shadowOf(app);
        // The app's clock starts at the host's time (not at 1970); waiting advances it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // As on a device, unbinding does not tell the client that the service is gone.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // Granted up front so the app never shows a permission request here.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Location on in high-accuracy mode, so location checks in the app pass.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A phone with Bluetooth LE, switched on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Alarms go off when the clock reaches them, as on a device.
        ShadowAlarmManager.setAutoSchedule(true);
        // It plays every sound (each a second long).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }
    /** The raw resources played so far, in order. */
    public List<String> sounds() {
        List<String> names = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // Only resources are named; the sounds the app plays are raw resources.
            names.add(app.getResources().getResourceEntryName(player.getSourceResId()));
        }
        return names;
    }

    /** The notifications shown, by id. */
    public StatusBarNotification[] shownNotifications() {
        StatusBarNotification[] shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        // Sorted by id, so the index used by tapNotification and the order in screen() stay the
        // same between calls.
        Arrays.sort(shown, (a, b) -> Integer.compare(a.getId(), b.getId()));
        return shown;
    }

    /** The texts of the notifications shown. */
    public List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (StatusBarNotification shown : shownNotifications()) {
            // String.valueOf turns a notification with no text into "null" rather than failing.
            texts.add(String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /**
     * Taps notification N (as screen() lists them), or its action A: its intent is sent, and it
     * goes if it cancels itself.
     */
    public void tapNotification(int n, int action) {
        // n indexes the id-sorted list; action -1 (the "notification" step's default) sends the
        // content intent, 0 and up send that action button.
        StatusBarNotification shown = shownNotifications()[n];
        try {
            (action < 0 ? shown.getNotification().contentIntent : shown.getNotification().actions[action].actionIntent).send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // On a device the system removes an auto-cancel notification when tapped; here it is
        // cancelled by tag and id after sending.
        if ((shown.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shown.getTag(), shown.getId());
        }
    }

    /** The windows that services add (not those of activities and dialogs). */
    public List<View> windows() {
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Activity and dialog windows have a DecorView root, so what is left are windows added
            // by services, such as an overlay bubble.
            if (!view.getClass().getSimpleName().equals("DecorView")) {
                views.add(view);
            }
        }
        return views;
    }

    /**
     * Services that activities bind to; they are never dropped for stopping themselves, as the
     * binding keeps them alive.
     */
    private static final List<Class<?>> BOUND = Arrays.asList(BTScanner.class, AlarmMng.class, XSensorAlarmMng.class);

    /** Creates the services that activities bind to, as the system does on the first bind. */
    @SuppressWarnings("unchecked")
    private void prepareBoundServices() {
        // Each class is created once through service(), which also records it in the map, and its
        // binder is registered for bindService calls with that component. Later launches skip it
        // while it is in the map.
        for (Class<? extends Service> bound : BOUND.toArray(new Class[0])) {
            if (!services.containsKey(bound)) {
                Intent intent = new Intent(app, bound);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, bound), service(bound).onBind(intent));
            }
        }
    }

    /**
     * Runs only the work already due on the main looper; the clock does not move.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work such as web calls included). */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        // Timeout is wall-clock time, not the app's clock, since it waits for real background
        // threads such as web calls.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            runServices();
            // Checked after each pass, so a condition that already holds returns after one pass
            // without sleeping.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Gives background threads a moment of real time before the looper runs again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The service instance, created once as the system would on its first start or bind. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // Only onCreate runs here; a start's onStartCommand comes from runServices with the
            // start's intent.
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Delivers the service starts and stops that the app asked for. */
    public void runServices() {
        ShadowApplication shadowApp = shadowOf(app);
        // Drops self-stopped services first, so a start queued after a stopSelf creates a fresh
        // instance.
        dropStoppedServices();
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // A stop for a class that is not in the map is ignored.
            ServiceController<? extends Service> controller = services.remove(classOf(intent));
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<?> cls = classOf(intent);
            // Starts aimed at other packages, implicit ones and classes that are not services are
            // dropped.
            if (cls == null || !Service.class.isAssignableFrom(cls)) {
                continue;
            }
            // Creates the service if needed, then delivers onStartCommand with flags 0 and start
            // id 1; every start gets id 1.
            service(cls.asSubclass(Service.class));
            services.get(cls).withIntent(intent).startCommand(0, 1);
            // A service that stopped itself during its start command goes before the next start is
            // read.
            dropStoppedServices();
        }
        // The system tells the app which of its services run.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> cls : services.keySet()) {
            running.add(new ActivityManager.RunningServiceInfo());
            running.get(running.size() - 1).service = new ComponentName(app, cls);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * A service that stopped itself is destroyed, unless activities keep it bound; a later start
     * creates it anew.
     */
    private void dropStoppedServices() {
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            // Only started-only services are dropped; a bound one stays in the map even after
            // calling stopSelf.
            if (!BOUND.contains(cls) && shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                services.remove(cls).destroy();
            }
        }
    }

    private Class<?> classOf(Intent intent) {
        ComponentName component = intent.getComponent();
        // Null also covers intents to other packages, so follow() treats them as started outside
        // the app.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Launches an activity, pausing the one in front, as the system does. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // The old front is paused and stopped, or destroyed if finished, before the new one is
        // created, matching the system's order.
        leave();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        // stage follows each lifecycle call, so leave() later undoes only what ran.
        stage = 1;
        // As the system does, an activity that finishes on its way up is not carried further.
        if (!controller.get().isFinishing()) {
            controller.start();
            stage = 2;
        }
        // Binders are registered before the looper runs the launch's posted work.
        prepareBoundServices();
        if (!controller.get().isFinishing()) {
            controller.postCreate(null).resume().visible();
            stage = 3;
        }
        // Set even when the activity finished during create, so the next leave() destroys it
        // instead of stacking it.
        current = controller;
        // Work posted by the lifecycle and the service starts it asked for run before the caller
        // looks at the screen.
        idle();
        runServices();
        return controller.get();
    }

    /** Takes the activity in front to the background, or destroys it when it has finished. */
    private void leave() {
        if (current == null) {
            return;
        }
        // Pause only a resumed activity and stop only a started one; an activity that finished in
        // onCreate gets neither.
        if (stage == 3) {
            current.pause();
        }
        if (stage >= 2) {
            current.stop();
        }
        if (current.get().isFinishing()) {
            current.destroy();
            // The system removes the windows of a destroyed activity, its dialogs included.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (activityOf(dialog) == current.get() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        } else {
            background.push(current);
        }
    }

    /** Follows the app's own activity starts until none is left; returns the activity in front. */
    public Activity follow() {
        Intent intent;
        // getNextStartedActivity consumes the queue, and each launch can queue more, so this loops
        // until the app stops starting screens.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Class<?> cls = classOf(intent);
            if (cls != null && Activity.class.isAssignableFrom(cls)) {
                // The back stack is cut before the new instance is launched, so the launch pushes
                // nothing cleared.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    clearTop(cls);
                }
                launch(cls.asSubclass(Activity.class), intent);
            } else {
                // Kept for screen(), which lists and then clears them.
                outside.add(intent);
            }
        }
        return activity();
    }

    /** FLAG_ACTIVITY_CLEAR_TOP: an instance of the activity in the back stack is finished, with those above it. */
    private void clearTop(Class<?> cls) {
        // Nothing is finished unless the class is in front or somewhere in the back stack.
        boolean inStack = current != null && current.get().getClass() == cls;
        for (ActivityController<? extends Activity> below : background) {
            inStack |= below.get().getClass() == cls;
        }
        // Finishes and destroys from the front down, through the first instance of the class. With
        // A, B in the background and C in front, clearing to A finishes C, then B, then A, and
        // leaves current null for the fresh A.
        while (inStack) {
            inStack = current.get().getClass() != cls;
            current.get().finish();
            leave();
            current = inStack ? background.pop() : null;
            // A popped activity was stopped when it was left, so stage 1 keeps leave() from
            // pausing or stopping it again.
            stage = inStack ? 1 : 0; // stopped already
        }
    }

    public Activity activity() {
        return current == null ? null : current.get();
    }

    /** Closes the activity in front (as back does) and brings back the one below it, if given. */
    public void finishTo(ActivityController<? extends Activity> below) {
        // leave() sees the finish flag and destroys the front instead of pushing it.
        current.get().finish();
        leave();
        current = below;
        if (below != null) {
            // restart runs onRestart and onStart on the stopped activity, then resume brings it to
            // the front.
            below.restart().resume();
            stage = 3;
        }
    }

    /** Ends the app as its process would end: the screen in front and every service go away. */
    public void kill() {
        // Destroys the front, then the whole back stack, then every service, bound ones included.
        // The map is emptied so later starts create services anew.
        finishTo(null);
        while (!background.isEmpty()) {
            background.pop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** The dialog on top of the activity in front: the last shown of its dialogs that still shows. */
    public static Dialog dialog() {
        // Only activities in the resumed stage count as in front, so dialogs of background screens
        // are ignored.
        Collection<Activity> front = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the last shown, so a dialog opened from another dialog is returned over its
        // parent.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // A dialog with no activity behind its context counts whatever screen is in front.
            if (dialog.isShowing() && (activityOf(dialog) == null || front.contains(activityOf(dialog)))) {
                return dialog;
            }
        }
        return null;
    }

    /** The activity whose window a dialog belongs to, through the theme wrappers of its context. */
    private static Activity activityOf(Dialog dialog) {
        Context context = dialog.getContext();
        // Dialogs hold their activity wrapped in theme contexts; unwrapping stops at the first
        // Activity or at a context that is not a wrapper.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** What the screen shows: the activity's texts, then the dialog on top of it and the last toast. */
    public String screen() {
        // Order is fixed: activity texts, brightness override, top dialog, service windows,
        // notifications, outside starts, latest toast. Tests compare whole blocks of this text.
        StringBuilder out = new StringBuilder();
        Activity activity = activity();
        if (activity != null) {
            out.append("== ").append(activity.getClass().getSimpleName());
            // The action bar title is shown in brackets after the class name, as in "==
            // IncarActivity [Tire Monitor]".
            if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
                out.append(" [").append(activity.getActionBar().getTitle()).append(']');
            }
            out.append(activity.isFinishing() ? " (finished)\n" : "\n");
            texts(activity.getWindow().getDecorView(), out);
            float brightness = activity.getWindow().getAttributes().screenBrightness;
            // A brightness line appears only when the activity sets its own screen brightness.
            if (brightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
                out.append("-- brightness: ").append(brightness).append('\n');
            }
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        for (View window : windows()) {
            out.append("-- window\n");
            texts(window, out);
        }
        for (String text : notifications()) {
            out.append("-- notification: ").append(text).append('\n');
        }
        for (Intent intent : outside) {
            out.append("-- started outside the app: ").append(intent).append('\n');
        }
        // Each outside start is listed once; the latest toast keeps showing on every call.
        outside.clear();
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Invisible and gone views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            // Rows are inflated afresh from the adapter, with no recycled view, so every row is
            // listed whatever is on screen.
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append("  row ").append(i).append(':');
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, (ViewGroup) view), row);
                // A row's lines are joined into one and repeated spaces collapsed. "  TextView:
                // A\n  TextView: B\n" becomes "  row 0: TextView: A TextView: B \n".
                out.append(row.toString().replace("\n", " ").replaceAll(" +", " ")).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof CompoundButton)) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText());
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            }
            out.append('\n');
        }
    }

    /** The first view of the given type under root, depth first. */
    public View find(View root, Class<?> type) {
        List<View> views = all(root, type);
        return views.isEmpty() ? null : views.get(0);
    }

    /** The views of the given type under root, depth first. */
    private List<View> all(View root, Class<?> type) {
        List<View> views = new ArrayList<>();
        // The root itself is tested before its children, so the order is depth first, parents
        // first.
        if (type.isInstance(root)) {
            views.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return views;
    }

    /** Draws the activity, and the dialog on top of it, into target/screens/NAME.png. */
    public File png(String name) throws Exception {
        View root = activity().getWindow().getDecorView();
        Dialog dialog = dialog();
        // A window that was never laid out has zero size; the 320 by 480 minimum still gives a
        // drawable bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 320), Math.max(root.getHeight(), 480),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (View window : windows()) {
            // Service windows are drawn at their own x and y layout offsets, each inside save and
            // restore so offsets do not add up.
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) window.getLayoutParams();
            canvas.save();
            canvas.translate(at.x, at.y);
            window.draw(canvas);
            canvas.restore();
        }
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // The dialog is drawn last and centred on the bitmap, over the service windows.
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // Relative to the working directory; missing folders are created first.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    /** Plays one step of the start command (see Start) on the screen in front. */
    public void step(String step) {
        // Splits at the first '=': "reading=1:230:25:30" gives step reading with arg
        // "1:230:25:30"; a step without '=' gets an empty arg.
        String arg = step.contains("=") ? step.substring(step.indexOf('=') + 1) : "";
        Activity activity = activity();
        switch (step.contains("=") ? step.substring(0, step.indexOf('=')) : step) {
            case "login":
                // Moves the app clock a second ahead before typing the email.
                advance(1000);
                ((EditText) activity.findViewById(R.id.email)).setText(arg);
                activity.findViewById(R.id.loginButton).performClick();
                // Login is done once an activity start is queued or a dialog other than a progress
                // dialog shows; a progress dialog alone means it is still working.
                waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                        || Host.dialog() != null && !(Host.dialog() instanceof ProgressDialog), 20000);
                break;
            case "agree":
                activity.findViewById(R.id.agree).performClick();
                break;
            case "decline":
                activity.findViewById(R.id.decline).performClick();
                break;
            case "tap":
                int n = Integer.parseInt(arg);
                // The watch's list is a WearableListView; its item views sit under its first
                // child, so n indexes those.
                View watchList = find(activity.getWindow().getDecorView(), WearableListView.class);
                if (watchList != null) {
                    ((ViewGroup) ((ViewGroup) watchList).getChildAt(0)).getChildAt(n).performClick();
                } else {
                    tap(list(activity), n);
                }
                break;
            case "hold":
                ListView list = list(activity);
                int row = Integer.parseInt(arg);
                // The long-click listener is called directly with a null view, so the app's
                // handler works from the row index alone.
                list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
                break;
            case "menu":
                // The options menu is built fresh on every call, so the item named by id is there
                // to click.
                activity.onCreateOptionsMenu(new RoboMenu(activity));
                shadowOf(activity).clickMenuItem(id(arg));
                break;
            case "popup":
                // The action bar button that opens a popup menu, then the item of that menu.
                RoboMenu bar = new RoboMenu(activity);
                activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, bar);
                // Every action-bar item with an action view is clicked; the popup opened last is
                // the one used.
                for (int i = 0; i < bar.size(); i++) {
                    if (bar.getItem(i).getActionView() != null) {
                        bar.getItem(i).getActionView().performClick();
                    }
                }
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                // Dismissed before its item runs, so a dialog the item opens is not covered by the
                // popup.
                popup.dismiss(); // as a tapped item closes it
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id(arg)));
                break;
            case "choose":
                choose(Integer.parseInt(arg));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "wait":
                // The arg is seconds; "wait=300" moves the clock five minutes.
                advance(Long.parseLong(arg) * 1000);
                break;
            case "watch":
                if (WearService.instance == null) {
                    // Five seconds on the app clock are given first, when the wear service has not
                    // started yet.
                    advance(5000); // FoboService's reviver starts WearService
                }
                launch(IncarListActivity.class, null);
                break;
            case "unit": // AIRPAIR[:FIRMWARE] comes in range; off: every unit goes out of range
                if (arg.equals("off")) {
                    InCarUnit.allOutOfRange();
                } else {
                    // "AIRPAIR:FIRMWARE" puts that unit in range with that firmware; a bare
                    // airpair uses the default firmware.
                    InCarUnit.get(arg.split(":")[0], arg.contains(":") ? arg.split(":")[1] : InCarUnit.FIRMWARE).inRange();
                }
                break;
            case "click":
                click(view(arg), 0);
                break;
            case "press": // a finger held on the view (a long press)
                click(view(arg), 1500);
                break;
            case "tab":
                activity.getActionBar().selectTab(activity.getActionBar().getTabAt(Integer.parseInt(arg)));
                break;
            case "pick":
                String[] values = arg.split(",");
                for (int i = 0; i < values.length; i++) {
                    ((NumberPicker) all(dialog().getWindow().getDecorView(), NumberPicker.class).get(i))
                            .setValue(Integer.parseInt(values[i]));
                }
                break;
            case "photo":
                photo(activity);
                break;
            case "type":
                type(arg);
                break;
            case "sync":
                awaitSync(CloudSyncTask::run);
                break;
            case "push":
                // As Play services delivers a push: a start of the app's listener service with the data as extras.
                awaitSync(() -> app.startService(new Intent(app, NGcm.class).putExtra("type", arg)));
                break;
            case "revoke":
                revoke(arg);
                break;
            case "install":
                install(arg);
                break;
            case "bluetooth": // the adapter is switched on or off, and the system says so
                bluetooth(arg.equals("on"));
                break;
            case "fix": // the device's location provider gets a position: LAT,LON[,ALTITUDE]
                String[] at = arg.split(",");
                // Any altitude given is set too; the position is reported as the network
                // provider's.
                Location fix = new Location(LocationManager.NETWORK_PROVIDER);
                fix.setLatitude(Double.parseDouble(at[0]));
                fix.setLongitude(Double.parseDouble(at[1]));
                if (at.length > 2) {
                    fix.setAltitude(Double.parseDouble(at[2]));
                }
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                break;
            case "home":
                // The user leaves the app: the activity in front goes to the background.
                leave();
                // Taken out of the back stack, so back never returns to it; stage 0 means it is
                // not paused or stopped again.
                background.remove(current);
                stage = 0;
                break;
            case "notification":
                // "-1" is appended so a bare "2" taps notification 2's content, while "2:0" taps
                // its first action.
                String[] tapped = (arg + ":-1").split(":");
                tapNotification(Integer.parseInt(tapped[0]), Integer.parseInt(tapped[1]));
                break;
            case "bubble":
                touch("0:0");
                break;
            case "drag":
                touch(arg);
                break;
            case "car":
            case "extra":
            case "reading":
            case "sensor":
            case "xsensor":
                // The text before '=' picks the car action; the arg goes to carStep unchanged.
                carStep(step.substring(0, step.indexOf('=')), arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        // Settles, follows any activity starts, then settles again, since the new screen's own
        // start-up work may post more.
        settle();
        follow();
        settle();
        // A screen that closed without starting another gives way to the one below it, with the
        // result that one waits for.
        while (activity() != null && activity().isFinishing() && !background.isEmpty()) {
            Activity done = activity();
            finishTo(background.pop());
            // Consumes the request the screen below made; only one whose intent matches the closed
            // screen's gets its result code and data.
            IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
            if (request != null && request.intent.filterEquals(done.getIntent())) {
                shadowOf(activity()).receiveResult(request.intent, shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            }
            settle();
        }
    }

    private void bluetooth(boolean on) {
        // The adapter's state changes before the broadcast, so receivers that read it find the new
        // value.
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Waits until NBTState is gone from the service map, up to five seconds of real time.
        waitFor(() -> !services.containsKey(NBTState.class), 5000); // it stops itself when done
    }

    /** Types into a field: "ID:TEXT" into the view ID (of the dialog in front, else the screen), plain TEXT into the dialog's field. */
    private void type(String arg) {
        // "note:hello" puts hello into the view with id note. With no colon, colon is -1, so the
        // whole arg goes into the first text field of the dialog.
        int colon = arg.indexOf(':');
        View field = colon < 0 ? find(dialog().getWindow().getDecorView(), EditText.class) : view(arg.substring(0, colon));
        ((TextView) field).setText(arg.substring(colon + 1));
    }

    private int id(String name) {
        // 0 for an unknown name, which then finds no view.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Runs the trigger and waits until the cloud sync it starts has ended (reload, or relogin on a rejected token). */
    private void awaitSync(Runnable trigger) {
        // Settled first, so broadcasts from earlier syncs are already counted in before.
        settle();
        int before = syncEnds();
        trigger.run();
        // The trigger counts as done when a new reload or relogin broadcast appears, within 20
        // seconds.
        waitFor(() -> syncEnds() > before, 20000);
    }

    /** Waits until the app is quiet: nothing due on the main looper, no background task, no web call. */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle() && pool.getActiveCount() == 0
                && pool.getQueue().isEmpty() && !WebAsyncTask.isBusy(), 20000);
    }

    private int syncEnds() {
        int ends = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Counts every such broadcast sent since start; callers compare a count before the
            // trigger with one after.
            ends += sent.getAction() != null && sent.getAction().matches("com.norrarix.tire.(reload|relogin)") ? 1 : 0;
        }
        return ends;
    }

    /** Asks the cloud service to end the account's sessions (its stand-in's admin call): their tokens are rejected from then on. */
    private void revoke(String email) {
        try {
            // The email is URL-encoded into the query; any reply other than 200 fails the step.
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl()
                    + "session/revoke?email=" + URLEncoder.encode(email, "UTF-8")).openConnection();
            connection.setRequestMethod("POST");
            if (connection.getResponseCode() != 200) {
                throw new AssertionError("revoke: HTTP " + connection.getResponseCode());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The cloud service the app talks to: the one set, else the app's default. */
    private String serverUrl() {
        // A server stored under BASEURL wins over the app's built-in resource value.
        return prefs().getString("BASEURL", app.getString(R.string.base_url));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.norrarix.tire", 0);
    }

    /**
     * Switches to another install of the app (another phone): the process of the one in front ends
     * (its activities, services and database close) and its data (database, files, preferences) is
     * put aside; the named install's data comes back, or an empty one on the same cloud service is
     * made, and the app starts there.
     */
    public void install(String name) {
        // Everything that holds the old install's data is stopped before files move: screens,
        // services, the database helper, the signed-in user and the dialog and toast records.
        settle();
        kill();
        BaseModel.getDbHelper().close();
        BaseModel.setDbHelper(null);
        User.setCurrentUser(null);
        ShadowDialog.reset();
        ShadowToast.reset();
        // Read before the preferences are cleared below, so a new install can still point at the
        // same server.
        String server = serverUrl();
        File data = app.getDataDir();
        File prefsDir = new File(data, "shared_prefs");
        Map<String, Map<String, ?>> saved = new HashMap<>();
        // Every preferences file is saved under its name without ".xml" and then emptied, so the
        // next install starts with none.
        for (String file : prefsDir.list()) {
            SharedPreferences prefs = app.getSharedPreferences(file.replace(".xml", ""), 0);
            saved.put(file.replace(".xml", ""), prefs.getAll());
            prefs.edit().clear().commit();
        }
        installs.put(installName, saved);
        // The databases and files folders are moved to a shelf named after the old install. The
        // named install's shelf, if any, is moved back into place; when it has none, the app
        // starts without those folders.
        for (String dir : new String[]{"databases", "files"}) {
            File shelf = new File(data.getParentFile(), "installs/" + installName + "/" + dir);
            shelf.getParentFile().mkdirs();
            new File(data, dir).renameTo(shelf);
            new File(data.getParentFile(), "installs/" + name + "/" + dir).renameTo(new File(data, dir));
        }
        installName = name;
        // A known install gets its saved preferences back; a new one only gets the server setting.
        if (installs.containsKey(name)) {
            for (Map.Entry<String, Map<String, ?>> file : installs.get(name).entrySet()) {
                SharedPreferences.Editor editor = app.getSharedPreferences(file.getKey(), 0).edit();
                for (Map.Entry<String, ?> pref : file.getValue().entrySet()) {
                    put(editor, pref.getKey(), pref.getValue());
                }
                editor.commit();
            }
        } else {
            Start.setServer(app, server);
        }
        // The app starts again from its Main screen, as after a fresh launch.
        launch(Main.class, null);
    }

    @SuppressWarnings("unchecked")
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        // Values are written back by their stored type; anything not boolean, int, long, float or
        // string is taken as a string set.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else {
            editor.putStringSet(key, (Set<String>) value);
        }
    }

    /** car=NAME, extra=NAME, reading=POS:KPA:CELSIUS:BATTERY[:ERROR], sensor=NAME|POS, xsensor=NAME (see Car). */
    private void carStep(String key, String arg) {
        try {
            if (key.equals("car")) {
                Car.add(arg);
                // The user comes back to the screen (as from pairing), which then shows the car.
                current.pause().resume();
            } else if (key.equals("extra")) {
                Car.addExtra(Car.shown(this), arg);
            } else if (key.endsWith("sensor")) {
                Car.near(this, arg, key.startsWith("x"));
            } else {
                // ":0" supplies error 0 when none is given: "1:230:25:30" has error 0, and in
                // "2:230:25:30:2" the added 0 falls past index 4 and is ignored.
                String[] v = (arg + ":0").split(":");
                Car.reading(Car.shown(this), v[0], Integer.parseInt(v[1]), Integer.parseInt(v[2]),
                        Integer.parseInt(v[3]), Integer.parseInt(v[4]));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Touches the overlay bubble: down and up in place is a tap; "DX:DY" drags it that far, lifting
     * the finger after a moment.
     */
    private void touch(String move) {
        // The bubble is taken to be the first service window; touches are relative to its own
        // origin.
        View bubble = windows().get(0);
        String[] d = move.split(":");
        // The finger lands at (10, 10) and ends that offset away: "30:-5" ends at (40, 5).
        float x = 10 + Float.parseFloat(d[0]);
        float y = 10 + Float.parseFloat(d[1]);
        long time = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // No offset means down and up at the same point, which reads as a tap.
        if (x != 10 || y != 10) {
            bubble.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
            try {
                // Real time passes between the move and the lift, since the clock read by these
                // events does not advance here.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        bubble.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view of the given id name in the dialog in front, else in the activity. */
    private View view(String id) {
        Dialog dialog = dialog();
        // Looked up in the front dialog first, so an id used both there and on the screen means
        // the dialog's view.
        View view = dialog == null ? null : dialog.findViewById(id(id));
        return view != null ? view : activity().findViewById(id(id));
    }

    /** A tap: a finger down and up on the view, held that long in between. */
    private static void click(View view, long holdMs) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events are at (1, 1) with zero times; after the down, the looper clock advances
            // by the hold, so a 1500 ms hold fires long-press callbacks.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(action == MotionEvent.ACTION_DOWN ? holdMs : 0));
        }
        idle();
    }

    /**
     * Plays the camera or gallery app that the activity asked for a picture: the camera writes one
     * to the EXTRA_OUTPUT uri, the gallery hands back the uri of one it holds.
     */
    public void photo(Activity activity) {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A 1200 by 900 picture with a coloured rectangle, written as JPEG at quality 90.
        Bitmap picture = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(40, 90, 160));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(220, 40, 40));
        canvas.drawRect(300, 400, 900, 650, paint);
        Intent data = new Intent();
        try {
            // A camera request carries its target uri in EXTRA_OUTPUT. Any other request is
            // answered with a file in the external cache, whose uri is returned as the result's
            // data.
            Uri uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
                uri = Uri.fromFile(new File(app.getExternalCacheDir(), "gallery.jpg"));
                data.setData(uri);
            }
            try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The result goes to the request's intent with RESULT_OK, as the camera or gallery would
        // return it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** A dialog's item or button; with no dialog in front, -1 / -2 allow / refuse the system's Bluetooth request. */
    public void choose(int which) {
        Dialog dialog = Host.dialog();
        IntentForResult request = shadowOf(activity()).peekNextStartedActivityForResult();
        // Only a Bluetooth enable request started for a result counts, and only when no dialog is
        // in front.
        if (dialog == null && request != null && request.requestCode >= 0
                && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
            shadowOf(activity()).getNextStartedActivityForResult();
            // -1 (BUTTON_POSITIVE) switches the adapter on and returns RESULT_OK; any other value
            // returns RESULT_CANCELED and leaves it off.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                bluetooth(true);
            }
            shadowOf(activity()).receiveResult(request.intent,
                    which == DialogInterface.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            return;
        }
        // A negative value is one of the dialog's button constants; 0 and up tap that row of its
        // list.
        if (which < 0) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            tap(((AlertDialog) dialog).getListView(), which);
        }
    }

    /** Taps row N of a list, its row view included (the app reads the view's tag). */
    public static void tap(ListView list, int row) {
        // The row view is built from the adapter and passed along, so a click handler that reads
        // the view's tag finds it.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
    }

    public ListView list(Activity activity) {
        // The first ListView found depth first in the activity's window.
        return (ListView) find(activity.getWindow().getDecorView(), ListView.class);
    }

    /** Lets the time pass, a second at a time, delivering the service starts and stops asked for meanwhile. */
    public void advance(long ms) {
        // Time moves in slices of at most a second, with service starts and stops delivered after
        // each. 2500 ms runs 1000, 1000 and 500.
        for (long left = ms; left > 0; left -= 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 1000)));
            runServices();
        }
    }

}

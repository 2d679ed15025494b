package com.norrarix.tire.start;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norrarix.tire.R;
import com.norrarix.tire.activities.IncarListActivity;
import com.norrarix.tire.services.AlarmMng;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.services.XSensorAlarmMng;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part, played inside Robolectric's sandbox: launches the activities and services
 * that the app starts, hands bound services to their callers, and reads what a screen shows.
 * Used by the start command (Start) and by the tests.
 */
public class Host {
    public final android.app.Application app = RuntimeEnvironment.getApplication();
    public ActivityController<? extends Activity> current;
    /** How far the activity in front got: 1 created, 2 started, 3 resumed. */
    private int stage;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** The activities behind the one in front, the last left on top. */
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();

    public Host() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A phone with Bluetooth LE, switched on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // It plays every sound (each a second long).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The raw resources played so far, in order. */
    public List<String> sounds() {
        List<String> names = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            names.add(app.getResources().getResourceEntryName(player.getSourceResId()));
        }
        return names;
    }

    /** The notifications shown, by id. */
    public StatusBarNotification[] shownNotifications() {
        StatusBarNotification[] shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        Arrays.sort(shown, (a, b) -> Integer.compare(a.getId(), b.getId()));
        return shown;
    }

    /** The texts of the notifications shown. */
    public List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (StatusBarNotification shown : shownNotifications()) {
            texts.add(String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /**
     * Taps notification N (as screen() lists them), or its action A: its intent is sent, and it
     * goes if it cancels itself.
     */
    public void tapNotification(int n, int action) {
        StatusBarNotification shown = shownNotifications()[n];
        try {
            (action < 0 ? shown.getNotification().contentIntent : shown.getNotification().actions[action].actionIntent).send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        if ((shown.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shown.getTag(), shown.getId());
        }
    }

    /** The windows that services add (not those of activities and dialogs). */
    public List<View> windows() {
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (!view.getClass().getSimpleName().equals("DecorView")) {
                views.add(view);
            }
        }
        return views;
    }

    private static final List<Class<?>> BOUND = Arrays.asList(BTScanner.class, AlarmMng.class, XSensorAlarmMng.class);

    /** Creates the services that activities bind to, as the system does on the first bind. */
    @SuppressWarnings("unchecked")
    private void prepareBoundServices() {
        for (Class<? extends Service> bound : BOUND.toArray(new Class[0])) {
            if (!services.containsKey(bound)) {
                Intent intent = new Intent(app, bound);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, bound), service(bound).onBind(intent));
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work such as web calls included). */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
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
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Delivers the service starts and stops that the app asked for. */
    public void runServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // A service that stopped itself is destroyed, unless activities keep it bound.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (!BOUND.contains(cls) && shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                services.remove(cls).destroy();
            }
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(classOf(intent));
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<?> cls = classOf(intent);
            if (cls == null || !Service.class.isAssignableFrom(cls)) {
                continue;
            }
            service(cls.asSubclass(Service.class));
            services.get(cls).withIntent(intent).startCommand(0, 1);
        }
        // The system tells the app which of its services run.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> cls : services.keySet()) {
            running.add(new ActivityManager.RunningServiceInfo());
            running.get(running.size() - 1).service = new ComponentName(app, cls);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private Class<?> classOf(Intent intent) {
        ComponentName component = intent.getComponent();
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
        leave();
        if (current != null && !current.get().isFinishing()) {
            below.push(current);
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        stage = 1;
        // As the system does, an activity that finishes on its way up is not carried further.
        if (!controller.get().isFinishing()) {
            controller.start();
            stage = 2;
        }
        prepareBoundServices();
        if (!controller.get().isFinishing()) {
            controller.postCreate(null).resume().visible();
            stage = 3;
        }
        current = controller;
        idle();
        runServices();
        return controller.get();
    }

    /** Takes the activity in front to the background, or destroys it when it has finished. */
    private void leave() {
        if (current == null) {
            return;
        }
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
                if (dialog.getOwnerActivity() == current.get() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /** Follows the app's own activity starts until none is left; returns the activity in front. */
    public Activity follow() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Class<?> cls = classOf(intent);
            if (cls != null && Activity.class.isAssignableFrom(cls)) {
                launch(cls.asSubclass(Activity.class), intent);
            }
        }
        return activity();
    }

    public Activity activity() {
        return current == null ? null : current.get();
    }

    /** Closes the activity in front (as back does) and brings back the one below it, if given. */
    public void finishTo(ActivityController<? extends Activity> below) {
        this.below.remove(below);
        current.get().finish();
        leave();
        current = below;
        if (below != null) {
            below.restart().resume();
            stage = 3;
            idle();
            runServices();
        }
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What the screen shows: the activity's texts, then the dialog on top of it and the last toast. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = activity();
        if (activity != null) {
            out.append("== ").append(activity.getClass().getSimpleName());
            if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
                out.append(" [").append(activity.getActionBar().getTitle()).append(']');
            }
            out.append(activity.isFinishing() ? " (finished)\n" : "\n");
            texts(activity.getWindow().getDecorView(), out);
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
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append("  row ").append(i).append(':');
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, (ViewGroup) view), row);
                out.append(row.toString().replace("\n", " ").replaceAll(" +", " ")).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
    }

    /** The first view of the given type under root, depth first. */
    public View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the activity, and the dialog on top of it, into target/screens/NAME.png. */
    public File png(String name) throws Exception {
        View root = activity().getWindow().getDecorView();
        Dialog dialog = dialog();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 320), Math.max(root.getHeight(), 480),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (View window : windows()) {
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) window.getLayoutParams();
            canvas.save();
            canvas.translate(at.x, at.y);
            window.draw(canvas);
            canvas.restore();
        }
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    /** Plays one step of the start command (see Start) on the screen in front. */
    public void step(String step) {
        String arg = step.contains("=") ? step.substring(step.indexOf('=') + 1) : "";
        Activity activity = activity();
        switch (step.contains("=") ? step.substring(0, step.indexOf('=')) : step) {
            case "login":
                advance(1000);
                ((EditText) activity.findViewById(R.id.email)).setText(arg);
                activity.findViewById(R.id.loginButton).performClick();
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
                ListView rows = list(activity);
                int n = Integer.parseInt(arg);
                rows.performItemClick(rows.getAdapter().getView(n, null, rows), n, 0);
                break;
            case "hold":
                ListView list = list(activity);
                int row = Integer.parseInt(arg);
                list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
                break;
            case "menu":
                activity.onCreateOptionsMenu(new RoboMenu(activity));
                shadowOf(activity).clickMenuItem(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
                break;
            case "popup":
                // An item of the popup menu that the fragment in front shows (its settings button).
                for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                    if (fragment.isVisible() && fragment instanceof PopupMenu.OnMenuItemClickListener) {
                        ((PopupMenu.OnMenuItemClickListener) fragment).onMenuItemClick(
                                new RoboMenuItem(app.getResources().getIdentifier(arg, "id", app.getPackageName())));
                    }
                }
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
            case "home":
                // The user leaves the app: the activity in front goes to the background.
                leave();
                stage = 0;
                break;
            case "watch":
                launch(IncarListActivity.class, null);
                break;
            case "notification":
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
                carStep(step.substring(0, step.indexOf('=')), arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        Host.idle();
        runServices();
        follow();
        // An activity that finished gives the screen back to the one below it.
        if (current != null && current.get().isFinishing() && !below.isEmpty()) {
            finishTo(below.peek());
        }
    }

    /** car=NAME, extra=NAME, reading=POS:KPA:CELSIUS:BATTERY[:ERROR] (see Car). */
    private void carStep(String key, String arg) {
        try {
            if (key.equals("car")) {
                Car.add(arg);
                // The user comes back to the screen (as from pairing), which then shows the car.
                current.pause().resume();
            } else if (key.equals("extra")) {
                Car.addExtra(Car.shown(this), arg);
            } else {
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
        View bubble = windows().get(0);
        String[] d = move.split(":");
        float x = 10 + Float.parseFloat(d[0]);
        float y = 10 + Float.parseFloat(d[1]);
        long time = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        if (x != 10 || y != 10) {
            bubble.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        bubble.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
    }

    public void choose(int which) {
        Dialog dialog = Host.dialog();
        if (which < 0) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ListView list = ((AlertDialog) dialog).getListView();
            list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        }
    }

    public ListView list(Activity activity) {
        return (ListView) find(activity.getWindow().getDecorView(), ListView.class);
    }

    public void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

}

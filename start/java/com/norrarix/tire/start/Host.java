package com.norrarix.tire.start;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.tire.R;
import com.norrarix.tire.activities.IncarListActivity;
import com.norrarix.tire.bluetooth.TireScanCallback;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.services.AlarmMng;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.services.NBTState;
import com.norrarix.tire.services.WearService;
import com.norrarix.tire.services.XSensorAlarmMng;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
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

    public Host() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** Creates the services that activities bind to, as the system does on the first bind. */
    private void prepareBoundServices() {
        for (Class<? extends Service> bound : new Class[]{BTScanner.class, AlarmMng.class, XSensorAlarmMng.class}) {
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
        // A service that stopped itself is destroyed; a later start creates it anew.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                services.remove(cls).destroy();
            }
        }
        Intent intent;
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
        current.get().finish();
        leave();
        current = below;
        if (below != null) {
            below.restart().resume();
            stage = 3;
        }
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog on top of the activity in front; a dialog of an activity below it is hidden. */
    private Dialog frontDialog() {
        Dialog dialog = dialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return !(owner instanceof Activity) || owner == activity() ? dialog : null;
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
        Dialog dialog = frontDialog();
        if (dialog != null) {
            out.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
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
        Dialog dialog = frontDialog();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 320), Math.max(root.getHeight(), 480),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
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
                int n = Integer.parseInt(arg);
                View watchList = find(activity.getWindow().getDecorView(), WearableListView.class);
                if (watchList != null) {
                    ((ViewGroup) ((ViewGroup) watchList).getChildAt(0)).getChildAt(n).performClick();
                } else {
                    ListView rows = list(activity);
                    rows.performItemClick(rows.getAdapter().getView(n, null, rows), n, 0);
                }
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
                if (WearService.instance == null) {
                    advance(5000); // FoboService's reviver starts WearService
                }
                launch(IncarListActivity.class, null);
                break;
            case "bluetooth": // the adapter is switched on or off, and the system says so
                int state = arg.equals("on") ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
                waitFor(() -> !services.containsKey(NBTState.class), 5000); // it stops itself when done
                break;
            case "fix": // the device's location provider gets a position: LAT,LON[,ALTITUDE]
                String[] at = arg.split(",");
                Location fix = new Location(LocationManager.NETWORK_PROVIDER);
                fix.setLatitude(Double.parseDouble(at[0]));
                fix.setLongitude(Double.parseDouble(at[1]));
                if (at.length > 2) {
                    fix.setAltitude(Double.parseDouble(at[2]));
                }
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                break;
            case "reading":
                String[] values = (arg + ":0:0").split(":");
                reading(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]),
                        Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        Host.idle();
        runServices();
        if (follow() instanceof WearableActivity) {
            settle();
        }
    }

    /** Waits until the AsyncTasks started so far (they run one after another) are done and their results shown. */
    private void settle() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get, 20000);
        idle();
    }

    /**
     * Puts a reading of tire POS (1-4) of the user's first car on the app's broadcast path as
     * TireScanCallback sends an in-car unit's reading (category 1; raw values: pressure, temperature
     * + 50, battery, error type), read AGE seconds ago, and keeps it where TireScanCallback keeps the latest.
     */
    private void reading(int pos, int pressure, int temperature, int battery, int error, int age) {
        Incar car;
        List<Sensor> sensors;
        try {
            car = Incar.listBy("email", User.getCurrentUser().email).get(0);
            sensors = Sensor.listBy("airpair", car.airpair);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        for (Sensor sensor : sensors) {
            if (sensor.tirePos == pos) {
                Intent intent = new Intent("com.norrarix.tire.scan").putExtra("category", 1)
                        .putExtra("airpair", car.airpair).putExtra("sensor", (int) sensor.tireId)
                        .putExtra("error", error).putExtra("position", pos - 1).putExtra("temperature", temperature)
                        .putExtra("battery", battery).putExtra("pressure", pressure).putExtra("rssi", -60)
                        .putExtra("macAddr", sensor.macAddr)
                        .putExtra("lastreadtime", DeviceUtils.TimeUtils.getUnixTime() - age);
                TireScanCallback.getIntents().put(car.airpair + sensor.tireId, intent);
                Application.sendBroadcast(intent);
            }
        }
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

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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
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
    /** The activities in the background, the last one left on top. */
    private final Deque<ActivityController<? extends Activity>> background = new ArrayDeque<>();
    /** Activities the app started outside itself (home screen, store, system settings) not yet shown. */
    private final List<Intent> outside = new ArrayList<>();

    public Host() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A phone with Bluetooth LE, switched on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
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
            Service service = service(cls.asSubclass(Service.class));
            services.get(cls).withIntent(intent).startCommand(0, 1);
            // A service that stopped itself is destroyed; the next start creates it anew.
            if (shadowOf(service).isStoppedBySelf()) {
                services.remove(cls).destroy();
            }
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
                if (ownerOf(dialog) == current.get() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        } else {
            background.push(current);
        }
    }

    /** The activity whose window a dialog was built on. */
    private static Context ownerOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** Follows the app's own activity starts until none is left; returns the activity in front. */
    public Activity follow() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Class<?> cls = classOf(intent);
            if (cls != null && Activity.class.isAssignableFrom(cls)) {
                launch(cls.asSubclass(Activity.class), intent);
            } else {
                outside.add(intent);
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

    /** Ends the app as its process would end: the screen in front and every service go away. */
    public void kill() {
        finishTo(null);
        while (!background.isEmpty()) {
            background.pop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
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
        for (Intent intent : outside) {
            out.append("-- started outside the app: ").append(intent).append('\n');
        }
        outside.clear();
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
                tap(list(activity), Integer.parseInt(arg));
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
                launch(IncarListActivity.class, null);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        Host.idle();
        runServices();
        follow();
        // A screen that closed without starting another gives way to the one below it.
        if (activity().isFinishing() && !background.isEmpty()) {
            finishTo(background.pop());
            Host.idle();
            runServices();
        }
    }

    public void choose(int which) {
        Dialog dialog = Host.dialog();
        if (which < 0) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            tap(((AlertDialog) dialog).getListView(), which);
        }
    }

    /** Taps row N of a list, its row view included (the app reads the view's tag). */
    public static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
    }

    public ListView list(Activity activity) {
        return (ListView) find(activity.getWindow().getDecorView(), ListView.class);
    }

    public void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

}

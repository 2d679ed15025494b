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
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norrarix.tire.R;
import com.norrarix.tire.activities.IncarListActivity;
import com.norrarix.tire.services.AlarmMng;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.services.XSensorAlarmMng;
import com.norrarix.tire.stubs.InCarUnit;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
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
    /** The services that activities bind to. */
    private static final List<Class<? extends Service>> BOUND = Arrays.asList(BTScanner.class, AlarmMng.class,
            XSensorAlarmMng.class);
    /** The activities below the one in front, the nearest first. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public Host() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // As on a device, unbinding does not tell the client that the service is gone.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A phone with Bluetooth LE, switched on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Creates the services that activities bind to, as the system does on the first bind. */
    private void prepareBoundServices() {
        for (Class<? extends Service> bound : BOUND) {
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
        // A service that stopped itself and is not bound is destroyed too.
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            if (!BOUND.contains(entry.getKey()) && shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                entry.getValue().destroy();
                it.remove();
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
        if (current != null && !current.get().isFinishing()) {
            stack.push(current);
        }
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
                if (activityOf(dialog) == current.get() && dialog.isShowing()) {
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
        // An activity that finished brings back the one below it, with the result it waits for.
        while (current != null && current.get().isFinishing() && !stack.isEmpty()) {
            Activity done = current.get();
            finishTo(stack.peek());
            IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
            if (request != null && request.intent.filterEquals(done.getIntent())) {
                shadowOf(activity()).receiveResult(request.intent, shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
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
        stack.remove(below);
        current = below;
        if (below != null) {
            below.restart().resume();
            stage = 3;
        }
    }

    /** The dialog on top of the activity in front: the last shown of its dialogs that still shows. */
    public static Dialog dialog() {
        Collection<Activity> front = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && (activityOf(dialog) == null || front.contains(activityOf(dialog)))) {
                return dialog;
            }
        }
        return null;
    }

    /** The activity whose window a dialog belongs to, through the theme wrappers of its context. */
    private static Activity activityOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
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
        List<View> views = all(root, type);
        return views.isEmpty() ? null : views.get(0);
    }

    /** The views of the given type under root, depth first. */
    private List<View> all(View root, Class<?> type) {
        List<View> views = new ArrayList<>();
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
                list(activity).performItemClick(null, Integer.parseInt(arg), 0);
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
            case "unit":
                new InCarUnit(arg).inRange();
                break;
            case "text":
                ((TextView) view(arg.substring(0, arg.indexOf(':')))).setText(arg.substring(arg.indexOf(':') + 1));
                break;
            case "click":
                click(view(arg));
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
            case "popup":
                // The action bar button that opens a popup menu, then the item of that menu.
                RoboMenu bar = new RoboMenu(activity);
                activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, bar);
                for (int i = 0; i < bar.size(); i++) {
                    if (bar.getItem(i).getActionView() != null) {
                        bar.getItem(i).getActionView().performClick();
                    }
                }
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(
                        app.getResources().getIdentifier(arg, "id", app.getPackageName())));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        Host.idle();
        runServices();
        follow();
    }

    /** The view of the given id name in the dialog in front, else in the activity. */
    private View view(String id) {
        int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
        Dialog dialog = dialog();
        View view = dialog == null ? null : dialog.findViewById(res);
        return view != null ? view : activity().findViewById(res);
    }

    /** A tap: a finger down and up on the view. */
    private static void click(View view) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /**
     * Plays the camera or gallery app that the activity asked for a picture: the camera writes one
     * to the EXTRA_OUTPUT uri, the gallery hands back the uri of one it holds.
     */
    public void photo(Activity activity) {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(40, 90, 160));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(220, 40, 40));
        canvas.drawRect(300, 400, 900, 650, paint);
        Intent data = new Intent();
        try {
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
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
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

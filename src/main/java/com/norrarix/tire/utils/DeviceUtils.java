/*
 * Answers small questions about the device and the app through the context Application holds:
 * Bluetooth and barometer support, link and network state, files in app storage, running services
 * and the resumed activity. TimeUtils formats epoch seconds as date strings and evaluates the
 * conversion formulas, whose text a small recursive-descent Parser reads once from left to right
 * with one shared cursor. Except getStorageFile, the methods expect that context to be set.
 */
package com.norrarix.tire.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.norrarix.tire.activities.BaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device facts, app storage files, service start/stop, foreground state and the clock. Everything
 * works on Application.getContext().
 */
public class DeviceUtils {

    /**
     * The file in the app's own files dir (the dir res/xml/file_paths.xml shares). Null while no
     * context is set.
     */
    public static File getStorageFile(String name) {
        Context context = Application.getContext();
        return context == null ? null : new File(context.getFilesDir(), name);
    }

    public static boolean hasBluetoothLe() {
        return Application.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on a device without Bluetooth, which counts as disabled
        // here.
        return adapter != null && adapter.isEnabled();
    }

    public static boolean hasPressureSensor() {
        SensorManager sensorManager = (SensorManager) Application.getContext().getSystemService(Context.SENSOR_SERVICE);
        // A device with no barometer has no default pressure sensor, so null means false.
        return sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    /**
     * Whether the GATT link to the device is up.
     */
    public static boolean isDeviceConnected(BluetoothDevice device) {
        BluetoothManager manager = (BluetoothManager) Application.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Any other state, connecting or disconnecting included, counts as not connected.
        return manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * "AA:BB:CC:DD:EE:FF" gives "AABBCCDDEEFF".
     */
    public static String stripColons(String mac) {
        return mac.replace(":", "");
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Settings.Secure.ANDROID_ID, stable for this app on this device.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(Application.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isOffline() {
        ConnectivityManager manager = (ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return network == null || !network.isConnected();
    }

    /**
     * The Play services used (GCM, wearable, location) come from stand-ins that are always there.
     */
    public static boolean isGooglePlayAvailable() {
        return true;
    }

    public static class AppState {

        /**
         * An activity of the app is resumed (BaseActivity sets it in onResume, clears it in onPause).
         */
        public static boolean isAppInForeground() {
            return BaseActivity.currentActivity != null;
        }

        public static boolean isTopActivity(String className) {
            BaseActivity current = BaseActivity.currentActivity;
            // Compares full class names, so callers pass Class.getName(), not the simple name.
            return current != null && current.getClass().getName().equals(className);
        }

        public static boolean isServiceRunning(String className) {
            ActivityManager manager = (ActivityManager) Application.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for the whole list; services are matched by fully qualified
            // class name.
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (info.service.getClassName().equals(className))
                    return true;
            }
            return false;
        }

        public static void startServiceIfNotRunning(Class<?> service) {
            // Unlike startService, a running service is left alone, so its onStartCommand does not
            // run again.
            if (!isServiceRunning(service.getName()))
                startService(service);
        }

        /**
         * Starts the service even when it runs, so its onStartCommand runs again.
         */
        public static void startService(Class<?> service) {
            Context context = Application.getContext();
            context.startService(new Intent(context, service));
        }

        public static void stopService(Class<?> service) {
            Context context = Application.getContext();
            context.stopService(new Intent(context, service));
        }

        public static String getAppVersion() {
            Context context = Application.getContext();
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package is always installed.
                throw new IllegalStateException(e);
            }
        }
    }

    public static class TimeUtils {
        private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

        /**
         * Epoch seconds, the unit of the stored lastreadtime values.
         */
        public static long getUnixTime() {
            // Integer division drops the milliseconds: 1700000000999 ms gives 1700000000 s.
            return System.currentTimeMillis() / 1000;
        }

        public static String getCurrentDateTime() {
            return formatTime(getUnixTime());
        }

        public static String formatTime(long unixSeconds) {
            return formatTime(unixSeconds, DATE_TIME_PATTERN);
        }

        public static String formatTime(long unixSeconds, String pattern) {
            // A new SimpleDateFormat each call, as the class is not thread-safe; it uses the
            // default locale and time zone, and seconds are turned back into milliseconds for
            // Date.
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(unixSeconds * 1000));
        }

        public static float evaluateFloat(String formula, double i) {
            // Only narrowed from double, not rounded.
            return (float) evaluate(formula, i);
        }

        /**
         * Rounded, so a result such as 229.99999 reads back as 230.
         */
        public static long evaluateLong(String formula, double i) {
            return Math.round(evaluate(formula, i));
        }

        public static Integer evaluateInt(String formula, double i) {
            // Math.round yields a long; the cast keeps its low 32 bits, so results outside the int
            // range wrap.
            return (int) Math.round(evaluate(formula, i));
        }

        /**
         * Evaluates a ConversionFormulas expression: decimal numbers, the variable i, + - * /,
         * unary minus, parentheses and spaces, with the usual precedence.
         */
        private static double evaluate(String formula, double i) {
            Parser parser = new Parser(formula, i);
            // expression() stops at the first character it cannot use, so anything left over, such
            // as a stray ')' or a letter other than i, is caught below; with i = 5, "i*2)" reaches
            // 10, stops at ')' and throws.
            double value = parser.expression();
            if (parser.pos < formula.length())
                throw new IllegalArgumentException("Unexpected '" + formula.charAt(parser.pos) + "' in " + formula);
            return value;
        }

        /**
         * expression handles + and -, term handles * and /, and factor handles unary minus,
         * parentheses, i and numbers; each level calls the next, which gives * and / precedence,
         * and all share pos as the cursor.
         */
        private static class Parser {
            final String text;
            final double i;
            int pos = 0;

            Parser(String text, double i) {
                this.text = text;
                this.i = i;
            }

            double expression() {
                double value = term();
                // Looping rather than recursing keeps it left-associative: 10 - 2 - 3 is (10 - 2)
                // - 3 = 5.
                while (true) {
                    if (take('+')) value += term();
                    else if (take('-')) value -= term();
                    else return value;
                }
            }

            double term() {
                double value = factor();
                while (true) {
                    // Division follows double rules: 1/0 gives Infinity, which evaluateLong rounds
                    // to Long.MAX_VALUE, and 0/0 gives NaN.
                    if (take('*')) value *= factor();
                    else if (take('/')) value /= factor();
                    else return value;
                }
            }

            double factor() {
                // Unary minus binds tighter than * and may repeat: "--i" is i and "-i*2" is
                // (-i)*2.
                if (take('-')) return -factor();
                if (take('(')) {
                    double value = expression();
                    if (!take(')'))
                        throw new IllegalArgumentException("Missing ')' in " + text);
                    return value;
                }
                // Only a lowercase i is the variable; any other letter fails as a missing number.
                if (take('i')) return i;
                int start = pos;
                // Digits and dots are collected without checking their form; Double.parseDouble
                // then accepts ".5" and rejects "1.2.3" with NumberFormatException.
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                    pos++;
                // Also reached at the end of the text: "i+" throws here with pos 2.
                if (start == pos)
                    throw new IllegalArgumentException("Number expected at " + pos + " in " + text);
                return Double.parseDouble(text.substring(start, pos));
            }

            // Skips spaces, then consumes c if it comes next.
            boolean take(char c) {
                // Spaces are skipped only before a token, so a trailing space is consumed by the
                // last failed take and does not trip the leftover check in evaluate.
                while (pos < text.length() && text.charAt(pos) == ' ')
                    pos++;
                if (pos < text.length() && text.charAt(pos) == c) {
                    pos++;
                    return true;
                }
                return false;
            }
        }
    }
}

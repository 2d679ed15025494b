/*
 * Keeps process-wide static state. setContext stores the Context used by dialogs, toasts,
 * broadcasts and resource lookups, and initDatabase registers the models and opens the database
 * through BaseModel. Nearly every member reads the stored context, so setContext must run first.
 * The database set-up uses only the application context and remembers it, so the same process does
 * not open the database twice.
 */
package com.norrarix.tire.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.norrarix.tire.data.AppLog;
import com.norrarix.tire.data.BaseModel;
import com.norrarix.tire.data.DataLog;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.Share;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.data.User;

/**
 * Static holder of the current Context (kept as given, often the visible Activity), the app's two
 * preference stores, resources looked up by name, and the one-time database set-up. Not the
 * manifest application class.
 */
public class Application {
    /**
     * Name of the private store returned by getPreferences, kept apart from the default store used
     * by the settings screen.
     */
    private static final String PREFS_NAME = "com.norrarix.tire";
    private static final String DB_NAME = "tire.sqlite";
    private static final int DB_VERSION = 1;

    /**
     * Airpairs the app refuses to use. None are known, so the list is empty.
     */
    public static String[] sensorIds = new String[0];

    private static Context context;
    // The application context the database was opened with; a new one (a new process) opens it again.
    private static Context dbContext;

    public static Context getContext() {
        return context;
    }

    /**
     * Replaces the stored context without checks; the last caller wins, and dialogs built on
     * getContext() attach to it.
     */
    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Null while no context has been set.
     */
    public static SharedPreferences getPreferences() {
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getPreferencesEditor() {
        return getPreferences().edit();
    }

    /**
     * The store the general settings screen writes.
     */
    public static SharedPreferences getDefaultPreferences() {
        // A separate store from PREFS_NAME; the alarm tone is still written to getPreferences, not
        // here.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void sendBroadcast(Intent intent) {
        // Broadcasts go through the stored context, for example the reload intent sent after a
        // sync.
        context.sendBroadcast(intent);
    }

    /**
     * 0 when no resource of that name and type exists.
     */
    public static int getResourceId(String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static Drawable getDrawable(String name) {
        // A name with no drawable gives id 0, and ContextCompat.getDrawable then throws
        // Resources.NotFoundException.
        return ContextCompat.getDrawable(context, getResourceId(name, "drawable"));
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static String[] getStringArray(int resId) {
        return context.getResources().getStringArray(resId);
    }

    /**
     * Registers every model before the helper is made, since DbHelper.onCreate creates tables only
     * for registered classes. Later calls with the same application context do nothing.
     */
    public static synchronized void initDatabase() {
        // Synchronized so two threads cannot register models and open the helper at the same time.
        // The application context ties the database to the process rather than to whichever screen
        // is stored.
        Context appContext = context.getApplicationContext();
        // Set-up is skipped only when a helper exists and was opened for this same application
        // context.
        if (isDatabaseReady() && appContext == dbContext)
            return;
        BaseModel.setModel(AppLog.class);
        BaseModel.setModel(DataLog.class);
        BaseModel.setModel(Incar.class);
        BaseModel.setModel(Sensor.class);
        BaseModel.setModel(Share.class);
        BaseModel.setModel(TireSensor.class);
        BaseModel.setModel(User.class);
        BaseModel.setupDb(appContext, DB_NAME, DB_VERSION);
        // Recorded only after setupDb returns, so a failed set-up is tried again on the next call.
        dbContext = appContext;
    }

    public static boolean isDatabaseReady() {
        // True once BaseModel holds a helper, whatever context that helper was opened with.
        return BaseModel.getDbHelper() != null;
    }
}

/*
 * Defines a persisted change-log row and static helpers for it. Each entry records an action code,
 * the table name of the changed model, values and conditions strings, the user's email and an
 * upload flag. The model-based constructor fills in the table name and email, and callers set the
 * rest. Query and delete helpers pass AppLog.class to the generic versions in BaseModel and cast
 * the results, while a per-class cache maps model classes to table names.
 */
package com.norrarix.tire.data;

import android.annotation.SuppressLint;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@DatabaseTable
public class AppLog extends BaseModel<AppLog> {
    /**
     * Action codes stored in action; an entry built by either constructor keeps 0 until a caller
     * assigns one of these.
     */
    public static final int INSERT_ACTION = 1;
    public static final int UPDATE_ACTION = 2;
    public static final int DELETE_ACTION = 3;
    public static final int PUSH_TO_MASTER_ACTION = 4;
    public static final int SETTING_UPDATE_ACTION = 5;
    /**
     * Filled lazily; the first name stored for a class is kept for the life of the process,
     * whether it came from getTableName or setTableName.
     */
    private static Map<Class<?>, String> tableMap;
    protected static LogListener logListener;

    static {
        setModel(AppLog.class);
        tableMap = new HashMap<Class<?>, String>();
    }

    @DatabaseField
    public String email = null;
    @Expose
    @DatabaseField
    public int action = 0;
    @Expose
    @DatabaseField
    public String tableName = null;
    @Expose
    @DatabaseField
    public String jValues = null;
    @Expose
    @DatabaseField
    public String jConditions = null;
    @DatabaseField
    public boolean forUpload = true;

    public AppLog() {
    }

    public static void createFromHashMap(HashMap<String, String> parcel, boolean fromPull) {
    }

    public static AppLog getOneAndNotify(String column, Object value, boolean localChange) throws SQLException {
        return (AppLog) getOneAndNotify(AppLog.class, column, value, localChange);
    }

    public static List<AppLog> listAll() throws SQLException {
        return (List<AppLog>) listAll(AppLog.class);
    }

    public static List<AppLog> listBy(String column, Object value) throws SQLException {
        return (List<AppLog>) listBy(AppLog.class, column, value);
    }

    public static AppLog getOneBy(String column, Object value) throws SQLException {
        return (AppLog) getOneBy(AppLog.class, column, value);
    }

    public static void deleteBy(String column, Object value) throws SQLException {
        deleteBy(AppLog.class, column, value, false, false);
    }

    public static void deleteOneBy(String column, Object value, boolean trackChanges, boolean localChange) throws SQLException {
        deleteOneBy(AppLog.class, column, value, trackChanges, localChange);
    }

    public static boolean existsWith(String column, Object value) throws SQLException {
        return existsWith(AppLog.class, column, value);
    }

    /**
     * Locale.ENGLISH keeps the lowercasing independent of the device locale; for example,
     * TireSensor maps to tiresensor.
     */
    @SuppressLint("DefaultLocale")
    public static String getTableName(Class<?> staticClass) {
        if (!tableMap.containsKey(staticClass)) {
            tableMap.put(staticClass, staticClass.getSimpleName().toLowerCase(Locale.ENGLISH));
        }
        return tableMap.get(staticClass);
    }

    /**
     * Has no effect if the class already has a name, and returns the name in force. Call it before
     * any getTableName for that class, or the custom name is ignored.
     */
    public static String setTableName(Class<?> staticClass, String name) {
        if (!tableMap.containsKey(staticClass)) {
            tableMap.put(staticClass, name);
        }
        return tableMap.get(staticClass);
    }

    @Override
    protected List<String> getJConditionFields() {
        return null;
    }

    @Override
    public boolean exists() {
        // Always throws, so callers must not use exists on a log entry.
        throw new UnsupportedOperationException("\"exists\" method is not supported on AppLog");
    }

    /**
     * Uses the runtime class of model, so each subclass gets its own table name; action, jValues
     * and jConditions keep their defaults here.
     */
    public AppLog(BaseModel<?> model) throws SQLException {
        this.tableName = getTableName(model.getClass());
        this.email = User.getCurrentUser().email;
    }

    public interface LogListener {
        public void onLog();
    }
}

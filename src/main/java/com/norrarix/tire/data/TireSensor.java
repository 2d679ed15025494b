/*
 * Persists one tire sensor record through ORMLite and wraps the generic BaseModel queries and
 * deletes by passing TireSensor.class. The constructor registers a TireSensorCrudHandler as the
 * CRUD listener. Both create paths stamp the current user's email before inserting. cloneModel
 * stores a snapshot that getChangedFields later compares against, so cloneModel must run first.
 * tokenize turns an instance, typically that diff, into Base64-encoded JSON.
 */
package com.norrarix.tire.data;

import android.util.Base64;

import com.norrarix.tire.utils.Logger2;
import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable
public class TireSensor extends BaseModel<TireSensor> {
    @DatabaseField
    public Integer status;
    @DatabaseField
    public Integer mode;
    @DatabaseField
    public Integer pressure;
    @DatabaseField
    public Integer temprature;
    @DatabaseField
    public Long tMax;
    @DatabaseField
    public Long tMin;
    @DatabaseField
    public Long tRec;
    @DatabaseField
    public Long btrReadOn;
    @DatabaseField
    public Integer btrReadLevel;
    @DatabaseField
    public String email = null;
    @DatabaseField
    public String airpair = null;
    @DatabaseField
    public String tireName = null;
    @DatabaseField
    public String tireAirpair = null;
    @DatabaseField
    public String macAddr = null;
    @DatabaseField
    public Integer tireId = null;
    @DatabaseField
    public Integer tirePos = null;
    @DatabaseField
    public String fwVersion = null;
    @DatabaseField
    public String hwVersion = null;
    @DatabaseField
    public Long createdOn = null;

    /**
     * Static list shared by every instance; getChangedFields copies these fields into the diff
     * even when unchanged, and tokenize includes them when includeCondFields is set.
     */
    private static List<String> jConditionFields = new ArrayList<String>();

    static {
        jConditionFields.add("airpair");
        jConditionFields.add("tireAirpair");
        jConditionFields.add("tirePos");
    }

    /**
     * Every instance, including ones made by newInstance in cloneModel and getChangedFields, gets
     * its own handler.
     */
    public TireSensor() {
        setCrudListener(new TireSensorCrudHandler());
    }

    @Override
    public boolean exists() throws SQLException {
        // Existence depends on airpair alone; any stored row with the same airpair makes this
        // return true, whatever its other fields hold.
        return existsWith("airpair", airpair);
    }

    public static void createFromHashMap(HashMap<String, String> hashMap, boolean cascadeChildren)
            throws IllegalAccessException, InstantiationException, SQLException {
        createFromHashMap(TireSensor.class, hashMap);
    }

    /**
     * Same delete as deleteBy below, but with notify set to true and localChange passed through.
     */
    public static void deleteAndNotify(String keyFieldName, Object keyFieldValue, boolean localChange) throws SQLException {
        deleteBy(TireSensor.class, keyFieldName, keyFieldValue, true, localChange);
    }

    public static void deleteBy(String keyFieldName, Object keyFieldValue) throws SQLException {
        deleteBy(TireSensor.class, keyFieldName, keyFieldValue, false, false);
    }

    public static void deleteByHashMap(HashMap<String, String> keyFields, boolean notify, boolean localChange) throws SQLException {
        deleteByHashMap(TireSensor.class, keyFields, notify, localChange);
    }

    public static void deleteOneBy(String keyFieldName, Object keyFieldValue, boolean notify, boolean localChange) throws SQLException {
        deleteOneBy(TireSensor.class, keyFieldName, keyFieldValue, notify, localChange);
    }

    public static boolean existsWith(String keyFieldName, Object value) throws SQLException {
        return existsWith(TireSensor.class, keyFieldName, value);
    }

    public static TireSensor getOneAndNotify(String keyFieldName, Object keyFieldValue, boolean localChange) throws SQLException {
        return (TireSensor) getOneAndNotify(TireSensor.class, keyFieldName, keyFieldValue, localChange);
    }

    public static TireSensor getOneBy(String keyFieldName, Object keyFieldValue) throws SQLException {
        return (TireSensor) getOneBy(TireSensor.class, keyFieldName, keyFieldValue);
    }

    public static TireSensor getOneByHashMap(HashMap<String, String> keyFields, boolean cascade) throws SQLException {
        return (TireSensor) getOneByHashMap(TireSensor.class, keyFields);
    }

    public static List<TireSensor> listAll() throws SQLException {
        return (List<TireSensor>) listAll(TireSensor.class);
    }

    public static List<TireSensor> listBy(String keyFieldName, Object keyFieldValue) throws SQLException {
        return (List<TireSensor>) listBy(TireSensor.class, keyFieldName, keyFieldValue);
    }

    public static List<TireSensor> listBy(boolean trackChanges, boolean localChange, Object... keyValues) throws SQLException {
        return (List<TireSensor>) listBy(TireSensor.class, trackChanges, localChange, keyValues);
    }

    public static void updateByHashMap(HashMap<String, String> lookupCondition, HashMap<String, String> changedValues,
                                       boolean trackChanges, boolean localChange)
            throws IllegalAccessException, SQLException {
        updateByHashMap(TireSensor.class, lookupCondition, changedValues, trackChanges, localChange);
    }

    @Override
    public int create() throws SQLException {
        // The email is overwritten from the active user. If getCurrentUser returns null, this
        // dereference throws NullPointerException before anything is written.
        email = User.getCurrentUser().email;
        return super.create();
    }

    @Override
    public int createAndNotify(boolean localChange) throws SQLException {
        // Same email stamping as create, with the same null case.
        email = User.getCurrentUser().email;
        return super.createAndNotify(localChange);
    }

    @Override
    public void cloneModel() throws IllegalAccessException, InstantiationException {
        // Copies only fields declared in TireSensor; getDeclaredFields does not return inherited
        // BaseModel fields.
        clone = getClass().newInstance();
        for (Field field : getClass().getDeclaredFields()) {
            String fieldName = field.getName();
            if (fieldName == null) {
                throw new NullPointerException("field name must not be null.");
            }
            // Skips synthetic outer-instance references (names starting with this$) and any field
            // named clone.
            if (!fieldName.startsWith("this$") && !fieldName.equals("clone")) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    // The copy is shallow, but every copied field holds an immutable Integer, Long
                    // or String, so later assignments on this do not alter the snapshot.
                    field.set(clone, field.get(this));
                }
            }
        }
    }

    @Override
    public BaseModel<?> getChangedFields() throws IllegalAccessException, InstantiationException {
        // The diff starts with every declared field null, and unchanged fields are left that way.
        BaseModel<?> diff = getClass().newInstance();
        Field[] thisFields = getClass().getDeclaredFields();
        // Reads the snapshot from cloneModel; if none was taken, clone is null and this throws
        // NullPointerException.
        Field[] thatFields = clone.getClass().getDeclaredFields();
        Object thisValObj;
        String thisVal;
        Object thatValObj;
        String thatVal;
        // Pairs each field of this with the same-named field of the snapshot by looping over the
        // snapshot's fields.
        for (Field field1 : thisFields) {
            field1.setAccessible(true);
            String name1 = field1.getName();

            if (!isFieldValid(field1))
                continue;

            for (Field field2 : thatFields) {
                field2.setAccessible(true);
                String name2 = field2.getName();

                if (!isFieldValid(field1))
                    continue;

                if (name1.equals(name2)) {
                    thisValObj = field1.get(this);
                    thisVal = (thisValObj != null) ? thisValObj.toString() : null;
                    // A field that is null now is recorded as null, so clearing a value looks the
                    // same in the diff as leaving it unchanged.
                    if (thisVal == null)
                        field1.set(diff, null);
                    else {
                        thatValObj = field2.get(clone);
                        thatVal = (thatValObj != null) ? thatValObj.toString() : null;
                        // Values are compared by their toString form. Example: pressure 30 in the
                        // snapshot and 32 now gives "32" vs "30", which is logged and copied into
                        // the diff. airpair, tireAirpair and tirePos are copied whenever they are
                        // non-null, even if equal.
                        if (!thisVal.equals(thatVal) || getJConditionFields().contains(name1)) {
                            String msg = String.format("%s vs %s", thisVal, thatVal);
                            Logger2.info(name1, msg);
                            field1.set(diff, field1.get(this));
                        } else {
                            field1.set(diff, null);
                        }
                    }
                }
            }
        }
        return diff;
    }

    @Override
    protected List<String> getJConditionFields() {
        return jConditionFields;
    }

    /**
     * Instance method that does not read this; it forwards the conditions with both flags false.
     */
    public TireSensor getOneBy(Object... conditions) throws SQLException {
        return (TireSensor) getOneBy(TireSensor.class, false, false, conditions);
    }

    // Builds a Base64-encoded JSON map of the selected field values.
    public String tokenize(boolean excludeTokenizerKeys, boolean discardNulls, boolean includeCondFields, boolean includeChangedFields)
            throws IllegalAccessException {
        HashMap<String, String> vals = new HashMap<String, String>();
        // With excludeTokenizerKeys true the map stays empty and the result encodes "{}".
        if (!excludeTokenizerKeys) {
            for (Field field : getClass().getDeclaredFields()) {
                String fieldName = field.getName();

                if (!isFieldValid(field))
                    continue;

                Object val = field.get(this);
                String strVal = (val != null) ? val.toString() : null;

                // With discardNulls false a null value is stored as the text "null" through
                // String.valueOf.
                if (includeCondFields) {
                    for (String condField : getJConditionFields()) {
                        if (fieldName.equals(condField) &&
                                (!discardNulls || strVal != null)) {
                            vals.put(fieldName, String.valueOf(strVal));
                            Logger2.logWtf(fieldName + "->", strVal);
                        }
                    }
                }

                // This adds every valid field, so when both include flags are set, condition
                // fields are written twice to the same key with the same value.
                // TireSensorCrudHandler calls tokenize(false, true, true, true) on a diff, which
                // yields exactly its non-null fields.
                if (includeChangedFields && (!discardNulls || strVal != null)) {
                    vals.put(fieldName, String.valueOf(strVal));
                    Logger2.logWtf(fieldName + "=>", strVal);
                }
            }
        }
        // Key order follows HashMap iteration, so it is not fixed.
        String json = new Gson().toJson(vals);
        Logger2.logWtf("tokenize json =>", json);

        // getBytes uses the platform default charset, and Base64.DEFAULT inserts line breaks into
        // the output.
        return Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
    }
}

/*
 * Persists one tire sensor of a car, identified within the car by airpair and tirePos, with typed
 * static wrappers over BaseModel's generic queries. Creating through create or createAndNotify
 * first stamps the current user's email, which IncarCrudHandler and ShareCrudHandler later filter
 * sensors on. getChangedFields builds a copy holding only changed values, except that pressure,
 * temperature and battery fields are kept whenever set. The firmware checks parse fwVersion by
 * fixed character positions, and each instance reports its CRUD events to a SensorCrudHandler.
 */
package com.norrarix.tire.data;

import com.norrarix.tire.utils.Logger2;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable
public class Sensor extends BaseModel<Sensor> {
    
	@DatabaseField
    public String email = null;
    @DatabaseField
    public String airpair = null;
    @DatabaseField
    public String macAddr = null;
    /**
     * IncarCrudHandler gives its placeholder sensors the value 127 here.
     */
    @DatabaseField
    public Integer tireId = null;
    /**
     * Position 1 to 4 on the car; isFrontTire treats 1 and 4 as front, and per-sensor preferences
     * use tirePos - 1.
     */
    @DatabaseField
    public Integer tirePos = null;
    @DatabaseField
    public String fwVersion = null;
    @DatabaseField
    public String hwVersion = null;
    @DatabaseField
    public Integer pressure;
    @DatabaseField
    public Integer temprature;
    @DatabaseField
    public String createdOn = null;
	@DatabaseField
	public Long btrReadOn;
	@DatabaseField
	public Integer btrReadLevel;
    @DatabaseField
    public Integer status;
    @DatabaseField
    public Integer mode;
    
    /**
     * Condition fields handed to BaseModel through getJConditionFields.
     */
    private static List<String> jConditionFields = new ArrayList<String>();
    
    static {
        jConditionFields.add("airpair");
        jConditionFields.add("tirePos");
    }

    public static List<Sensor> listBy(String indexField, Object value) throws SQLException {
    	return (List<Sensor>) listBy(Sensor.class, indexField, value);
    }

    /**
     * args alternate field names and values, as in listBy(false, false, "email", e, "airpair", a)
     * in the handlers.
     */
    public static List<Sensor> listBy(boolean trackChanges, boolean localChange, Object... args) throws SQLException {
    	return (List<Sensor>) listBy(Sensor.class, trackChanges, localChange, args);
    }

    public static List<Sensor> listAll() throws SQLException {
    	return (List<Sensor>) listAll(Sensor.class);
    }

    public static Sensor getOneByHashMap(HashMap<String, String> props, boolean setCross) throws SQLException {
        return (Sensor) getOneByHashMap(Sensor.class, props);
    }

    public static Sensor getOneAndNotify(String indexField, Object value, boolean localChange) throws SQLException {
        return (Sensor) getOneAndNotify(Sensor.class, indexField, value, localChange);
	}

    public static Sensor getOneBy(String indexField, Object value) throws SQLException {
        return (Sensor) getOneBy(Sensor.class, indexField, value);
    }

    public static void deleteAndNotify(String indexField, Object value, boolean sendingUpdate) throws SQLException {
        deleteBy(Sensor.class, indexField, value, true, sendingUpdate);
    }

    public static void deleteBy(String indexField, Object value) throws SQLException {
        deleteBy(Sensor.class, indexField, value, false, false);
    }

    public static boolean existsWith(String indexField, Object value) throws SQLException {
        return existsWith(Sensor.class, indexField, value);
    }

    public static void deleteByHashMap(HashMap<String, String> props, boolean trackChanges, boolean sendingUpdate) throws SQLException {
        deleteByHashMap(Sensor.class, props, trackChanges, sendingUpdate);
    }

    public static void createFromHashMap(HashMap<String, String> props, boolean setCross) throws
            IllegalAccessException, InstantiationException, SQLException {
        createFromHashMap(Sensor.class, props);
    }

    public static void updateByHashMap(HashMap<String, String> condition, HashMap<String, String> values, boolean trackChanges, boolean sendingUpdate) throws
            IllegalAccessException, SQLException {
        updateByHashMap(Sensor.class, condition, values, trackChanges, sendingUpdate);
    }

    public static void deleteOneBy(String indexField, Object value, boolean trackChanges, boolean localChange) throws SQLException {
        deleteOneBy(Sensor.class, indexField, value, trackChanges, localChange);
    }

    @Override
    public int create() throws SQLException {
        // Overwrites any email already set, so a sensor inserted here belongs to whoever is the
        // current user at insert time.
        email = User.getCurrentUser().email;

        return super.create();
    }
    
    @Override
    public int createAndNotify(boolean localChange) throws SQLException {
        // Same stamping as create, done before BaseModel notifies the listener.
        email = User.getCurrentUser().email;
        return super.createAndNotify(localChange);
    }

    /**
     * Each instance, including those ORMLite builds from rows, gets a SensorCrudHandler.
     */
    public Sensor() {
        setCrudListener(new SensorCrudHandler());
    }

    /**
     * Matches the sensor with the same airpair and tirePos, so another sensor of the car does not
     * count as existing.
     */
    @Override
    public boolean exists() throws SQLException {
        return getOneBy("airpair", airpair, "tirePos", tirePos) != null;
    }

    @Override
    protected List<String> getJConditionFields() {
        return jConditionFields;
    }
    
    /**
     * Returns a fresh Sensor holding this object's value for each valid field whose text differs
     * from the same field of the object in the inherited clone field, and null elsewhere.
     * pressure, temprature, btrReadLevel and btrReadOn are kept whenever non-null even if
     * unchanged. For example, tireId 127 against 127 becomes null, while pressure 30 against 30
     * stays 30.
     */
    @Override
    public BaseModel<?> getChangedFields() throws IllegalAccessException, InstantiationException {
        BaseModel<?> data = getClass().newInstance();
        final Field[] fields = getClass().getDeclaredFields();
        final Field[] cFields = clone.getClass().getDeclaredFields();
        
        for (Field field : fields) {
        	// setAccessible lets field.get and field.set reach the field whatever its modifiers.
        	field.setAccessible(true);
            String name = field.getName();
            if (!isFieldValid(field)) {
                continue;
            }
            for (Field cField : cFields) {
            	cField.setAccessible(true);
                String cName = cField.getName();
                if (!isFieldValid(field) || !name.equals(cName)) {
                	continue;
                }
                final Object value = field.get(this);
                String vStr = value != null ? value.toString() : null;
                // The clone's value is read only when this value is non-null; a null value is
                // dropped by the check below anyway.
                final Object cValue = value != null ? (cField.get(clone)) : null;
                String cvStr = cValue != null ? cValue.toString() : null;
                if (vStr == null || (vStr.equals(cvStr) && !name.equals("pressure") && !name.equals("temprature") && !name.equals("btrReadLevel") && !name.equals("btrReadOn"))) {
                	vStr = null;
                }
                else
                	Logger2.info(name, String.format("%s vs %s", vStr, cvStr));
                // field.get(this) re-reads the typed value, so data keeps Integer and Long values
                // rather than the compared strings.
                field.set(data, vStr != null ? field.get(this) : null);
            }
        }
        return data;
    }
    
    /**
     * Instance helper used by exists(): params alternate field names and values, with both flags
     * false.
     */
    public Sensor getOneBy(Object... params) throws SQLException {
    	return (Sensor) getOneBy(Sensor.class, false, false, params);
    }
    
    public boolean isFrontTire()
    {
    	// Positions 1 and 4 count as front tires.
    	return tirePos == 1 || tirePos == 4;
    }
    
    public boolean isPlus()
    {
    	// A null or shorter-than-18 fwVersion counts as plus; otherwise plus means characters 9
    	// and 10 are exactly "02".
    	if(fwVersion == null)
    		return true;
    	else if(fwVersion.length() < 18)
    		return true;
    	else
    		return fwVersion.substring(9, 11).equals("02");
    }
    
    public boolean isFirmware16AndAbove()
    {
    	// Plus sensors pass without parsing; otherwise the number at indexes 15 and 16, or from 15
    	// on for 17 characters, must be at least 16, e.g. "17" passes and "15" fails.
    	if(isPlus())
    		return true;
    	if(fwVersion.length() >=18)
    		return Integer.valueOf(fwVersion.substring(15, 17)) >= 16;
    	else if(fwVersion.length() >=17)
			return Integer.valueOf(fwVersion.substring(15)) >= 16;
    	else
			return false;
    }
    
    public boolean isFirmware18AndAbove()
    {
    	// A null fwVersion answers false here before isPlus is asked, since isPlus would report it
    	// as plus and pass it.
    	if(fwVersion == null)
    		return false;
    	if(isPlus())
    		return true;
    	if(fwVersion.length() >=18)
    		return Integer.valueOf(fwVersion.substring(15, 17)) >= 18;
    	else if(fwVersion.length() >=17)
			return Integer.valueOf(fwVersion.substring(15)) >= 18;
    	else
			return false;
    }
}

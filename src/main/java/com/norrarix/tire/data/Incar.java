/*
 * Persists a car record through ORMLite and offers typed static wrappers over the generic
 * BaseModel queries, each passing Incar.class. Every instance gets an IncarCrudHandler as its CRUD
 * listener, so notifying creates, deletes, updates and pushes run that handler's preference and
 * sensor bookkeeping. A car is matched by macAddr for existence, and its condition fields are
 * email, airpair and ownership. pushToMaster hands each of the car's sensors and then the car to
 * its listener's onPush, and tokenize supplies the battery fields as the pushed values.
 */
package com.norrarix.tire.data;

import android.util.Base64;

import com.norrarix.tire.utils.Logger2;
import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable
public class Incar extends BaseModel<Incar> {

	@DatabaseField
    public Integer mode;
	@DatabaseField
    public String  name = null;
	@DatabaseField
    public String airpair = null;
	@DatabaseField
    public String uuid = null;
	/**
	 * Required column, and the only value exists() looks a car up by.
	 */
	@DatabaseField(canBeNull=false)
    public String macAddr = null;
	/**
	 * Parsed by character position, both in isPlusFirmware4AndAbove and in IncarCrudHandler, which
	 * reads characters 9 and 10 as a number.
	 */
	@DatabaseField
    public String fwVersion = null;
	@DatabaseField
    public String hwVersion = null;
	@DatabaseField
    public Integer sensitivity = 10;
	@DatabaseField
    public String createdOn = null;
	@DatabaseField
	public String connectedOn = null;
	
	@DatabaseField
	public String btrReadOn = null;
	
	@DatabaseField
	public Integer btrReadLevel = null;
	
	@DatabaseField
	public Integer ftMax;
	
	@DatabaseField
	public Integer ftMin;
	
	@DatabaseField
	public Integer rtMax;
	
	@DatabaseField
	public Integer rtMin;
	@DatabaseField
	public Integer ftRec;
	@DatabaseField
	public Integer rtRec;	
	
	@DatabaseField 
	public Integer status = 1;
	@DatabaseField
	public String picName = null;
	
	/**
	 * Required column; IncarCrudHandler.onDelete uses it with airpair to find the car's sensors.
	 */
	@DatabaseField (canBeNull = false)
	public String email = null;
	
	/**
	 * 1 marks a car the user owns and 0 one shared with them; IncarCrudHandler stores ownership ==
	 * 1 as the OWNERSHIP preference and branches on 0 when deleting.
	 */
	@DatabaseField
	public Integer ownership = 1;

    /**
     * Passes true for the first flag and forwards sendingUpdate, whereas deleteBy below passes
     * false for both.
     */
    public static void deleteAndNotify(String indexField, Object value, boolean sendingUpdate) throws SQLException {
        deleteBy(Incar.class, indexField, value, true, sendingUpdate);
    }

    public static Incar getOneAndNotify(String indexField, Object value, boolean localChange) throws SQLException {
        return (Incar) getOneAndNotify(Incar.class, indexField, value, localChange);
    }

    public static Incar getOneBy(String indexField, Object value) throws SQLException {
        return (Incar) getOneBy(Incar.class, indexField, value);
    }
    
    public static boolean existsWith(String indexField, Object value) throws SQLException {
        return existsWith(Incar.class, indexField, value);
    }

    public static Incar getOneBy(boolean trackChanges, boolean localChange, Object... args) throws SQLException {
        return (Incar) getOneBy(Incar.class, trackChanges, localChange, args);
	}

    public static List<Incar> listAll() throws SQLException {
        return (List<Incar>) listAll(Incar.class);
    }
    
    /**
     * Builds its own query instead of delegating: rows whose indexField equals value, owned cars
     * (ownership 1) before shared ones (0), then by createdOn ascending, which as a String column
     * sorts by text.
     */
    public static List<Incar> listBy(String indexField, Object value) throws SQLException {
    	QueryBuilder qb = getDao(Incar.class).queryBuilder();
    	qb.orderByRaw("ownership DESC, createdOn ASC");
    	Where w = qb.where();
    	w.eq(indexField, value);
        return (List<Incar>) qb.query();
    }

    public static void deleteByHashMap(HashMap<String, String> props, boolean trackChanges, boolean localChange) throws SQLException {
        deleteByHashMap(Incar.class, props, trackChanges, localChange);
    }

    public static Incar getOneByHashMap(HashMap<String, String> props) throws SQLException {
        return (Incar) getOneByHashMap(Incar.class, props);
    }

    public static void createFromHashMap(HashMap<String, String> props, boolean setCross) throws
            IllegalAccessException, InstantiationException, SQLException {
        createFromHashMap(Incar.class, props);
    }

    public static void createFromHashMap(HashMap<String, String> props, boolean trackChanges, boolean localChange) throws
            IllegalAccessException, InstantiationException, SQLException {
        createFromHashMap(Incar.class, props, trackChanges, localChange);
    }

    public static void deleteBy(String indexField, Object value) throws SQLException {
        deleteBy(Incar.class, indexField, value, false, false);
    }

    public static void updateByHashMap(HashMap<String, String> condition, HashMap<String, String> values, boolean trackChanges, boolean localChange) throws
            IllegalAccessException, SQLException {
        updateByHashMap(Incar.class, condition, values, trackChanges, localChange);
    }

    public static void deleteOneBy(String indexField, Object value, boolean trackChanges, boolean localChange) throws SQLException {
        deleteOneBy(Incar.class, indexField, value, trackChanges, localChange);
    }

    /**
     * Installing the handler here means every Incar, including those ORMLite builds from rows
     * through this constructor, reports CRUD events to IncarCrudHandler.
     */
    public Incar() {
        setCrudListener(new IncarCrudHandler());
    }

    @Override
    public boolean exists() throws SQLException {
        // Two rows with the same macAddr count as the same car, whatever their email or airpair.
        return existsWith("macAddr", macAddr);
    }
    
    @Override
    protected List<String> getJConditionFields() {
        return jConditionFields;
    }

    /**
     * Shared by all instances, filled once by the static block and handed to BaseModel through
     * getJConditionFields.
     */
    private static transient List<String> jConditionFields = new ArrayList<>();
    static {
        jConditionFields.add("email");
        jConditionFields.add("airpair");
        jConditionFields.add("ownership");
    }
    
    /**
     * With 18 or more characters the number at indexes 15 and 16 must be at least 4; with exactly
     * 17 the text from index 15 on is used; shorter strings are judged by indexes 9 and 10 against
     * 3 instead. For example, a 17-character string ending in "05" gives 5, which passes. A
     * non-numeric slice makes Integer.valueOf throw NumberFormatException.
     */
    public boolean isPlusFirmware4AndAbove() {
    	if(fwVersion.length() >=18)
    		return Integer.valueOf(fwVersion.substring(15, 17)) >= 4;
    	else if(fwVersion.length() >=17)
			return Integer.valueOf(fwVersion.substring(15)) >= 4;
    	else
			return Integer.valueOf(fwVersion.substring(9, 11)) >= 3;
    }
    
    /**
     * Sensors for the car's airpair are pushed before the car itself; an SQLException while
     * listing stops every push and is only logged, so the caller sees no error.
     */
    public void pushToMaster() {
    	try {
    		List<Sensor> sensors = Sensor.listBy(true, true, "airpair", airpair);
    		for(Sensor sensor: sensors)
    			sensor.getCrudListener().onPush(sensor);
    		getCrudListener().onPush(this);
		} catch (SQLException e) {
			e.printStackTrace();
			Logger2.error("Incar Table", "push to master failed");
		}
    }
    
	/**
	 * Walks the declared fields but keeps only btrReadOn and btrReadLevel, so the JSON holds at
	 * most those two keys, and returns that JSON as Base64 text.
	 */
	public String tokenize() throws IllegalAccessException {
		HashMap<String, String> tokenizeMap = new HashMap<>();

		for (Field field : getClass().getDeclaredFields()) {
			final String name = field.getName();
			if (isFieldValid(field)) {
                Object value = field.get(this);
                String valueString = value != null ? value.toString() : null;
                
                if(name.equals("btrReadOn") || name.equals("btrReadLevel")) {                	
                	// String.valueOf on a null String yields the text "null", so an unread battery
                	// field is sent as "null" rather than left out.
                	tokenizeMap.put(name, String.valueOf(valueString));
                	Logger2.logWtf(name + "=>", valueString);
                }
			}
		}
		String json = new Gson().toJson(tokenizeMap);
		Logger2.logWtf("tokenize json =>", json);
		// Base64.DEFAULT inserts line breaks into longer output; the JSON bytes use the platform
		// default charset.
		return Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
	}

}

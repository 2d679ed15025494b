/*
 * Maps a table of rows keyed by airpair and tireId with battery, pressure, temprature, date and
 * type columns, and wraps the generic BaseModel helpers with DataLog.class already supplied. Each
 * instance carries its own SensorCrudHandler, so rows read back can be snapshotted and their later
 * changes logged. Inserts stamp the current user's email, and getAvg runs raw SQL for a rounded
 * battery average.
 */
package com.norrarix.tire.data;

import com.norrarix.tire.utils.Logger2;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable
public class DataLog extends BaseModel<DataLog> {
	/**
	 * Shared by all DataLog instances; tokenize with fieldsUsedOnly keeps only the fields named
	 * here.
	 */
	private static List<String> jConditionFields = new ArrayList<String>();
	
	@DatabaseField
	public String email = null;
	@DatabaseField
	public String airpair = null;
	@DatabaseField
	public Integer tireId;
	@DatabaseField
	public Integer tirePos;
	@DatabaseField
	public Integer battery;
	@DatabaseField
	public Integer pressure;
	@DatabaseField
	public Integer temprature;
	@DatabaseField
	public Long date;
	@DatabaseField
	public Integer type;
	
	public DataLog() {
		super();
		// Every instance, including the rows ORMLite builds through this constructor when
		// querying, gets a handler, so the static helpers that call onRead always find one.
		setCrudListener(new SensorCrudHandler());
	}
	
	@Override
	protected List<String> getJConditionFields() {
		return jConditionFields;
	}
	
	public DataLog getOneBy(Object... conditions) throws SQLException {
		return (DataLog) getOneBy(DataLog.class, false, false, conditions);
	}
	
	@Override
	public boolean exists()
			throws SQLException {
				// Each reading is a row of its own: only this stored row counts as existing, so save
				// inserts a new reading and updates a row read back.
				return existsWith(DataLog.class, "id", id);
	}
	
	public static boolean existsWith(String columnName, Object value) throws SQLException {
		return existsWith(DataLog.class, columnName, value);
	}
	
	public static DataLog getOneBy(String columnName, Object object) throws SQLException {
		return (DataLog) getOneBy(DataLog.class, columnName, object);
	}
	
	public static DataLog getOneAndNotify(String columnName, Object object, boolean localChange) throws SQLException {
		return (DataLog) getOneAndNotify(DataLog.class, columnName, object, localChange);
	}

	// Average battery over the latest 80 records of the given airpair and tire.
	public static int getAvg(String airpair, Integer tireId) throws SQLException {
		String battery = null;
		String query = "select avg(`battery`) from DataLog where id IN (select id from DataLog where airpair = ? AND tireId = ? order by id desc limit 80)";
		// Both parameters are bound as text, so a null airpair is sent as the string null. The
		// aggregate returns one row, and its first column is the average.
		battery = getDao(DataLog.class).queryRaw(query, String.valueOf(airpair), String.valueOf(tireId)).getResults().get(0)[0];
		battery = (battery == null) ? String.valueOf(-1) : battery; // -1 when there are no records
		Logger2.warn("Avg battery", airpair + " " + tireId + ": " + Math.round(Float.valueOf(battery)));
		// Math.round on the float gives the nearest int: an average of 72.6 returns 73, and the
		// no-row value of -1 stays -1.
		return Math.round(Float.valueOf(battery));
	}
	
	public static DataLog getOneByHashMap(HashMap<String, String> map, boolean user) throws SQLException {
		return (DataLog) BaseModel.getOneByHashMap(DataLog.class, map);
	}
	
	@SuppressWarnings("unchecked")
	public static List<DataLog> listBy(boolean synced, boolean localChange, Object... conditions) throws SQLException {
		return (List<DataLog>) BaseModel.listBy(DataLog.class, synced, localChange, conditions);
	}

	@SuppressWarnings("unchecked")
	public static List<DataLog> listBy(String columnName, Object object) throws SQLException {
		return (List<DataLog>) listBy(DataLog.class, columnName, object);
	}
	
	@SuppressWarnings("unchecked")
	public static List<DataLog> listAll() throws SQLException {
		return (List<DataLog>) listAll(DataLog.class);
	}
	
	public static void deleteBy(String columnName, Object object) throws SQLException {
		deleteBy(DataLog.class, columnName, object, false, false);
	}
	
	public static void deleteAndNotify(String columnName, Object object, boolean localChange) throws SQLException {
		deleteBy(DataLog.class, columnName, object, true, localChange);
	}
	
	public static void deleteOneBy(String columnName, Object object, boolean trackChanges, boolean localChange) throws SQLException {
		deleteOneBy(DataLog.class, columnName, object, trackChanges, localChange);
	}
	
	public static void deleteByHashMap(HashMap<String, String> jsonMap, boolean trackChanges, boolean localChange) throws SQLException {
		deleteByHashMap(DataLog.class, jsonMap, trackChanges, localChange);
	}
	
	public static void createFromHashMap(HashMap<String, String> jsonMap, boolean localChange) throws IllegalAccessException, InstantiationException, SQLException {
		createFromHashMap(DataLog.class, jsonMap);
	}
	
	public static void updateByHashMap(HashMap<String, String> conditionMap, HashMap<String, String> jsonMap, boolean trackChanges, boolean localChange) throws IllegalAccessException, SQLException {
		updateByHashMap(DataLog.class, conditionMap, jsonMap, trackChanges, localChange);
	}
	
    @Override
    public int create() throws SQLException {
    	// Overwrites any email already set, including one mapped in by createFromHashMap; save()
    	// reaches this too. User.getCurrentUser() must return a user.
    	email = User.getCurrentUser().email;
    	return super.create();
    }
    
    @Override
    public int createAndNotify(boolean localChange) throws SQLException {
    	// Needed separately because BaseModel.createAndNotify calls the DAO rather than create().
    	email = User.getCurrentUser().email;
        return super.createAndNotify(localChange);
    }
}

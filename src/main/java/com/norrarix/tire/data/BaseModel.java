/*
 * Gives each database model its ORMLite persistence through one static DbHelper shared by all
 * models, plus static query helpers keyed by a model class or a registered table name. Instance
 * writes go straight to the class's DAO. The AndNotify variants then pass the model to its
 * CrudHandler, which records the change only when localChange is true. Change tracking works in
 * two steps: cloneModel copies a read snapshot into clone, and after edits hasChangedFields and
 * getChangedFields compare each declared field by its string form. tokenize and mapToModel move
 * field values to and from string maps, tokenize as Base64 JSON. setupDb or setDbHelper must run
 * before any DAO call.
 */
package com.norrarix.tire.data;

import android.content.Context;
import android.util.Base64;

import com.norrarix.tire.utils.AppUtils;
import com.norrarix.tire.utils.Logger2;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * T must be the concrete subclass itself, as in DataLog extends BaseModel<DataLog>, because the
 * constructor casts getClass() to Class<T>.
 */
public abstract class BaseModel<T> implements Serializable{

    /**
     * ORMLite fills this on insert, so it stays 0 until the row is created; DAO update and delete
     * match rows on it.
     */
    @DatabaseField(generatedId = true)
    protected int id;

    /***
     * Set this model apart from db.
     */
    protected transient String tag = null;
    /**
     * Snapshot taken by cloneModel. hasChangedFields and getChangedFields compare against it and
     * throw NullPointerException if it was never taken.
     */
    protected transient T clone = null;
    /**
     * The static helpers that track reads call it without a null check, so models used there need
     * one, as DataLog sets in its constructor.
     */
    protected transient CrudHandler crudHandler = null;
    /**
     * One helper for every model class; getDao throws NullPointerException until setupDb or
     * setDbHelper assigns it.
     */
    protected static DbHelper dbHelper;
    protected Class<T> tclass;
    
    @SuppressWarnings("unchecked")
    public BaseModel() {
    	// The runtime subclass, used for the DAO lookup and by newInstance when cloning.
    	this.tclass = (Class<T>) getClass();
    	tag = getClass().getSimpleName();
    }
    
    /***
     * Abstract method for getting jConditionFields.
     */
    protected abstract List<String> getJConditionFields();
    
    @SuppressWarnings("unchecked")
    public int create() throws SQLException {
        return getDao().create((T) this);
    }

    @SuppressWarnings("unchecked")
    public int createAndNotify(boolean localChange) throws SQLException {
    	// Calls the DAO directly rather than create(), so a subclass override of create does not
    	// run here; DataLog overrides both so its email stamp happens either way.
    	int rowsAffected = getDao().create((T) this);
    	// The handler hears of the insert only after it succeeds; an SQLException from the DAO
    	// skips the notification.
    	if(crudHandler != null)
    		crudHandler.onCreate(BaseModel.this, localChange);
        return rowsAffected;
    }

    /***
     * Creates or updates the object in the database.
     * @return number of rows affected.
     * @throws SQLException
     */
    public int save() throws SQLException {
    	// The subclass decides what exists means. DataLog, for example, matches on id.
    	if(exists())
    		return update();
    	else
    		return create();
    }

    /***
     * Creates or updates the object in the database.
     * @throws SQLException
     */
    public int saveAndNotify(boolean localChange) throws SQLException {
    	if(exists())
    		return updateAndNotify(localChange);
    	else
    		return createAndNotify(localChange);
    }
        
    @SuppressWarnings("unchecked")
    public int delete() throws SQLException {
    	return getDao().delete((T) this);
    }

    public int deleteAndNotify(boolean localChange) throws SQLException {
    	// Goes through delete(), so a subclass override of delete runs here, unlike
    	// createAndNotify and updateAndNotify, which call the DAO.
    	int rowsAffected = delete();
    	if(crudHandler != null)
    		crudHandler.onDelete(BaseModel.this, localChange);
    	return rowsAffected;
    }
    
    @SuppressWarnings("unchecked")
    public int update() throws SQLException {
    	return getDao().update((T) this);
    }

    @SuppressWarnings("unchecked")
    public int updateAndNotify(boolean localChange) throws SQLException {
    	int rowsAffected = getDao().update((T) this);
    	// onUpdate diffs against clone, so cloneModel (through onRead) must have run before the
    	// fields were edited; otherwise there is no snapshot to compare with.
    	if(crudHandler != null)
    		crudHandler.onUpdate(BaseModel.this, localChange);
        	
    	return rowsAffected;
    }
    
    /**
     * Takes a shallow snapshot: a fresh instance of the runtime class receives each non-static
     * declared field's reference, so mutable field objects are shared with the original. Only
     * fields the subclass declares are copied, not inherited ones such as id.
     */
    public void cloneModel() throws IllegalAccessException, InstantiationException {
    	// Needs an accessible no-arg constructor. For DataLog that constructor also gives the copy
    	// a handler of its own.
    	clone = tclass.newInstance();
    	for (Field field : tclass.getDeclaredFields()) {
    		String fName = field.getName();
    		if(fName == null)
    			throw new NullPointerException("field name must not be null.");
    		else if (fName.startsWith("this$") || fName.equals("clone") || fName.equals("jConditionFields") || Modifier.isStatic(field.getModifiers()))
        		continue;
    		// setAccessible lets private subclass fields be read and written.
    		field.setAccessible(true);
    		field.set(clone, field.get(BaseModel.this));
		}

	}

	/**
	 * Returns true at the first declared field whose String.valueOf differs from the same-named
	 * field of clone, and logs both values. String.valueOf turns null into the text null, so null
	 * against null counts as equal and null against 3 as changed.
	 */
	public boolean hasChangedFields() throws IllegalAccessException {
		String fName1 = "";
		String fName2 = "";
		Field[] bMFields = getClass().getDeclaredFields();
		Field[] cMFields = clone.getClass().getDeclaredFields();
		String fValue1, fValue2;
		for (Field bMField : bMFields) {
			bMField.setAccessible(true);
			fName1 = bMField.getName();
			if (!isFieldValid(bMField))
				continue;
			for (Field cMField : cMFields) {
				cMField.setAccessible(true);
				fName2 = cMField.getName();
				if (!isFieldValid(bMField) || !fName1.equals(fName2))
					continue;

				fValue1 = String.valueOf(bMField.get(BaseModel.this));
				fValue2 = String.valueOf(cMField.get(clone));
				if (fValue1 != null) {
					if(fValue1.equals(fValue2))
						continue;
					Logger2.info(fName1, String.format("%s vs %s", fValue1, fValue2));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds a new instance that holds only the fields whose string form differs from clone and
	 * sets every other compared field to null. For example, pressure 30 against a snapshot of 28
	 * keeps 30, while an unchanged tireId becomes null. Unlike hasChangedFields, a field that is
	 * null now is set to null rather than reported. CrudHandler tokenizes the result with
	 * skipNull, so only changed fields reach the log.
	 */
	public BaseModel<?> getChangedFields() throws IllegalAccessException, InstantiationException {
		String fName1 = "";
		String fName2 = "";
		
		BaseModel<?> baseModel = getClass().newInstance();
		Field[] bMFields = getClass().getDeclaredFields();
		Field[] cMFields = clone.getClass().getDeclaredFields();
		String fValue1, fValue2;
		for (Field bMField : bMFields) {
			bMField.setAccessible(true);
			fName1 = bMField.getName();
			if (!isFieldValid(bMField))
				continue;
			for (Field cMField : cMFields) {
				cMField.setAccessible(true);
				fName2 = cMField.getName();
				if (!isFieldValid(bMField) || !fName1.equals(fName2))
					continue;
				fValue1 = bMField.get(BaseModel.this) == null ?  null : bMField.get(BaseModel.this).toString();

				if (fValue1 != null) {
					fValue2 = cMField.get(clone) == null ?  null : cMField.get(clone).toString();
					if(!fValue1.equals(fValue2)) {
						Logger2.info(fName1, String.format("%s vs %s", fValue1, fValue2));
						bMField.set(baseModel, bMField.get(BaseModel.this));
						continue;
					}
				}
				// Reached for unchanged fields and for fields that are now null.
				bMField.set(baseModel, null);
			}
		}
		
		return baseModel;
	}
    
    /**
     * Filter shared by the comparison methods, cloneModel's own copy of it, and tokenize. Static
     * fields, outer-instance references named this$…, the snapshot and the condition list are
     * never compared or serialized.
     */
    protected boolean isFieldValid(Field field) {
		String fName = field.getName();
		if (Modifier.isStatic(field.getModifiers()))
			return false;
		else if (fName == null)
			return false;
		else if (fName.startsWith("this$") || fName.equals("clone") || fName.equals("jConditionFields"))
			return false;
		return true;
	}

	/**
	 * Decides whether save and saveAndNotify update or insert; each subclass defines what counts
	 * as a match.
	 */
	public abstract boolean exists() throws SQLException;
	
    public Dao<T, Integer> getDao() throws SQLException {
    	if(dbHelper == null)
    		throw new NullPointerException("Please setup the database first.");
        return dbHelper.getDao(tclass);
    }
    
    @SuppressWarnings("unchecked")
	public static Dao<BaseModel<?>, Integer> getDao(Class<?> tclass) throws SQLException {
    	if(dbHelper == null)
    		throw new NullPointerException("Please setup the database first.");
        return (Dao<BaseModel<?>, Integer>) dbHelper.getDao(tclass);
    }
    
    public static DbHelper getDbHelper() {
		return dbHelper;
	}
    
    public int getId() {
    	return this.id;
    }

	public CrudHandler getCrudListener() {
		return crudHandler;
	}

	public void setCrudListener(CrudHandler crudHandler) {
		this.crudHandler = crudHandler;
	}
	
	/**
	 * Reads a class name from a fresh stack trace: depth 0 is this method's own frame, 1 its
	 * caller, and so on. A depth beyond the stack throws ArrayIndexOutOfBoundsException.
	 */
	protected static Class<?> getModelClass(int depth) throws ClassNotFoundException {
    	Exception ex = new Exception("dummy");
    	return Class.forName(ex.getStackTrace()[depth].getClassName());
    }
	
	/**
	 * Replaces the helper for every model; tables are made for classes registered with setModel
	 * before the database is first opened.
	 */
	public static void setupDb(Context ctx, String dbName, int version) {
		dbHelper = DbHelper.setupDb(ctx, dbName, version);
	}
	
	public static void setDbHelper(DbHelper helper) {
		dbHelper = helper;
	}
	
	/**
	 * Registers the class under its lower-cased simple name so the String-keyed helpers can find
	 * it.
	 */
	public static void setModel(Class<?> model) {
		DbHelper.register(model);
	}
	
	public static List<?> listAll(Class<?> tclass) throws SQLException {
		return getDao(tclass).queryForAll();
	}
	
	public static List<?> listBy(Class<?> tclass, String columnName, Object object) throws SQLException {
		return getDao(tclass).queryForEq(columnName, object);
	}
	
	/**
	 * conditions alternate column name and value, and the pairs are joined with AND. An odd count
	 * throws ArrayIndexOutOfBoundsException, and a name that is not a String throws
	 * ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static List<BaseModel<?>> listBy(Class<?> tclass, Object... conditions) throws SQLException {
    	Where<BaseModel<?>, Integer> query = getDao(tclass).queryBuilder().where();
    	// l is the index of the last pair's name. For ("airpair", a, "tireId", 3), l = 2, so and()
    	// follows the pair at i = 0 but not the one at i = 2.
    	int l = conditions.length - 2;
    		for (int i = 0; i < conditions.length; i += 2) {
				String k = (String) conditions[i];
				query.eq(k, conditions[i + 1]);
				if(i < l)
					query.and();
			} 
    	return query.query();
    }
	
	public static List<?> listBy(Class<?> tclass, boolean synced, boolean localChange, Object... conditions) throws SQLException {
    	// Same pairing as above, but sorted by ascending id. With synced, each row's handler gets
    	// onRead, which under localChange snapshots the row and records its conditions for a later
    	// updateAndNotify or deleteAndNotify.
    	Where<?, ?> query = getDao(tclass).queryBuilder().orderBy("id", true).where();
    	int l = conditions.length - 2;
    		for (int i = 0; i < conditions.length; i += 2) {
				String k = (String) conditions[i];
				query.eq(k, conditions[i + 1]);
				if(i < l)
					query.and();
			} 
    	List<?> list = query.query();
    	if(synced) {
	    	for(Object o: list) {
	    		BaseModel<?> bmodel = (BaseModel<?>)o;
	    		bmodel.getCrudListener().onRead(bmodel, localChange);
	    	}
    	}
    	
    	return list;
    }
	
	public static BaseModel<?> getOneBy(Class<?> tclass, String columnName, Object object) throws SQLException {
		// queryForFirst gives the first match, or null when nothing matches.
		return getDao(tclass).queryBuilder().distinct().where().eq(columnName, object).queryForFirst();
	}
	
	public static BaseModel<?> getOneBy(Class<?> tclass, boolean synced, boolean localChange, Object... conditions) throws SQLException {
    	Where<?, ?> query = getDao(tclass).queryBuilder().where();
    	int l = conditions.length - 2;
    	for (int i = 0; i < conditions.length; i += 2) {
			String k = (String) conditions[i];
			query.eq(k, conditions[i + 1]);
			if(i < l)
				query.and();
		} 
    	BaseModel<?> model = (BaseModel<?>)query.queryForFirst();
    	if(synced && model != null)
    		model.getCrudListener().onRead(model, localChange);
    	return model;
    }

	/**
	 * Notifies whenever a row is found, unlike getOneBy, where the synced flag decides.
	 */
	public static BaseModel<?> getOneAndNotify(Class<?> tclass, String columnName, Object object, boolean localChange) throws SQLException {
		BaseModel<?> model = getDao(tclass).queryBuilder().distinct().where().eq(columnName, object).queryForFirst();
		if(model != null)
			model.getCrudListener().onRead(model, localChange);
		return model;
	}
	
	public static boolean existsWith(Class<?> tclass, String columnName, Object value) throws SQLException {
		// DataLog.exists calls this with the id column.
		return  getOneBy(tclass, columnName, value) != null;
    }

	@SuppressWarnings("unchecked")
	public static void deleteBy(Class<?> tclass, String columnName, Object object, boolean trackChanges, boolean localChange) throws SQLException {
		// With trackChanges, onRead runs before deleteAndNotify on the same handler: onRead starts
		// a fresh log entry, and onDelete reuses it instead of replacing it.
		for(BaseModel<?> model: (List<BaseModel<?>>) listBy(tclass, columnName, object)) {
			if(trackChanges) {
				model.getCrudListener().onRead(model, localChange);
				model.deleteAndNotify(localChange);
			} else
				model.delete();
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void deleteOneBy(Class<?> tclass, String columnName, Object object, boolean trackChanges, boolean localChange) throws SQLException {
		for(BaseModel<?> model: (List<BaseModel<?>>) listBy(tclass, columnName, object)) {
			if(trackChanges) {
				model.getCrudListener().onRead(model, localChange);
				model.deleteAndNotify(localChange);
			} else
				model.delete();
			// Only the first matching row is deleted.
			break;
		}
	}
	
	/**
	 * Puts the subclass's declared fields into a name-to-text map, turns it into JSON with Gson
	 * and returns that Base64-encoded with flag 0 (Base64.DEFAULT). skipFields leaves the map
	 * empty, so the result encodes {}. skipNull drops null fields; otherwise they appear as the
	 * text null. fieldsUsedOnly keeps only the names from getJConditionFields. A model whose only
	 * non-null field is tireId 3 gives {"tireId":"3"} under skipNull.
	 */
	public String tokenize(boolean skipFields, boolean skipNull, boolean fieldsUsedOnly) throws IllegalAccessException {
		Map<String, String> map = new HashMap<String, String>();
		if(!skipFields) {
			String name;
			String value = null;
			for (Field field : getClass().getDeclaredFields()) {
				name = field.getName();
				if(!isFieldValid(field))
					continue;
				if(field.get(BaseModel.this) != null)
					value = field.get(BaseModel.this).toString();
				else 
					value = null;
				if(fieldsUsedOnly) {
					for(String jname: getJConditionFields()) {
						if(name.equals(jname)) {
							if(skipNull && value == null)
								continue;
							map.put(name, String.valueOf(value));
							Logger2.logWtf(name + "->", value);
						}
					}
				} else {
					if(skipNull && value == null)
						continue;
					map.put(name, String.valueOf(value));
					Logger2.logWtf(name + "=>", value);
				}
			}
		}
		Gson gson = new Gson();
		String json = gson.toJson(map);
		Logger2.logWtf("tokenize json =>", json);
		// On Android, getBytes() uses UTF-8, the platform default charset.
		return Base64.encodeToString(json.getBytes(), 0);
	}
	
	/***
	 * 
	 * @param baseModel --> Model class.
	 * @param jsonMap --> jsonMap to be put in the model.
	 * @throws IllegalAccessException
	 */
	public static void mapToModel(BaseModel<?> baseModel, HashMap<String, String> jsonMap) throws IllegalAccessException {
		// Sets each declared field whose name is a key with a non-null value; other keys are
		// ignored. Fields are set without setAccessible, so they must be public, as in DataLog. A
		// malformed number throws NumberFormatException.
		String jValue;
		for (Field key : baseModel.getClass().getDeclaredFields()) {
			if(!jsonMap.containsKey(key.getName()))
				continue;
			jValue = jsonMap.get(key.getName());
			if(jValue == null)
				continue;
			
			// macAddr goes through AppUtils.formatMacAddress, Long and Integer fields are parsed,
			// and any other field gets the raw string. For example, {"tireId":"3"} sets tireId to
			// Integer 3.
			key.set(baseModel, key.getName().equals("macAddr") ? AppUtils.formatMacAddress(jsonMap.get(key.getName()))
					: key.getType().isAssignableFrom(Long.class) ? Long.valueOf(jsonMap.get(key.getName()))
							: key.getType().isAssignableFrom(Integer.class) ? Integer.valueOf(jsonMap.get(key.getName())) : jsonMap.get(key.getName()));
		}
	}

	public static void createFromHashMap(Class<?> tclass, HashMap<String, String> jsonMap, boolean trackChanges, boolean localChange) throws IllegalAccessException, InstantiationException, SQLException {
		// create() dispatches to the subclass, so DataLog stamps its email here too.
		BaseModel<?> baseModel = (BaseModel<?>) tclass.newInstance();
		mapToModel(baseModel, jsonMap);
		baseModel.create();
		// create() does not notify, so onCreate is called directly.
		if(trackChanges)
			baseModel.getCrudListener().onCreate(baseModel, localChange);
	}
	
	public static void createFromHashMap(Class<?> tclass, HashMap<String, String> jsonMap) throws IllegalAccessException, InstantiationException, SQLException {
		createFromHashMap(tclass, jsonMap, false, false);
	}
	
	public static void createFromHashMap(String tableName, HashMap<String, String> jsonMap) throws IllegalAccessException, InstantiationException, SQLException {
		Map<String, Class<?>> classes = DbHelper.getTableClasses();
		// The name is lower-cased to match the keys registered through setModel; an unregistered
		// name yields a null class.
		createFromHashMap(classes.get(tableName.toLowerCase(Locale.ENGLISH)), jsonMap);
	}
	
	public static void createFromHashMap(String tableName, HashMap<String, String> jsonMap, boolean trackChanges, boolean localChange) throws IllegalAccessException, InstantiationException, SQLException {
		Map<String, Class<?>> classes = DbHelper.getTableClasses();
		createFromHashMap(classes.get(tableName.toLowerCase(Locale.ENGLISH)), jsonMap, trackChanges, localChange);
	}

	public static void updateByHashMap(String tableName, HashMap<String, String> conditionsMap, HashMap<String, String> jsonMap, boolean trackChanges, boolean localChange) throws IllegalAccessException, SQLException {
		Map<String, Class<?>> classes = DbHelper.getTableClasses();
		Class<?> tclass = classes.get(tableName.toLowerCase(Locale.ENGLISH));
		updateByHashMap(tclass, conditionsMap, jsonMap, trackChanges, localChange);
	}
	
	public static void updateByHashMap(Class<?> tclass, HashMap<String, String> conditionsMap, HashMap<String, String> jsonMap, boolean trackChanges, boolean localChange) throws IllegalAccessException, SQLException {
		// The read happens before mapToModel so that, with trackChanges and localChange, onRead
		// snapshots the old values and onUpdate logs only the fields the map changed.
		BaseModel<?> baseModel = getOneByHashMap(tclass, conditionsMap, trackChanges, localChange);
		if(baseModel != null) {
			mapToModel(baseModel, jsonMap);
			if(trackChanges)
				baseModel.updateAndNotify(localChange);
			else
				baseModel.update();
		}
	}

	public static void deleteByHashMap(Class<?> tclass, HashMap<String, String> jsonMap, boolean trackChanges, boolean localChange) throws SQLException {
		// The map serves as equality conditions, and only the first match is deleted.
		BaseModel<?> baseModel = getOneByHashMap(tclass, jsonMap, trackChanges, localChange);
		if(baseModel != null) {
			if(trackChanges)
				baseModel.deleteAndNotify(localChange);
			else
				baseModel.delete();
		}
	}
	
	public static void deleteByHashMap(String tclass, HashMap<String, String> jsonMap, boolean trackChanges, boolean localChange) throws SQLException {
		deleteByHashMap(DbHelper.getTableClasses().get(tclass.toLowerCase(Locale.ENGLISH)), jsonMap, trackChanges, localChange);
	}
	
	public static BaseModel<?> getOneByHashMap(Class<?> tclass, HashMap<String, String> map) throws SQLException {
		return getOneByHashMap(tclass, map, false, false);
	}
	
	public static BaseModel<?> getOneByHashMap(Class<?> tclass, HashMap<String, String> map, boolean trackChanges, boolean localChange) throws SQLException {
		Where<BaseModel<?>, Integer> query = getDao(tclass).queryBuilder().where();
		
		// Every entry becomes an equality. l is the last entry's index, so with two entries and()
		// is added at i = 0 only. Entry order does not matter under AND.
		int l = map.size() - 1;
		int i = 0;
		for (Map.Entry<String, String> col: map.entrySet()) {
			query.eq(col.getKey(), col.getValue());
			if(i < l) {
				query.and();
			} 
			i++;
		}
		BaseModel<?> baseModel = query.queryForFirst();
		if(trackChanges && baseModel != null)
			baseModel.getCrudListener().onRead(baseModel, localChange);
		return baseModel;
	}
}

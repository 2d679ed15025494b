/*
 * Persists one sharing of a car, linking an email to an airpair, with typed static wrappers over
 * BaseModel's generic queries. A share is identified by email and airpair together, and its
 * condition fields are email, airpair and ownership. Instances from the no-argument constructor
 * report CRUD events to ShareCrudHandler. Deleting with notification first removes the car's tire
 * sensors when the OWNERSHIP preference for the airpair is not true.
 */
package com.norrarix.tire.data;

import com.norrarix.tire.utils.Application;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared car
 */
@DatabaseTable
public class Share extends BaseModel<Share> {

	@DatabaseField (canBeNull = false)
    public String email = null;
	@DatabaseField (canBeNull = false)
    public String airpair = null;

    /**
     * Stored as text, unlike the Integer ownership on Incar; new shares start as "0".
     */
    @DatabaseField
    public String ownership = "0";
    
    /**
     * Handed to BaseModel through getJConditionFields and shared by all instances.
     */
    private static List<String> jConditionFields = new ArrayList<String>();
    
    static {
        jConditionFields.add("email");
        jConditionFields.add("airpair");
        jConditionFields.add("ownership");
    }
    
    public static List<Share> listBy(String indexField, Object value) throws SQLException {
    	return (List<Share>) listBy(Share.class, indexField, value);
    }

    public static List<Share> listAll() throws SQLException {
    	return (List<Share>) listAll(Share.class);
    }
    
    public static Share getOneByHashMap(HashMap<String, String> props, boolean setCross) throws SQLException {
        return (Share) getOneByHashMap(Share.class, props);
    }
    
    public static Share getOneAndNotify(String indexField, Object value, boolean localChange) throws SQLException {
        return (Share) getOneAndNotify(Share.class, indexField, value, localChange);
	}

    public static Share getOneBy(String indexField, Object value) throws SQLException {
        return (Share) getOneBy(Share.class, indexField, value);
    }

    /**
     * Passes true for the first flag and forwards sendingUpdate, whereas deleteBy below passes
     * false for both.
     */
    public static void deleteAndNotify(String indexField, Object value, boolean sendingUpdate) throws SQLException {
        deleteBy(Share.class, indexField, value, true, sendingUpdate);
    }

    public static void deleteBy(String indexField, Object value) throws SQLException {
        deleteBy(Share.class, indexField, value, false, false);
    }

    public static boolean existsWith(String indexField, Object value) throws SQLException {
        return existsWith(Share.class, indexField, value);
    }

    public static Share getOneBy(boolean trackChanges, boolean localChange, Object... args) throws SQLException {
        return (Share) getOneBy(Share.class, trackChanges, localChange, args);
	}
    public static void deleteByHashMap(HashMap<String, String> props, boolean trackChanges, boolean localChange) throws SQLException {
        deleteByHashMap(Share.class, props, trackChanges, localChange);
    }

    public static void createFromHashMap(HashMap<String, String> props, boolean setCross) throws
            IllegalAccessException, InstantiationException, SQLException {
        createFromHashMap(Share.class, props);
    }

    public static void updateByHashMap(HashMap<String, String> condition, HashMap<String, String> values, boolean trackChanges, boolean localChange) throws
            IllegalAccessException, SQLException {
        updateByHashMap(Share.class, condition, values, trackChanges, localChange);
    }

    public Share() {
        setCrudListener(new ShareCrudHandler());
    }
    
    /**
     * Copies only the car's airpair and the given email; ownership keeps its default "0".
     */
    public Share(Incar car, String email) {
        this.airpair = car.airpair;
        this.email = email;
    }

	@Override
    public int deleteAndNotify(boolean localChange) throws SQLException {
        // IncarCrudHandler.onCreate writes this preference as ownership == 1; when it is false or
        // absent, every TireSensor with this airpair is deleted with notification, sendingUpdate
        // false, before the share itself.
        if (!Application.getPreferences().getBoolean(airpair + "OWNERSHIP", false)) {
        	TireSensor.deleteAndNotify("airpair", airpair, false);
        }
        return super.deleteAndNotify(localChange);
	}

    /**
     * Matches the share of this email for this car.
     */
    @Override
    public boolean exists() throws SQLException {
        return getOneBy(false, false, "email", email, "airpair", airpair) != null;
    }
    
    @Override
    protected List<String> getJConditionFields() {
        return jConditionFields;
    }
    
}

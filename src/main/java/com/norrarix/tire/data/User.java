/*
 * Persists app users through ORMLite, each with a unique email, token and secretKey, and keeps a
 * static cache of the active user. activate clears every other active row, then marks this one
 * active, caches it and saves it. getCurrentUser loads the cache lazily from the first active row.
 * The constructor registers a UserCrudHandler.
 */
package com.norrarix.tire.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable
public class User extends BaseModel<User> {
    @DatabaseField(canBeNull = false, unique = true)
    public String email = null;
    @DatabaseField(canBeNull = false, unique = true)
    public String token = null;
    @DatabaseField(canBeNull = false, unique = true)
    public String secretKey = null;
    @DatabaseField(canBeNull = false)
    public Boolean active = false;
    /**
     * Process-wide cache set by activate and setCurrentUser, cleared by every deactivate call and
     * refilled by getCurrentUser.
     */
    private static User currentUser;
    @DatabaseField(canBeNull = true)
    public String osVersion;
    @DatabaseField(canBeNull = true)
    public String appVersion;
    @DatabaseField(canBeNull = true)
    public Integer tcAgreed;
    @DatabaseField(canBeNull = true)
    public String cloudMsgId;
    @DatabaseField(canBeNull = true)
    public String product;
    @DatabaseField(canBeNull = true)
    public String lang;

    private static List<String> jConditionFields = new ArrayList<String>();

    static {
        jConditionFields.add("email");
    }


    public User() {
        setCrudListener(new UserCrudHandler());
    }

    @Override
    public boolean exists() throws SQLException {
        // Existence depends on email alone.
        return existsWith("email", email);
    }

    public static void createFromHashMap(HashMap<String, String> hashMap)
            throws IllegalAccessException, InstantiationException, SQLException {
        createFromHashMap(User.class, hashMap);
    }

    public static boolean existsWith(String keyFieldName, Object value) throws SQLException {
        return existsWith(User.class, keyFieldName, value);
    }

    public static User getOneBy(String keyFieldName, Object keyFieldValue) throws SQLException {
        return (User) getOneBy(User.class, keyFieldName, keyFieldValue);
    }

    /**
     * Uses reference comparison, so a different object loaded for the same row as excludeUser is
     * still deactivated. Each deactivate call also nulls the cache.
     */
    public static void deactivateOtherUsers(User excludeUser) throws SQLException {
        List<User> users = listBy("active", true);
        for (User user : users) {
            if (user != excludeUser) {
                user.deactivate();
            }
        }
    }

    public static List<User> listAll() throws SQLException {
        return (List<User>) listAll(User.class);
    }

    public static List<User> listBy(String keyFieldName, Object keyFieldValue) throws SQLException {
        return (List<User>) listBy(User.class, keyFieldName, keyFieldValue);
    }

    public static void setCurrentUser(User currentUser) {
        User.currentUser = currentUser;
    }

    /**
     * The order matters: deactivating others clears currentUser, so it must be set only after that
     * step, or the cache would end up null.
     */
    public void activate() throws SQLException {
        deactivateOtherUsers(this);
        active = true;
        currentUser = this;
        save();
    }

    /**
     * Clears the cache even when this user is not the cached one.
     */
    public void deactivate() throws SQLException {
        active = false;
        currentUser = null;
        save();
    }

    public static User getOneAndNotify(String keyFieldName, Object keyFieldValue, boolean localChange) throws SQLException {
        return (User) getOneAndNotify(User.class, keyFieldName, keyFieldValue, localChange);
    }

    /**
     * While the cache is null, every call queries the database again.
     */
    public static User getCurrentUser() throws SQLException {
        if (currentUser == null) {
            currentUser = getOneBy("active", true);
        }
        return currentUser;
    }

    @Override
    protected List<String> getJConditionFields() {
        return jConditionFields;
    }
}

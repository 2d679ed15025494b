/*
 * Opens the SQLite database through ORMLite and keeps a static registry of model classes keyed by
 * lower-cased simple name. The registry drives table creation and upgrade and lets BaseModel
 * resolve table names given as strings, so classes must be registered before the database is first
 * opened. Table errors in either callback are printed and not rethrown.
 */
package com.norrarix.tire.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DbHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Shared by all helpers; DataLog, for example, is stored under datalog.
	 */
	private static final Map<String, Class<?>> tableClasses = new HashMap<String, Class<?>>();

	/***
	 * This constructor is used when a custom database name is provided
	 * 
	 * @param context
	 * @param databaseName
	 * @param databaseVersion
	 */
	public DbHelper(Context context, String databaseName, int databaseVersion) {
		// A null cursor factory makes SQLite use its default.
		super(context, databaseName, null, databaseVersion);
	}
	
	/***
	 * This constructor is used when no database name is provided
	 * @param context
	 */
	public DbHelper(Context context) {
		super(context, "defaultdb.sqlite", null, 1);
	}

	public static Map<String, Class<?>> getTableClasses() {
		return tableClasses;
	}
	
	@SuppressLint("DefaultLocale")
	public static void register(Class<?> clazz) {
		// The check is on values, so a second class with the same simple name replaces the first
		// one's entry.
		if(!tableClasses.values().contains(clazz))
			tableClasses.put(clazz.getSimpleName().toLowerCase(Locale.ENGLISH), clazz);
	}

	public static DbHelper setupDb(Context ctx) {
		return new DbHelper(ctx);
	}
	
	public static DbHelper setupDb(Context ctx, String dbName, int version) {
		return new DbHelper(ctx, dbName, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			for(Class<?> clazz: tableClasses.values()) {
				// SQLiteOpenHelper calls onCreate only when the database file is new, so a class
				// registered later gets no table until onUpgrade.
				TableUtils.createTableIfNotExists(connectionSource, clazz);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// this is a wipe/recreate of every registered table
		try {
			for(Class<?> clazz: tableClasses.values()) {
				// Passing true ignores errors from the drop, such as a table that was never made.
				TableUtils.dropTable(connectionSource, clazz, true);
				TableUtils.createTableIfNotExists(connectionSource, clazz);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

/*
 * Holds one change record filled by Gson and turns its encoded values and conditions into string
 * maps for BaseModel; each getter call decodes again.
 */
package com.norrarix.tire.internet;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * One change record from the server, in the shape of the AppLog expose set. jValues and
 * jConditions are Base64 of a JSON object of strings, as BaseModel.tokenize writes them.
 */
public class Logger {

    /**
     * Compared with AppLog.INSERT_ACTION, UPDATE_ACTION and DELETE_ACTION when the record is
     * applied.
     */
    int action;

    String tableName;

    String jValues;

    String jConditions;

    public int getAction() {
	return action;
    }

    public String getTableName() {
	return tableName;
    }

    public HashMap<String, String> getValues() {
	return decode(jValues);
    }

    public HashMap<String, String> getConditions() {
	return decode(jConditions);
    }

    private static HashMap<String, String> decode(String token) {
	// Base64.DEFAULT decoding skips the line breaks that DEFAULT encoding adds.
	String json = new String(Base64.decode(token, Base64.DEFAULT),
		StandardCharsets.UTF_8);
	// Keys and values both come back as strings, whatever the column type; a JSON null gives a
	// null map.
	return new Gson().fromJson(json,
		new TypeToken<HashMap<String, String>>() {
		}.getType());
    }
}

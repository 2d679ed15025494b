/*
 * Runs one blocking HTTP GET on a new thread for each execute() call and writes the parsed result
 * into the app preferences. Nothing is returned to the caller, and any error is only logged.
 */
package com.norrarix.tire.internet;

import android.content.Context;
import android.location.Location;

import com.norrarix.tire.R;
import com.norrarix.tire.utils.AppUtils;
import com.norrarix.tire.utils.Application;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up the ground elevation of a location off the main thread and stores it, in metres and
 * rounded, as the int preference "ALTITUDE". The service URL is the "ELEVATIONURL" preference;
 * it answers {"elevation": metres}.
 */
public class GoogleElevation {

    private final Context context;

    private final Location location;

    public GoogleElevation(Context context, Location location) {
	this.context = context;
	this.location = location;
    }

    public void execute() {
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		try {
		    // A stored ELEVATIONURL overrides the default string resource.
		    String baseUrl = Application.getPreferences().getString(
			    "ELEVATIONURL", context.getString(R.string.elevation_url));
		    // The coordinates are appended as Java's decimal text of the doubles, for example
		    // lat=59.33&lon=18.06.
		    URL url = new URL(baseUrl + "?lat=" + location.getLatitude()
			    + "&lon=" + location.getLongitude());
		    HttpURLConnection connection = (HttpURLConnection) url
			    .openConnection();
		    // Connecting and reading may each block for up to 60 seconds, which only this worker
		    // thread waits on.
		    connection.setConnectTimeout(60000);
		    connection.setReadTimeout(60000);
		    Reader reader = new InputStreamReader(
			    connection.getInputStream(), StandardCharsets.UTF_8);
		    // An empty body makes Gson return null; the dereference below then throws, and the
		    // catch logs it.
		    ElevationResponse response = new Gson().fromJson(reader,
			    ElevationResponse.class);
		    reader.close();
		    connection.disconnect();

		    // Math.round turns 123.5 into 124 and -0.5 into 0 before the cast. commit writes
		    // synchronously on this worker thread.
		    Application.getPreferencesEditor()
			    .putInt("ALTITUDE", (int) Math.round(response.elevation))
			    .commit();
		} catch (Exception e) {
		    AppUtils.logError("GoogleElevation.execute()", e);
		}
	    }
	}).start();
    }

    static class ElevationResponse {
	double elevation;
    }
}

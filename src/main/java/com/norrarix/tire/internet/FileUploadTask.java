/*
 * Sends one photo file with POST_UPLOAD, paired with an UploadRequest that carries the user's
 * token and the airpair as its name. The result is reported through the inherited WebAsyncTask
 * flow.
 */
package com.norrarix.tire.internet;

import android.content.Context;

import com.norrarix.tire.data.User;
import com.norrarix.tire.resources.Empty;
import com.norrarix.tire.utils.Resource;

import java.sql.SQLException;

/**
 * Uploads the car photo, the storage file named after the airpair. Any reply that is not an
 * error counts as success.
 */
public class FileUploadTask extends WebAsyncTask {

    private final String airpair;

    public FileUploadTask(Context context, String airpair) {
	this.context = context;
	this.airpair = airpair;
	this.taskName = "FileUpload";
    }

    @Override
    public void execute() throws SQLException {
	// Requires a signed-in user; with none, reading user.token throws before any request is made.
	User user = User.getCurrentUser();
	// Argument 5 is the storage file name; RestClient sends it as the "file" part.
	super.execute(POST_UPLOAD, Resource.Endpoint.FileUpload.toString(),
		new UploadRequest(user.token, airpair), Empty.class, airpair);
    }

    @Override
    protected boolean isTaskSuccessful(Object result) {
	return true;
    }

    /**
     * Gson serializes these fields by name.
     */
    static class UploadRequest {
	final String token;

	/**
	 * Carries the airpair, the same string RestClient uses as the storage file name.
	 */
	final String name;

	UploadRequest(String token, String name) {
	    this.token = token;
	    this.name = name;
	}
    }
}

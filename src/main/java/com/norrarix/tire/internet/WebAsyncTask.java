/*
 * Base class for server calls run on an AsyncTask. doInBackground packs and sends a request
 * through one RestClient that all tasks share, and turns the reply or the failure into a result. A
 * cancelled task reports through onTaskCancelled with an error code or an ErrorResponse; otherwise
 * the subclass's isTaskSuccessful picks onResultSuccessful or onResultFailed. The static busy flag
 * is set when any task starts and cleared when any task ends.
 */
package com.norrarix.tire.internet;

import android.content.Context;
import android.os.AsyncTask;

import com.norrarix.tire.resources.ErrorResponse;
import com.norrarix.tire.utils.DeviceUtils;

import java.net.SocketTimeoutException;
import java.sql.SQLException;

import org.apache.http.conn.ConnectTimeoutException;

public abstract class WebAsyncTask extends AsyncTask<Object, Object, Object> {
    public static final int GET = 0;
    public static final int POST = 1;
    public static final int POST_UPLOAD = 2;

    /**
     * Returned from doInBackground as the cancel result, so they reach onTaskCancelled as Integer
     * values.
     */
    public static final int ERROR_NOINTERNET = 0;
    public static final int ERROR_SERVER500 = 1;
    public static final int ERROR_TIMEOUT = 2;
    public static final int ERROR_JSON = 3;

    public interface DoneListener {
	public void onTaskCancelled(Object errorId);

	public void onResultFailed(Object result);

	public void onResultSuccessful(Object result);
    }

    public static boolean isBusy() {
	return busy;
    }

    protected static boolean busy = false;

    protected DoneListener doneListener;

    protected Context context;

    protected static RestClient restClient = new RestClient();

    protected final String tag = getClass().getSimpleName();

    protected String taskName;

    protected boolean gsonExposeAnnotatedOnPackingRequest = false;

    @Override
    protected Object doInBackground(Object... params) {
	try {
	    if (DeviceUtils.isOffline()) {
		// cancel(false) makes AsyncTask call onCancelled with this return value instead of
		// onPostExecute.
		cancel(false);
		return ERROR_NOINTERNET;
	    }

	    // Expected params: method, URL, request object, result class, and a fifth file path for
	    // POST_UPLOAD.
	    int method = (Integer) params[0];
	    String urlString = (String) params[1];
	    Object request = params[2];
	    Class<?> classOfT = (Class<?>) params[3];
	    String filePath;

	    restClient.packRequest(urlString, request,
		    gsonExposeAnnotatedOnPackingRequest);

	    int responseCode = 0;

	    switch (method) {
	    case GET:
		responseCode = restClient.executeGET();
		break;

	    case POST:
		responseCode = restClient.executePOST();
		break;

	    case POST_UPLOAD:
		filePath = (String) params[4];
		restClient.addParameters("file", filePath);

		responseCode = restClient.executePOSTUpload();
		break;
	    }

	    if (responseCode >= ErrorResponse.ERROR_CODE_500) {
		cancel(false);
		return ERROR_SERVER500;
	    }

	    Object responseObject = restClient.unpackResponse(classOfT);

	    // An error reply also cancels the task, so the ErrorResponse itself is what
	    // onTaskCancelled receives.
	    if (responseObject.getClass() == ErrorResponse.class) {
		cancel(false);
	    }

	    return responseObject;
	} catch (Exception e) {
	    e.printStackTrace();

	    cancel(false);

	    // The classes are matched exactly, so any other exception, including subclasses of these
	    // two, yields ERROR_JSON.
	    if (e.getClass() == ConnectTimeoutException.class
		    || e.getClass() == SocketTimeoutException.class)
		return ERROR_TIMEOUT;

	    return ERROR_JSON;
	}
    }

    public abstract void execute() throws SQLException;

    public boolean setGsonExposeAnnotatedOnPackingRequest(boolean isSet) {
	return this.gsonExposeAnnotatedOnPackingRequest = isSet;
    }

    protected abstract boolean isTaskSuccessful(Object result);

    @Override
    protected void onCancelled(Object errorId) {
	busy = false;
	doneListener.onTaskCancelled(errorId);
    }

    @Override
    protected void onPostExecute(Object result) {
	busy = false;

	if (isTaskSuccessful(result)) {
	    doneListener.onResultSuccessful(result);
	} else
	    doneListener.onResultFailed(result);
    }

    @Override
    protected void onPreExecute() {
	busy = true;
	// The busy flag is already set when this check runs.
	if (doneListener == null) {
	    throw new NullPointerException(
		    "DoneListener must be set first.");
	}
    }

    public void setDoneListener(DoneListener doneListener) {
	this.doneListener = doneListener;
    }
}

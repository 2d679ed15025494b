/*
 * Syncs the current user's data in both directions. run() schedules a task on the main thread, and
 * execute() loads the pending AppLog rows and posts them with the user's token and email. On a
 * successful reply, the DoneListener applies the server's Logger records, deletes exactly the rows
 * that were sent, broadcasts a reload and queues any car photos not yet in storage. A 401 error
 * response removes the current user instead.
 */
package com.norrarix.tire.internet;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norrarix.tire.data.AppLog;
import com.norrarix.tire.data.BaseModel;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.User;
import com.norrarix.tire.resources.ErrorResponse;
import com.norrarix.tire.utils.AppUtils;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.DownloadQueue;
import com.norrarix.tire.utils.Resource;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * Uploads the current user's pending AppLog rows to the Sync endpoint and applies the change
 * records the server answers. The request object is the list itself, packed with only its
 * exposed fields; the token and email go as extra form fields.
 */
public class CloudSyncTask extends WebAsyncTask {

    /**
     * One queue for every sync, so a single worker fetches the car photos.
     */
    private static final DownloadQueue downloadQueue = new DownloadQueue();

    private List<AppLog> appLogs;

    /**
     * Starts one sync unless a web task is running. It may be called from any thread; the task is
     * started on the main thread.
     */
    public static void run() {
	// Posting to the main looper lets callers on worker threads start the task.
	new Handler(Looper.getMainLooper()).post(new Runnable() {
	    @Override
	    public void run() {
		try {
		    // A new sync is dropped, not queued, while isBusy() reports a running task; nothing
		    // runs without a signed-in user.
		    if (isBusy() || User.getCurrentUser() == null)
			return;
		    new CloudSyncTask().execute();
		} catch (Exception e) {
		    AppUtils.logError("CloudSyncTask.run()", e);
		}
	    }
	});
    }

    public CloudSyncTask() {
	this.context = Application.getContext();
	this.taskName = "CloudSync";
	setGsonExposeAnnotatedOnPackingRequest(true);
	setDoneListener(new DoneListener() {
	    @Override
	    public void onTaskCancelled(Object errorId) {
		// Only a 401 error response is acted on; other cancellations, and failed results, change
		// nothing.
		if (errorId instanceof ErrorResponse
			&& ((ErrorResponse) errorId).getError().getCode() == ErrorResponse.ERROR_CODE_401) {
		    try {
			// The handler stops the scanner and sends the relogin broadcast.
			User user = User.getCurrentUser();
			if (user != null)
			    user.deleteAndNotify(false);
		    } catch (SQLException e) {
			AppUtils.logError(tag + ".onTaskCancelled()", e);
		    }
		}
	    }

	    @Override
	    public void onResultFailed(Object result) {
	    }

	    @Override
	    public void onResultSuccessful(Object result) {
		// Order matters. Server changes are applied first, then only the rows captured in appLogs
		// are deleted, so AppLog rows created while the request was in flight stay for the next
		// sync. The reload broadcast comes once the database is updated.
		applyLogs(((SyncResponse) result).getLogs());
		deleteSentLogs();
		Application.sendBroadcast(new Intent("com.norrarix.tire.reload"));
		downloadMissingPhotos();
	    }
	});
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute() throws SQLException {
	User user = User.getCurrentUser();
	// Rows come in id order, so the server applies them as they were made.
	appLogs = (List<AppLog>) BaseModel.listBy(AppLog.class, false, false,
		new Object[] { "email", user.email, "forUpload", true });
	restClient.addParameters("token", user.token);
	restClient.addParameters("email", user.email);
	super.execute(POST, Resource.Endpoint.Sync.toString(), appLogs,
		SyncResponse.class);
    }

    @Override
    protected boolean isTaskSuccessful(Object result) {
	// A reply without a logs array counts as failure; an empty array still succeeds and only leads
	// to deleting the sent rows.
	return ((SyncResponse) result).getLogs() != null;
    }

    /**
     * Changes from the server are applied with the handlers (trackChanges) but without logging
     * them again (localChange false). A record that fails is logged and skipped.
     */
    private void applyLogs(List<Logger> logs) {
	for (Logger log : logs) {
	    try {
		// An action other than the three constants matches no case and is skipped.
		switch (log.getAction()) {
		case AppLog.INSERT_ACTION:
		    BaseModel.createFromHashMap(log.getTableName(),
			    log.getValues(), true, false);
		    break;
		case AppLog.UPDATE_ACTION:
		    BaseModel.updateByHashMap(log.getTableName(),
			    log.getConditions(), log.getValues(), true, false);
		    break;
		case AppLog.DELETE_ACTION:
		    BaseModel.deleteByHashMap(log.getTableName(),
			    log.getConditions(), true, false);
		    break;
		}
	    } catch (Exception e) {
		AppUtils.logError(tag + ".applyLogs()", e);
	    }
	}
    }

    private void deleteSentLogs() {
	try {
	    // If one delete throws, the loop stops, and the remaining sent rows stay to be uploaded
	    // again on the next sync.
	    for (AppLog appLog : appLogs)
		appLog.delete();
	} catch (SQLException e) {
	    AppUtils.logError(tag + ".deleteSentLogs()", e);
	}
    }

    /**
     * Queues the photo of each car of the current user whose file is not stored yet.
     */
    private void downloadMissingPhotos() {
	try {
	    for (Incar car : Incar.listBy("email", User.getCurrentUser().email)) {
		if (car.picName == null)
		    continue;
		File photo = DeviceUtils.getStorageFile(car.picName);
		// An existing file is never fetched again, even if the server holds a newer photo under
		// the same name.
		if (photo.exists())
		    continue;
		downloadQueue.enqueue(new DownloadQueue.DownloadTask(car.picName,
			new DownloadQueue.DownloadTask.Callback() {
			    @Override
			    public void onSuccess() {
				// Each finished download broadcasts its own reload, so screens pick up the photos
				// one at a time.
				Application.sendBroadcast(new Intent("com.norrarix.tire.reload"));
			    }

			    @Override
			    public void onFailure() {
			    }
			}));
	    }
	} catch (SQLException e) {
	    AppUtils.logError(tag + ".downloadMissingPhotos()", e);
	}
    }

    /**
     * Reply of the Sync endpoint: {"logs":[Logger...]}.
     */
    public static class SyncResponse {
	/**
	 * Filled by Gson from the reply; it stays null when the key is missing, which makes
	 * isTaskSuccessful fail.
	 */
	List<Logger> logs;

	public List<Logger> getLogs() {
	    return logs;
	}
    }
}

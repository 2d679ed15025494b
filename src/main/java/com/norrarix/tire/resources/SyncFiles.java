/*
 * Downloads one queued file from the FileDownload endpoint into local storage and reports the
 * outcome through the task's callback. The request sends the current user's token and the task key
 * as URL-encoded query parameters, and the key also names the local file. Any failure, including
 * having no current user, ends in onFailure rather than an exception.
 */
package com.norrarix.tire.resources;

import android.util.Log;

import com.norrarix.tire.data.User;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.DownloadQueue;
import com.norrarix.tire.utils.Resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class SyncFiles extends Resource {

	private static final String TAG = "Resource.SyncFiles";

	public static final String DIR_AUDIO = "audio";
	public static final String DIR_PROFILE = "profile";
	public static final String DIR_TAG = "tags";

	public static final String FILE = "file_name";
	
	public static void Download(final DownloadQueue.DownloadTask task) {
		try {
			Log.i(TAG, Endpoint.FileDownload.toString());

			String query = String.format("token=%s&name=%s",
					URLEncoder.encode(User.getCurrentUser().token, "UTF-8"),
					URLEncoder.encode(task.key, "UTF-8"));

			URL url = new URL(Endpoint.FileDownload.toString() + "?" + query);
			URLConnection connection = url.openConnection();
			// The query carries the user token, so only the path is logged
			Log.i(TAG, "" + url.getPath());

			File f = DeviceUtils.getStorageFile(task.key);
			// Both streams are closed also when the copy fails partway.
			try (InputStream in = new BufferedInputStream(connection.getInputStream());
					OutputStream out = new FileOutputStream(f)) {
				byte data[] = new byte[1024];
				int count;
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				while ((count = in.read(data)) != -1) {
					out.write(data, 0, count);
				}
				out.flush();
			}

			// getTotalSpace reports the size of the partition holding the file, not the file's
			// length.
			Log.i(TAG, f.getTotalSpace() + "");

			// File is ready
			task.callback.onSuccess();

		} catch (Exception e) {
			e.printStackTrace();

			// There was an error downloading or saving the file
			task.callback.onFailure();
		}
	}
	
}

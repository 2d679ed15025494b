/*
 * Pushes the active user's device details to the server when they have changed. On a background
 * thread it compares the stored OS version, app version, language, terms flag and cloud message id
 * with current values, saves the user if any differ, and then starts CloudSyncTask. Nothing
 * happens while CloudSyncTask reports busy.
 */
package com.norrarix.tire.internet;

import android.os.AsyncTask;

import com.norrarix.tire.data.User;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.sql.SQLException;
import java.util.Locale;

public class ProfileUpdateTask {

	public static void update() {
		if (CloudSyncTask.isBusy())
			return;

		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					User user = User.getOneAndNotify("active", true, true);
					boolean isUpdate = false;

					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(Application.getContext());
					try {

						// The SDK level is stored as text, so level 23 is compared as "23".
						String osVersion = String.valueOf(DeviceUtils
								.getSdkVersion());
						if (!osVersion.equals(user.osVersion)) {
							user.osVersion = osVersion;
							isUpdate = true;
						}

						String appVersion = DeviceUtils.AppState
								.getAppVersion();
						if (!appVersion.equals(user.appVersion)) {
							user.appVersion = appVersion;
							isUpdate = true;
						}

						String lang = Locale.getDefault().getLanguage();
						if (!lang.equals(user.lang)) {
							user.lang = lang;
							isUpdate = true;
						}

						int tcAgreed = 1;
						if (tcAgreed != user.tcAgreed) {
							user.tcAgreed = tcAgreed;
							isUpdate = true;
						}

						// This is a blocking network call, one reason the whole check runs in
						// doInBackground.
						String cloudMsgId = gcm
								.register("YOUR_GCM_SENDER_ID");

						if (DeviceUtils.isGooglePlayAvailable()
								&& (user.cloudMsgId == null
										|| user.cloudMsgId.isEmpty()
										|| !user.cloudMsgId.equals(cloudMsgId) || !user.appVersion
											.equals(DeviceUtils.AppState
													.getAppVersion()))) {
							user.product = String.valueOf(LoginTask.LoginRequest.PRODUCT_CODE);
							user.cloudMsgId = cloudMsgId;
							isUpdate = true;
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs even after an exception above, so changes found before the failure
						// are still saved and synced.
						if (isUpdate) {
							user.updateAndNotify(true);
							CloudSyncTask.run();
						}
					}

				} catch (SQLException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		task.execute(null, null, null);
	}

}

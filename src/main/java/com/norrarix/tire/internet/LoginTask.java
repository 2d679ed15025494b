/*
 * Logs a user in by email: execute builds a LoginRequest from device details and the email, and
 * hands it to the WebAsyncTask pipeline as a POST whose reply is read as a LoginResponse. A
 * progress dialog opens in onPreExecute and is dismissed on both the finished and the cancelled
 * path. isTaskSuccessful stores the login status so callers can read it later through
 * isSuccessful.
 */
package com.norrarix.tire.internet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norrarix.tire.R;
import com.norrarix.tire.dialog.ProgressHelper;
import com.norrarix.tire.utils.AppUtils;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Resource;

import java.util.List;
import java.util.Locale;

public class LoginTask extends WebAsyncTask {

	LoginRequest loginRequest;
	String email;
	/**
	 * Stays false until isTaskSuccessful runs, which happens only when the task finishes without
	 * being cancelled.
	 */
	boolean success = false;

	ProgressDialog progressDialog;

	public LoginTask(Context context, String taskName, String email) {
		this.taskName = taskName;
		this.email = email;
	}

	@Override
	public void execute() {
		// The request is built here rather than in the constructor, so its device fields are read
		// at each execute.
		loginRequest = new LoginRequest();
		// AsyncTask varargs in the order doInBackground reads them: method, URL, request object,
		// result class.
		super.execute(POST, Resource.Endpoint.UserLogin.toString(), loginRequest, LoginResponse.class);
	}

	public String getEmail() {
		return email;
	}

	public boolean isSuccessful() {
		return success;
	}
	
	@Override
	protected boolean isTaskSuccessful(Object resultObject) {
		LoginResponse responseData = (LoginResponse) resultObject;
		// A response with no login object throws here; onPostExecute catches and logs that.
		success = responseData.isSuccessful();
		return success;
	}

	@Override
	protected void onCancelled(Object result) {
		// The progress is the one onPreExecute shows through ProgressHelper.
		ProgressHelper.dismiss();
		super.onCancelled(result);
	}

	@Override
	protected void onPostExecute(Object resultObject) {
		// onPreExecute does not call super, so the base check for a listener never runs; a missing
		// listener fails inside this try and is only logged.
		try {
			ProgressHelper.dismiss();
			super.onPostExecute(resultObject);
		} catch (Exception e) {
			AppUtils.logError(tag + ".onPostExecute()", e);
		}
	}

	@Override
	protected void onPreExecute() {
		busy = true;
		ProgressHelper.show(Application.getContext(), R.string.msg_login);
		
		// Cancelling the dialog only closes it; the network task keeps running and still reports
		// through the listener.
		ProgressHelper.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ProgressHelper.dismiss();
			}
		});
	}

	@Override
	protected void onProgressUpdate(Object... values) {
	}

	/**
	 * Gson writes the instance fields as the login body; the two static constants are left out
	 * because Gson skips static fields.
	 */
	public class LoginRequest {
		public static final int PRODUCT_ENV = 1;
		public static final int PRODUCT_CODE = 2;

		public final int osType = 2;

		public final int osVersion = DeviceUtils.getSdkVersion();

		public final int appEnv = PRODUCT_ENV;

		public final String appVersion = DeviceUtils.AppState.getAppVersion();

		public final int product = PRODUCT_CODE;

		public final String lang = Locale.getDefault().getLanguage();

		public final String model = DeviceUtils.getDeviceModel();

		public final String email;

		public final String macAddr = DeviceUtils.getDeviceId();

		public LoginRequest() {
			this.email = LoginTask.this.email;
		}
	}

	public class LoginResponse {

		public static final int LOGIN_SUCCESSFUL = 1;
		public static final int USER_DOES_NOT_EXIST = 2;
		public static final int INVALID_CREDENTIALS = 3;

		Login login;

		List<Logger> logs;

		public Login getLogin() {
			return login;
		}

		public List<Logger> getLogs() {
			return logs;
		}

		/**
		 * Only status 1 counts as logged in, so 2, 3 or any other value is a failure.
		 */
		public boolean isSuccessful() {
			return getLogin().getStatus() == LOGIN_SUCCESSFUL;
		}

		public class Login {
			String secretKey;

			int status;

			Integer tcAgreed;

			String token;

			public String getSecretKey() {
				return secretKey;
			}

			public int getStatus() {
				return status;
			}

			public Integer getTCAgreed() {
				return tcAgreed;
			}

			public String getToken() {
				return token;
			}
		}
	}
}

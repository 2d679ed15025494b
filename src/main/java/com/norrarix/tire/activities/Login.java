/*
 * Email-only sign-in screen: a logo animation plays first, and its end reveals the login form. A
 * click normalizes and checks the email. A user already stored locally is activated and sent
 * straight to Main. Otherwise a LoginTask is started, and its callbacks finish the flow. On
 * success, the server's token, secret key and log rows are written to the local tables before the
 * session is saved. On failure, any local user with that email is removed.
 */
package com.norrarix.tire.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.norrarix.tire.R;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.Share;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.dialog.AlertDialogs;
import com.norrarix.tire.dialog.ProgressHelper;
import com.norrarix.tire.internet.Logger;
import com.norrarix.tire.internet.LoginTask;
import com.norrarix.tire.internet.WebAsyncTask;
import com.norrarix.tire.utils.AppUtils;
import com.norrarix.tire.utils.Application;

import java.sql.SQLException;

public class Login extends BaseActivity implements View.OnClickListener, Animation.AnimationListener, WebAsyncTask.DoneListener{
	LoginTask loginTask;

	EditText emailInput;
	Button loginButton;
	
	ImageView logoView;
	ViewFlipper flipper;
	LinearLayout loginMenu;
	Animation logoAnimation;
	
	String tag;
	
	/**
	 * Writes the session keys and a per-email agreement flag whose key is the email followed by
	 * TCAGREEMENT. The flag is true only when tcAgreed equals 1, so one device keeps a separate
	 * agreement state for each address.
	 */
	private void saveSession(User user) {
		Application.getPreferencesEditor()
		.putString("token", user.token)
		.putString("secretKey", user.secretKey)
		.putString("email", user.email)
		.putBoolean(user.email+"TCAGREEMENT"
				, (Integer.valueOf(user.tcAgreed)==1) ? true : false )
		.commit();
	}
	
	public User findUserByEmail(String email) throws SQLException {
		return User.getOneBy("email",email);
	}
	
	public void openMain(User user) {
		Intent intent = new Intent(this, Main.class);
		startActivity(intent);
		finish();
	}
	

	/**
	 * Runs only after the logo slide finishes: the login menu, hidden in onCreate, becomes
	 * visible, and the flipper moves to its second child.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		try {
			loginMenu.setVisibility(View.VISIBLE);
			flipper.setDisplayedChild(1);
		}catch (Exception e) {
			AppUtils.logError(tag+".annimationWatcher.onAnimatinEnd()", e);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {	}

	@Override
	public void onAnimationStart(Animation animation) { }
	
	@Override
	public void onClick(View v) {
		try {
			// A click during a running task shows a toast and starts nothing, so only one
			// LoginTask request runs at a time.
			if (loginTask != null && LoginTask.isBusy()) {
				AppUtils.showToast("System is busy, please wait.");
				return;
			}
			String email = emailInput.getText().toString().trim().toLowerCase().replace('＠', '@');
			
			if (!AppUtils.isValidEmail(email)) {
				AlertDialogs.showAlertDialog(getActivity(), R.string.title_invalidEmail, R.string.msg_invalidEmail);
				return;
			}
			
			User user = this.findUserByEmail(email);
			
			// A stored user skips the network entirely: the session is rebuilt from the local
			// record, and Main opens at once.
			if (user != null) {
				user.activate();
				saveSession(user);
				openMain(user);
				return;
			}
			
			loginTask = new LoginTask(this, "Login", email);
			loginTask.setDoneListener(this);
			loginTask.execute();
		} catch (Exception e) {
			AppUtils.logError(tag+".logIn()", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Application.setContext(this);
			// Window features must be requested before setContentView; Android rejects a feature
			// request once content is set.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        
	        setContentView(R.layout.activity_authentication);
	        emailInput = (EditText) findViewById(R.id.email);
	        loginButton = (Button) findViewById(R.id.loginButton);
	        loginButton.setOnClickListener(this);
	        
	        loginMenu = (LinearLayout) findViewById(R.id.loginMenu);
	        loginMenu.setVisibility(View.INVISIBLE);
	        flipper = (ViewFlipper) findViewById(R.id.flipper);
	        logoView = (ImageView) findViewById(R.id.logo);
	        
	        logoAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_middle_to_top);
	        logoView.startAnimation(logoAnimation);
	        // The listener is attached right after the animation starts, so onAnimationEnd, which
	        // reveals the form, still fires for this first run.
	        logoAnimation.setAnimationListener(this);
	        
		} catch (Exception e) {
			AppUtils.logError(tag+".onCreate", e);
		}
	}

	
	@Override
	public void onResultFailed(Object result) {
		try {
			// Dialogs appear only for a LoginResponse: status 3 asks for reactivation, status 2
			// asks for activation, and any other status shows the server error. Results of other
			// types show nothing here, but they still reach the cleanup below.
			if (result != null && result.getClass() == LoginTask.LoginResponse.class) {
				LoginTask.LoginResponse response = (LoginTask.LoginResponse) result;
				if (response.getLogin().getStatus() == 3)
					AlertDialogs.showAlertDialog(getActivity(), R.string.title_needReactivation, R.string.msg_needReactivation);
				else if (response.getLogin().getStatus() == 2) {
					AlertDialogs.showAlertDialog(getActivity(), R.string.title_needActivation, R.string.msg_needActivation);
				} else {
					AlertDialogs.showAlertDialog(getActivity(), R.string.title_server500, R.string.msg_server500);
				}
			}
			
			// Whatever the failure reason, a local user with the attempted email is deleted, so
			// the next click goes to the server again instead of taking the local shortcut.
			if (User.existsWith("email", loginTask.getEmail()))
				User.getOneBy("email", loginTask.getEmail()).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResultSuccessful(Object resultObj) {
		try {
			if (resultObj == null) {
				AlertDialogs.showAlertDialog(getActivity(), R.string.title_failDownload, R.string.msg_failDownload);
				return;
			}
			
			LoginTask.LoginResponse resultRaw = (LoginTask.LoginResponse) resultObj;
			User user = new User();
			// The stored email comes from the task and is normalized again, so it matches what
			// findUserByEmail looks up on later clicks.
			user.email = loginTask.getEmail().trim().toLowerCase();
			user.secretKey = resultRaw.getLogin().getSecretKey();
			user.token = resultRaw.getLogin().getToken();
			user.tcAgreed = resultRaw.getLogin().getTCAgreed();
			
			user.activate();
			
			// Each log row is replayed into the local table named by getTableName; names other
			// than incar, share, sensor and tiresensor are skipped without error.
			for (Logger obj: resultRaw.getLogs()) {	
				if (obj.getTableName().equals("incar")) {
					Incar.createFromHashMap(obj.getValues(), true, false);
					continue;
				}
				
				if (obj.getTableName().equals("share")) {
					Share.createFromHashMap(obj.getValues(), false);
					continue;
				}
				
				if (obj.getTableName().equals("sensor")) {
					Sensor.createFromHashMap("sensor", obj.getValues(), true, false);
					continue;
				}
				
				if (obj.getTableName().equals("tiresensor")) {
					TireSensor.createFromHashMap(obj.getValues(), false);
					continue;
				}
			}
			
			saveSession(user);
			openMain(user);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTaskCancelled(Object message) {
		ProgressHelper.dismiss();
		// A message that is not an Integer is treated as a server error. No-internet and timeout
		// share one dialog, JSON and server errors share another, and unknown codes show nothing
		// after the progress dialog closes.
		switch (message instanceof Integer ? (Integer) message : WebAsyncTask.ERROR_SERVER500) {
		case WebAsyncTask.ERROR_NOINTERNET:
			AlertDialogs.showAlertDialog(getActivity(), R.string.title_noIntenet, R.string.msg_noInternet);
			break;
		case WebAsyncTask.ERROR_SERVER500:
			AlertDialogs.showAlertDialog(getActivity(), R.string.title_server500, R.string.msg_server500);
			break;
		case WebAsyncTask.ERROR_TIMEOUT:
			AlertDialogs.showAlertDialog(getActivity(), R.string.title_noIntenet, R.string.msg_noInternet);
			break;
		case WebAsyncTask.ERROR_JSON:
			AlertDialogs.showAlertDialog(getActivity(), R.string.title_server500, R.string.msg_server500);
			break;
		default:
		}
	
	}

}

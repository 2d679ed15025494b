/*
 * Base activity that wires shared lifecycle work for every screen that extends it, along with
 * static helpers for byte, hex and string conversion and SDK checks. onStart readies the database
 * and the handler, asks for the location and storage permissions, and starts auto night mode.
 * onResume then starts FoboService if it isn't running and registers reloginReceiver, which
 * onPause unregisters, so the two calls must stay paired. Auto night mode either reuses the
 * sunrise and sunset times saved today or fetches a location in updateSunTimes.
 * scheduleAutoNightMode then sets the brightness and reposts itself on the handler until midnight,
 * when it recomputes the times.
 */
package com.norrarix.tire.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.astro.sun.SunTimes;
import com.astro.sun.events.SunEvent;
import com.norrarix.tire.R;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.dialog.AlertDialogs;
import com.norrarix.tire.dialog.PermissionDialog;
import com.norrarix.tire.internet.CloudSyncTask;
import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class BaseActivity extends Activity {	 
    /** The signature permission (see the manifest) that only this app's own broadcasts carry. */
    public static final String BROADCAST_PERMISSION = "com.norrarix.tire.permission.BROADCAST";
    /**
     * Created anew in each onStart and cleared in onDestroy; the night-mode runnables are posted
     * on it.
     */
    private Handler handler;

	/**
	 * Set to the resumed instance in onResume and cleared in onPause, so it is null while no
	 * BaseActivity is in the foreground.
	 */
	public static BaseActivity currentActivity;
	private LocationManager locationManager;
	
	protected User currentUser;
	/**
	 * True for two seconds after a first back press on Main or Login; a second press in that
	 * window leaves for the home screen.
	 */
	private boolean exitPending = false;

	/**
	 * Each byte becomes two upper-case hex digits, so {0x0A, (byte) 0xFF} gives "0AFF" and an
	 * empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b));

		return sb.toString();
	}

	/**
	 * Picks a brightness by where now falls and posts a recheck at the next boundary. Example:
	 * sunrise 06:00, sunset 20:00. At 05:00 it is night with a recheck in one hour; at 12:00 it is
	 * day with a recheck in eight hours; at 21:00 it is night and updateSunTimes runs at the next
	 * local midnight.
	 */
	private void scheduleAutoNightMode(final Calendar start, final Calendar end) {
		final Calendar now = new GregorianCalendar();

		if (now.before(start)) {
			setNightBrightness(true);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					scheduleAutoNightMode(start, end);
				}
			}, start.getTimeInMillis() - now.getTimeInMillis());
		} else if (now.before(end)) {
			setNightBrightness(false);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					scheduleAutoNightMode(start, end);
				}
			}, end.getTimeInMillis() - now.getTimeInMillis());
		} else {
			setNightBrightness(true);
			// Cloned so that now itself stays unchanged for the delay computed below.
			final Calendar c = (Calendar) now.clone();
			c.add(Calendar.DATE, 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// After midnight the stored times belong to the previous day, so they are
					// recomputed rather than reused.
					updateSunTimes();
				}
			}, c.getTimeInMillis() - now.getTimeInMillis());
		}
	}

	/**
	 * Reports whether the device location switch is on; it does not check this app's permission.
	 */
	public static boolean isLocationEnabled(Context context)
	{
		
		if(Build.VERSION.SDK_INT >= 19) 
		{
			int locationMode = 0;

			try
			{
				// If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
				// so the method returns false.
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			}
			catch (Settings.SettingNotFoundException e)
			{
				e.printStackTrace();
			}

			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		}
		
		// old API
		else
		{
			// Before API 19 location counts as on when any provider is listed as allowed.
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	/**
	 * Returns a new array with arr followed by ch, for example {1, 2} and {3} give {1, 2, 3};
	 * neither input is changed.
	 */
	public static byte[] concatBytes(byte[] arr, byte[] ch) {
		final byte[] result = java.util.Arrays.copyOf(arr, arr.length + ch.length);
		System.arraycopy(ch, 0, result, arr.length, ch.length);
		return result;
	}

	/**
	 * Rounds each value and keeps its low 16 bits, little-endian, at offset 2*i of a fixed 12-byte
	 * result. Example: 258.4 rounds to 258 = 0x0102, stored as 02 01. Slots past parts.length stay
	 * zero.
	 */
	public static byte[] doublesToShortBytes(double[] parts) {
		byte bytes[] = new byte[12];
		for (int i = 0; i < parts.length; i++) {
			Long val = Math.round(parts[i]);
			System.arraycopy(reverseBytes(ByteBuffer.allocate(2).putShort(val.shortValue()).array()), 0, bytes, i * 2, 2);
		}
		return bytes;
	}

	/**
	 * Same layout as doublesToShortBytes. Math.round here takes the long widened to float and
	 * returns an int, whose low 16 bits are stored.
	 */
	public static byte[] longsToShortBytes(long[] parts) {
		byte bytes[] = new byte[12];
		for (int i = 0; i < parts.length; i++){
			Integer val = Math.round(parts[i]);
			System.arraycopy(reverseBytes(ByteBuffer.allocate(2).putShort(val.shortValue()).array()), 0, bytes, i * 2, 2);
		}

		return bytes;
	}

	/**
	 * Keeps only bytes above 0x20. Bytes are signed, so space, control bytes and everything from
	 * 0x80 up are dropped: {0x20, 0x41, (byte) 0x80} gives "A".
	 */
	public static String bytesToPrintableString(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length);

		for (int i = 0; i < bytes.length; i++)
			if (bytes[i] > 0x20)
				builder.append((char) bytes[i]);

		return builder.toString();
	}

	/**
	 * One character per byte, length kept, unlike bytesToPrintableString. For example,
	 * {0x41, 0x42} gives "AB".
	 */
	public static String bytesToAirpair(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length);

		for (byte b : bytes)
			builder.append((char) (b & 0xFF));

		return builder.toString();
	}

	/**
	 * The key of an extra sensor, in the same form as bytesToAirpair.
	 */
	public static String formatMac(byte[] bytes) {
		return bytesToAirpair(bytes);
	}

	/**
	 * Matching day-of-year and year means the same calendar day in each calendar's own time zone.
	 */
	private boolean isSameDay(Calendar calendar1, Calendar calendar2) {
		return (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)) && (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR));
	}

	/**
	 * Reads two hex digits per byte, high digit first, so "0A1f" gives {0x0A, 0x1F}; the string is
	 * expected to have even length.
	 */
	public static byte[] hexToBytes(String str) {
		int val, len = str.length();
		byte[] ret = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			val  = Character.digit(str.charAt(i), 16) << 4;
			val += Character.digit(str.charAt(i + 1), 16);

			ret[i / 2] = (byte)val;
		}

		return ret;
	}

	/**
	 * Создание IntentFilter'а для приема broadcast'ов
	 */

	private IntentFilter createIntentFilter() {
		// reloginReceiver tells these two actions apart: relogin opens the unauthorized dialog,
		// and anything else, here sync, runs CloudSyncTask.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norrarix.tire.sync");
	    intentFilter.addAction("com.norrarix.tire.relogin");
		return intentFilter;
	}

	/**
	 * Reverses in place and returns the same array, for example {1, 2, 3} becomes {3, 2, 1}.
	 */
	public static byte[] reverseBytes(byte[] bytes) {
		for (int i = 0; i < bytes.length / 2; i++) {
			byte temp = bytes[i];
			bytes[i] = bytes[bytes.length - i - 1];
			bytes[bytes.length - i - 1] = temp;
		}
		return bytes;
	}

	public static boolean isAtLeastMarshmallow() {
		 return (Build.VERSION.SDK_INT >= 23);
	}

	public static boolean isAtLeastNougat() {
		return    (Build.VERSION.SDK_INT >= 24);
	}
	
	public static boolean isAtLeastOreo() {
		return android.os.Build.VERSION.SDK_INT >= 26;
	}

	public void setNightBrightness(boolean isNight) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// 0.15 is a fixed dim level for night, and -1 drops the override so the window follows the
		// system brightness.
		lp.screenBrightness = isNight ? 0.15f : -1.0f;
		getWindow().setAttributes(lp);
	}


	/**
	 * Возвращает ссылку на себя.
	 *
	 * @return ссылка на себя
	 */
	protected Activity getActivity() {
		return this;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void updateSunTimes() {
		// Created lazily because this can run from a permission result or a handler callback
		// before anything else has set it.
		if(locationManager == null)
			locationManager  = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

		// Without fine location there is no fix to compute from, so the user is asked first with
		// request code 4, which onRequestPermissionsResult answers by calling this method again.
		if(isAtLeastMarshmallow() && ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
			PermissionDialog.show(getString(R.string.permission_location), getString(R.string.msg_permission_location_auto_night_mode_needed), new PermissionDialog.ConfirmListener() {

				@Override
				public void onConfirm() {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ActivityCompat.requestPermissions(getActivity(),
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
									4);

							if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
								Toast.makeText(getActivity(), R.string.msg_permission_location_auto_night_mode_needed, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
			// the update is retried once the permission is granted
			return;
		}

		// A single network-provider fix; the null looper delivers the callback on the calling
		// thread's looper, here the main thread.
		locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				double lon = location.getLongitude();
				double lat = location.getLatitude();

				Calendar sunriseTime = new GregorianCalendar();
				Calendar sunsetTime = new GregorianCalendar();
				// Sun events are computed from local midnight so the sunrise and sunset belong to
				// today's date.
				Calendar calculationTime = new GregorianCalendar();
				calculationTime.set(Calendar.HOUR_OF_DAY, 0);
				calculationTime.set(Calendar.MINUTE, 0);
				calculationTime.set(Calendar.SECOND, 0);
				calculationTime.set(Calendar.MILLISECOND, 0);

				for(SunEvent time : SunTimes.calculate(calculationTime, lat, lon)) {
					Log.e("SunCalc", "Event : " + time.getType());
					Log.e("SunCalc", "    start at : " + time.getStartTime().getTime().toString() + " angle : " + time.getStartAngle());
					Log.e("SunCalc", "    end at   : " + time.getEndTime().getTime().toString() + " angle : " + time.getEndAngle());
					Log.e("SunCalc", "===========================================");

					// The end time of each event is saved, which lets onStart reuse today's values
					// without a new location fix.
					if(time.getType().equals(SunEvent.Type.SUNRISE)) {
						Application.getPreferencesEditor().putLong("SUNRISETIME", time.getEndTime().getTimeInMillis()).commit();
						sunriseTime = time.getEndTime();

					} else if(time.getType().equals(SunEvent.Type.SUNSET)) {
						Application.getPreferencesEditor().putLong("SUNSETTIME", time.getEndTime().getTimeInMillis()).commit();
						sunsetTime = time.getEndTime();
					}
				}

				// If no sunrise or sunset event came back, the matching calendar keeps its
				// creation instant, which is already past, so the schedule treats the time as
				// after sunset: night until midnight.
				scheduleAutoNightMode(sunriseTime, sunsetTime);
			}
		}, null);
	}

	/**
	 * Checks only Bluetooth LE support and whether Bluetooth is on, not runtime permissions.
	 */
	public boolean hasAllPermissions() {
		return DeviceUtils.hasBluetoothLe() && DeviceUtils.isBluetoothEnabled();
	}

	public void goToLogin() {
		// finish removes this screen so back does not return to it after login.
		startActivity(new Intent(BaseActivity.this, Login.class));
		finish();
	}

	/**
	 * Обработчик нажатия на кнопку "Назад"
	 */
	@Override
	public void onBackPressed() {
		// Проверка, если текущая Activity является Main или Login
		if ((this instanceof Main)|| this instanceof  Login) {
			// Second press within two seconds: this goes to the home screen without finishing the
			// activity.
			if (exitPending) {
				// Выход на домашний экран
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
				return;
			}
			this.exitPending = true;
			Toast.makeText(BaseActivity.this, getString(R.string.msg_exit),
					Toast.LENGTH_SHORT).show();
			// Запуск задачи для обнуления переменной после задержки в 2
			// секунды и обработка возможного точного двойного нажатия
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Posted on a fresh main-thread Handler, not on the handler field, so
					// onDestroy does not cancel it.
					exitPending = false;
				}
			}, 2000);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending night-mode runnables so none runs against a destroyed activity.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		currentActivity = null;
		// Pairs with the registration in onResume; unregistering a receiver that isn't registered
		// throws IllegalArgumentException.
		unregisterReceiver(reloginReceiver);
	}

	/**
	 * Приемник broadcast-сообщения
	 */
	private final BroadcastReceiver reloginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				// Compares the action in this order, so a null action throws a
				// NullPointerException, which the outer catch logs.
				if (intent.getAction().equals("com.norrarix.tire.relogin")) {

					AlertDialogs.showAlertDialog(getActivity(), R.string.title_unauth, R.string.msg_unAuth, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							try {
								// Loaded here if onStart has not set it, for example when the
								// screen is Login.
								if (currentUser == null)
									currentUser = User.getCurrentUser();
							} catch (SQLException e) {
								Logger2.logException(e);
								e.printStackTrace();
							}

							if (currentUser != null) {
								try {
									// Deletes the stored rows tied to the signed-out user's email
									// before login. A failure is logged, and the next deletes in
									// the block are skipped.
									Incar.deleteBy("email", currentUser.email);
                                    Sensor.deleteBy("email", currentUser.email);
                                    TireSensor.deleteBy("email", currentUser.email);
								} catch (SQLException e) {
									Logger2.logException(e);
									e.printStackTrace();
								}
							}

                            // Runs even if the user could not be found or the deletes failed.
                            goToLogin();
                        }
                    });

				} else
					CloudSyncTask.run();
			} catch (Exception e) {
				Logger2.logException(e);
				e.printStackTrace();
			}
		}
	};


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// if request is cancelled, the result arrays are empty
		if (requestCode == 4) {
			// Only code 4, from updateSunTimes, is acted on; codes 1 and 3 from onStart need no
			// follow-up here.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				updateSunTimes();
		} 
	}


	@Override
	public void onResume() {
		super.onResume();
		currentActivity = this;


		// FOBO SERVICE
		//////////////////////////////////////////////////////
		if(FoboService.instance == null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				// From Android O a background app may only start a service as a foreground
				// service.
				startForegroundService(new Intent(this, FoboService.class));
			} else {
				startService(new Intent(this, FoboService.class));
			}
		}

		Application.setContext(this);
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // From API 33 a dynamic receiver must declare itself exported or not; not exported
            // limits it to this app's own broadcasts.
            registerReceiver(reloginReceiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 only senders holding the app's own signature permission reach it.
            registerReceiver(reloginReceiver, createIntentFilter(), BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Application.setContext(this);
        // Done before the user lookup at the end of onStart, which reads the database.
        Application.initDatabase();
        // Must be assigned before the auto night mode block below, because scheduleAutoNightMode
        // posts on this handler. The previous start's schedule is dropped, as that block schedules
        // it anew.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = new Handler();


		// CHECK LOCATION PERMISSIONS
		//////////////////////////////////////////////////////////
	    if(BaseActivity.isAtLeastMarshmallow()) {
		    // Only opens the location settings screen; the permission checks below still run
		    // either way.
		    if (!isLocationEnabled(this)) {
			    Toast.makeText(this, R.string.msg_turn_on_location, Toast.LENGTH_LONG).show();
			    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		    }
		    if (ContextCompat.checkSelfPermission(this,
				    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
			    PermissionDialog.show(getString(R.string.permission_location), getString(R.string.msg_permission_location_needed),
					    new PermissionDialog.ConfirmListener() {

						    @Override
						    public void onConfirm() {
							    getActivity().runOnUiThread(new Runnable() {

								    @Override
								    public void run() {
									    // Request code 1 has no handler in
									    // onRequestPermissionsResult.
									    ActivityCompat.requestPermissions(getActivity(),
											    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
											    1);

									    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
										    Toast.makeText(getActivity(), R.string.msg_permission_location_needed, Toast.LENGTH_LONG).show();
									    }
								    }
							    });
						    }
					    });
		    }
		    if (ContextCompat.checkSelfPermission(this,
					    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				    PermissionDialog.show(getString(R.string.permission_write_external_storage), getString(R.string.msg_permission_write_external_storage_needed),
						    new PermissionDialog.ConfirmListener() {

							    @Override
							    public void onConfirm() {
								    getActivity().runOnUiThread(new Runnable() {

									    @Override
									    public void run() {
										    ActivityCompat.requestPermissions(getActivity(),
												    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												    3);

										    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
											    Toast.makeText(getActivity(), R.string.msg_permission_write_external_storage_needed, Toast.LENGTH_LONG).show();
										    }
									    }
								    });
							    }
						    });
			    }
	    }

		// The saved times default to -1, one millisecond before the epoch, which is never today
		// and so forces a fresh computation.
		if(Application.getDefaultPreferences().getBoolean("ISAUTONIGHTMODEENABLED", false)) {
			long sunriseTimeMills = Application.getPreferences().getLong("SUNRISETIME", -1);
			long sunsetTimeMills = Application.getPreferences().getLong("SUNSETTIME", -1);

			Calendar now = new GregorianCalendar();
			Calendar sunriseTime = new GregorianCalendar();
			sunriseTime.setTimeInMillis(sunriseTimeMills);
			Calendar sunsetTime = new GregorianCalendar();
			sunsetTime.setTimeInMillis(sunsetTimeMills);

			// Only the sunrise date is compared; today's saved pair goes straight to the scheduler
			// without a location fix.
			if(isSameDay(now, sunriseTime)) {
				scheduleAutoNightMode(sunriseTime, sunsetTime);

			} else {
				// A fix needs location turned on, so the user is sent to the settings screen and
				// updateSunTimes waits for a later start.
				if (!isLocationEnabled(this)) {
					Toast.makeText(BaseActivity.this, R.string.msg_turn_on_location_auto_night_mode, Toast.LENGTH_LONG).show();
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

				} else
					updateSunTimes();
			}

		} else
			setNightBrightness(false);


        try {
            // Login must not send itself to login again, so the user check is skipped for it.
            if (this.getClass() == Login.class)
                return;

			currentUser = User.getCurrentUser();

			if (currentUser == null) {
				// No stored user means no session, so this screen is replaced by Login.
				goToLogin();
				return;
			}
		} catch (SQLException e) {
			Logger2.logException(e);
			e.printStackTrace();
		} catch (Exception e) {
			Logger2.logException(e);
			e.printStackTrace();
		}
    }
}

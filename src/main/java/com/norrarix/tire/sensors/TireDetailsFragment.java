/*
 * Shows the live pressure, temperature and battery state of a vehicle's four tire sensors, and
 * runs the flows that install, rotate, replace, disable, release or toggle the signal-plus bit of
 * those sensors. reloadSensors reads the vehicle's sensor rows into maps keyed by tire position.
 * The position is a view's tag (0 to 3), or a row's tirePos minus one, and the receivers, the
 * long-press handler and the save routines all share these maps. Readings reach scanReceiver only
 * while actionMode is 1; in any other mode stateReceiver handles scanner state broadcasts and
 * stores matched sensors in pendingValues until savePendingSensors writes them back. The BTScanner
 * service is bound in onStart and must be connected before any scan call. Receivers are registered
 * in onResume and dropped in onPause or onStop.
 */
package com.norrarix.tire.sensors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrarix.tire.R;
import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.activities.Cropper;
import com.norrarix.tire.activities.IncarSettings;
import com.norrarix.tire.activities.SensorsTab;
import com.norrarix.tire.activities.ShareList;
import com.norrarix.tire.bluetooth.AirpairScanner;
import com.norrarix.tire.bluetooth.BleScanner;
import com.norrarix.tire.bluetooth.ConnectingScanCallback;
import com.norrarix.tire.bluetooth.NonPlusScanCallback;
import com.norrarix.tire.bluetooth.PlusGattCallback;
import com.norrarix.tire.bluetooth.SensorScanCallback;
import com.norrarix.tire.bluetooth.TireScanCallback;
import com.norrarix.tire.dialog.AlertDialogs;
import com.norrarix.tire.dialog.AlertHelper;
import com.norrarix.tire.dialog.ListDialog;
import com.norrarix.tire.dialog.ProgressHelper;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.internet.CloudSyncTask;
import com.norrarix.tire.resources.AlertRecord;
import com.norrarix.tire.services.AlarmMng;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.services.LocationWatch;
import com.norrarix.tire.utils.AudioPlayer;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.ConversionFormulas;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.ImageCropper;
import com.norrarix.tire.utils.Logger2;
import com.norrarix.tire.utils.TireStatus;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TireDetailsFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
	public static final String TAG;

	static {
		TAG = "a";
	}

	/**
	 * Created lazily in loadVehicleImage for this vehicle's photo. Camera, gallery and crop
	 * results all go through this one instance, so it has to exist before openCropper,
	 * getPickedBitmap or getCapturedBitmap run, which each throw NullPointerException otherwise.
	 */
	ImageCropper cropperManager;
	/**
	 * Root view returned from onCreateView. onConfigurationChanged empties it and inflates a fresh
	 * tire layout into it, so the fragment keeps the same root across orientation changes.
	 */
	FrameLayout container;
	/**
	 * Suffix last built from a tire view's resource entry name with its first letter upper-cased,
	 * so "tireFL" becomes "TireFL". Every method that builds per-tire view ids overwrites it, so
	 * it only holds the tire most recently touched.
	 */
	private String tireSuffix;
	/**
	 * Added to raw pressures before they are formatted. onResume sets it from the ALTITUDE
	 * preference only while GAUGEPRESSURE is on, and to 0 otherwise.
	 */
	private float altitudeOffset;
	/**
	 * Vehicle key read from the host activity's intent extras. It prefixes every per-vehicle
	 * preference key and filters both database rows and incoming scan broadcasts.
	 */
	private String airpairId;
	/**
	 * Index into ConversionFormulas.baseToUnit and the pressureUnit string array, refreshed in
	 * onResume. formatPressure and formatPressureValue treat indices 0 and 2 specially and all
	 * others alike.
	 */
	private int pressureUnit;
	private int tempUnit;
	private String pressureUnitLabel;
	private String tempUnitLabel;
	private ImageView alertImage;
	private BTScanner scanner;
	private Incar incar;
	/**
	 * Time of the last accepted upload request, in getUnixTime units. It stays null until the
	 * first request; after that, further requests are refused until 300 units have passed.
	 */
	private Long lastRequestTime;
	/**
	 * Four slots, one per tire position, filled from state broadcasts during a setup flow.
	 * savePendingSensors writes them to the database and then always sets the array back to null,
	 * even when saving fails.
	 */
	private ContentValues[] pendingValues;
	private RelativeLayout vehicleImage;
	/**
	 * Set when the first alert toast is shown. Nothing in this class clears it, so at most one
	 * alert toast appears for each fragment instance.
	 */
	private boolean toastShown = false;
	/**
	 * True while the stock car drawable is shown; updateVehicleImageSize uses it to choose between
	 * 110x172 dp and 90x140 dp.
	 */
	boolean defaultCarImage = true;

	/* Sensor refresh */
	private Handler handler = new Handler();
	/**
	 * Delay between runs of refreshRunnable, multiplied by 1000 to get the handler delay in
	 * milliseconds.
	 */
	private int refreshIntervalSeconds = 1;
	/**
	 * Kept so that ACTION_UP or ACTION_CANCEL can remove exactly the runnable queued on
	 * ACTION_DOWN before its 1200 ms delay runs out.
	 */
	private LongPressAction pendingLongPress;
	/**
	 * Guards receiver registration. onPause and onStop both unregister, so this flag stops a
	 * second unregister, and it stops onResume from registering twice.
	 */
	private Boolean receiversRegistered;

	/**
	 * Runs once per refreshIntervalSeconds on the main handler and re-posts itself. It redraws
	 * each known tire's last-read time and date and decides whether the stale-reading cover hides
	 * them. onResume posts it and onPause removes it.
	 */
	private Runnable refreshRunnable = new Runnable() {
		public void run() {
			// Only positions that have received at least one scan broadcast appear here, because
			// scanReceiver is the only writer of lastReadTimes.
			Set<Map.Entry<Integer, Long>> set = lastReadTimes.entrySet();
			for (Map.Entry<Integer, Long> entry : set) {
				int position = entry.getKey();
				if (tireLayouts[position] != null) {
					// The tire view's resource entry name gives the id suffix. For example,
					// R.id.tireFL yields "tireFL", which becomes "TireFL", so the lookups below
					// find "coverTireFL", "lastReadTimeTireFL" and so on.
					String suffix = getResources().getResourceEntryName(
							tireLayouts[position].getId());
					String tireSuffix = suffix.substring(0, 1).toUpperCase()
							+ suffix.substring(1);
					long lastReadTime = entry.getValue();
					RelativeLayout cover = (RelativeLayout) getView()
							.findViewById(
									Application.getResourceId("cover"
											+ tireSuffix, "id"));
					TextView lastReadTimeView = (TextView) getView()
							.findViewById(
									Application.getResourceId(
											"lastReadTime" + tireSuffix, "id"));
					TextView lastReadDateView = (TextView) getView()
							.findViewById(
									Application.getResourceId(
											"lastReadDate" + tireSuffix, "id"));
					TextView lastReadTimeViewInCover = (TextView) cover
							.findViewById(Application
									.getResourceId("lastReadTimeInCover"
											+ tireSuffix, "id"));
					TextView lastReadDateViewInCover = (TextView) cover
							.findViewById(Application
									.getResourceId("lastReadDateInCover"
											+ tireSuffix, "id"));
					// The same time and date strings are written both to the plain labels and to
					// the copies inside the cover, so whichever one is visible shows the latest
					// read.
					lastReadTimeView.setText(DeviceUtils.TimeUtils.formatTime(
							lastReadTime, "HH:mm"));
					lastReadDateView.setText(DeviceUtils.TimeUtils.formatTime(
							lastReadTime, "MMM, d"));
					lastReadTimeViewInCover.setText(DeviceUtils.TimeUtils
							.formatTime(lastReadTime, "HH:mm"));
					lastReadDateViewInCover.setText(DeviceUtils.TimeUtils
							.formatTime(lastReadTime, "MMM, d"));
					// A reading counts as stale once more than 200 (3 * 60 + 20) getUnixTime units
					// have passed since it arrived, and only for an enabled sensor. For example, a
					// reading at 1000 is covered from 1201 on.
					if (DeviceUtils.TimeUtils.getUnixTime() - lastReadTime > (3 * 60)
							+ 20
							&& sensorStatusMap.get(position, 0) != 0) {
						cover.setVisibility(View.VISIBLE);
						lastReadTimeView.setVisibility(View.INVISIBLE);
						lastReadDateView.setVisibility(View.INVISIBLE);
					} else if (sensorStatusMap.get(position, 0) != 0) {
						// An enabled sensor with a recent reading shows its time and date, and the
						// cover is hidden.
						cover.setVisibility(View.INVISIBLE);
						lastReadTimeView.setVisibility(View.VISIBLE);
						lastReadDateView.setVisibility(View.VISIBLE);
					} else {
						// Status 0, or no status recorded, means a disabled tire: neither the
						// cover nor the time labels are shown.
						cover.setVisibility(View.INVISIBLE);
						lastReadTimeView.setVisibility(View.INVISIBLE);
						lastReadDateView.setVisibility(View.INVISIBLE);
					}
				}
			}
			// Assumes the host activity is a SensorsTab; any other host makes this cast throw
			// ClassCastException.
			SensorsTab t = (SensorsTab) getActivity();
			t.updateTabStatus();
			// Re-posting from inside run() keeps the loop alive.
			// handler.removeCallbacks(refreshRunnable) in onPause is the only thing that ends it.
			handler.postDelayed(this, refreshIntervalSeconds * 1000);
		}
	};

	/**
	 * Turns a pressure in the base unit into display text. For sensors not flagged ISPLUS, values
	 * that round to 350 or more are shown as 349 first. Values of 10 or less are shown as 0.
	 */
	private String formatPressure(float value) {
		// The ISPLUS preference is written by reloadSensors only when every active sensor has
		// plus-capable firmware.
		if (!Application.getPreferences().getBoolean(
				airpairId + "ISPLUS", false)
				&& Math.round(value) >= 350) {
			value = 349.0f;
		}
		// The low cut-off runs after the 349 cap, so any input at or below 10 becomes 0 in every
		// unit.
		if(value <= 10)
		{
			value = 0;
		}
		if (pressureUnit == 0) {
			// psi
			return String.valueOf(Math.round(value));
		} else if (pressureUnit == 2) {
			// Unit 2 is rounded to the nearest 0.2 by scaling by 5, rounding and dividing. For
			// example, a converted 31.37 becomes 156.85, rounds to 157, and is shown as 31.4.
			float roundedValue = Math
					.round(DeviceUtils.TimeUtils.evaluateFloat(
							ConversionFormulas.baseToUnit[pressureUnit], value) * 5) / 5.0f;
			// Values of unit 2 above 87 are shown as 87.0.
			return String.format("%.1f", roundedValue > 87 ? 87
					: roundedValue);
		} else {
			// All other non-zero units are converted without rounding and printed with two
			// decimals.
			return String.format(
					"%.2f",
					DeviceUtils.TimeUtils.evaluateFloat(
							ConversionFormulas.baseToUnit[pressureUnit], value));
		}
	}

	/**
	 * Formats the recommended pressures used by updatePressureSettingLabels. Unlike
	 * formatPressure, it has no 349 cap and no cut-off below 10, and unit 0 goes through
	 * evaluateLong.
	 */
	private String formatPressureValue(long value) {
		String formula = ConversionFormulas.baseToUnit[pressureUnit];
		if (pressureUnit == 0) {
			// psi
			return String.valueOf(DeviceUtils.TimeUtils.evaluateLong(formula,
					value));
		} else if (pressureUnit == 2) {
			// Unit 2 is rounded to the nearest 0.5 here. For example, 31.3 doubles to 62.6, rounds
			// to 63, and is shown as 31.5.
			float result = Math.round(DeviceUtils.TimeUtils.evaluateFloat(
					formula, value) * 2) / 2.0f;
			return String.format("%.1f", result);
		} else {
			return String.format("%.2f",
					DeviceUtils.TimeUtils.evaluateFloat(formula, value));
		}

	}

	/**
	 * Shows or hides the "plus" icon of one tire. The tire's position indexes tireLayouts, and the
	 * icon id is "plus" plus the tire suffix. The icon is looked up in the whole fragment view,
	 * not only in the tire layout.
	 */
	private void setPlusIconVisibility(int pos, int visibility) {
		String suffix = getResources().getResourceEntryName(
				tireLayouts[pos].getId());
		tireSuffix = suffix.substring(0, 1).toUpperCase() + suffix.substring(1);
		String id = "plus" + tireSuffix;
		ImageView plusIcon = (ImageView) getView().findViewById(
				Application.getResourceId(id, "id"));
		plusIcon.setVisibility(visibility);
	}

	/**
	 * Sets the vehicle image size and top margin, converting the dp arguments to pixels for the
	 * current display density.
	 */
	private void resizeVehicleImage(int width, int height, int margin) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vehicleImage
				.getLayoutParams();
		lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				width, getResources().getDisplayMetrics());
		lp.height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, height, getResources()
						.getDisplayMetrics());
		lp.topMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, margin, getResources()
						.getDisplayMetrics());
		// Both sizes used by updateVehicleImageSize are taller than wide, so the image is also
		// centred vertically in every call made here.
		if (width < height) {
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		vehicleImage.setLayoutParams(lp);
	}

	/*
	 * Sensor vars
	 */
	private RelativeLayout frontLeftTire;
	private RelativeLayout rearLeftTire;
	private RelativeLayout rearRightTire;
	private RelativeLayout frontRightTire;
	/**
	 * Indexed by tire position, which matches each view's tag: 0 FR, 1 RR, 2 RL, 3 FL. It is
	 * filled in onCreateView and again in onConfigurationChanged.
	 */
	private RelativeLayout[] tireLayouts = new RelativeLayout[4];
	/**
	 * Position the current flow is working on. scanReceiver also moves it to the tire of each
	 * incoming reading, and the install and rotation flows step it from 0 up to 4, where 4 means
	 * all tires are done.
	 */
	private Integer tireIndex = 0;
	/**
	 * Reset to 0 whenever a sensor is stored, skipped or retried.
	 */
	private Integer tireCounter = 0;
	/**
	 * Last scanner state received by stateReceiver, kept with the one before it so state 17 can
	 * tell whether state 7 has already shown its dialog.
	 */
	private Integer currentState = -1;
	private Integer previousState = -1;
	/**
	 * Current flow: 1 idle monitoring, 2 first installation, 4 rotation, 5 replace or disable, 6
	 * release, 9 signal-plus toggle. Change it through setActionMode so the timeout timer and
	 * screen orientation follow.
	 */
	private Integer actionMode = 1;
	/**
	 * Tire position to the sensor tireId, filled by reloadSensors. scanReceiver searches it by
	 * value to map an incoming reading to a position.
	 */
	private SparseIntArray sensorIdMap = new SparseIntArray();
	/**
	 * Tire position to the sensor's status, where 1 means active and 0 means disabled. get(pos)
	 * returns 0 for a position with no row, so unknown tires are treated like disabled ones.
	 */
	private SparseIntArray sensorStatusMap = new SparseIntArray();
	/**
	 * Snapshot of each active sensor's signal-plus preference keyed by MAC, taken when rotation
	 * starts. This lets savePendingSensors put the flag back with the sensor after it moves to
	 * another position.
	 */
	private HashMap<String, Boolean> signalPlusByMac = new HashMap<String, Boolean>();
	/**
	 * MAC of each active sensor to its tire position, handed to the scan callbacks for replacement
	 * and signal-plus changes.
	 */
	private HashMap<String, Integer> tireIndexByMac = new HashMap<String, Integer>();
	/**
	 * Position to the last read time carried by the latest broadcast; refreshRunnable reads it.
	 */
	private HashMap<Integer, Long> lastReadTimes = new HashMap<Integer, Long>();
	private boolean serviceBound = false;
	/**
	 * Set when the replace or signal-plus flow is confirmed from the menu. LongPressAction does
	 * nothing while it is false, so a long press only acts once a flow is armed.
	 */
	private boolean actionInProgress = false;
	/**
	 * While true, the 10 s timeout of modes 5 and 9 does not return to idle, so a dialog the user
	 * is still answering is not cut off.
	 */
	private boolean sensorActionActive = false;

	/*
	 * Sensor status flags
	 */
	private TireStatus sensorStatus = new TireStatus();

	/**
	 * Turns a hold on a tire into a delayed LongPressAction. Returning true consumes every event,
	 * so the tire views get no click handling of their own.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private View.OnTouchListener tireTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pendingLongPress = new LongPressAction(v);
				// 1200 ms is the hold time. Releasing or cancelling earlier removes the runnable
				// before it runs.
				handler.postDelayed(pendingLongPress, 1200);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(pendingLongPress);
				break;
			}
			return true;
		}
	};

	/**
	 * Work done after a tire has been held down. In mode 9 it toggles the tire's signal-plus bit,
	 * and in mode 5 it installs into a disabled position or disables an active one. Any other mode
	 * does nothing.
	 */
	private class LongPressAction implements Runnable {
		View tireView;

		public LongPressAction(View v) {
			this.tireView = v;
		}

		public void run() {
			// Modes 5 and 9 only act once their menu confirmation has set actionInProgress, and
			// the timeout clears it again after 10 s of inactivity.
			if (!actionInProgress) {
				return;
			}
			// The tag set in onCreateView gives the tire position 0 to 3; the matching database
			// row has tirePos one higher.
			final int position = (Integer) tireView.getTag();
			int sensorStage = sensorStatusMap.get(position);

			switch (actionMode) {
			// toggle FOBO signal plus on the touched sensor
			case 9: {
				// Only an active tire opens a dialog; holding another leaves the mode's timeout on.
				sensorActionActive = sensorStage == 1;
				// Loads the single sensor row of this vehicle at the held position.
				HashMap<String, String> conditions = new HashMap<String, String>();
				conditions.put("airpair", airpairId);
				conditions.put("tirePos", String.valueOf(position + 1));
				try {
					final Sensor sensor = (Sensor) Sensor.getOneByHashMap(
							Sensor.class, conditions, true, true);
					// Sensors below firmware 1.8 get a warning dialog instead, and closing it ends
					// the mode and restarts normal scanning.
					if (sensor.isFirmware18AndAbove()) {
						if (sensorStage == 1) {
							tireIndex = position;
							showTireNoMeasurement(tireIndex);
							showSensorDialog(tireView,
									new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation anim) {
										}

										public void onAnimationRepeat(
												Animation anim) {
										}

										public void onAnimationEnd(Animation anim) {
											boolean plusFlagEnabled = Application
													.getPreferences()
													.getBoolean(
															airpairId
																	+ position
																	+ "FOBOSIGNALPLUS",
															false);

											// A null mode is treated as 0 so the bit operations
											// below do not unbox null.
											if (sensor.mode == null) {
												sensor.mode = 0;
											}
											// Bit 0x2 of mode holds signal plus. It is set to the
											// opposite of the stored preference, so a flag that
											// was on is cleared and one that was off is set.
											sensor.mode = plusFlagEnabled ? (sensor.mode & ~0x2)
													: (sensor.mode | 0x2);
											try {
												sensor.saveAndNotify(true);

											} catch (Exception e) {
												e.printStackTrace();
												Logger2.logException(e);
											}
											// The preference is flipped to match the bit just
											// saved, so reloadSensors and the next dialog agree
											// with the row.
											Application.getPreferencesEditor()
													.putBoolean(
															airpairId
																	+ position
																	+ "FOBOSIGNALPLUS",
															!plusFlagEnabled)
													.commit();
											int title = plusFlagEnabled ? R.string.title_successDisableFoboSignalPlus
													: R.string.title_successEnableFoboSignalPlus;
											int reason = plusFlagEnabled ? R.string.msg_successDisableFoboSignalPlus
													: R.string.msg_successEnableFoboSignalPlus;
											AlertDialogs
													.showAlertDialog(
															getActivity(),
															title, reason);
											// Clears both flags before returning to mode 1, so the
											// timer and any later long press see no action in
											// progress, and then normal scanning resumes.
											actionInProgress = false;
											sensorActionActive = false;
											reloadSensors();
											setActionMode(1);
											scanner.restartScan();
										}
									});
						}
					} else {
						AlertDialogs
								.showAlertDialog(
										getActivity(),
										R.string.title_warning,
										R.string.msg_fwVersionNotSupport,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												actionInProgress = false;
												sensorActionActive = false;
												reloadSensors();
												setActionMode(1);
												scanner.restartScan();
											}

										});
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger2.logException(e);
				}

				break;
			}
			// replace or disable the touched sensor
			case 5: {
				// Set for every held tire, so the 10 s timeout is held off while either dialog
				// below is open.
				sensorActionActive = true;
				// A disabled position (status 0, or no row) starts the installation of a new
				// sensor there. An active one is offered for disabling instead.
				if (sensorStage == 0) {
					tireIndex = position;
					showTireNoMeasurement(tireIndex);
					showSensorDialog(tireView,
							new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation anim) {

								}

								public void onAnimationRepeat(Animation anim) {

								}

								public void onAnimationEnd(Animation anim) {
									AudioPlayer.playAudio(R.raw.fobo_spectra);
									AlertDialogs
											.showAlertDialog(
													getActivity(),
													R.string.title_successTireInstallation,
													R.string.msg_successCompleteInstallation,
													new DialogInterface.OnClickListener() {

														public void onClick(
																DialogInterface dialog,
																int id) {
															// Writes the sensor stored in pendingValues by the
															// state broadcasts, then clears both flags and goes
															// back to idle scanning.
															finishSensorSetupAndReset();
														}

													});
								}
							});
				} else {
					// Scanning stops while the disable dialog is open; resumeScanning restarts it
					// after a confirmed disable.
					scanner.stopScan(true);
					AlertHelper
							.showAlertTextDefault(
									String.format(
											getResources()
													.getString(
															R.string.title_disableSensor),
											getResources()
													.getStringArray(
															R.array.tirePosAcronym)[position]),
									String.format(
											getResources()
													.getString(
															R.string.msg_sensorDisable),
											getResources()
													.getStringArray(
															R.array.tirePosLabel)[position],
											getResources()
													.getStringArray(
															R.array.tirePosAcronym)[position]),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Disabling only sets the row's status to 0 and keeps
											// its other fields; the next reloadSensors then draws
											// the tire as disabled.
											HashMap<String, String> values = new HashMap<String, String>();
											values.put(
													"status", String.valueOf(0));
											HashMap<String, String> conditions = new HashMap<String, String>();
											conditions.put("airpair",
													airpairId);
											conditions.put("tirePos", String
													.valueOf(position + 1));
											try {
												Sensor
														.updateByHashMap(
																conditions,
																values,
																true, true);
												// A disabled tire cannot keep signal plus, so its
												// preference is cleared as well.
												Application
														.getPreferencesEditor()
														.putBoolean(
																airpairId
																		+ position
																		+ "FOBOSIGNALPLUS",
																false).commit();
												resumeScanning();
											} catch (Exception e) {
												Logger2.logException(e);
												e.printStackTrace();
											}
										}
									},

									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Cancelling clears sensorActionActive but leaves
											// actionInProgress set, so another tire can be held
											// until the 10 s timeout ends the mode.
											sensorActionActive = false;
											dialog.dismiss();
										}
									});
				}
				break;
			}
			}

		}
	}

	/**
	 * Switches the flow and keeps the timeout and screen orientation in step with it. Modes 5 and
	 * 9 start a repeating 10 s timeout and lock the orientation. Every other mode, including 2, 4
	 * and 6, cancels any timer and unlocks the orientation.
	 */
	private void setActionMode(final int mode) {
		actionMode = mode;
		if (mode != 1) {
			if (mode == 5
					|| mode == 9) {
				// A timer of a mode armed before is replaced, not left running.
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
				}
				// The timer first fires after 10 s and then every 10 s until a tick finds no
				// sensor action under way. It runs on the Timer's own thread, not the main thread.
				timeoutTimer = new Timer();
				timeoutTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// A tick during an open sensor dialog does nothing; the next tick checks
						// again.
						if (mode == 1
								|| sensorActionActive) {
							return;
						}
						setActionMode(1);
						actionInProgress = false;
						timeoutTimer.cancel();
						Log.e("Cancel Timer:->", mode + "");
					}
				}, 10000L, 10000L);
				// The fragment can be detached when this is called, so the orientation change is
				// skipped without an activity.
				if (getActivity() == null) {
					return;
				}
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				return;
			}
		}
		// Reached by mode 1 and by any mode other than 5 and 9.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		Log.e("Current action:->", "Timer Cancel");
		if (getActivity() == null)
			return;
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Holds the timeout of modes 5 and 9 so a later setActionMode call can cancel it.
	 */
	private Timer timeoutTimer;

	/**
	 * Shown once the last tire of the install or rotation flow is done. Mode 2 gets the
	 * installation text and any other mode gets the rotation text. Confirming saves the collected
	 * sensors through finishSensorSetup.
	 */
	private void showCompletionDialog() {
		String title = null;
		String reason = null;

		if (actionMode == 2) {
			title = getResources().getString(R.string.title_successTireInstallation);
			reason = getResources().getString(R.string.msg_successCompleteInstallation);
		} else {
			title = getResources().getString(R.string.title_successTireRotation);
			reason = getResources().getString(R.string.msg_successCompleteRotation);
		}
		AlertDialogs.showAlertDialog(getActivity(), title, reason,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finishSensorSetup();
					}
				});
	}

	/**
	 * Set up filter for listening to broadcasts from scan service.
	 * 
	 * @return IntentFilter object
	 */
	private IntentFilter createScanFilter() {
		IntentFilter scanFilter = new IntentFilter();
		scanFilter.addAction("com.norrarix.tire.scan");
		return scanFilter;
	}

	/**
	 * Called when the user skips a tire. It resets tireCounter and, only during the first
	 * installation, stores a disabled placeholder for the current position so savePendingSensors
	 * still finds a value in every slot.
	 */
	private void markTireUnmatched() {
		tireCounter = 0;
		if (pendingValues == null) {
			pendingValues = new ContentValues[4];
		}
		if (actionMode == 2) {
			pendingValues[tireIndex] = new ContentValues();
			pendingValues[tireIndex].put("status", 0);
			// The placeholder tireId is 13 plus the position, so position 2 gets 15, and the MAC
			// is set to all FF bytes.
			pendingValues[tireIndex].put("tireId", tireIndex + 13);
			pendingValues[tireIndex].put("macAddr", "FF:FF:FF:FF:FF:FF");
			pendingValues[tireIndex].put("airpair", airpairId);
		}
	}

	/**
	 * Writes pendingValues to the vehicle's sensor rows; how depends on actionMode. Mode 5 updates
	 * one row, mode 4 moves sensors between rows, and any other mode, in practice the first
	 * installation, rewrites every row. The whole body is in one try, so an exception stops the
	 * writing where it happened and is only logged.
	 */
	private void savePendingSensors() {
		try {
			if (actionMode == 5) {
				int sensorPos;
				// Mode 5 stores exactly one sensor, so the first non-empty slot is the one to
				// save.
				for (sensorPos = 0; sensorPos < pendingValues.length; sensorPos++) {
					if (pendingValues[sensorPos] != null) {
						break;
					}
				}
				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("airpair",
						pendingValues[sensorPos].getAsString("airpair"));
				hash.put("tirePos",
						pendingValues[sensorPos].getAsString("tirePos"));
				// The row is found by the slot's own airpair and tirePos, which storePendingSensor
				// always sets.
				Sensor sensor = (Sensor) Sensor.getOneByHashMap(Sensor.class,
						hash, true, true);
				sensor.tireId = pendingValues[sensorPos]
						.getAsInteger("tireId");
				sensor.macAddr = pendingValues[sensorPos]
						.getAsString("macAddr");
				sensor.status = pendingValues[sensorPos].getAsInteger("status");
				sensor.fwVersion = pendingValues[sensorPos]
						.getAsString("fwVersion");
				sensor.hwVersion = pendingValues[sensorPos]
						.getAsString("hwVersion");
				// The signal-plus bit and preference change only when the broadcast carried a
				// "fobosignalplus" extra; otherwise the row keeps its mode.
				if (pendingValues[sensorPos].containsKey("mode")) {
					if (sensor.mode == null) {
						sensor.mode = 0;
					}
					sensor.mode = pendingValues[sensorPos].getAsBoolean("mode") ? (sensor.mode | 0x2)
							: (sensor.mode & ~0x2);
					Application.getPreferencesEditor()
							.putBoolean(
									sensor.airpair + sensorPos + "FOBOSIGNALPLUS",
									pendingValues[sensorPos].getAsBoolean("mode"))
							.commit();
				}
				sensor.updateAndNotify(true);
			} else if (actionMode == 4) {
				List<Sensor> sensors = Sensor.listBy(true, true, "airpair",
						airpairId);
				for (Sensor sensor : sensors) {
					int index = Integer.valueOf(sensor.tirePos) - 1;
					Integer status;
					// No sensor was matched at this position, so the row becomes disabled with the
					// placeholder tireId 13 plus the position. For example, position 1 gets 14.
					if (pendingValues[index] == null) {
						sensor.tireId = 13 + index;
						status = 0;
					} else {
						Boolean mode = false;
						sensor.macAddr = pendingValues[index]
								.getAsString("macAddr");
						// The flag is looked up by the sensor's MAC in the snapshot taken when
						// rotation started, so a sensor keeps its signal-plus state after moving
						// to another position.
						mode = signalPlusByMac.get(sensor.macAddr);
						Application.getPreferencesEditor()
								.putBoolean(
										airpairId + (sensor.tirePos - 1)
												+ "FOBOSIGNALPLUS", mode)
								.commit();
						if (sensor.mode == null) {
							sensor.mode = 0;
						}
						sensor.mode = mode ? sensor.mode | 0x2 : sensor.mode
								& ~0x2;
						sensor.tireId = pendingValues[index]
								.getAsInteger("tireId");
						status = pendingValues[index].getAsInteger("status");
					}
					sensor.status = status;
					sensor.updateAndNotify(true);
				}
			} else {
				// The first installation replaces every field of each row from the slot at its
				// position, so every row's position needs a filled slot; markTireUnmatched
				// provides one for skipped tires.
				List<Sensor> sensors = Sensor.listBy(true, true, "airpair",
						airpairId);
				for (Sensor sensor : sensors) {
					int index = Integer.valueOf(sensor.tirePos) - 1;
					sensor.airpair = pendingValues[index]
							.getAsString("airpair");
					sensor.macAddr = pendingValues[index]
							.getAsString("macAddr");
					sensor.tireId = pendingValues[index].getAsInteger("tireId");
					sensor.status = pendingValues[index]
							.getAsInteger("status");
					sensor.fwVersion = pendingValues[index]
							.getAsString("fwVersion");
					sensor.hwVersion = pendingValues[index]
							.getAsString("hwVersion");
					// createdOn is stamped with the current time because these rows describe newly
					// installed sensors.
					sensor.createdOn = String.valueOf(DeviceUtils.TimeUtils
							.getUnixTime());
					if (sensor.mode == null) {
						sensor.mode = 0;
					}
					sensor.mode = sensor.mode == null ? 0 : sensor.mode;
					// As in mode 5, the bit and preference change only when the broadcast said
					// whether signal plus is on.
					if (pendingValues[index].containsKey("mode")) {
						sensor.mode = pendingValues[index]
								.getAsBoolean("mode") ? sensor.mode | 0x2
								: sensor.mode & ~0x2;
						Application.getPreferencesEditor()
								.putBoolean(
										sensor.airpair + index
												+ "FOBOSIGNALPLUS",
										pendingValues[index]
												.getAsBoolean("mode"))
								.commit();
					}
					sensor.updateAndNotify(true);
				}
			}
		} catch (Exception e) {
			Logger2.logException(e);
			e.printStackTrace();
		}
		// Cleared whether or not saving succeeded, so the next flow starts with empty slots.
		pendingValues = null;
	}

	/**
	 * Copies a matched sensor from a state 10 broadcast into the slot named by its "position"
	 * extra, always as active (status 1), with tirePos one above the slot index. Creating the
	 * array here means the first stored sensor needs no earlier setup.
	 */
	private void storePendingSensor(Intent intent) {
		tireCounter = 0;
		int position = intent.getIntExtra("position", 0);
		if (pendingValues == null) {
			pendingValues = new ContentValues[4];
		}
		pendingValues[position] = new ContentValues();
		pendingValues[position].put("tireId",
				intent.getIntExtra("sensor", 0));
		pendingValues[position].put("macAddr",
				intent.getStringExtra("macAddr"));
		pendingValues[position].put("airpair", airpairId);
		pendingValues[position].put("status", 1);
		pendingValues[position].put("tirePos", position + 1);
		// The "mode" key is present only when the broadcast carries the extra; savePendingSensors
		// tests for the key before touching the bit.
		if (intent.hasExtra("fobosignalplus")) {
			pendingValues[position].put("mode",
					intent.getBooleanExtra("fobosignalplus", false));
		}
		// Firmware and hardware versions are stored only for newly installed sensors (modes 2 and
		// 5); rotation keeps the versions already in the rows.
		if (actionMode == 2
				|| actionMode == 5) {
			pendingValues[position].put("fwVersion",
					intent.getStringExtra("fwVersion"));
			pendingValues[position].put("hwVersion",
					intent.getStringExtra("hwVersion"));
		}
	}

	/**
	 * Ends the install or rotation flow. It saves the pending sensors, sets PSETTING, clears
	 * SYNCTIME, redraws from the database and returns to idle scanning. Unlike
	 * finishSensorSetupAndReset it leaves actionInProgress and sensorActionActive alone.
	 */
	private void finishSensorSetup() {
		savePendingSensors();
		Application.getPreferencesEditor()
				.putBoolean(airpairId + "PSETTING", true)
				.putString(airpairId + "SYNCTIME", null).commit();
		reloadSensors();
		setActionMode(1);
		scanner.restartScan();
	}

	/**
	 * Asks the user to act on the tire at tireIndex. Confirming starts the scan and the tire's
	 * alert animation, whose end is reported to listener; cancelling leaves through the activity's
	 * back handling. Scanning is stopped first so the flow's own scan starts cleanly.
	 */
	private void showSensorDialog(final View view,
			final Animation.AnimationListener listener) {
		if (scanner.isScanning()) {
			scanner.stopScan(true);
		}
		String title, body;
		// During rotation, a tire whose recorded status is not 1 is skipped without a dialog, and
		// the flow moves to the next position or finishes once all four are done. A position with
		// no recorded status still gets a dialog.
		if (actionMode == 4
				&& sensorStatusMap.indexOfKey(tireIndex) >= 0
				&& sensorStatusMap.valueAt(sensorStatusMap
						.indexOfKey(tireIndex)) != 1) {
			tireIndex++;
			if (tireIndex < tireLayouts.length) {
				advanceTireFlow(tireLayouts[tireIndex]);
			} else {
				showCompletionDialog();
			}
			return;
		} else if (actionMode == 4) {
			title = String.format(getResources().getString(R.string.title_tireRotation),getResources().getStringArray(
					R.array.tirePosAcronym)[tireIndex]);
			body = getResources().getString(R.string.msg_rotateSensor);
			body = String.format(body,
					getResources().getStringArray(R.array.tirePosLabel)[tireIndex],
					getResources().getStringArray(R.array.tirePosAcronym)[tireIndex]);
		} else if(actionMode == 9)
		{
			// The dialog text follows the stored preference: a tire with signal plus on is offered
			// disabling, one with it off is offered enabling.
			if (Application.getPreferences().getBoolean(
					airpairId + tireIndex + "FOBOSIGNALPLUS", false)) {
				title = String.format(getResources().getString(R.string.title_sensorDisableFoboSignalPlus),getResources().getStringArray(
						R.array.tirePosAcronym)[tireIndex]);
				body = getResources().getString(R.string.msg_sensorDisableFoboSignalPlus);
				body = String.format(body,
						getResources().getStringArray(R.array.tirePosLabel)[tireIndex],
						getResources().getStringArray(R.array.tirePosAcronym)[tireIndex]);
			}
			else
			{
				title = String.format(getResources().getString(R.string.title_sensorEnableFoboSignalPlus),getResources().getStringArray(
						R.array.tirePosAcronym)[tireIndex]);
				body = getResources().getString(R.string.msg_sensorEnableFoboSignalPlus);
				body = String.format(body,
						getResources().getStringArray(R.array.tirePosLabel)[tireIndex],
						getResources().getStringArray(R.array.tirePosAcronym)[tireIndex]);
			}
		} else {
			title = String.format(getResources().getString(R.string.title_sensorInstallation),
					getResources().getStringArray(R.array.tirePosAcronym)[tireIndex]);
			body = getResources().getString(R.string.msg_installSensor);
			body = String.format(body,
					getResources().getStringArray(R.array.tirePosLabel)[tireIndex],
					getResources().getStringArray(R.array.tirePosAcronym)[tireIndex]);
		}
		// The strings are filled with the position's label and acronym, taken from the
		// tirePosLabel and tirePosAcronym arrays by tireIndex, so tireIndex must be 0 to 3 here.
		AlertHelper.showAlertTextDefault(title, body, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				playRiskyAnimation(view, listener);
			}

		}, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				getActivity().onBackPressed();
			}

		});

	}

	/**
	 * Shows or hides the signal-plus marker of one tire, found through the tire's suffix in the
	 * whole fragment view.
	 */
	private void setFoboSignalPlusVisibility(int pos, int visibility) {
		String suffix = getResources().getResourceEntryName(
				tireLayouts[pos].getId());
		tireSuffix = suffix.substring(0, 1).toUpperCase() + suffix.substring(1);
		String id = "foboSignalPlus" + tireSuffix;
		getView().findViewById(Application.getResourceId(id, "id"))
				.setVisibility(visibility);
	}

	/**
	 * Reports a failed release scan. The pending 20 s timeout is dropped first, so it cannot raise
	 * a second dialog. Retrying scans again in the current mode, and the other button returns the
	 * scanner to normal scanning.
	 */
	protected void showSensorError(final int errorCode) {
		ProgressHelper.dismiss();
		handler.removeCallbacks(scanTimeoutRunnable);
		AlertHelper.showAlertDefault(getActivity(), R.string.title_fail,
				errorCode, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						startBleScan();
					}

				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						scanner.restartScan();
						dialog.dismiss();
					}
				});
	}

	/**
	 * Drives the install and rotation flows one tire at a time. When the tire's alert animation
	 * ends, a sound plays and the flow moves on to whatever tire tireIndex then points at, or
	 * shows the completion dialog once it reaches 4.
	 */
	private void advanceTireFlow(View view) {
		showSensorDialog(view, new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {

			}

			public void onAnimationRepeat(Animation anim) {

			}

			public void onAnimationEnd(Animation anim) {
				AudioPlayer.playAudio(R.raw.fobo_spectra);
				// tireIndex is read only when the animation ends, so the increments made by
				// stateReceiver and by the skip button decide whether the flow moves on or asks
				// for the same tire again.
				if (tireIndex < tireLayouts.length) {
					advanceTireFlow(tireLayouts[tireIndex]);
				} else {
					showCompletionDialog();
				}
			}
		});
	}

	/**
	 * Same steps as finishSensorSetup, but it also clears actionInProgress and sensorActionActive,
	 * which the replace flow set and which must be off for its timeout and long press to stop.
	 */
	private void finishSensorSetupAndReset() {
		savePendingSensors();
		Application.getPreferencesEditor()
				.putBoolean(airpairId + "PSETTING", true)
				.putString(airpairId + "SYNCTIME", null).commit();
		actionInProgress = false;
		sensorActionActive = false;
		reloadSensors();
		setActionMode(1);
		scanner.restartScan();
	}

	/**
	 * Posted 20 s after a scan starts in every mode but rotation. If the scanner is still scanning
	 * by then, the scan is stopped and reported as finding nothing.
	 */
	private Runnable scanTimeoutRunnable = new Runnable() {
		public void run() {
			if (scanner.isScanning()) {
				handleScanResult(false, false);
			}
		}
	};

	/**
	 * Starts the scan for the current mode and then animates the "risky" icon of the given tire,
	 * passing the caller's listener so the flow continues when the animation ends.
	 */
	private void playRiskyAnimation(View view,
			final Animation.AnimationListener listener) {
		startBleScan();
		String suffix = getResources().getResourceEntryName(view.getId());
		tireSuffix = suffix.substring(0, 1).toUpperCase() + suffix.substring(1);
		String id = "risky" + tireSuffix;
		// The icon is found through Application.getContext() cast to an Activity, so onResume's
		// Application.setContext(getActivity()) must have run first.
		alertImage = (ImageView) ((Activity) Application.getContext())
				.findViewById(Application.getResourceId(id, "id"));
		Animation scaleAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.tween);
		alertImage.startAnimation(scaleAnim);
		// The listener is attached after startAnimation, but before the animation can end, so
		// onAnimationEnd still arrives.
		alertImage.getAnimation().setAnimationListener(listener);
	}

	/**
	 * Stops the scan and reports its outcome.
	 * 
	 * @param error
	 *            true to broadcast scan state 1 again
	 * @param timeout
	 *            true to only drop the pending scan timeout, false to report
	 *            that nothing was found
	 */
	protected void handleScanResult(boolean error, boolean timeout) {
		scanner.stopScan(true);
		if (error) {
			Intent resultIntent = new Intent("com.norrarix.tire.scan");
			resultIntent.putExtra("state", 1);
			Application.sendBroadcast(resultIntent);
			return;
		}
		if (timeout) {
			handler.removeCallbacks(scanTimeoutRunnable);
		} else {
			// Only the release flow (mode 6) uses showSensorError; every other mode gets the retry
			// or skip dialog of showErrorDialog.
			if (actionMode == 6) {
				showSensorError(R.string.msg_notFoundReleasingIncar);
			} else {
				showErrorDialog(
						getString(R.string.title_extraSensorTimeout),
						getString(R.string.msg_extraSensorNotFound));
			}
		}
	}

	/**
	 * Starts one scan for the current flow, but only when the host activity reports all
	 * permissions; otherwise it does nothing. It shows a progress dialog that the state broadcasts
	 * or error dialogs later dismiss, and arms the 20 s timeout except during rotation.
	 */
	protected void startBleScan() {
		if (((BaseActivity) getActivity()).hasAllPermissions()) {
			Logger2.debug(TAG, "Start scan -> " + actionMode);
			ProgressHelper.show(getActivity(), R.string.msg_waiting);
			switch (actionMode) {
			case 9:
				// The signal-plus scan is given the tireId expected at tireIndex, so only that
				// tire's sensor is accepted.
				scanner.startScan(new NonPlusScanCallback(airpairId, sensorIdMap.get(tireIndex), tireIndex,
						tireIndexByMac, 9));
				break;
			case 4:
				scanner.startScan(new SensorScanCallback(airpairId, tireIndex));
				break;
			case 5:
				// A replacement sensor gets a new position from findFreeTirePosition and is linked
				// to the held tire through tireIndex.
				int position = findFreeTirePosition();
				scanner.startScan(new ConnectingScanCallback(airpairId,
						position, tireIndex, tireIndexByMac, 5));
				break;
			case 6:
				// During release the regular tire scanning is paused with the flag that matches
				// the API level. stateReceiver clears the same flag when the release flow ends or
				// fails.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					TireScanCallback.scanPaused = true;
				} else {
					BleScanner.suspended = true;
				}
				scanner.startScan(new AirpairScanner(Application.getPreferences()
						.getString("secretKey", null), 6, airpairId));
				break;
			default:
				// The first installation passes tireIndex + 1, the row's tirePos, as the position
				// to connect.
				scanner.startScan(new ConnectingScanCallback(airpairId,
						tireIndex + 1, tireIndex, 2));
				break;
			}
			// Rotation gets no timeout, so it waits until a state broadcast or the user ends the
			// step.
			if (actionMode != 4) {
				handler.postDelayed(scanTimeoutRunnable, 20000);
			}
		}
	}

	/**
	 * Used from onPause when a flow is still running: closes progress, drops the timeout, stops
	 * scanning and finishes the host activity, so an unfinished flow is abandoned.
	 */
	protected void exitActivity() {
		ProgressHelper.dismiss();
		handler.removeCallbacks(scanTimeoutRunnable);
		scanner.stopScan(true);
		getActivity().finish();
	}

	/**
	 * Shows the "no measurement" look for every position except those with a recorded status other
	 * than 1. Active tires and positions with no row are reset; disabled tires keep their disabled
	 * look.
	 */
	public void showUnmatchedTires() {
		for (int i = 0; i < 4; i++) {
			if (sensorStatusMap.indexOfKey(i) >= 0
					&& sensorStatusMap.valueAt(sensorStatusMap.indexOfKey(i)) != 1)
				continue;
			showTireNoMeasurement(i);
		}
	}

	/**
	 * Picks the position number given to a replacement sensor. It collects tireId mod 4 of every
	 * active sensor and returns 4 plus the first value from 0 to 3 not in use. For example, active
	 * tireIds 13, 14 and 16 use 1, 2 and 0, so the result is 7; with all four in use it returns 8.
	 */
	private int findFreeTirePosition() {
		List<Integer> positions = new ArrayList<>();
		for (int i = 0; i < sensorIdMap.size(); i++) {
			// The two maps are filled with the same keys in reloadSensors, and SparseIntArray
			// keeps keys sorted, so keyAt(i) names the same position in both maps.
			if (sensorStatusMap.get(sensorStatusMap.keyAt(i)) == 1) {
				positions.add(sensorIdMap.get(sensorIdMap.keyAt(i)) % 4);
			}
		}
		int position = 0;
		while (position < 4) {
			if (!positions.contains(position)) {
				break;
			}
			position++;
		}
		return position + 4;
	}

	/**
	 * Shows the front and rear recommended pressures, each raised by altitudeOffset. When the
	 * SHOWPSETTING preference is true both labels are hidden, and showPopupMenu labels its menu
	 * item to match.
	 */
	private void updatePressureSettingLabels() {
		if(Application.getPreferences().getBoolean(airpairId + "SHOWPSETTING", false))
		{
			((TextView) getView().findViewById(R.id.ftPSetting)).setVisibility(View.INVISIBLE);
			((TextView) getView().findViewById(R.id.rtPSetting)).setVisibility(View.INVISIBLE);
		}
		else {
			TextView ft = (TextView) getView().findViewById(R.id.ftPSetting);
			TextView rt = (TextView) getView().findViewById(R.id.rtPSetting);
			int ftPressure = incar.ftRec;
			int rtPressure = incar.rtRec;
			// Compound assignment adds the float offset and truncates the sum back to int, so
			// fractions of the offset are dropped.
			ftPressure += altitudeOffset;
			rtPressure += altitudeOffset;
			ft.setText(String.format(getString(R.string.text_posLabelFRP),
					formatPressureValue(ftPressure), pressureUnitLabel));
			rt.setText(String.format(getString(R.string.text_posLabelRRP),
					formatPressureValue(rtPressure), pressureUnitLabel));
			ft.setVisibility(View.VISIBLE);
			rt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the SHOWREFERENCEPRESSURE preference (default true) to every tire's reference
	 * pressure label. As written, true hides the labels and false shows them. Tires with status 0,
	 * or no status, are always hidden.
	 */
	private void updateReferencePressureVisibility() {
		int visibility = Application.getPreferences().getBoolean(airpairId + "SHOWREFERENCEPRESSURE", true) ? View.INVISIBLE : View.VISIBLE;
		for(int i = 0;i<tireLayouts.length;++i)
		{
			String resourceName = getResources().getResourceEntryName(
					tireLayouts[i].getId());
			String tireSuffix = resourceName.substring(0, 1).toUpperCase()
					+ resourceName.substring(1);
			if(sensorStatusMap != null) {
				// The tag, not the array index, gives the position checked, although onCreateView
				// sets them to the same value.
				if (sensorStatusMap.get((Integer) tireLayouts[i].getTag()) == 0) {
					tireLayouts[i].findViewById(
							Application.getResourceId("referencePressure"
									+ tireSuffix, "id")).setVisibility(
							View.INVISIBLE);
				} else {
					tireLayouts[i].findViewById(
							Application.getResourceId("referencePressure"
									+ tireSuffix, "id")).setVisibility(visibility);
				}
			}
		}
	}
	
	/**
	 * Draws a tire as disabled: plain background, "disabled" label visible, and every reading,
	 * unit, label and alert icon hidden, including its signal-plus marker.
	 */
	private void showTireDisabled(int position) {
		RelativeLayout layout = tireLayouts[position];
		String resourceName = getResources().getResourceEntryName(
				tireLayouts[position].getId());
		tireSuffix = resourceName.substring(0, 1).toUpperCase()
				+ resourceName.substring(1);
		// Positions 0 and 3 (FR and FL) use the upper box background and 1 and 2 use the lower
		// one.
		int bgUbox = (position == 0 || position == 3) ? R.drawable.bg_ubox_normal
				: R.drawable.bg_lbox_normal;
		String tempId = "temp" + tireSuffix;
		String pressureId = "pressure" + tireSuffix;
		String referencePressureId = "referencePressure" +  tireSuffix;
		String disableId = "disable" + tireSuffix;
		String pressureUnitId = "pressureUnit" + tireSuffix;
		String riskyId = "risky" + tireSuffix;
		String alertedId = "alerted" + tireSuffix;
		String btrId = "btrLvl" + tireSuffix;
		String labelId = "positionLabel" + tireSuffix;
		String tempUnitId = "tempUnit" + tireSuffix;
		String highTempId = "highTemp" + tireSuffix;
		String errId = "err" + tireSuffix;
		layout.setBackground(getResources().getDrawable(bgUbox));
		((TextView) layout.findViewById(Application.getResourceId(pressureId,
				"id"))).setVisibility(View.GONE);
		((TextView) layout.findViewById(Application.getResourceId(
				referencePressureId, "id"))).setVisibility(View.GONE);
		((TextView) layout.findViewById(Application.getResourceId(errId, "id")))
				.setVisibility(View.GONE);
		((TextView) layout.findViewById(Application.getResourceId(disableId,
				"id"))).setVisibility(View.VISIBLE);
		layout.findViewById(Application.getResourceId(pressureUnitId, "id"))
				.setVisibility(View.INVISIBLE);
		layout.findViewById(Application.getResourceId(highTempId, "id")).setVisibility(
				View.INVISIBLE);
		layout.findViewById(Application.getResourceId(tempUnitId, "id"))
				.setVisibility(View.INVISIBLE);
		layout.findViewById(Application.getResourceId(labelId, "id"))
				.setVisibility(View.INVISIBLE);
		layout.findViewById(Application.getResourceId(tempId, "id")).setVisibility(
				View.INVISIBLE);
		// These three icons are found through the activity held by Application, and any exception
		// during lookup is only printed, so a missing view does not stop the signal-plus marker
		// from being hidden.
		try {
			((ImageView) ((Activity) Application.getContext()).findViewById(Application.getResourceId(riskyId, "id")))
					.setVisibility(View.INVISIBLE);
			((ImageView) ((Activity) Application.getContext()).findViewById(Application.getResourceId(
					alertedId, "id"))).setVisibility(View.INVISIBLE);
			((ImageView) ((Activity) Application.getContext()).findViewById(Application.getResourceId(btrId,
					"id"))).setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setFoboSignalPlusVisibility(position, View.INVISIBLE);
	}
	
	/**
	 * Resets a tire to its neutral look: normal background and text styles, readings shown as the
	 * "no measurement" text, and the disabled label, error label and alert icons hidden. The setup
	 * flows call it before asking about a tire, and scanReceiver calls it for fault or invalid
	 * readings.
	 */
	public void showTireNoMeasurement(int position) {
		RelativeLayout layout = tireLayouts[position];
		String resourceName = getResources().getResourceEntryName(
				tireLayouts[position].getId());
		tireSuffix = resourceName.substring(0, 1).toUpperCase()
				+ resourceName.substring(1);
		int bgUbox = (position == 0 || position == 3) ? R.drawable.bg_ubox_normal
				: R.drawable.bg_lbox_normal;
		String tempId = "temp" + tireSuffix;
		String tempUnitId = "tempUnit" + tireSuffix;
		String pressureId = "pressure" + tireSuffix;
		String disableId = "disable" + tireSuffix;
		String errId = "err" + tireSuffix;
		String pressureUnitId = "pressureUnit" + tireSuffix;
		String riskyId = "risky" + tireSuffix;
		String alertedId = "alerted" + tireSuffix;
		String btrId = "btrLvl" + tireSuffix;
		String labelId = "positionLabel" + tireSuffix;
		String highTempId = "highTemp" + tireSuffix;
		layout.setBackground(getResources().getDrawable(bgUbox));
		((TextView) layout.findViewById(Application.getResourceId(pressureId,
				"id"))).setVisibility(View.VISIBLE);
		((TextView) layout.findViewById(Application.getResourceId(disableId,
				"id"))).setVisibility(View.GONE);
		((TextView) layout.findViewById(Application.getResourceId(errId, "id")))
				.setVisibility(View.GONE);
		((TextView) layout.findViewById(Application.getResourceId(pressureId,
				"id"))).setVisibility(View.VISIBLE);
		((TextView) layout.findViewById(Application.getResourceId(pressureId,
				"id"))).setTextAppearance(getActivity(),
				R.style.NormalPressureText);

		((TextView) layout.findViewById(Application.getResourceId(
				pressureUnitId, "id"))).setVisibility(View.VISIBLE);
		((TextView) layout.findViewById(Application.getResourceId(
				pressureUnitId, "id"))).setTextAppearance(getActivity(),
				R.style.NormalPressureUnit);

		((TextView) layout.findViewById(Application.getResourceId(tempId, "id")))
				.setVisibility(View.VISIBLE);
		((TextView) layout.findViewById(Application.getResourceId(tempId, "id")))
				.setTextAppearance(getActivity(), R.style.NormalTempText);
		((TextView) layout.findViewById(Application.getResourceId(tempUnitId,
				"id"))).setTextAppearance(getActivity(), R.style.NormalTempUnit);
		((TextView) layout.findViewById(Application.getResourceId(tempUnitId,
				"id"))).setVisibility(View.VISIBLE);

		((TextView) layout.findViewById(Application.getResourceId(labelId, "id")))
				.setVisibility(View.VISIBLE);

		
		// Icon lookups are wrapped so that one missing view only prints and the texts below are
		// still set.
		try {
			((ImageView) layout.findViewById(Application.getResourceId(
					highTempId, "id"))).setVisibility(View.INVISIBLE);
			((ImageView) ((Activity) Application.getContext()).findViewById(Application.getResourceId(riskyId, "id")))
					.setVisibility(View.INVISIBLE);
			((ImageView) ((Activity) Application.getContext()).findViewById(Application.getResourceId(
					alertedId, "id"))).setVisibility(View.INVISIBLE);
			((ImageView) ((Activity) Application.getContext()).findViewById(Application.getResourceId(btrId,
					"id"))).setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) layout.findViewById(Application.getResourceId(tempId, "id"))).setText(R.string.text_noMeasurement);
		((TextView) layout.findViewById(Application.getResourceId(pressureId, "id"))).setText(R.string.text_noMeasurement);
	}

	/**
	 * Builds the settings popup for this vehicle. Non-owners lose every item that changes the
	 * vehicle or its sensors. Owners lose the upload item, and the signal-plus item unless
	 * reloadSensors found a sensor with firmware 1.8 or above.
	 */
	public void showPopupMenu(View v) {
		PopupMenu popup = new PopupMenu(getActivity()
				.getActionBar().getThemedContext(), v);
		popup.setOnMenuItemClickListener(this);
		popup.inflate(R.menu.setting);
		SpannableString pairPressureSettings = new SpannableString(popup
				.getMenu().findItem(R.id.app_togglePSetting).getTitle().toString());
		Log.e("CHECK", "" + pairPressureSettings);
		int textLen = pairPressureSettings.length();
		pairPressureSettings.setSpan(new RelativeSizeSpan(4.5f), 0, textLen,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		boolean isOwner = Application.getPreferences().getBoolean(
				airpairId + "OWNERSHIP", false);
		// Ownership comes from the per-vehicle OWNERSHIP preference, which defaults to false, so
		// an unknown vehicle is treated as not owned.
		if (!isOwner) {
			popup.getMenu().findItem(R.id.incar_setting).setVisible(false);
			popup.getMenu().findItem(R.id.incar_share).setVisible(false);
			popup.getMenu().findItem(R.id.sensor_rotate).setVisible(false);
			popup.getMenu().findItem(R.id.sensor_replace).setVisible(false);
			popup.getMenu().findItem(R.id.sensor_foboSignalPlus).setVisible(false);
			popup.getMenu().findItem(R.id.incar_release).setVisible(false);
		} else {
			popup.getMenu().findItem(R.id.incar_push).setVisible(false);
			if (!Application.getPreferences().getBoolean(airpairId + "IS18ANDABOVE", false)) {
				popup.getMenu().findItem(R.id.sensor_foboSignalPlus).setVisible(false);
			}
		}
		// The two toggle titles are picked from the current preferences, so each item shows the
		// action that pressing it will take.
		if(!Application.getPreferences().getBoolean(airpairId + "SHOWPSETTING", false))
		{
			popup.getMenu().findItem(R.id.app_togglePSetting).setTitle(R.string.title_hidePSetting);
		}
		if(!Application.getPreferences().getBoolean(airpairId + "SHOWREFERENCEPRESSURE", true))
		{
			popup.getMenu().findItem(R.id.app_toggleReferencePressure).setTitle(R.string.title_hideReferencePressure);
		}
		
		popup.show();
	}

	/**
	 * Shows a scan failure in a dialog suited to the flow, after closing progress and dropping the
	 * 20 s timeout so the timeout cannot add a second dialog.
	 */
	protected void showErrorDialog(String title, String message) {
		ProgressHelper.dismiss();
		handler.removeCallbacks(scanTimeoutRunnable);
		// In the replace flow, retrying scans again and the other button redraws the tires; the
		// mode and its timeout stay as they are.
		if (actionMode == 5) {
			AlertHelper.showAlertTextDefault(title, message,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							tireCounter = 0;
							startBleScan();
						}

					},
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							reloadSensors();
							dialog.dismiss();
						}

					});
		} else if (actionMode == 9) {
			// The signal-plus flow shows its own title and enable message for tireIndex instead of
			// the title and message passed in; skipping ends the flow and resumes normal scanning.
			AlertHelper.showAlertText(
					getResources().getString(R.string.title_duplicateSensor),
					String.format(
							getResources().getString(
									R.string.msg_sensorEnableFoboSignalPlus),
							getResources().getStringArray(R.array.tirePosLabel)[tireIndex],
							getResources().getStringArray(R.array.tirePosAcronym)[tireIndex]),
					R.string.btn_ok,
					R.string.btn_skip,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							startBleScan();
						}

					},
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							actionInProgress = false;
							reloadSensors();
							setActionMode(1);
							scanner.restartScan();
						}

					});
		} else {
			// For install and rotation, retrying scans for the same tire, while skipping marks it
			// unmatched and advances tireIndex. Clearing the alert animation then lets
			// advanceTireFlow continue from the new index.
			AlertHelper.showAlertText(title, message, R.string.btn_ok,
					R.string.btn_skip, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							tireCounter = 0;
							startBleScan();
						}

					},
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							markTireUnmatched();
							try {
								tireIndex++;
								alertImage.clearAnimation();
								ProgressHelper.dismiss();
							} catch (Exception e) {
								Logger2.logException(e);
								e.printStackTrace();
							}
						}

					});
		}

	}

	/**
	 * Switches the vehicle picture between the stock drawable and the cropped photo, then resizes
	 * it. Asking the scanner to broadcast its latest readings redraws the tires at once instead of
	 * waiting for the next reading.
	 */
	public void updateVehicleImage(boolean isDefault) {
		Bitmap photo = cropperManager.getBitmap();
		if (isDefault || photo == null) {
			defaultCarImage = true;
			vehicleImage.setBackgroundResource(R.drawable.bg_car);
		} else {
			defaultCarImage = false;
			BitmapDrawable bd = new BitmapDrawable(getResources(), photo);
			vehicleImage.setBackground(bd);
		}
		updateVehicleImageSize();
		// The scanner is null until the service connects, so the rebroadcast is skipped before
		// then.
		if (scanner != null)
		scanner.broadcastLatest();
		vehicleImage.invalidate();
	}

	/**
	 * Chooses 110x172 dp for the stock drawable and 90x140 dp for a photo, with no top margin.
	 */
	private void updateVehicleImageSize() {
		int width,height;
		if(defaultCarImage) {
			width  = 110;
			height = 172;
		}
		else
		{
			width = 90;
			height = 140;
		}
		resizeVehicleImage(width,
				height, 0);
	}

	/**
	 * Stops any playing alarm sound and marks this vehicle's alerts that are in state 1 as state
	 * 2. Alerts of other vehicles, or in other states, are left unchanged.
	 */
	private void clearAlarms() {
		AudioPlayer.stopAudio();
		final Iterator<String> iterator = AlarmMng.alerts.keySet().iterator();
		String key;
		while (iterator.hasNext()) {
			key = iterator.next();
			final AlertRecord r = AlarmMng.alerts.get(key);
			// getNotificationTag is compared with airpairId, so an alert record with a null tag
			// would throw here.
			if (r.getNotificationTag().equals(airpairId)
					&& r.getAlertState() == 1) {
				r.setAlertState(2);
			}
		}
	}

	/**
	 * Reloads the sensors of the vehicle and refreshes their tire views.
	 */
	public void reloadSensors() {
		if (FoboService.instance != null) {
			FoboService.instance.refreshData();
		}
		// The alarm service is stopped while rows and preferences are rewritten, and started again
		// at the end of the reload, or after a failed one.
		DeviceUtils.AppState.stopService(AlarmMng.class);
		try {
			// The vehicle row is reloaded first because the firmware check below reads
			// incar.fwVersion, and clampTireLimits writes to this same object.
			incar = Incar.getOneAndNotify("airpair", airpairId, true);
			List<Sensor> sensors = Sensor.listBy("airpair", airpairId);
			final Iterator<Sensor> iterator = sensors.iterator();
			Sensor sensor;
			int status;
			Integer tireId;
			int activeSensors = 0;
			int firmware20Count = 0;
			boolean plusFlag = true;
			boolean supportFoboMode = false;
			while (iterator.hasNext()) {
				sensor = iterator.next();
				// tirePos is stored one-based, so subtracting one gives the position used by the
				// maps and views.
				int pos = Integer.valueOf(sensor.tirePos) - 1;
				tireId = sensor.tireId;
				status = sensor.status;

				// Rows with tireId 127 are left out of the maps, the counts and the views.
				if (tireId == 127) {
					continue;
				}
				if (status == 1) {
					activeSensors++;
				}
				// tireIndex ends up at the highest position found, unless it was already higher.
				if (tireIndex < pos) {
					tireIndex = pos;
				}
				// Entries are only added or overwritten here, never removed, so a position keeps
				// its last values in both maps until another row is read for it.
				sensorIdMap.put(pos, tireId);
				sensorStatusMap.put(pos, status);
				if (status == 0) {
					showTireDisabled(pos);
				} else {
					tireIndexByMac.put(sensor.macAddr, pos);
				}
				// Characters 9 and 10 of each firmware string are read as a two-digit number. A
				// missing or short sensor string counts as below 2. Plus features are hidden only
				// when both the vehicle's and the sensor's numbers are below 2.
				if (Integer.valueOf(incar.fwVersion.substring(9, 11)) < 2
						&& (sensor.fwVersion == null
								|| sensor.fwVersion.length() <= 10 || Integer
								.valueOf(sensor.fwVersion.substring(9, 11)) < 2)) {
					// disable sensor plus features display
					setPlusIconVisibility(pos, View.INVISIBLE);
					// A sensor whose number is exactly 1 clears plusFlag, which becomes the
					// vehicle's ISPLUS preference.
					if (sensor.fwVersion != null
							&& sensor.fwVersion.length() > 10
							&& Integer.valueOf(sensor.fwVersion.substring(9, 11)) == 1) {
						plusFlag = false;
					}
				} else {
					// Otherwise the plus icon shows, and only active sensors count toward
					// firmware20Count, which is later compared with activeSensors.
					setPlusIconVisibility(pos, View.VISIBLE);
					if (status == 1) {
						++firmware20Count;
					} else {
						// hide mode
						setPlusIconVisibility(pos, View.INVISIBLE);
					}
				}
				if (!supportFoboMode
						&& sensor.isFirmware18AndAbove()) {
					supportFoboMode = true;
				}
				// The signal-plus preference is rebuilt from bit 0x2 of each row on every reload,
				// and only active sensors can keep it on.
				if (sensor.status == 1 && sensor.mode != null && (sensor.mode & 0x2) == 0x02) {
					Application.getPreferencesEditor()
							.putBoolean(airpairId + pos + "FOBOSIGNALPLUS", true)
							.commit();
					setFoboSignalPlusVisibility(pos, View.VISIBLE);
				} else {
					Application.getPreferencesEditor()
							.putBoolean(airpairId + pos + "FOBOSIGNALPLUS", false)
							.commit();
					setFoboSignalPlusVisibility(pos, View.INVISIBLE);
				}
				Logger2.info(TAG, sensor.fwVersion + ">>" + tireId + ">>"
						+ pos + ">>" + status);
			}
			// The preference keyed by airpairId alone records whether all four positions are
			// known; onServiceConnected uses it to choose between monitoring and the first
			// installation.
			if (sensorIdMap.size() == 4) {
				Application.getPreferencesEditor().putBoolean(airpairId, true)
						.commit();
			} else {
				Application.getPreferencesEditor().putBoolean(airpairId, false)
						.commit();
			}
			PlusGattCallback.plusHandled = false;
			// With at least one active sensor: when all of them passed the firmware check, ISPLUS
			// is stored; otherwise the vehicle's limits are capped and the labels redrawn. With no
			// active sensors, neither happens.
			if (activeSensors > 0) {
				if (activeSensors == firmware20Count) {
					Application.getPreferencesEditor()
							.putBoolean(airpairId + "ISPLUS", plusFlag).commit();
				} else {
					// clampTireLimits saves the capped values before the labels read incar.ftRec
					// and incar.rtRec.
					clampTireLimits();
					updatePressureSettingLabels();
				}
			}
			
			// IS18ANDABOVE is true when at least one row read in the loop reports firmware 1.8 or
			// above; showPopupMenu reads it.
			Application.getPreferencesEditor()
			.putBoolean(airpairId + "IS18ANDABOVE", supportFoboMode).commit();
			DeviceUtils.AppState.startService(AlarmMng.class);
			CloudSyncTask.run();
			updateReferencePressureVisibility();
		} catch (Exception e) {
			Logger2.logException(e);
			e.printStackTrace();
			DeviceUtils.AppState.startService(AlarmMng.class);
		}

	}

	/**
	 * Caps the vehicle's front and rear limits at 340 for recommended, 345 for maximum and 335 for
	 * minimum, then saves the row. Lower values are kept. For example, an ftMax of 360 becomes
	 * 345.
	 */
	private void clampTireLimits() {
		try {
			if (incar.ftRec > 340)
				incar.ftRec = 340;
			if (incar.rtRec > 340)
				incar.rtRec = 340;
			if (incar.ftMax > 345)
				incar.ftMax = 345;
			if (incar.rtMax > 345)
				incar.rtMax = 345;
			if (incar.ftMin > 335)
				incar.ftMin = 335;
			if (incar.rtMin > 335)
				incar.rtMin = 335;
			incar.updateAndNotify(true);
		} catch (Exception e) {
			Logger2.logException(e);
			e.printStackTrace();
		}

	}

	/**
	 * Loads the saved photo for this vehicle or falls back to the stock car drawable, then sizes
	 * the view. The cropper is created once and its file name is reset to airpairId on each call.
	 */
	void loadVehicleImage() throws InterruptedException {
		if (cropperManager == null) {
			cropperManager = new ImageCropper(getActivity(),
					airpairId, false);
		}
		ImageCropper.setFileName(airpairId);
		Bitmap photo = cropperManager.getBitmap();
		if (photo == null) {
			defaultCarImage = true;
			vehicleImage.setBackgroundResource(R.drawable.bg_car);
		} else {
			defaultCarImage = false;
			BitmapDrawable bd = new BitmapDrawable(getResources(), photo);
			vehicleImage.setBackground(bd);
		}
		updateVehicleImageSize();
	}

	/**
	 * Passes the cropper to the crop activity through the static Cropper.pendingCrop field, then
	 * starts it with request code 52, whose result onActivityResult saves.
	 */
	void openCropper() {
		if (cropperManager == null)
			throw new NullPointerException("cropperManager must not be null.");
		Cropper.pendingCrop = cropperManager;
		Intent intent = new Intent(getActivity(), Cropper.class);
		startActivityForResult(intent, 52);
	}

	public void takePhoto() {
		launchCamera();
	}

	public void pickPhoto() {
		launchGalleryPicker();
	}

	/**
	 * The stored photo file is deleted only when there is one; the stock drawable is shown in
	 * either case.
	 */
	public void restoreDefaultPhoto() {
		try {
			if (cropperManager != null && cropperManager.getBitmap() != null)
				cropperManager.deleteFile(getActivity());
			updateVehicleImage(true);
		} catch (Exception e) {
			Logger2.logException(e);
		}
	}

	/**
	 * Handles the three image requests. Camera (50) and gallery (51) results become the cropper's
	 * preview and open the crop screen; a crop result (52) is saved and shown. Cancelled results
	 * are ignored, and any exception, including the one for an unknown request code, is only
	 * logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK)
			return;
		try {
			switch (requestCode) {
			case 50:
				cropperManager.setPreviewBitmap(getCapturedBitmap(data));
				break;
			case 51:
				cropperManager.setPreviewBitmap(getPickedBitmap(data));
				break;
			// The crop result returns early so that openCropper, reached by the other two cases,
			// is not called again.
			case 52:
				cropperManager.saveBitmap(getActivity());
				updateVehicleImage(false);
				return;
			default:
				throw new IllegalArgumentException();
			}
			openCropper();
		} catch (Exception e) {
			Logger2.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Records the picked image's URI in the cropper, loads the bitmap through the content
	 * resolver, and passes it with its resolved file path to scaleAndRotate.
	 */
	Bitmap getPickedBitmap(Intent data) throws IOException {
		if (cropperManager == null)
			throw new NullPointerException("cropperManager must not be null.");
		cropperManager.setUri(data.getData());
		Bitmap photo;
		photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), cropperManager.getUri());
		Log.e("Uri", cropperManager.getUri().getPath());
		Uri selectedImageUri = data.getData();
		String filePath = cropperManager.getPathFromUri(getActivity(), selectedImageUri);
 		return cropperManager.scaleAndRotate(getActivity(), photo,
				filePath, 3, false);
	}

	/**
	 * Reads back the photo the camera wrote to the URI that launchCamera passed as EXTRA_OUTPUT.
	 * The file path given to scaleAndRotate is the storage file named by that URI's last path
	 * segment.
	 */
	private Bitmap getCapturedBitmap(Intent data) throws IOException {
		if (cropperManager == null)
			throw new NullPointerException("cropperManager is null.");
		Uri uri = cropperManager.getUri();
		if (uri == null)
			throw new NullPointerException("uri is null.");

		Bitmap photo = MediaStore.Images.Media.getBitmap(
				getActivity().getContentResolver(), uri);
		if (cropperManager == null)
			throw new NullPointerException(
					"crpperManager must not be null.");
		// Crop dialog will be opened after rotation is done
		return cropperManager.scaleAndRotate(getActivity(), photo,
				DeviceUtils.getStorageFile(
						cropperManager.getUri().getLastPathSegment())
						.getAbsolutePath(), 3, false);

	}

	/**
	 * Asks for the camera permission on Android 6.0 and later when it is denied; otherwise it
	 * starts the capture with request code 50. The orientation is locked first so the fragment is
	 * not recreated while the camera app is in front.
	 */
	@SuppressLint("NewApi")
	private void launchCamera() {
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		// When permission has to be requested, the capture does not start in this call, so the
		// user picks the action again after granting it.
		if (BaseActivity.isAtLeastMarshmallow()
				&& ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{Manifest.permission.CAMERA}, 2);
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				Toast.makeText(getActivity(),
						R.string.msg_permission_camera_needed,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			// The cropper's URI is reset before its getUri value becomes the capture output, and
			// getCapturedBitmap later reads the image from that same URI.
			if (cropperManager != null) {
				cropperManager.setUri(null);
			}
			Intent captureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					cropperManager.getUri());
			startActivityForResult(captureIntent, 50);
		}
	}

	/**
	 * Opens a chooser for any image type with request code 51, after locking the orientation like
	 * launchCamera.
	 */
	private void launchGalleryPicker() {
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		Intent intent = new Intent();
		// Show only images, no videos or anything else
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Always show the chooser (if there are multiple options available)
		startActivityForResult(Intent.createChooser(intent, "Select a photo..."),
				51);
	}

	/**
	 * Ends a disable action without saving pending sensors: it marks the vehicle's settings as
	 * changed, clears SYNCTIME and both action flags, redraws and returns to idle scanning.
	 */
	private void resumeScanning() {
		Application.getPreferencesEditor()
				.putBoolean(airpairId + "PSETTING", true)
				.putString(airpairId + "SYNCTIME",
						null).commit();
		actionInProgress = false;
		sensorActionActive = false;
		reloadSensors();
		setActionMode(1);
		scanner.restartScan();
	}

	/**
	 * Receives the BTScanner binding. When it connects, it either resumes monitoring or, for a
	 * vehicle without all four positions, starts the first installation or the release path.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Without a loaded vehicle row the binding is ignored and scanner stays null.
			if (incar == null)
				return;
			BTScanner.LocalBinder localBinder = (BTScanner.LocalBinder) service;
			scanner = localBinder.getService();
			serviceBound = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				TireScanCallback.logEnabled = true;
			} else {
				BleScanner.logAll = true;
			}
			// Any scan already running is stopped so that the branch below decides which scan runs
			// next.
			scanner.stopScan(true);
			// All four positions known: return to idle, restart scanning, and post a rebroadcast
			// so the latest readings are drawn after this callback returns.
			if (Application.getPreferences().getBoolean(airpairId, false)) {
				setActionMode(1);
				scanner.restartScan();
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						scanner.broadcastLatest();
					}
				});
			} else {
				// A vehicle with ownership 0 cannot be set up here, so the screen is left.
				if (incar.ownership == 0) {
					getActivity().onBackPressed();
					return;
				}
				// The screen is kept on during installation because each tire waits on scanning
				// and user action.
				getActivity().getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				setActionMode(2);
				showUnmatchedTires();
				tireIndex = 0;
				Log.e("P2 Check",Application.getPreferences().getBoolean(
						airpairId + "P2", false) + " , SensorMap:->" + sensorIdMap.size());
				// When the P2 preference is set but not all four positions are known, setup is not
				// attempted; after the error dialog the release scan (mode 6) starts instead.
				if (Application.getPreferences().getBoolean(airpairId + "P2", false)
						&& sensorIdMap.size() != 4) {
					AlertDialogs.showAlertDialog(getActivity(),
							R.string.title_fail, R.string.msg_confirmP2Error,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									if (scanner.isScanning())
										scanner.stopScan(true);
									setActionMode(6);
									startBleScan();
								}

							});
				} else {
					// Installation starts at position 0, the front-right tire.
					advanceTireFlow(tireLayouts[tireIndex]);
				}
			}
		}
	};

	/*
	 * View fragment lifecycle
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The airpair extra is read before anything else, because every lookup and preference key
		// below depends on it.
		airpairId = getActivity().getIntent().getExtras().getString("airpair");
		try {
			incar = Incar.getOneAndNotify("airpair", airpairId, true);
			// A vehicle whose key appears in Application.sensorIds is deleted and the activity is
			// finished.
			if (Arrays.asList(Application.sensorIds).contains(airpairId)) {
				incar.deleteAndNotify(true);
				getActivity().finish();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
		receiversRegistered = false;
		// The inflated layout goes inside this FrameLayout so onConfigurationChanged can replace
		// the layout without replacing the fragment's root view.
		this.container = new FrameLayout(getActivity());
		View fragment = inflater.inflate(R.layout.fragment_tiredetails,
				container, false);

		// Register a long press event for the image view
		vehicleImage = (RelativeLayout) fragment
				.findViewById(R.id.vehicleImage);
		// Long-pressing the vehicle picture offers take, pick or restore, in the order of the
		// cameraPicker3Option array.
		vehicleImage.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ListDialog.showResourceList(R.string.title_choose_action,
						R.array.cameraPicker3Option, 0, getActivity(),
						new ListDialog.ItemSelectListener() {
							@Override
							public void onItemSelected(int position, int which) {
								switch (which) {
									case 0:
										takePhoto();
										break;
									case 1:
										pickPhoto();
										break;
									case 2:
										restoreDefaultPhoto();
										break;
									default:
										break;
								}
							}
						});
				return false;
			}
		});

		// FL
		frontLeftTire = (RelativeLayout) fragment.findViewById(R.id.tireFL);
		frontLeftTire.setOnTouchListener(tireTouchListener);
		// Each tag is the tire's position and must agree with the tireLayouts index, since both
		// the maps and the LongPressAction read positions from it.
		frontLeftTire.setTag(3);
		tireLayouts[3] = frontLeftTire;

		// RL
		rearLeftTire = (RelativeLayout) fragment.findViewById(R.id.tireRL);
		rearLeftTire.setOnTouchListener(tireTouchListener);
		rearLeftTire.setTag(2);
		tireLayouts[2] = rearLeftTire;

		// RR
		rearRightTire = (RelativeLayout) fragment.findViewById(R.id.tireRR);
		rearRightTire.setOnTouchListener(tireTouchListener);
		rearRightTire.setTag(1);
		tireLayouts[1] = rearRightTire;

		frontRightTire = (RelativeLayout) fragment.findViewById(R.id.tireFR);
		frontRightTire.setOnTouchListener(tireTouchListener);
		frontRightTire.setTag(0);
		tireLayouts[0] = frontRightTire;

		setHasOptionsMenu(true);
		this.container.addView(fragment);
		return this.container;
	}

	/**
	 * Rebuilds the tire layout for the new configuration inside the same container and rebinds
	 * listeners and tags, because the old views are discarded. Calling onResume afterwards refills
	 * units, sensors and receivers, and the rebroadcast redraws the readings on the new views.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		Logger2.logWtf(TAG, "onConfigurationChanged");
		container.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int orientation = configuration.orientation;
		View fragment = inflater.inflate(R.layout.fragment_tiredetails, null);
		vehicleImage = (RelativeLayout) fragment
				.findViewById(R.id.vehicleImage);
		cropperManager.getBitmap();
		vehicleImage.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ListDialog.showResourceList(R.string.title_choose_action,
						R.array.cameraPicker3Option, 0, getActivity(),
						new ListDialog.ItemSelectListener() {
							@Override
							public void onItemSelected(int position, int which) {
								switch (which) {
									case 0:
										takePhoto();
										break;
									case 1:
										pickPhoto();
										break;
									case 2:
										restoreDefaultPhoto();
										break;
									default:
										break;
								}
							}
						});
				return false;
			}
		});

		// FL
		frontLeftTire = (RelativeLayout) fragment.findViewById(R.id.tireFL);
		frontLeftTire.setOnTouchListener(tireTouchListener);
		frontLeftTire.setTag(3);
		tireLayouts[3] = frontLeftTire;

		// RL
		rearLeftTire = (RelativeLayout) fragment.findViewById(R.id.tireRL);
		rearLeftTire.setOnTouchListener(tireTouchListener);
		rearLeftTire.setTag(2);
		tireLayouts[2] = rearLeftTire;

		// RR
		rearRightTire = (RelativeLayout) fragment.findViewById(R.id.tireRR);
		rearRightTire.setOnTouchListener(tireTouchListener);
		rearRightTire.setTag(1);
		tireLayouts[1] = rearRightTire;

		frontRightTire = (RelativeLayout) fragment.findViewById(R.id.tireFR);
		frontRightTire.setOnTouchListener(tireTouchListener);
		frontRightTire.setTag(0);
		tireLayouts[0] = frontRightTire;

		container.addView(fragment);
		// onResume is called directly so the new views receive units, images and sensor state; its
		// guards keep receivers from being registered twice.
		onResume();
		if (scanner != null) {
			scanner.broadcastLatest();
		}
	}

	/**
	 * Unregisters the receivers, stops the refresh loop, and finishes the activity if a flow is
	 * still running, so a flow does not continue in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Logger2.logWtf(TAG, "onPause");
		if (receiversRegistered) {
			getActivity().unregisterReceiver(stateReceiver);
			getActivity().unregisterReceiver(scanReceiver);
			receiversRegistered = false;
		}
		if (actionMode != 1) {
			this.exitActivity();
		}
		handler.removeCallbacks(refreshRunnable);
	}

	/**
	 * Refreshes everything that depends on preferences or the database: context, sensors, title,
	 * photo, units, altitude offset and labels. It then registers the receivers and starts the
	 * refresh loop.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger2.logWtf(TAG, "onResume");
		updateReferencePressureVisibility();
		// Set before reloadSensors, whose view helpers look icons up through
		// Application.getContext().
		Application.setContext(getActivity());
		reloadSensors();
		if (FoboService.instance != null && airpairId != null) {
			FoboService.instance.cancelAlerts(airpairId);
		} else {
			Logger2.logWtf(
					"FoboService",
					FoboService.instance == null ? "Fobo service is null in MainTires."
							: "Incar airpair is null in MainTires.");
		}
		getActivity().getActionBar().setTitle(
				Application.getPreferences().getString(airpairId + "CARNAME",
						null));
		try {
			loadVehicleImage();
		} catch (InterruptedException e) {
			Logger2.logException(e);
			e.printStackTrace();
		}
		// Missing permissions lead to the system request to turn Bluetooth on.
		if (!((BaseActivity) getActivity()).hasAllPermissions()) {
			Intent bleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(bleIntent);
		}
		pressureUnit = Application.getPreferences().getInt("pressureUnit", 0);
		tempUnit = Application.getPreferences().getInt("tempUnit", 0);
		// For pressure unit 3 the label is cut to its first three characters.
		pressureUnitLabel = (pressureUnit == 3) ? getResources()
				.getStringArray(R.array.pressureUnit)[pressureUnit].substring(
				0, 3)
				: getResources().getStringArray(R.array.pressureUnit)[pressureUnit];
		tempUnitLabel = getResources()
				.getStringArray(R.array.tempUnit)[tempUnit];
		// Fixed suffixes in position order FR, RR, RL, FL; each gives a "pressure…" and a "temp…"
		// view id, for example "pressureUnitTireFR".
		String[] postFix = { "UnitTireFR", "UnitTireRR", "UnitTireRL",
				"UnitTireFL" };
		int len = postFix.length;
		for (int i = 0; i < len; i++) {
			String pressureUnitId = "pressure" + postFix[i];
			((TextView) this.getView().findViewById(
					Application.getResourceId(pressureUnitId, "id")))
					.setText(pressureUnitLabel);
			String tempUnitId = "temp" + postFix[i];
			((TextView) this.getView().findViewById(
					Application.getResourceId(tempUnitId, "id")))
					.setText(tempUnitLabel);
		}
		// decodePressure turns the stored ALTITUDE integer into the offset added to every shown
		// pressure, and only while GAUGEPRESSURE is on.
		altitudeOffset = Application.getPreferences().getBoolean(
				"GAUGEPRESSURE", false) ? TireStatus
				.decodePressure(Application.getPreferences().getInt(
						"ALTITUDE", 0)) : 0;
		updatePressureSettingLabels();
		if (!receiversRegistered) {
			// Only senders holding the app's own signature permission reach them.
			getActivity().registerReceiver(stateReceiver, createScanFilter(), BaseActivity.BROADCAST_PERMISSION, null);
			getActivity().registerReceiver(scanReceiver, createScanFilter(), BaseActivity.BROADCAST_PERMISSION, null);
			receiversRegistered = true;
		}
		// Posting instead of running directly draws the first refresh after the current layout
		// pass.
		handler.post(refreshRunnable);
	}

	/**
	 * Resets this vehicle's active alarms, loads sensors if none are known yet, and binds the
	 * scanner service, creating it if needed. The location watcher starts only while gauge
	 * pressure is on.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Logger2.logWtf(TAG, "onStart");
		clearAlarms();
		if (sensorIdMap.size() == 0) {
			reloadSensors();
		}
		// The binding's result arrives in serviceConnection; until then scanner is null.
		Intent bindIntent = new Intent(getActivity().getApplicationContext(),
				BTScanner.class);
		getActivity().bindService(bindIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		if (Application.getPreferences() == null) {
			return;
		}
		if (Application.getPreferences().getBoolean("GAUGEPRESSURE", false)) {
			DeviceUtils.AppState
					.startServiceIfNotRunning(LocationWatch.class);
		}
	}

	/**
	 * Drops the receivers and the service binding. When the fragment is idle and bound, scanning
	 * is restarted first so that monitoring keeps running after the screen leaves.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Logger2.logWtf(TAG, "onStop");
		if (receiversRegistered) {
			getActivity().unregisterReceiver(stateReceiver);
			getActivity().unregisterReceiver(scanReceiver);
			receiversRegistered = false;
		}
		if (serviceBound) {
			// Restarting only in mode 1 leaves a scan that belongs to a flow alone.
			if (actionMode == 1 && !scanner.isScanning()) {
				scanner.restartScan();
			}
		}
		getActivity().unbindService(serviceConnection);
		serviceBound = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			TireScanCallback.logEnabled = false;
		} else {
			BleScanner.logAll = false;
		}
		if (DeviceUtils.AppState.isServiceRunning(LocationWatch.class.getName())) {
			DeviceUtils.AppState.stopService(LocationWatch.class);
		}
	}

	/**
	 * Asks for a rebroadcast when the fragment becomes visible again, because scanReceiver drops
	 * readings while the fragment is hidden.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!isHidden() && scanner != null) {
			scanner.broadcastLatest();
		}
	}

	/**
	 * Reacts to the scanner's "state" broadcasts during any flow and ignores them while idle. Each
	 * state either updates the progress message, stores a matched sensor, advances to the next
	 * tire, or shows an error dialog. In the release flow it also un-pauses regular scanning.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				if (actionMode == 1) {
					return;
				}
				// The previous state is kept so that state 17 can skip its dialog right after
				// state 7 has shown one.
				previousState = currentState;
				currentState = intent.getIntExtra("state", -1);
				Logger2.info(TAG, "STATE:" + String.valueOf(currentState));
				// State 0 stops the scan and broadcasts state 1, which this receiver then shows as
				// a connection attempt.
				if (currentState == 0) {
					handleScanResult(true, false);
				} else if (currentState == 1) {
					ProgressHelper
							.showMessage(R.string.msg_tryConnection);
				} else if (currentState == 9) {
					ProgressHelper.showMessage(R.string.msg_tryWrite);
				} else if (currentState == 10) {
					// State 10 carries a matched sensor. It is always stored; in rotation (action
					// 4) the tire is also finished, so the scan stops and tireIndex moves on,
					// while other flows wait for their final step.
					int action = intent.getIntExtra("action", -1);
					storePendingSensor(intent);
					if (action == 4) {
						try {
							handleScanResult(true, false);
							tireIndex++;
							alertImage.clearAnimation();
							ProgressHelper.dismiss();
						} catch (Exception e) {
							Logger2.logException(e);
						}
					} else {
						ProgressHelper.showMessage(R.string.msg_tryFinal);
					}
				} else if (currentState == 11) {
					try {
						// State 11 finishes the current tire: tireIndex advances, clearing the
						// animation lets the flow continue, and handleScanResult with timeout true
						// stops scanning and drops the 20 s timeout.
						tireIndex++;
						alertImage.clearAnimation();
						ProgressHelper.dismiss();
						handleScanResult(false, true);
					} catch (Exception e) {
						Logger2.logException(e);
					}
					// The same pause flag that startBleScan set for the release scan is cleared
					// here, under the same API-level check.
					if (actionMode == 6) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							TireScanCallback.scanPaused = false;
						} else {
							BleScanner.suspended = false;
						}
					}
				} else if (currentState == 17) {
					// State 17 reports no connection, unless the state before it was 7, which has
					// already shown a dialog.
					if (previousState != 7) {
						ProgressHelper.dismiss();
						showErrorDialog(
								getString(R.string.title_information),
								getString(R.string.msg_notConnectedSensor));
					}
					if (actionMode == 6) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							TireScanCallback.scanPaused = false;
						} else {
							BleScanner.suspended = false;
						}
					}
				} else if (currentState == 7) {
					// State 7 means the sensor was found but the step failed: "not connected" in
					// the release flow, "not matched" in the others.
					ProgressHelper.dismiss();
					if (actionMode == 6) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							TireScanCallback.scanPaused = false;
						} else {
							BleScanner.suspended = false;
						}
						showErrorDialog(
								getString(R.string.title_information),
								getString(R.string.msg_notConnectedSensor));
					} else {
						showErrorDialog(
								getString(R.string.title_information),
								getString(R.string.msg_notMatchedSensor));
					}
				} else if (currentState == 15) {
					// State 15 means the sensor is already in use; the message names the position
					// at tireIndex.
					scanner.stopScan(true);
					String description = getString(R.string.title_duplicateSensor);
					String reason = String
							.format(getString(R.string.msg_duplicateSensor),
									getResources().getStringArray(
											R.array.tirePosLabel)[tireIndex]);
					showErrorDialog(description, reason);
				} else if (currentState == 16) {
					// State 16 means the release went through, so regular scanning is un-paused
					// and the vehicle is deleted.
					if (actionMode == 6) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							TireScanCallback.scanPaused = false;
						} else {
							BleScanner.suspended = false;
						}
					}
					deleteIncar();
				} else if (currentState == 6) {
					// State 6 means the found sensor did not match the plus requirements of the
					// position at tireIndex.
					ProgressHelper.dismiss();
					String description = String.format(
							getResources().getString(
									R.string.title_sensorNotMatched),
							getResources().getStringArray(
									R.array.tirePosAcronym)[tireIndex]);
					String reason = String.format(getResources().getString(
							R.string.msg_notMatchedPlusSensor),
							getResources().getStringArray(R.array.tirePosLabel)[tireIndex],
							getResources().getStringArray(R.array.tirePosAcronym)[tireIndex]);
					showErrorDialog(description, reason);
					if (actionMode == 6) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							TireScanCallback.scanPaused = false;
						} else {
							BleScanner.suspended = false;
						}
					}
				} else if (currentState == 12) {
					// State 12 retries the release scan with a reconnection message; other flows
					// ignore it.
					if (actionMode == 6) {
						ProgressHelper
								.showMessage(R.string.msg_tryReconnection);
						startBleScan();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							TireScanCallback.scanPaused = false;
						} else {
							BleScanner.suspended = false;
						}
					}
				}
			}
		}
	};

	/**
	 * Draws each idle reading on its tire. Readings are dropped while hidden, while a flow runs,
	 * for unknown tireIds, for other vehicles and for disabled positions. Status flags decide
	 * between the normal look, the no-measurement look and the animated alarm look, and pressure
	 * and temperature are then written.
	 */
	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		// Positions currently in an alarm or fault state; a normal reading removes its position.
		private HashSet<Integer> errorTires = new HashSet<Integer>();
		// Makes the alarm sound play only once for the whole life of this receiver, however many
		// tires report problems.
		private boolean spectraPlayed = false;

		@Override
		public void onReceive(Context context, Intent result) {
			// Readings that arrive while the fragment is hidden are lost; onHiddenChanged asks for
			// a rebroadcast when it is shown again.
			if (!isVisible())
				return;
			if (actionMode != 1) {
				return;
			}
			int tireId = result.getIntExtra("sensor", 0);
			// Only tireIds that reloadSensors stored for this vehicle are accepted.
			if (sensorIdMap.indexOfValue(tireId) < 0) {
				return;
			}
			// The vehicle key is compared case-insensitively; a broadcast without an airpair extra
			// returns here.
			if (!airpairId.equalsIgnoreCase(result.getStringExtra("airpair"))) {
				return;
			}
			sensorStatus.setIntent(result);
			// The reading's position becomes tireIndex, so anything that reads tireIndex
			// afterwards sees the last tire drawn.
			tireIndex = sensorIdMap.keyAt(sensorIdMap.indexOfValue(tireId));
			Logger2.info(TAG, "tireIndex:" + String.valueOf(tireIndex));
			// Readings for disabled positions are dropped after the lookup, so their views stay in
			// the disabled look.
			if (sensorStatusMap.get(tireIndex) == 0) {
				Log.e("SensorNoUpdate", "map ==0");
				return;
			}
			String resourceName = getResources().getResourceEntryName(
					tireLayouts[tireIndex].getId());
			tireSuffix = resourceName.substring(0, 1).toUpperCase()
					+ resourceName.substring(1);
			String tempId = "temp" + tireSuffix;
			String tempUnitId = "tempUnit" + tireSuffix;
			String pressureId = "pressure" + tireSuffix;
			String referencePressureId = "referencePressure" + tireSuffix;
			String pressureUnitId = "pressureUnit" + tireSuffix;
			String riskyId = "risky" + tireSuffix;
			String alertedId = "alerted" + tireSuffix;
			String highTempId = "highTemp" + tireSuffix;
			String btrId = "btrLvl" + tireSuffix;
			String labelId = "positionLabel" + tireSuffix;
			String err = "err" + tireSuffix;

			((TextView) tireLayouts[tireIndex].findViewById(Application
					.getResourceId(pressureId, "id")))
					.setVisibility(View.VISIBLE);
			((TextView) tireLayouts[tireIndex].findViewById(Application
					.getResourceId(err, "id")))
					.setVisibility(View.GONE);
			((TextView) tireLayouts[tireIndex].findViewById(Application
					.getResourceId(pressureUnitId, "id")))
					.setVisibility(View.VISIBLE);
			((TextView) tireLayouts[tireIndex].findViewById(Application
					.getResourceId(tempId, "id"))).setVisibility(View.VISIBLE);
			((TextView) tireLayouts[tireIndex].findViewById(Application
					.getResourceId(tempUnitId, "id")))
					.setVisibility(View.VISIBLE);
			((TextView) tireLayouts[tireIndex].findViewById(Application
					.getResourceId(labelId, "id"))).setVisibility(View.VISIBLE);
			((ImageView) getActivity().findViewById(Application.getResourceId(
					btrId, "id"))).setVisibility(View.VISIBLE);

			// The flags, battery level and position come from the intent passed to setIntent
			// above, so setIntent must run before any of these calls.
			int batteryLevel = sensorStatus.getBatteryLevel();
			int pressureValue = result.getIntExtra("pressure", 0);
			String temperatureFormula = ConversionFormulas.temperatureFormulas[tempUnit];
			int temperatureValue = result.getIntExtra("temperature", 0);
			// Pressure is kept raw in the base unit for formatPressure, while temperature is
			// converted now with the formula for tempUnit.
			long pressure = pressureValue;
			long temp = DeviceUtils.TimeUtils.evaluateLong(
					temperatureFormula, temperatureValue);
			int alertId = 0; 
			
			// A fault warning takes priority over every alarm: the tire gets the no-measurement
			// look and the low-signal toast text.
			if (sensorStatus.isFaultWarning()) {
				errorTires.add(tireIndex);
				showTireNoMeasurement(tireIndex);
				alertId = R.string.text_sensorLowSignal;
			} else if (sensorStatus.isPressureInvalid()) {
				// An invalid pressure shows the no-measurement look without any toast text.
				showTireNoMeasurement(tireIndex);
			} else if (sensorStatus.checkLevel1()
					|| sensorStatus.isStateOne() || sensorStatus.isOverheated()
					|| sensorStatus.isBatteryLow() || sensorStatus.isFaultAlert()
					|| sensorStatus.isCategoryFour()) {
				// Any alarm condition gives the animated background for a front or rear tire,
				// chosen by the sensor's position flag.
				int id = sensorStatus.isFrontPosition() ? R.anim.bg_ftire_sensors
						: R.anim.bg_rtire_sensors;
				errorTires.add(tireIndex);
				if (!spectraPlayed) {
					AudioPlayer.playAudio(R.raw.fobo_spectra);
					spectraPlayed = true;
				}
				tireLayouts[tireIndex].setBackgroundResource(id);
				AnimationDrawable ad = (AnimationDrawable) tireLayouts[tireIndex]
						.getBackground();
				// The animation starts only when it is not already running, so repeated readings
				// do not restart it.
				if (!ad.isRunning()) {
					ad.setExitFadeDuration(800);
					ad.start();
				}
				((TextView) tireLayouts[tireIndex].findViewById(Application
						.getResourceId(pressureId, "id")))
						.setTextAppearance(getActivity(),
								R.style.ErrPressureText);
				TextView pLabel = ((TextView) tireLayouts[tireIndex]
						.findViewById(Application.getResourceId(pressureId,
								"id")));
				pLabel.setText(R.string.text_sensorErr);
				// For the alarm detail, fault alert wins over overheating, and overheating over
				// pressure states. A fault alert hides every reading and icon and shows only the
				// error label.
				if (sensorStatus.isFaultAlert()) {
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(pressureId, "id")))
							.setVisibility(View.GONE);
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(err, "id")))
							.setVisibility(View.VISIBLE);
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(tempId, "id")))
							.setVisibility(View.INVISIBLE);
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(tempUnitId, "id")))
							.setVisibility(View.INVISIBLE);
					((TextView) tireLayouts[tireIndex]
							.findViewById(Application.getResourceId(
									pressureUnitId, "id")))
							.setVisibility(View.INVISIBLE);
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(labelId, "id")))
							.setVisibility(View.INVISIBLE);
					((ImageView) getActivity().findViewById(Application.getResourceId(
							btrId, "id"))).setVisibility(View.INVISIBLE);
					((ImageView) getActivity().findViewById(Application.getResourceId(
							highTempId, "id"))).setVisibility(View.INVISIBLE);
					((ImageView) getActivity().findViewById(Application.getResourceId(
							alertedId, "id"))).setVisibility(View.INVISIBLE);
				} else if (sensorStatus.isOverheated()) {
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(tempId, "id")))
							.setTextAppearance(getActivity(),
									R.style.DangerTempText);
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(tempUnitId, "id")))
							.setTextAppearance(getActivity(),
									R.style.DangerTempUnit);
					((ImageView) ((Activity) Application.getContext())
							.findViewById(Application.getResourceId(
									alertedId, "id"))).setVisibility(View.INVISIBLE);
					((ImageView) ((Activity) Application.getContext())
							.findViewById(Application.getResourceId(
									btrId, "id"))).setVisibility(View.INVISIBLE);
					((ImageView) ((Activity) Application.getContext())
							.findViewById(Application.getResourceId(
									highTempId, "id"))).setVisibility(View.VISIBLE);
				} else if (sensorStatus.isStateOne()
						|| sensorStatus.checkLevel1() || sensorStatus.isCategoryFour()) {
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(pressureId, "id")))
							.setTextAppearance(getActivity(),
									R.style.DangerPressureText);
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(pressureUnitId, "id")))
							.setTextAppearance(getActivity(),
									R.style.DangerPressureUnit);
					((ImageView) getView().findViewById(
							Application.getResourceId(alertedId, "id")))
							.setVisibility(View.VISIBLE);
					((ImageView) getView().findViewById(
							Application.getResourceId(highTempId, "id")))
							.setVisibility(View.INVISIBLE);
					((ImageView) getView().findViewById(
							Application.getResourceId(btrId, "id")))
							.setVisibility(View.INVISIBLE);

				} else {
					((ImageView) getView().findViewById(
							Application.getResourceId(alertedId, "id")))
							.setVisibility(View.INVISIBLE);
					((ImageView) getView().findViewById(
							Application.getResourceId(highTempId, "id")))
							.setVisibility(View.INVISIBLE);
				}

				// Alert text priority: lost signal, then overheating, then low battery, then
				// pressure. Without state one or two, level 1 gives L1 high or low by state three;
				// otherwise category four gives deflated, else none. With state one or two it is
				// L2 high or low by state one.
				alertId = sensorStatus.isFaultAlert() ? R.string.text_sensorLowSignal :
					sensorStatus.isOverheated() ? R.string.text_tireTempratureHigh :
					sensorStatus.isBatteryLow() ? R.string.text_sensorLowBTR :
					!sensorStatus.isStateOne() && !sensorStatus.isStateTwo() ? sensorStatus.checkLevel1() ? sensorStatus.isStateThree() ? R.string.text_pressureL1High : R.string.text_pressureL1Low : 
							sensorStatus.isCategoryFour() ? R.string.text_pressureDeflated : 0
					: sensorStatus.isStateOne() ? R.string.text_pressureL2High : R.string.text_pressureL2Low;
				// The large alert icon is shown only on the stock car drawable; over a custom
				// photo it stays hidden.
				if (cropperManager.getBitmap() == null) {
					((ImageView) getView().findViewById(
							Application.getResourceId(riskyId, "id")))
							.setVisibility(View.VISIBLE);
				} else {
					((ImageView) getView().findViewById(
							Application.getResourceId(riskyId, "id")))
							.setVisibility(View.INVISIBLE);
				}
			} else {
				// A normal reading restores the plain background and styles and hides all alert
				// icons.
				int id = sensorStatus.isFrontPosition() ? R.drawable.bg_ubox_normal
						: R.drawable.bg_lbox_normal;
				tireLayouts[tireIndex].setBackground(getResources().getDrawable(
						id));
				errorTires.remove(tireIndex);
				((TextView) tireLayouts[tireIndex].findViewById(Application
						.getResourceId(pressureId, "id")))
						.setTextAppearance(getActivity(),
								R.style.NormalPressureText);
				((TextView) tireLayouts[tireIndex].findViewById(Application
						.getResourceId(pressureUnitId, "id")))
						.setTextAppearance(getActivity(),
								R.style.NormalPressureUnit);
				((TextView) tireLayouts[tireIndex].findViewById(Application
						.getResourceId(tempId, "id")))
						.setTextAppearance(getActivity(), R.style.NormalTempText);
				((TextView) tireLayouts[tireIndex].findViewById(Application
						.getResourceId(tempUnitId, "id")))
						.setTextAppearance(getActivity(), R.style.NormalTempUnit);
				((ImageView) getView().findViewById(
						Application.getResourceId(riskyId, "id")))
						.setVisibility(View.INVISIBLE);
				((ImageView) getView().findViewById(
						Application.getResourceId(alertedId, "id")))
						.setVisibility(View.INVISIBLE);
				((ImageView) getView().findViewById(
						Application.getResourceId(highTempId, "id")))
						.setVisibility(View.INVISIBLE);

			}
			// Only the first non-zero alert text for this fragment becomes a toast.
			if(!toastShown && alertId != 0) {
				Toast.makeText(getActivity(), alertId, Toast.LENGTH_SHORT).show();
				toastShown = true;
			}
			// Battery and temperature are drawn unless the reading was a fault warning or an
			// invalid pressure, which keep their no-measurement text.
			if (!sensorStatus.isFaultWarning() && !sensorStatus.isPressureInvalid()) {
				((ImageView) tireLayouts[tireIndex].findViewById(Application
						.getResourceId(btrId, "id")))
						.setImageDrawable(Application.getDrawable("btr_"
								+ batteryLevel));
				if (tempUnit == 0) {
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(tempId, "id")))
							.setText(String.valueOf(Math.round(temp)));
				} else {
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(tempId, "id")))
							.setText(String.valueOf(temp));
				}

			}
			// Readings from faulty or invalid sensors leave the pressure text as the branches
			// above set it.
			if (sensorStatus.isFaultAlert() || sensorStatus.isFaultWarning() || sensorStatus.isPressureInvalid()) {
				// no pressure reading to show
			} else if (sensorStatus.isZeroPressure() || pressure == 3000) {
				((TextView) tireLayouts[tireIndex].findViewById(Application
						.getResourceId(pressureId, "id")))
						.setText(String.valueOf(0));
				// The reference pressure is stored per MAC and is -1 when unset, in which case the
				// label is left as it was. Otherwise it is multiplied by 293.15, raised by
				// altitudeOffset and formatted like a live reading.
				float referencePressurePascal = Application.getPreferences().getFloat(result.getStringExtra("macAddr") + "REFERENCEPRESSURE", -1);
				if(referencePressurePascal != -1)
				{
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(referencePressureId, "id")))
							.setText(formatPressure(referencePressurePascal * 293.15f + altitudeOffset));
				}
			} else {
				((TextView) tireLayouts[tireIndex].findViewById(Application
						.getResourceId(pressureId, "id")))
						.setText(formatPressure(pressure + altitudeOffset));
				float referencePressurePascal = Application.getPreferences().getFloat(result.getStringExtra("macAddr") + "REFERENCEPRESSURE", -1);
				if(referencePressurePascal != -1)
				{
					((TextView) tireLayouts[tireIndex].findViewById(Application
							.getResourceId(referencePressureId, "id")))
							.setText(formatPressure(referencePressurePascal * 293.15f + altitudeOffset));
				}
			}
			// Recorded last, after the views are drawn, so that refreshRunnable starts tracking
			// staleness for this position; a missing extra stores 0.
			lastReadTimes.put(tireIndex, result.getLongExtra("lastreadtime", 0));
		}
	};

	/**
	 * Ends a successful release: it removes this vehicle's twelve pressure-limit preferences,
	 * deletes the vehicle row, runs a cloud sync and leaves the screen. A database failure is only
	 * logged, and the screen is left anyway.
	 */
	private void deleteIncar() {
		ProgressHelper.dismiss();
		SharedPreferences.Editor editor = Application.getPreferencesEditor();
		Log.e("Airpair", airpairId);
		// Normal and off-road limits are removed for front and rear and for min, rec and max,
		// which makes twelve keys.
		editor.remove(airpairId + "NORMALFTMIN");
		editor.remove(airpairId + "NORMALFTREC");
		editor.remove(airpairId + "NORMALFTMAX");
		editor.remove(airpairId + "NORMALRTMIN");
		editor.remove(airpairId + "NORMALRTREC");
		editor.remove(airpairId + "NORMALRTMAX");
		editor.remove(airpairId + "OFFROADFTMIN");
		editor.remove(airpairId + "OFFROADFTREC");
		editor.remove(airpairId + "OFFROADFTMAX");
		editor.remove(airpairId + "OFFROADRTMIN");
		editor.remove(airpairId + "OFFROADRTREC");
		editor.remove(airpairId + "OFFROADRTMAX");
		editor.commit();
		try {
			incar.deleteAndNotify(true);
			CloudSyncTask.run();
		} catch (Exception e) {
			Logger2.logException(e);
			e.printStackTrace();
		}
		getActivity().onBackPressed();
	}

	/**
	 * Replaces the menu with the sensor tab menu. The settings item's action view is a button that
	 * opens the popup, so the popup, not this menu, handles settings actions.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.tab_sensortab, menu);

		ImageButton configuration = (ImageButton) menu.findItem(
				R.id.sensor_setting).getActionView();
		configuration.setImageResource(R.drawable.action_settings);
		configuration.setBackgroundDrawable(null);
		configuration.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showPopupMenu(view);
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Create context menu that allows user to take photo
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.cntx_changephoto, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle context menu selection
		try {
			if (item.getItemId() == R.id.restoreDefault) {
				restoreDefaultPhoto();
			} else if (item.getItemId() == R.id.pickPhoto) {
				pickPhoto();
			} else if (item.getItemId() == R.id.takePhoto) {
				takePhoto();
			}
		} catch (Exception e) {
			Logger2.logException(e);
			e.printStackTrace();
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Handles the settings popup. Without all permissions no item runs and a toast is shown
	 * instead. The replace and signal-plus items only arm their mode, and the tire long press does
	 * the work.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (!((BaseActivity) getActivity()).hasAllPermissions()) {
			Toast.makeText(getActivity(), R.string.msg_disabledBle,
					Toast.LENGTH_LONG).show();
			return true;
		}
		switch (item.getItemId()) {
			case R.id.incar_setting:
				Intent intent = new Intent(getActivity(), IncarSettings.class);
				intent.putExtra("airpair", airpairId);
				startActivity(intent);
				return true;
			case R.id.incar_release:
				// calculate extra sensors
				int extraSensorCount = 0;
				try {
					// Any TireSensor row for this vehicle counts as an extra sensor and blocks the
					// release until it is removed.
					List<TireSensor> remoteSensors = TireSensor.listBy("airpair",
							airpairId);
					extraSensorCount = remoteSensors.size();
				} catch (SQLException e) {
					Logger2.logException(e);
					e.printStackTrace();
				}
				// When the row count cannot be read, extraSensorCount stays 0 and the release
				// confirmation is still shown.
				if (extraSensorCount > 0) {
					AlertDialogs.showAlertDialog(getActivity(),
							R.string.title_alert, R.string.msg_extraSensorExist);
					return true;
				}
				AlertHelper.showAlertDefault(getActivity(),
						R.string.title_warning,
						R.string.msg_confirmRelease,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (scanner.isScanning())
									scanner.stopScan(true);
								setActionMode(6);
								startBleScan();
							}
						},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}

						});
				return true;

			/*
			 * Share vehicle with other users
			 */
			case R.id.incar_share:
				Intent shareList = new Intent(getActivity(), ShareList.class);
				shareList.putExtra("airpair", airpairId);
				startActivity(shareList);
				return true;
			case R.id.sensor_rotate:
				// Rotation first snapshots each active sensor's signal-plus flag by MAC, because
				// savePendingSensors re-keys the flags after the sensors change positions.
				signalPlusByMac.clear();
				for (Map.Entry<String, Integer> entry : tireIndexByMac.entrySet()) {
					signalPlusByMac.put(entry.getKey(), Application.getPreferences().getBoolean(airpairId + entry.getValue() + "FOBOSIGNALPLUS", false));
				}
				tireIndex = 0;
				setActionMode(4);
				showUnmatchedTires();
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				// Rotation always starts at position 0, the front-right tire.
				advanceTireFlow(frontRightTire);
				return true;
			case R.id.sensor_replace:
				// Confirming only sets mode 5 and actionInProgress; the user then has 10 s,
				// renewed while a dialog is open, to hold a tire.
				AlertDialogs.showAlertDialog(getActivity(),
						R.string.title_disableConfirm,
						R.string.msg_confirmDisable,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								setActionMode(5);
								actionInProgress = true;
								dialog.dismiss();
							}

						});
				return true;
			case R.id.sensor_foboSignalPlus:
				AlertDialogs.showAlertDialog(getActivity(), R.string.title_foboSignalPlusConfirm, R.string.msg_confirmFoboSignalPlus, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setActionMode(9);
						actionInProgress = true;
						dialog.dismiss();
					}
				});
				return true;
			case R.id.incar_push:
				// Uploads are rate-limited to one per 300 getUnixTime units. For example, after a
				// request at 1000, a press at 1100 is refused and the message shows 200 remaining.
				if (!(lastRequestTime == null || lastRequestTime + 300 < DeviceUtils.TimeUtils
						.getUnixTime())) {
					AlertDialogs.showAlertDialog(getActivity(),
							getString(R.string.title_notice),
							String.format(
									getString(R.string.message_request_too_fast),
									(lastRequestTime + 300 - DeviceUtils.TimeUtils
											.getUnixTime())));
					return true;
				}
				// Without a connected scanner nothing is sent, lastRequestTime is not updated, and
				// the switch falls through to the default options handling.
				if (scanner != null) {
					scanner.uploadIncar(airpairId);
				} else {
					Logger2.debug(TAG, "cService should not be null.");
					break;
				}
				lastRequestTime = DeviceUtils.TimeUtils.getUnixTime();
				AlertDialogs.showAlertDialog(getActivity(),
						R.string.title_notice,
						R.string.message_request_accepted);
				CloudSyncTask.run();
				break;
			case R.id.app_sendLog:
				// Attaches the five log files from app storage through the app's FileProvider
				// authority, so the receiving app can read them, along with a body listing the
				// account email, device, OS and app version.
				ArrayList<Uri> uris = new ArrayList<Uri>();
		    	//convert from paths to Android friendly Parcelable Uri's
				Uri uri = FileProvider.getUriForFile(Application.getContext(), "com.norrarix.tire", DeviceUtils.getStorageFile("log.csv"));
		    	uris.add(uri);
		    	uri = FileProvider.getUriForFile(Application.getContext(), "com.norrarix.tire", DeviceUtils.getStorageFile("detailedLog.csv"));
		    	uris.add(uri);
		    	uri = FileProvider.getUriForFile(Application.getContext(), "com.norrarix.tire", DeviceUtils.getStorageFile("errorLog.csv"));
		    	uris.add(uri);
		    	uri = FileProvider.getUriForFile(Application.getContext(), "com.norrarix.tire", DeviceUtils.getStorageFile("battery.csv"));
		    	uris.add(uri);
		    	uri = FileProvider.getUriForFile(Application.getContext(), "com.norrarix.tire", DeviceUtils.getStorageFile("pressure.csv"));
		    	uris.add(uri);
		    	Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		    	emailIntent.setType("message/rfc822");
		    	emailIntent.putExtra(Intent.EXTRA_EMAIL,
		    			new String[] { "support@tire-app.example" });
			    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FOBO Tire Log File - Android");
			    String emailContent = new StringBuffer()
				    .append(
						    "Email: "
								    + Application
								    .getPreferences()
									      .getString(
											      "email",
											      null) + "\n")
					.append("Model: " + DeviceUtils.getDeviceModel() + "\n")
					.append(
							"Os version: Android " + Build.VERSION.RELEASE
									+ "\n")
											.append(
									"App version: " + DeviceUtils.AppState.getAppVersion()
											+ "\n\n").append("Comment: \n")
											.append(
							"------------------------------------------\n")
				    .toString();
		    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailContent);
		    	emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		    	startActivity(Intent.createChooser(emailIntent, "Send email"));
				return true;
			case R.id.app_clearMemory:
				// The scanner is notified only while bound; the tires are reset to the
				// no-measurement look in either case.
				if(serviceBound)
					{
					 	scanner.notifyCallback(airpairId);
					} 
				showUnmatchedTires();
				return true;
			case R.id.app_togglePSetting:
				// Flips SHOWPSETTING and redraws the labels, so the popup title changes on its
				// next opening.
				if(Application.getPreferences().getBoolean(airpairId + "SHOWPSETTING", false))
				{
					Application.getPreferencesEditor().putBoolean(airpairId + "SHOWPSETTING", false).commit();
				}
				else
				{
					Application.getPreferencesEditor().putBoolean(airpairId + "SHOWPSETTING", true).commit();
				}
				updatePressureSettingLabels();
				return true;
			case R.id.app_toggleReferencePressure:
				// Flips SHOWREFERENCEPRESSURE, which defaults to true when unset, and redraws the
				// labels at once.
				if(Application.getPreferences().getBoolean(airpairId + "SHOWREFERENCEPRESSURE", true))
				{
					Application.getPreferencesEditor().putBoolean(airpairId + "SHOWREFERENCEPRESSURE", false).commit();
				}
				else
				{
					Application.getPreferencesEditor().putBoolean(airpairId + "SHOWREFERENCEPRESSURE", true).commit();
				}
				updateReferencePressureVisibility();
				return true;
			default:
				// Items not handled here go to the fragment's options handling, and so does the
				// upload path that breaks out of the switch.
				return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

}

/*
 * Runs the in-car unit form, which either installs a new unit found over Bluetooth LE or edits an
 * existing one: its name, photo, front and rear min/recommended/max pressures, off-road mode,
 * units and sensitivity. onStart binds BTScanner. When installing, the service connection asks for
 * confirmation, sendCommand starts an AirpairScanner with a 20 s timeout, and state broadcasts on
 * "com.norrarix.tire.scan" reach scanReceiver, which moves the install forward until state 5 saves
 * the record and state 11 opens SensorsTab. Pressures are held as Integers in one stored unit and
 * converted for display through ConversionFormulas using pressureUnit as the index. Saves write
 * the Incar record plus SharedPreferences keys prefixed by the airpair.
 */
package com.norrarix.tire.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.norrarix.tire.R;
import com.norrarix.tire.bluetooth.AirpairScanner;
import com.norrarix.tire.bluetooth.P2GattCallback;
import com.norrarix.tire.dialog.AlertDialogs;
import com.norrarix.tire.dialog.AlertHelper;
import com.norrarix.tire.dialog.ListDialog;
import com.norrarix.tire.dialog.PressurePickerDialog;
import com.norrarix.tire.dialog.ProgressHelper;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.User;
import com.norrarix.tire.internet.FileUploadTask;
import com.norrarix.tire.internet.WebAsyncTask;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.services.WearService;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.BitmapFiles;
import com.norrarix.tire.utils.ConversionFormulas;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.ImageCropper;
import com.norrarix.tire.utils.Logger2;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Serves as the ListDialog listener for the pressure and temperature unit pickers (request codes 3
 * and 4) and as the PressurePickerDialog listener for pressure edits.
 */
public class IncarSettings extends BaseActivity implements ListDialog.ItemSelectListener, PressurePickerDialog.PickerListener  {
	public static final String TAG= IncarSettings.class.getSimpleName();
	private ImageView photoView;
	private EditText nameInput;
	private EditText airpairInput;
	private TextView frontRecView;
	private TextView frontMinView;
	private TextView frontMaxView;
	private TextView rearRecView;
	private TextView rearMinView;
	private TextView rearMaxView;
	private TextView pressureUnitText, tempUnitText;
	private RelativeLayout frontBox, rearBox;
	/**
	 * installing is true only when no "airpair" extra arrives and Bluetooth LE is on. saving makes
	 * saveIncar run once until onResume clears it. leaving marks a back navigation so that onPause
	 * does not save a second time.
	 */
	private boolean installing = false, saving = false, leaving = false;//incar form 
	private Handler handler = new Handler();
	/**
	 * cancelled keeps scanTimeout from acting once a scan was stopped. notMatched silences the
	 * reconnect and failure handling after state 7. offRoad picks which stored pressure set
	 * (OFFROAD or NORMAL keys) the form edits.
	 */
	private boolean serviceBound = false, notMatched = false, plusFirmware = false, offRoad = false,cancelled = false;
	private Incar incar;
	/**
	 * Kept in the stored unit, never in the display unit. They are filled by loadIncar or by the
	 * install defaults in onCreate, then replaced by the picker and by the off-road switch.
	 */
	private Integer frontRec, frontMin, frontMax, rearRec, rearMin, rearMax;//main incar info
	/**
	 * installationState stays -1 until a state broadcast or restartScan sets it. pressureUnit
	 * indexes both the pressureUnit string array and the ConversionFormulas tables.
	 * initialPressureUnit keeps the value read in onCreate.
	 */
	private int installationState = -1 , pressureUnit, initialPressureUnit, tempUnit, sensitivity;
	private BTScanner scanner;
	private String airpair, macAddress, fwVersion;
	private String hwVersion;
	private IncarSettings self;
	private Uri photoUri;
	ImageCropper cropperManager;
	/**
	 * Counts state-17 reconnect attempts in a row. showConfirm resets it whenever the user
	 * confirms.
	 */
	private int retryCount = 0;
	/**
	 * onPause saves an edited car only while this is false. It turns false after a crop is saved
	 * and on back.
	 */
	private boolean photoChanged = true;
	boolean gaugePressure;//Switch
	/**
	 * Registered only while installing, from onResume to onPause, so it never receives states
	 * while an existing car is being edited.
	 */
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.norrarix.tire.scan") && intent.hasExtra("state")){
				// Any state without a case in the switch below, such as 13, is only stored and
				// logged.
				installationState = intent.getIntExtra("state", -1);
				Logger2.info(TAG,"STATE:"+installationState);
				switch(installationState){
					case 0: // an airpair was found
						macAddress = intent.getStringExtra("macAddr");
						airpair = intent.getStringExtra("airpair");
						// An airpair that appears in Application.sensorIds takes the else branch,
						// which stops the scan and shows an alert whose button ends in
						// cancelOperation. Any other airpair is shown in the form and checked
						// against stored units.
						if(!Arrays.asList(Application.sensorIds).contains(airpair)){
							airpairInput.setText(airpair);
							try {
								// A MAC address already stored in an Incar means the unit is
								// registered already, so the only action offered is to cancel.
								// Otherwise restartScan(true) stops the search scan and
								// re-broadcasts state 1, and the cropper is made for the new
								// airpair's photo file.
								if(Incar.existsWith("macAddr",macAddress)){
										AlertDialogs.showAlertDialog(getActivity(), R.string.title_warning, R.string.msg_notNewIncar,new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												cancelOperation();
											}
										});
								}else{
									restartScan(true);
									prepareCropper(airpair);
								}
							} catch (SQLException e) {
								Logger2.logException(e);
								e.printStackTrace();
								// A failed database lookup is treated like a unit that was not
								// found: the failure dialog is shown and the screen goes back.
								restartScan(false);
							}
						}else{
							if(serviceBound){
								scanner.stopScan(true);
								handler.removeCallbacks(scanTimeout);
								cancelled =true;
							}
							AlertDialogs.showAlertDialog(getActivity(), getString(R.string.title_alert), String.format(getString(R.string.msg_stolenIncar),airpair), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									cancelOperation();
								}
							});
						}
					break;
					case 1: // connecting
						showProgressMessage(R.string.msg_tryConnection);
					break;
					case 2: // pairing
						showProgressMessage(R.string.msg_tryPairing);
					break;
					case 4: // matched
						fwVersion = intent.getStringExtra("fwVersion");
						hwVersion = intent.getStringExtra("hwVersion");
						// Parses characters 9 and 10 of the firmware string as an integer. For
						// example, "02" gives 2, which is at least 2, so plusFirmware is true;
						// "01" gives false. A null version leaves it false.
						plusFirmware = (fwVersion != null) ? (Integer.valueOf(fwVersion.substring(9, 11)).intValue() >= 2) : false; //if blank -> value not set, plus option is disabled.
						// Only clears keep-screen-on and the progress dialog. The record is
						// written later, when state 5 arrives.
						finishInstall();
					break;
					case 17: // reconnect needed
						// With retryCount at 1, 2 and 3, the command is resent after 500 ms. The
						// fourth state 17 instead dismisses progress and asks the user, whose
						// confirmation resets the count and sends command 2 again.
						if(!notMatched){
							retryCount++;
							if(retryCount>3){
								ProgressHelper.dismiss();
								showConfirm(2, R.string.title_alert, R.string.msg_notConnectedIncar);
								return;
							}
							ProgressHelper.showMessage(R.string.msg_tryReconnection);
							// Posted to the main looper, so retryInstall and the ProgressHelper
							// calls it makes run on the UI thread.
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									retryInstall();	
								}
							}, 500);
						}
					break;
					case 6: // timeout
						cancelOperation();
						break;
					case 12: // installation failed
						// Reported only while the progress dialog is still up, so a failure that
						// comes after the user has cancelled shows nothing.
						if(!notMatched && ProgressHelper.isShowing()){
							AlertDialogs.showAlertDialog(getActivity(), R.string.title_alert, R.string.msg_failIncarInstallation,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
								    cancelOperation();
								}
							});
						}
					break;
					case 7: // airpair does not match
						// Set before the dialog so that later 17 and 12 states neither retry nor
						// stack a second dialog over this one.
						notMatched = true;
						AlertDialogs.showAlertDialog(getActivity(), getString(R.string.title_warning), getString(R.string.msg_notMatchedIncar)+airpair, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancelOperation();
							}
						});
						break;
					case 5: // finalizing
						showProgressMessage(R.string.msg_tryFinal);
						// installing is true here, so saveIncar creates a new record instead of
						// updating one.
						saveIncar();
						break;
					case 10:
						break;
					case 11:
						// State 11 leaves for the sensors screen and finishes this activity.
						openSensors();
						break;
				}
			}
		}
	};
	/**
	 * Builds the cropper only once, aimed at the airpair's storage file plus ".png", and points
	 * photoUri at the storage file without the suffix, which is where a finished crop is saved. A
	 * null airpair leaves cropperManager null, and takePhoto handles that case.
	 */
	public void prepareCropper(String airpair2) {
		if(cropperManager == null){
			try{
				if(airpair2 != null){
					Log.e("Airpair", "Airpair not null:"+airpair2);
					photoUri = Uri.fromFile(DeviceUtils.getStorageFile(airpair2));
					cropperManager = new ImageCropper(this, photoUri.getPath()+".png");
				}else{
					Log.e("Airpair", "Airpair is null:"+airpair2);
				}
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always stops a running scan and its timeout first. With openDialog true, it broadcasts state
	 * 1, which scanReceiver shows as the connecting message. With false, it ends the install
	 * through a failure dialog and back navigation.
	 */
	protected void restartScan(boolean openDialog) {
		if(serviceBound){
			scanner.stopScan(true);
			handler.removeCallbacks(scanTimeout);
			cancelled = true;
		}
		if(openDialog){
			Intent i = new Intent("com.norrarix.tire.scan");
			i.putExtra("state", 1);
			Application.sendBroadcast(i);
		}else{
			// State 13 matches no receiver case. It does make installationState differ from -1, so
			// onPause will not start this failure path again.
			installationState = 13;
			ProgressHelper.dismiss();
			AlertDialogs.showAlertDialog(getActivity(), R.string.title_fail, R.string.msg_notFoundIncar,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					try{
						onBackPressed();
					}catch(Exception e) {
						Logger2.logException(e);
						e.printStackTrace();
					}
				}
			});
		}
	}
	/**
	 * Reads the same file that a finished crop is saved to. When decoding returns null, for
	 * example because no photo exists yet, the camera drawable is shown instead.
	 */
	protected void showPhoto() {
		Bitmap bmp = BitmapFactory.decodeFile(DeviceUtils.getStorageFile(airpair).getAbsolutePath());
		if(bmp != null){
			photoView.setImageBitmap(bmp);
		}else{
			photoView.setImageResource(R.drawable.camera);
		}
		photoView.setVisibility(View.VISIBLE);
	}
	/**
	 * Posted by sendCommand to run after 20 s. It fails the install only if the scanner is still
	 * scanning and nothing has cancelled it in the meantime.
	 */
	private Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			if(scanner.isScanning() && !cancelled){
				Log.e("CHECK1", "HERE");
				restartScan(false);
			}
		}
	};
	/**
	 * Stops any scan the service left running before this screen uses the scanner. Only a fresh
	 * install, with no state received yet, keeps the screen on and asks to start with command 2.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className,IBinder binder) {
			BTScanner.LocalBinder scannerBinder = (BTScanner.LocalBinder)binder;
			scanner = scannerBinder.getService();
			serviceBound = true;
			scanner.stopScan(true);
			if(installing && installationState == -1){
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				showConfirm(2, R.string.title_information, R.string.msg_installationIncar);
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name){
			// Losing the scanner service is handled like a scan that found nothing.
			restartScan(false);
		}
	};
	/**
	 * Confirming resets retryCount and sends the command (this screen uses 2 and 7). Declining
	 * goes back, which persists the settings and disconnects the GATT callback.
	 */
	protected void showConfirm(final int command, int title, int message) {
		AlertHelper.showAlertDefault(this, title, message,
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					retryCount = 0;
					sendCommand(command);
				}
			}
		, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBackPressed();
				
			}
		});
	}
	protected void showProgressMessage(int message){
		ProgressHelper.showMessage(message);
	}
	/**
	 * Needs a bound scanner, since scanner is used directly. The cancel listener is attached
	 * before the scan starts, so cancelling the waiting dialog at any point ends in
	 * restartScan(false). The scanner is built from the stored "secretKey" preference and the
	 * command.
	 */
	protected void sendCommand(final int command) {
		if(hasAllPermissions()){
			ProgressHelper.show(getActivity(),R.string.msg_waiting);
			ProgressHelper.setCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0) {
					restartScan(false);
				}
			});
			scanner.startScan(new AirpairScanner(Application.getPreferences().getString("secretKey", null),command));
			handler.postDelayed(scanTimeout, 20000L);
		}
	}
	/**
	 * Runs the unitToBase formula for the current unit on the picked value, giving the Integer
	 * stored in the form fields.
	 */
	private Integer toStoredPressure(float _pressureIn){
		return DeviceUtils.TimeUtils.evaluateInt(ConversionFormulas.unitToBase[pressureUnit], _pressureIn);
	}
	/**
	 * Converts a stored value into the picker's text. The formula row is chosen by offRoad (1 or
	 * 0) and the column by pressureUnit.
	 */
	private String formatPressure(long _pressureOut){
		return String.valueOf(DeviceUtils.TimeUtils.evaluateLong(ConversionFormulas.formulasMixedUnits[offRoad? 1 : 0][pressureUnit], _pressureOut));
	}
	/**
	 * Rounds differently for each unit. Unit 0 rounds to a multiple of 5: 187 / 5.0 = 37.4, giving
	 * 37 and "185". Unit 2 applies the baseToUnit formula and rounds to the nearest 0.5, formatted
	 * with one decimal in the default locale. Units 3 and higher round to steps of 0.05.
	 */
	private void showPressure(TextView view, long pressureValue) {
		String txt = ConversionFormulas.baseToUnit[pressureUnit];
		if(pressureUnit == 0){
			txt = Integer.toString((int) (5*Math.round(pressureValue/5.0)));
    	}else if(pressureUnit == 2){
    		txt = String.format("%.1f", ((float)Math.round(DeviceUtils.TimeUtils.evaluateFloat(txt, pressureValue)*2))/2);
       	}else if(pressureUnit == 3){
       		DecimalFormat df = new DecimalFormat("0.00");
    		// Rounds to 5 first, then scales and snaps to 0.05. For example, 200 × 0.0101972 =
    		// 2.039, divided by 0.05 is 40.79, which rounds to 41, giving "2.05".
    		txt = df.format((double)(0.05*Math.round((int) (5*Math.round(pressureValue/5.0))*0.0101972/0.05)));
    	}else{
        	DecimalFormat df = new DecimalFormat("0.00");
    		// Scales by 0.01 and snaps to 0.05. For example, 187 gives 1.87 / 0.05 = 37.4, which
    		// rounds to 37, giving "1.85"; 200 gives "2.00".
    		txt = df.format((double)(0.05*Math.round(pressureValue*0.01/0.05)));
    	}
		view.setText(txt);
	}
	/**
	 * Opens a content chooser with request code 14. photoUri is re-pointed at the airpair's file,
	 * so a crop saved later lands there. onActivityResult handles the returned image.
	 */
	private void pickPhoto() {
    	Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);
        photoUri = Uri.fromFile(DeviceUtils.getStorageFile(airpair));
        pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(Intent.createChooser(pickIntent, "Select a photo..."),14);
	}
	/**
	 * Fills the form, the pressure fields, the plus flag and the sync-time label from the stored
	 * Incar and the per-airpair preferences. Any exception, including running out of memory while
	 * decoding the photo, is only logged, so the fields set before it stay as they are.
	 */
	private void loadIncar(){
		try {
			incar = Incar.getOneAndNotify("airpair", airpair,true);
			nameInput.setText(incar.name);
			airpairInput.setText(incar.airpair);
			macAddress = incar.macAddr;
			frontRec = incar.ftRec;
			frontMin = incar.ftMin;
			frontMax = incar.ftMax;
			rearRec = incar.rtRec;
			rearMin = incar.rtMin;
			rearMax = incar.rtMax;
			plusFirmware = Application.getPreferences().getBoolean(airpair + "ISPLUS", false);
			TextView syncTimeLabel = (TextView) findViewById(R.id.syncTimeLabel);
			String syncT = Application.getPreferences().getString(airpair + "SYNCTIME", null);
			if(syncT != null){
				syncTimeLabel.setText(String.format(getString(R.string.text_syncTime),syncT));
				syncTimeLabel.setVisibility(View.VISIBLE);
			}else{
				syncTimeLabel.setVisibility(View.GONE);
			}
			showPhoto();
			// Mode 1 means off-road. Any other value, or null, means normal mode.
			if(incar.mode != null && incar.mode == 1){ //if on off road
				offRoad = true;
			}else{//if on normal
				offRoad = false;
			}
			((Switch) findViewById(R.id.switch_offRoadMode)).setChecked(offRoad);
		} catch(OutOfMemoryError e){
			Logger2.logException(e);
		} catch (Exception e) {
			Logger2.logException(e);
			e.printStackTrace();
		}
	}
	/**
	 * Runs on back. It re-reads the car by airpair and updates it unchanged, which notifies
	 * listeners, then refreshes FoboService and writes the global preferences. pressureUnit is
	 * written back as initialPressureUnit, the value read in onCreate, which replaces any unit
	 * committed during this visit.
	 */
	private void persistSettings(){
		try {
			if(incar == null)incar = new Incar();
			if(airpair != null){
				incar = Incar.getOneAndNotify("airpair", airpair,true);
				if(incar != null)incar.updateAndNotify(true);
			}
			if(FoboService.instance != null)FoboService.instance.refreshData();
			Application.getPreferencesEditor().putInt("pressureUnit", initialPressureUnit).putInt("tempUnit", tempUnit).putBoolean("GAUGEPRESSURE", gaugePressure).putInt("SENSIVITY", sensitivity).commit();
			WearService.instance.setTempUnitSymbol(getResources().getStringArray(R.array.tempUnit)[tempUnit]);
		} catch (Exception e) {
			Logger2.logException(e);
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Matches only the scan action that scanReceiver checks for.
	 */
	private IntentFilter createScanFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norrarix.tire.scan");
		return filter;
	}

	/**
	 * While a save is already in progress it returns true without doing anything. Otherwise it
	 * uploads the photo if this airpair's PICUPLOAD flag is unset, copies the form into the Incar,
	 * stores the pressure sets under mode-specific keys, marks changed pressures for a sync, and
	 * creates or updates the record. Any exception returns false.
	 */
	private boolean saveIncar() {
		try {
			if(saving)return saving;
			saving = true;
			if(!Application.getPreferences().getBoolean(airpair + "PICUPLOAD", false)){
                    uploadPhoto();
			}
			if(incar == null)this.incar = new Incar();
			incar.name = nameInput.getText().toString().trim();
			incar.airpair = airpair;
			incar.macAddr = macAddress;
			incar.email = User.getCurrentUser().email;
			SharedPreferences.Editor editor = Application.getPreferencesEditor();
			// Runs when the stored mode differs from the switch. The record's old values go under
			// the old mode's keys, and the form values go under the new mode's keys. For example,
			// stored mode 0 with off-road now on sends the record's values to NORMAL* and the
			// form's values to OFFROAD*. A new record has a null mode and takes the else branch.
			if(incar.mode != null && incar.mode != (offRoad? 1 : 0)){//previousMode = on, current value is change
				if(offRoad ){//switch to off mode
					editor.putInt(airpair + "NORMALFTMIN", incar.ftMin).putInt(airpair + "NORMALFTREC", incar.ftRec).putInt(airpair + "NORMALFTMAX", incar.ftMax);
					editor.putInt(airpair + "NORMALRTMIN", incar.rtMin).putInt(airpair + "NORMALRTREC", incar.rtRec).putInt(airpair + "NORMALRTMAX", incar.rtMax);
					editor.putInt(airpair + "OFFROADFTMIN", frontMin).putInt(airpair + "OFFROADFTREC", frontRec).putInt(airpair + "OFFROADFTMAX", frontMax);
					editor.putInt(airpair + "OFFROADRTMIN", rearMin).putInt(airpair + "OFFROADRTREC", rearRec).putInt(airpair + "OFFROADRTMAX", rearMax);
				}else{ //switch to normal mode
					editor.putInt(airpair + "OFFROADFTMIN", incar.ftMin).putInt(airpair + "OFFROADFTREC", incar.ftRec).putInt(airpair + "OFFROADFTMAX", incar.ftMax);
					editor.putInt(airpair + "OFFROADRTMIN", incar.rtMin).putInt(airpair + "OFFROADRTREC", incar.rtRec).putInt(airpair + "OFFROADRTMAX", incar.rtMax);
					editor.putInt(airpair + "NORMALFTMIN", frontMin).putInt(airpair + "NORMALFTREC", frontRec).putInt(airpair + "NORMALFTMAX", frontMax);
					editor.putInt(airpair + "NORMALRTMIN", rearMin).putInt(airpair + "NORMALRTREC", rearRec).putInt(airpair + "NORMALRTMAX", rearMax);
				}
			}else{//previous mode = existing; current value no change
				if(offRoad){ //if still on off road
					editor.putInt(airpair + "OFFROADFTMIN", frontMin).putInt(airpair + "OFFROADFTREC", frontRec).putInt(airpair + "OFFROADFTMAX", frontMax);
					editor.putInt(airpair + "OFFROADRTMIN", rearMin).putInt(airpair + "OFFROADRTREC", rearRec).putInt(airpair + "OFFROADRTMAX", rearMax);
				}else{// if still normal or change new airpair 
					editor.putInt(airpair + "NORMALFTMIN", frontMin).putInt(airpair + "NORMALFTREC", frontRec).putInt(airpair + "NORMALFTMAX", frontMax);
					editor.putInt(airpair + "NORMALRTMIN", rearMin).putInt(airpair + "NORMALRTREC", rearRec).putInt(airpair + "NORMALRTMAX", rearMax);
				}
			}
			editor.commit();
			// Written only after the key copy above, because that step compares against the stored
			// mode.
			incar.mode = (offRoad? 1 : 0);
			Application.getPreferencesEditor().putString(airpair + "CARNAME", incar.name).commit();
			// installing is tested first, so the null pressures of a new record are never unboxed.
			// A change is detected by comparing the sum of min, rec and max, for example
			// 200+250+185 = 635 against the stored sum.
			boolean changed = !installing && (frontRec + frontMax + frontMin) != (incar.ftRec + incar.ftMax + incar.ftMin);
			incar.ftRec = frontRec; incar.ftMax = frontMax; incar.ftMin = frontMin;
			// A change sets PSETTING and clears SYNCTIME for this airpair, so the new values are
			// queued and the sync label is hidden next time.
			if(changed)Application.getPreferencesEditor().putBoolean(airpair + "PSETTING", true).putString(airpair + "SYNCTIME", null).commit();
			changed = !installing && (rearRec + rearMax + rearMin) != (incar.rtRec + incar.rtMax + incar.rtMin);
			incar.rtRec = rearRec; incar.rtMax = rearMax;incar.rtMin = rearMin;
			if(changed)Application.getPreferencesEditor().putBoolean(airpair + "PSETTING", true).putString(airpair + "SYNCTIME", null).commit();
			incar.picName = airpair;
			// A new unit gets its connect and creation times as unix time, the versions read in
			// state 4, and ownership 1, then it is created. An edited unit is updated.
			if(installing){
				incar.connectedOn = String.valueOf(DeviceUtils.TimeUtils.getUnixTime());
				incar.createdOn = String.valueOf(DeviceUtils.TimeUtils.getUnixTime());
				incar.fwVersion = fwVersion;
				incar.hwVersion = hwVersion;
				incar.ownership = 1;
				incar.createAndNotify(true);
			}else{
				incar.updateAndNotify(true);
			}
			if(FoboService.instance != null)FoboService.instance.refreshData();
			return true;
		}catch(Exception e){
			Logger2.logException(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Must run after the six views are found in onCreate, and after every change to the values or
	 * the unit, because the views hold formatted text and not the values.
	 */
	private void refreshPressureViews() {
		showPressure(frontRecView, frontRec);
		showPressure(frontMinView, frontMin);
		showPressure(frontMaxView, frontMax);
		showPressure(rearRecView, rearRec);
		showPressure(rearMinView, rearMin);
		showPressure(rearMaxView, rearMax);
	}
	/**
	 * Reads the airpair from the input field; the local variable hides the field of the same name.
	 * Both the name and the airpair must be non-empty.
	 */
	private boolean validateForm() {
		String name = nameInput.getText().toString();
		String airpair = airpairInput.getText().toString();
		if(name == null || name.isEmpty() || airpair == null || airpair.isEmpty()){
			AlertDialogs.showAlertDialog(getActivity(), R.string.title_fail, R.string.msg_notCompleteIncarForm,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
			return false;
		}
		return true;
	}
	/**
	 * Runs the upload asynchronously. Only success sets PICUPLOAD, so after a failure the next
	 * saveIncar tries again. The airpair is captured when the listener is built, so the flag goes
	 * to the unit that was uploaded.
	 */
	private void uploadPhoto() {
	    try {
		FileUploadTask uploadTask = new FileUploadTask(this, airpair);
		uploadTask.setDoneListener(new WebAsyncTask.DoneListener() {
			final String airpairName = airpair;
			@Override
			public void onResultSuccessful(Object result) {
				Application.getPreferencesEditor().putBoolean(airpairName + "PICUPLOAD", true).commit();
			}
			
			@Override
			public void onResultFailed(Object result) {
			}	
			
			@Override
			public void onTaskCancelled(Object obj) {
			}
		});
		uploadTask.execute();
	    } catch(Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }
	}
	// Called by ListDialog when a pressure or temperature unit has been picked.
		@Override
		public void onItemSelected(final int requestCode, int which) {
			switch(requestCode){
			case 3:
							// Only the display changes with the unit. The stored values stay the
							// same, and refreshPressureViews converts them again.
							pressureUnitText.setText(getResources().getStringArray(R.array.pressureUnit)[which]);
							Application.getPreferencesEditor().putInt("pressureUnit",which).commit();
							pressureUnit = which;
							refreshPressureViews();
				break;
			case 4:
				tempUnit = which;
				tempUnitText.setText(getResources().getStringArray(R.array.tempUnit)[which]);
				Application.getPreferencesEditor().putInt("tempUnit",which).commit();
				// WearService is updated only when its instance exists.
				if(WearService.instance != null)WearService.instance.setTempUnitSymbol(getResources().getStringArray(R.array.tempUnit)[which]);
					break;
			case 1:
				break;
			case 2:
				break;
		}}
		@Override
		public void onDismiss(DialogFragment dialog) {
			dialog.dismiss();
		}

		/**
		 * Hands the cropper to Cropper through the static pendingCrop field before starting it, so
		 * cropperManager must be set. The result returns with request code 15.
		 */
		void startCrop(){	
			if(cropperManager==null) {
				throw new NullPointerException("cropperManager must not be null.");
			}
			Cropper.pendingCrop = cropperManager;
			startActivityForResult(new Intent(getActivity(), Cropper.class), 15);
		}
	
	@Override
	public void onConfirm(DialogFragment dialog) {
	Bundle args = dialog.getArguments();
	PressurePickerDialog pickerDialog = (PressurePickerDialog) dialog;
	int tirePos = args.getInt("com.norrarix.tire.dialogs.PressurePicker.BUNDLE_KEY_TIRE_POS");
    float[] pressures = pickerDialog.getPressures();
        switch(tirePos) {
		case 0: frontRec = toStoredPressure(pressures[0]); frontMax = toStoredPressure(pressures[2]);  frontMin = toStoredPressure(pressures[1]); break;
		case 1: rearRec = toStoredPressure(pressures[0]); rearMax = toStoredPressure(pressures[2]); rearMin = toStoredPressure(pressures[1]);   break;
        }
    refreshPressureViews();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		Log.e("Uri", "Result code: "+resultCode + "vs Request code" +requestCode);
		if(resultCode != Activity.RESULT_OK)return;
		try{
			Bitmap bitmap = null;
			Bitmap scaledBitmap = null;
			if(requestCode == 13){
				String path = photoUri.getPath(); //path to saving file
				Uri capturedUri = cropperManager.getUri();
				bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), capturedUri);
				scaledBitmap = cropperManager.scaleAndRotate(getActivity(),bitmap,DeviceUtils.getStorageFile(capturedUri.getLastPathSegment()).getAbsolutePath(),3, false);
				cropperManager.setPreviewBitmap(scaledBitmap);
				photoChanged = true;
			}else if(requestCode == 14){
				if (resultCode != Activity.RESULT_OK) return;
				Uri selectedImage = imageReturnedIntent.getData();
				String path = cropperManager.getPathFromUri(getActivity(), selectedImage);
				bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
				scaledBitmap = cropperManager.scaleAndRotate(getActivity(), bitmap, path,3, false);
				cropperManager.setPreviewBitmap(scaledBitmap);
				photoChanged = true;
			}else if(requestCode == 15){
				
				try {
					Bitmap croppedBitmap = cropperManager.getBitmap();
				    BitmapFiles.save(photoUri.getPath(),croppedBitmap);
				    // A new photo clears the upload flag, so the next saveIncar uploads it.
				    Application.getPreferencesEditor().putBoolean(airpair + "PICUPLOAD", false).commit();
				    showPhoto();
				    photoChanged = false;
				    } catch(OutOfMemoryError e) {
		                Logger2.logException(e);
		            } catch (Exception e) {
		                Logger2.logException(e);
		                e.printStackTrace();
		                // A failure to save the crop is handled through the failure dialog and
		                // back navigation.
		                restartScan(false);
		            }
				return;
			}else{
				return;
			}
			// Reached only for codes 13 and 14, so every capture or pick is followed by the crop
			// screen.
			startCrop();
		}catch (Exception e) {
        	Logger2.logException(e);
            e.printStackTrace();
        }
	}
	@SuppressLint("NewApi")
	public void takePhoto() throws InterruptedException {
		if(isAtLeastMarshmallow() && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
			    Toast.makeText(getActivity(), R.string.msg_permission_camera_needed, Toast.LENGTH_LONG).show();
			}
			return;
		}
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if(cropperManager != null ){
			cropperManager.setUri(null);
        }else if(airpair != null){
             photoUri = Uri.fromFile(DeviceUtils.getStorageFile(airpair));
             cropperManager = new ImageCropper(this, photoUri.getPath()+".png");  
        }else{
			// A new car has no airpair, and so no photo file, until its unit is found.
			return;
		}
		cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);	
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropperManager.getUri());
		startActivityForResult(cameraIntent, 13);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try{
			switch(item.getItemId()){
			case R.id.restoreDefault:
                break;
            case R.id.pickPhoto:
                pickPhoto();
                break;
            case R.id.takePhoto:
                takePhoto();
                break;
        default:
                break;
            }
        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }
        return super.onContextItemSelected(item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carform);
        Application.setContext(this);
        Application.initDatabase();
		self = this;
        pressureUnit = Application.getPreferences().getInt("pressureUnit", 0);
        initialPressureUnit = pressureUnit;
		tempUnit = Application.getPreferences().getInt("tempUnit", 0);
		getActionBar().setTitle(R.string.title_settings);
		photoView = (ImageView) findViewById(R.id.tagPhoto);
		photoView.setTag(TAG);
		photoView.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				boolean isNewCar = (airpair == null || airpair.isEmpty()) ? true : false;
				ListDialog.showResourceList(R.string.title_choose_action, R.array.cameraPicker2Option, 0, getActivity(), new ListDialog.ItemSelectListener() {
							
					@Override
					public void onItemSelected(int requestCode, int itemIndex) {
						try {
						switch(itemIndex){
						case 0:
							takePhoto();
							break;
						case 1:
								pickPhoto();
						case 2:
							
							break;
						}
						}catch(InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				});
			}
		});
		frontBox = (RelativeLayout) findViewById(R.id.pressureBoxF);
		frontBox.setOnClickListener(new PressureClickListener(0));
		rearBox = (RelativeLayout) findViewById(R.id.pressureBoxR);
		rearBox.setOnClickListener(new PressureClickListener(1));
		pressureUnitText = (TextView) findViewById(R.id.pressureUnitValue);
		pressureUnitText.setText(getResources().getStringArray(R.array.pressureUnit)[Application.getPreferences().getInt("pressureUnit", 0)]);
		pressureUnitText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ListDialog.showResourceList(R.string.text_unitPressure, R.array.pressureUnit, 3, getActivity(), self);
			}
		});
		tempUnitText = (TextView) findViewById(R.id.tempUnitValue);
		tempUnitText.setText(getResources().getStringArray(R.array.tempUnit)[Application.getPreferences().getInt("tempUnit", 0)]);
		tempUnitText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListDialog.showResourceList(R.string.text_unitTemp, R.array.tempUnit, 4, getActivity(), self);
			}
		});
		nameInput = (EditText) findViewById(R.id.carName);
		airpairInput= (EditText) findViewById(R.id.carId);
		Bundle extras = getIntent().getExtras();
		// With an "airpair" extra the screen edits that unit. Without one, it installs only when
		// Bluetooth LE is present and enabled. Otherwise installing stays false and loadIncar runs
		// with a null airpair.
		if(extras != null  && extras.containsKey("airpair")){//Edit Car list
			airpair = extras.getString("airpair");
		}else if(DeviceUtils.hasBluetoothLe() && DeviceUtils.isBluetoothEnabled()){//Add Car list
			installing = true;
		}
		if(!installing){
			loadIncar();
			// Plus-firmware units that fail the Incar version-4 check hide the advanced settings
			// and the off-road controls.
			if(plusFirmware && !incar.isPlusFirmware4AndAbove()){
				findViewById(R.id.advanceSetting).setVisibility(View.GONE);
				findViewById(R.id.relativeLayout_offRoadMode).setVisibility(View.GONE);
			}
			saving = false;
		}else {
			// Starting values for a new unit, in the stored unit, shown through
			// refreshPressureViews below.
			frontRec = 200;
			frontMin = 185;
			frontMax = 250;
			rearRec = 200;
			rearMin = 185;
			rearMax = 250;
		}

		frontRecView = (TextView) findViewById(R.id.pressureRecF);
		frontMinView = (TextView) findViewById(R.id.pressureMinF);
		frontMaxView = (TextView) findViewById(R.id.pressureMaxF);
		rearRecView = (TextView) findViewById(R.id.pressureRecR);
		rearMinView = (TextView) findViewById(R.id.pressureMinR);
		rearMaxView = (TextView) findViewById(R.id.pressureMaxR);
		refreshPressureViews();

		((Switch) findViewById(R.id.switch_gaugePressure)).setChecked(Application.getPreferences().getBoolean("GAUGEPRESSURE",false));
		gaugePressure = Application.getPreferences().getBoolean("GAUGEPRESSURE",false);
		((Switch) findViewById(R.id.switch_gaugePressure)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				// Turning the switch on is persisted only when the notice dialog's button is
				// pressed. Turning it off is persisted at once.
				if(isChecked){
					AlertDialogs.showAlertDialog(getActivity(),R.string.title_notice, R.string.msg_gaugeOn,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Application.getPreferencesEditor().putBoolean("GAUGEPRESSURE",true).commit();
							gaugePressure = true;
						}
					});
				}else{
					Application.getPreferencesEditor().putBoolean("GAUGEPRESSURE",false).commit();
					gaugePressure = false;
				}
			}
		});
		((Switch) findViewById(R.id.switch_offRoadMode)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				if(isChecked){
					// Turning off-road on loads the OFFROAD* set for this airpair, using the
					// current values as defaults, and only applies it once the warning is
					// confirmed.
					AlertDialogs.showAlertDialog(getActivity(),R.string.title_warning, R.string.msg_offRoadMode,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							final SharedPreferences prefs = Application.getPreferences();
							frontMin = prefs.getInt(airpair + "OFFROADFTMIN", frontMin);
							frontRec = prefs.getInt(airpair + "OFFROADFTREC", frontRec);
							frontMax = prefs.getInt(airpair + "OFFROADFTMAX", frontMax);
							rearMin = prefs.getInt(airpair + "OFFROADRTMIN", rearMin);
							rearRec = prefs.getInt(airpair + "OFFROADRTREC", rearRec);
							rearMax = prefs.getInt(airpair + "OFFROADRTMAX", rearMax);
							offRoad = true;
							Log.e("Offroad",String.valueOf(frontMin) +" ," 
									+String.valueOf(frontRec)+"," 
									+ String.valueOf(frontMax));
							refreshPressureViews();
						}
					});
				}else{
					final SharedPreferences prefs = Application.getPreferences();
					// Turning off-road off loads the NORMAL* set. A unit with no saved normal set
					// gets min 165, rec 170 and max 175 on both axles.
					frontMin = prefs.getInt(airpair + "NORMALFTMIN", 165);
					frontRec = prefs.getInt(airpair + "NORMALFTREC", 170);
					frontMax = prefs.getInt(airpair + "NORMALFTMAX", 175);
					rearMin = prefs.getInt(airpair + "NORMALRTMIN", 165);	
					rearRec = prefs.getInt(airpair + "NORMALRTREC", 170);
					rearMax = prefs.getInt(airpair + "NORMALRTMAX", 175);
					offRoad = false;
					refreshPressureViews();
				}
			}
		});	
		// Finds the radio button by the resource name "sense" plus the stored level. For example,
		// level 1, which is also the default, resolves the id "sense1".
		final RadioButton radioButton = (RadioButton) findViewById(Application.getResourceId("sense"+Application.getPreferences().getInt("SENSIVITY",1),"id"));
		radioButton.setChecked(true);
		sensitivity = Application.getPreferences().getInt("SENSIVITY",1);
		((RadioGroup)findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(RadioGroup radioGroup, int radiobuttonid) {
		    	int sense;
		    	switch(radiobuttonid){
		    	case R.id.sense0: sense =0; break;
		    	case R.id.sense2: sense =2; break;
		    	default: sense = 1;
		    	}
		    	sensitivity = sense;
		         // A new level also marks this airpair's settings for sync and clears SYNCTIME,
		         // the same way saveIncar does for pressure changes.
		         Application.getPreferencesEditor().putInt("SENSIVITY",sense).putBoolean(airpair + "PSETTING", true).putString(airpair + "SYNCTIME", null).commit();
		    }
		});
		// When editing, the airpair is known and the cropper is ready. When installing, the
		// airpair is null, so the cropper waits until state 0.
		prepareCropper(airpair);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.cntx_changephoto, menu);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.option_carform, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
      try{
		switch (item.getItemId()) {
			case R.id.tag_cancel :
				if(installing){
					if(((P2GattCallback) AirpairScanner.getActiveCallback()).isConnected()){
						ProgressHelper.show(getActivity(),R.string.msg_tryCancelling);
						((P2GattCallback) AirpairScanner.getActiveCallback()).resume();
					}else{
						cancelOperation();
					}
				}else{
					leaving = true;
					cancelOperation();
				}
			break;
			case R.id.tag_save :
				if(validateForm()){
					if(installing){
						if(((P2GattCallback) AirpairScanner.getActiveCallback()).isConnected()){
							ProgressHelper.show(getActivity(),R.string.msg_tryFinal);
							((P2GattCallback) AirpairScanner.getActiveCallback()).reconnect();
						}else{
							throw new Exception();
						}
					}else{
						saveIncar();
						openSensors();
					}
				}
			break;
		}
      }catch (Exception e) {
      		Logger2.logException(e);
            e.printStackTrace();
          showConfirm(7, R.string.title_alert, R.string.msg_notConnectedIncar);
		}
		return super.onOptionsItemSelected(item);		
	}
	/**
	 * A fresh install that is still scanning when paused ends through the failure path. Otherwise
	 * an open progress dialog cancels the operation. While installing, the receiver registered in
	 * onResume is unregistered here. Edits are saved on pause unless the user is leaving or
	 * photoChanged is still true.
	 */
	@Override public void onPause() {
		super.onPause();
		if(installing && installationState == -1 && serviceBound && scanner.isScanning()){
			restartScan(false);
		}else if(ProgressHelper.isShowing()){
			cancelOperation();
		}
		if(installing){
			unregisterReceiver(scanReceiver);
		}else if(!leaving && photoChanged == false){
            saveIncar();
        }
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			try {
				takePhoto();
			} catch (InterruptedException e) { 
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		installationState = savedInstanceState.getInt("InstallationState", -1);
	}
	@Override public void onResume() {
		super.onResume();
		// saveIncar runs once per stay on this screen (e.g. save, then the pause of leaving).
		saving = false;
		if(installing)registerReceiver(scanReceiver, createScanFilter(), BROADCAST_PERMISSION, null);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("InstallationState", installationState);
	}

	/**
	 * Bound on every start and unbound in onStop. Clearing serviceBound keeps restartScan and the
	 * receiver from touching an unbound scanner.
	 */
	@Override public void onStart() {
		super.onStart();
		Intent intent = new Intent(this, BTScanner.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	@Override public void onStop() {
		super.onStop();
		if(serviceBound){
			unbindService(serviceConnection);
			serviceBound = false;
		}
        // Hides any open soft keyboard when the screen stops.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null)imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
	}
	/**
	 * Opens the pressure picker for one axle: tirePos 0 is front and 1 is rear. The bundle carries
	 * the current values as text in the order rec, min, max, along with the unit, the mode, and
	 * incar type 1 for plus firmware. onConfirm reads the tire position back from the same bundle.
	 */
	public class PressureClickListener implements View.OnClickListener {
	   
	    
	    private int tirePos;
	    
	    public PressureClickListener(int tirePos) {
	        this.tirePos = tirePos;
	    }

	    @Override
	    public void onClick(View view) {

	        String[] pressuresArgs = new String[3];
	        switch(tirePos) {
	        case 0: pressuresArgs[0] = formatPressure(frontRec.intValue()); pressuresArgs[1] = formatPressure(frontMin.intValue()); pressuresArgs[2] = formatPressure(frontMax.intValue());break;
	        case 1: pressuresArgs[0] = formatPressure(rearRec.intValue()); pressuresArgs[1] = formatPressure(rearMin.intValue()); pressuresArgs[2] = formatPressure(rearMax.intValue());break;
	        }

	        Bundle dialogArgs = new Bundle();
	        dialogArgs.putInt("com.norrarix.tire.dialogs.PressurePicker.BUNDLE_KEY_VIEW_ID", view.getId());
	        dialogArgs.putInt("com.norrarix.tire.dialogs.PressurePicker.BUNDLE_KEY_TIRE_POS", tirePos);
	        dialogArgs.putInt("com.norrarix.tire.dialogs.PressurePicker.BUNDLE_KEY_PRESSURE_UNIT", pressureUnit);
	        dialogArgs.putStringArray("com.norrarix.tire.dialogs.PressurePicker.BUNDLE_KEY_PRESSURE_VAL", pressuresArgs);
	        dialogArgs.putInt("com.norrarix.tire.dialogs.PressurePicker.BUNDLE_KEY_MODE", offRoad ? 1 : 0);
	        if(plusFirmware) dialogArgs.putInt("com.norrarix.tire.dialogs.PressurePicker.BUNDLE_KEY_INCAR_TYPE", 1);

	        DialogFragment dialog = new PressurePickerDialog();
	        dialog.setArguments(dialogArgs);
	        dialog.show(getFragmentManager(), "com.norrarix.tire.dialogs.PressurePicker.TAG");
	    }
	}
	protected void finishInstall() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ProgressHelper.dismiss();
	}
	 
	/**
	 * Setting cancelled and removing the timeout means a pending scanTimeout cannot bring up the
	 * failure dialog after back navigation.
	 */
	protected void cancelOperation() {
		Log.e("CHECK", "Cancel");
		cancelled = true;
		handler.removeCallbacks(scanTimeout);
		ProgressHelper.dismiss();
		onBackPressed();
	}
	/**
	 * CLEAR_TOP together with finish leaves the sensors screen for this airpair on top, with this
	 * form removed from the stack.
	 */
	protected void openSensors() {
		ProgressHelper.dismiss();
		Intent i = new Intent(this,SensorsTab.class);
		i.putExtra("airpair", airpair);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	/**
	 * Resends command 2, the same command used for the first install confirmation.
	 */
	protected void retryInstall() {
		sendCommand(2);
	}
	@Override
	public void onBackPressed() {
		leaving = true;	
		photoChanged = false;
		persistSettings();
		Log.i("P2", "onBackPressed");
		if(AirpairScanner.getActiveCallback() != null && AirpairScanner.getActiveCallback() instanceof P2GattCallback){
			Log.i("P2", "onBackPressed disconnect");
			((P2GattCallback) AirpairScanner.getActiveCallback()).disconnect();
		}
		super.onBackPressed();
	}
}

/*
 * A bound Android service that turns tire-sensor broadcasts into throttled status-bar
 * notifications and an alarm tone. A ScanReceiver registered in onCreate reads each broadcast and
 * resolves the sensor from the in-memory cache or the database, caching its thresholds. It
 * compares temperature and pressure against those thresholds and calls notifyIfDue, which
 * throttles by the last alert time before calling showNotification. Per-airpair maps hold the
 * sensor, thresholds, last alert type and time, acknowledged type and notification id. They are
 * created in onCreate, so storeSensor, acknowledge and the receiver only work after the service
 * has been created.
 */
package com.norrarix.tire.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.norrarix.tire.R;
import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.activities.SensorsTab;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.resources.TireThresholds;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.AudioPlayer;
import com.norrarix.tire.utils.ConversionFormulas;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Clients bind through LocalBinder to call storeSensor, removeSensor and acknowledge directly on
 * this instance.
 */
public class XSensorAlarmMng extends Service {
	
	private static final String logTag = "XSensorAlarmMng";
	private LocalBinder binder = new LocalBinder(this);
	private IntentFilter scanFilter;
	private ScanReceiver scanReceiver;
	
	/**
	 * Static so that cancelAllNotifications can run without a service instance, but it stays null
	 * until some instance's onCreate has run.
	 */
	private static NotificationManager notificationManager;
	
	/**
	 * All maps below are keyed by the sensor's tireAirpair string, and lastAlertTime is shared by
	 * every alert type of one sensor.
	 */
	private HashMap<String, Integer> acknowledgedTypes;
	private HashMap<String, Integer> lastAlertType;
	private HashMap<String, Long> lastAlertTime;
	/**
	 * Six limits from TireThresholds.computeThresholds, read by index in the ScanReceiver range
	 * checks.
	 */
	private HashMap<String, long[]> sensorThresholds;
	private HashMap<String, Integer> notificationIds;

	private HashMap<String, TireSensor> sensors;
	
	public class LocalBinder extends Binder {
		private XSensorAlarmMng service;
		
		public LocalBinder(XSensorAlarmMng service) {
			super();
			this.service = service;
		}
		
		public XSensorAlarmMng getService() {
			return this.service;
		}
	}
	
	public static void cancelAllNotifications() {
		if (notificationManager != null)
			notificationManager.cancelAll();
	}
	
	/**
	 * The tone is skipped while SensorsTab is the top activity and the app is in the foreground,
	 * because the user is already looking at the readings.
	 */
	private void playAlarmTone() {
		if (DeviceUtils.AppState.isAppInForeground() && DeviceUtils.AppState.isTopActivity(SensorsTab.class.getName()))
			return ;
			
		// The stored index selects an entry of alarmToneRawFiles, defaulting to the first entry,
		// and that name is resolved to a raw resource id.
		int alarmTone = Application.getPreferences().getInt("alarmTone", 0);
		int resId = Application.getResourceId(getResources().getStringArray(
				R.array.alarmToneRawFiles)[alarmTone], "raw");
		AudioPlayer.playAudio(resId);
	}
	
	/**
	 * Replacing the cached sensor also recomputes its thresholds, so later readings are judged
	 * against the new values.
	 */
	public void storeSensor(TireSensor sensor) {
		sensors.put(sensor.tireAirpair, sensor);
		sensorThresholds.put(sensor.tireAirpair, TireThresholds.computeThresholds(sensor));
	}
	
	public void acknowledge(String airpair) {
		Logger2.logWtf(logTag, "acknowledge: " + airpair);
		// Records the type last shown as acknowledged. If nothing was shown yet this stores null,
		// which notifyIfDue treats as unacknowledged.
		acknowledgedTypes.put(airpair, lastAlertType.get(airpair));
		if (notificationIds.get(airpair) != null)
			notificationManager.cancel(notificationIds.get(airpair));
	}
	
	/**
	 * Keeps the current broadcast, airpair and sensor in fields, so each onReceive overwrites the
	 * state of the previous one.
	 */
	public class ScanReceiver extends BroadcastReceiver {
		
		private Intent intent;
		private String airpair;
		private int hotThreshold = 120;
		
		private TireSensor sensor;
		
		/**
		 * The cache is checked first. On a miss, or when the database query fails and is logged,
		 * null is returned and onReceive stops.
		 */
		public TireSensor resolveSensor() {
			TireSensor retVal = sensors.get(airpair);
			
			if (retVal == null) {
				try {
					retVal = TireSensor.getOneBy("tireAirpair",
							intent.getStringExtra("airpair"));

				} catch (SQLException e) {
					Logger2.logException(e);
					Logger2.error("XSensorAlarmMng.XSensorBroadCastReceiver.onReceive()", 
							"Error retrieving tire sensor.");
                    e.printStackTrace();
				}
			}
			
			return retVal;
		}
		
		public String getAirpair() {
			return intent.getStringExtra("airpair");
		}
		
		/**
		 * Each range check returns false when the broadcast has no pressure extra. It expects
		 * thresholds cached for this airpair, which onReceive guarantees before calling them.
		 */
		public boolean isLowWarning() {
			int pressure = intent.getIntExtra("pressure", 0);
			long[] thresholds = sensorThresholds.get(airpair);
			
			if (intent.hasExtra("pressure") && pressure >= thresholds[1]
					&& pressure < thresholds[3])
				return true;
			return false;
		}
		
		public boolean isLowAlert() {
			int pressure = intent.getIntExtra("pressure", 0);
			long[] thresholds = sensorThresholds.get(airpair);
			
			if (intent.hasExtra("pressure") && pressure >= thresholds[3]
					&& pressure < thresholds[5])
				return true;
			return false;
		}
		
		public boolean isLowCritical() {
			int pressure = intent.getIntExtra("pressure", 0);
			long[] thresholds = sensorThresholds.get(airpair);
			
			if (intent.hasExtra("pressure") && pressure >= thresholds[5])
				return true;
			return false;
		}
		
		public boolean isHighWarning() {
			int pressure = intent.getIntExtra("pressure", 0);
			long[] thresholds = sensorThresholds.get(airpair);
			
			if (intent.hasExtra("pressure") && pressure <= thresholds[0]
					&& pressure > thresholds[2])
				return true;
			return false;
		}
		
		public boolean isHighAlert() {
			int pressure = intent.getIntExtra("pressure", 0);
			long[] thresholds = sensorThresholds.get(airpair);
			
			if (intent.hasExtra("pressure") && pressure <= thresholds[2]
					&& pressure > thresholds[4])
				return true;
			return false;
		}
		
		/**
		 * Readings of 10 or below are never treated as deflated by this check.
		 */
		public boolean isDeflated() {
			int pressure = intent.getIntExtra("pressure", 0);
			long[] thresholds = sensorThresholds.get(airpair);
			
			if (intent.hasExtra("pressure") && pressure <= thresholds[4]
					&& pressure > 10)
				return true;
			return false;
		}
		
		/**
		 * Compares the raw temperature extra, before any unit conversion, against hotThreshold
		 * (120).
		 */
		public boolean isHotTemperature() {
			return intent.hasExtra("temperature") && intent
					.getIntExtra("temperature", 0) >= hotThreshold ? true
					: false;
		}
		
		/**
		 * Category 3 is a sensor reading, checked against every threshold. Category 6 is a deflate
		 * event that goes straight to the deflate notification.
		 */
		public boolean isSensorReading() {
			return intent.hasExtra("category") && intent.getIntExtra(
					"category", 0) == 3 ? true
					: false;
		}
		
		public boolean isDeflatedEvent() {
			return intent.hasExtra("category") && intent.getIntExtra("category",
					0) == 6 ? true
					: false;
		}

		/**
		 * notifyIfDue records the alert time when it shows a notification, so a later call in the
		 * same broadcast sees an elapsed time of 0 and is throttled. In effect only the first
		 * matching check fires, which makes temperature outrank the pressure checks.
		 */
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			intent = arg1;
			
			if (isSensorReading()) {
				/* Check if we have a valid airpair. We'll need it later. */
				airpair = getAirpair();
				if (airpair == null)
					return;
				
				/* Check if we have a valid sensor. */
				sensor = resolveSensor();
				if (sensor == null)
					return;
				
				// Sensors first loaded from the database are cached here together with their
				// thresholds, so later broadcasts skip the query.
				if (sensors.get(airpair) == null) {
					sensors.put(airpair, sensor);
					sensorThresholds.put(airpair, TireThresholds.computeThresholds(sensor));
				}
				/* Check for high temperature. */
				if (isHotTemperature())
					notifyIfDue(sensor.tireAirpair, 2, 
							intent.getIntExtra("temperature", 0));
				
				/* Check pressure against the thresholds. */
				if (isLowWarning())
					notifyIfDue(sensor.tireAirpair, 6, 
							intent.getIntExtra("pressure", 0));
				if (isLowAlert())
					notifyIfDue(sensor.tireAirpair, 7, 
							intent.getIntExtra("pressure", 0));
				if (isLowCritical())
					notifyIfDue(sensor.tireAirpair, 8, 
							intent.getIntExtra("pressure", 0));
				
				if (isHighWarning())
					notifyIfDue(sensor.tireAirpair, 3, 
							intent.getIntExtra("pressure", 0));
				if (isHighAlert())
					notifyIfDue(sensor.tireAirpair, 4, 
							intent.getIntExtra("pressure", 0));
				
				// A reading only falls through to the deflate notification when its pressure is in
				// the deflated range.
				if (isDeflated() == false)
					return;
			} else if (isDeflatedEvent() == false)
				return;
			else {
				/* Check if we have a valid airpair. We'll need it later. */
				airpair = getAirpair();
				if (airpair == null)
					return;
				
				/* Check if we have a valid sensor. */
				sensor = resolveSensor();
				if (sensor == null)
					return;
				
				if (sensors.get(airpair) == null) {
					sensors.put(airpair, sensor);
					sensorThresholds.put(airpair, TireThresholds.computeThresholds(sensor));
				}
			}
			
			/* Check for deflate. */
			notifyIfDue(sensor.tireAirpair, 9, 
					intent.getIntExtra("pressure", 0));
		}
		
	}
	
	/**
	 * Sensors in mode 1 or status 0 or 5 are silenced. Otherwise the first alert is always shown,
	 * and later ones wait a minimum gap measured on the getUnixTime clock.
	 */
	public void notifyIfDue(String airpair, int alerttype, int tireValue) {
		Integer acknowledgedType = acknowledgedTypes.get(airpair);
		long now = DeviceUtils.TimeUtils.getUnixTime();
		Long tempTime = lastAlertTime.get(airpair);
		// Returns without notifying if the airpair has no cached sensor, since the mode and status
		// checks below need it.
		TireSensor tempSensor = sensors.get(airpair);
		
		/* Don't notify for sensors in mode 1. */
		if (tempSensor.mode != null && tempSensor.mode.intValue() == 1)
			return;
		
		/* Don't notify for sensors with status 0 or 5. */
		if (tempSensor.status == 0)
			return;
		
		if (tempSensor.status == 5)
			return;
		
		if (tempTime != null) {
			int threshold = 60 * 15;
			// A new or unacknowledged type waits 85 units, and a repeat of the acknowledged type
			// waits 900 (60 × 15). Example: last alert at 1000, type 6 acknowledged, type 6 again
			// at 1500 is suppressed because 500 < 900, while type 7 at 1100 is shown because 100 ≥
			// 85.
			if (acknowledgedType == null || acknowledgedType != alerttype)
				threshold = 85;
			if (now - tempTime < threshold)
				return;
		}
		
		showNotification(airpair, alerttype, tireValue);
	}
	
	public void removeSensor(TireSensor sensor) {
		sensors.remove(sensor.tireAirpair);
		sensorThresholds.remove(sensor.tireAirpair);
	}
	
	/**
	 * Builds the text from the tire name, the optional vehicle name and a converted value, then
	 * posts it under an id derived from the sensor. A later alert for the same sensor replaces the
	 * earlier notification.
	 */
	public void showNotification(String airpair, int alerttype,
			int tireValue) {
		/* Build the pending intent. */
		Intent intent = new Intent(this, SensorsTab.class);
		int notificationId;
		Notification.Builder builder;
		long now = DeviceUtils.TimeUtils.getUnixTime();
		String message = "";
		TireSensor sensor = sensors.get(airpair);
		
		switch (alerttype) {
		case 9:
			message = sensor.tireName + " " + getString(R.string.msg_extraNotificationDeflated);
			break;
		case 2:
			message = sensor.tireName + " " + getString(R.string.msg_extraSensorNotificationTemperature);
			break;
		case 6:
			message = sensor.tireName + " " + getString(R.string.msg_extraSensorNotificationHL1);
			break;
		case 7:
			message = sensor.tireName + " " + getString(R.string.msg_extraSensorNotificationHL2);
			break;
		case 8:
			message = sensor.tireName + " " + getString(R.string.msg_extraSensorNotificationHL3);
			break;
		case 3:
			message = sensor.tireName + " " + getString(R.string.msg_extraSensorNotificationLL1);
			break;
		case 4:
			message = sensor.tireName + " " + getString(R.string.msg_extraSensorNotificationLL2);
			break;
		case 5:
			message = sensor.tireName + " " + getString(R.string.msg_extraSensorNotificationLL3);
			break;
		}
		
		// The Incar lookup uses sensor.airpair rather than the tireAirpair key. A database error
		// only drops the vehicle-name prefix.
		String tempAirpair = sensor.airpair;
		Incar tempIncar = null;
		try {
			tempIncar = Incar.getOneBy("airpair", tempAirpair);
			if (tempIncar != null)
				message = tempIncar.name + " " + message;
		} catch (SQLException e) {
			Logger2.logException(e);
			e.printStackTrace();
		}
		
		// A tireValue of 0 or less adds no value prefix for either temperature or pressure.
		if (alerttype == 2) {
			if (tireValue > 0) {
				int tempUnitNum = Application.getPreferences().getInt("tempUnit", 0);
				
				// The temperature is converted with the formula at the user's tempUnit index and
				// shown as a whole number.
				long tempValue = DeviceUtils.TimeUtils.evaluateLong(
						ConversionFormulas.temperatureFormulas[tempUnitNum], tireValue);
						
				String tempValueStr = String.format("%d", tempValue);
				String tempUnitStr = getResources().getStringArray(
						R.array.tempUnit)[tempUnitNum];
				message = "(" + tempValueStr + " " + tempUnitStr + ") " + message;
			}
		} else {
			if (tireValue > 0) {
				int pressureUnitNum = Application.getPreferences().getInt("pressureUnit", 0);
				String tempValueStr = "0";
			    
			    // Unit 0 shows the raw base value unchanged. The other units are converted with
			    // the baseToUnit formula for that index.
			    if (pressureUnitNum == 0) {
			    	tempValueStr = String.valueOf(tireValue);
			    } else if (pressureUnitNum == 2) {
			    	float tempValue = DeviceUtils.TimeUtils.evaluateFloat(
			    			ConversionFormulas.baseToUnit[pressureUnitNum], tireValue);
			    	// Rounds to the nearest 0.2, then caps the result at 87. Example: 31.37 × 5 =
			    	// 156.85, which rounds to 157, and 157 / 5 gives 31.4.
			    	tempValue = Math.round(tempValue * 5) / 5.0f;

			    	if (tempValue > 87) tempValue = 87;
			    	tempValueStr = String.format("%.1f", tempValue);
			    } else {
			    	float tempValue = DeviceUtils.TimeUtils.evaluateFloat(
			    			ConversionFormulas.baseToUnit[pressureUnitNum], tireValue);
			    	tempValueStr = String.format("%.2f", tempValue);
			    }
			    
			    // The displayed value is forced to 0 at or below the same limit of 10 that
			    // isDeflated uses.
			    if (tireValue <= 10) tempValueStr = "0";
			    
			    String tempUnitStr = getResources().getStringArray(
						R.array.pressureUnit)[pressureUnitNum];
			    
			    // Only the first three characters of the label for unit 3 are shown.
			    if (pressureUnitNum == 3)
			    	tempUnitStr = tempUnitStr.substring(0, 3);
				message = "(" + tempValueStr + " " + tempUnitStr + ") " + message;
			}
		}
		
		// Example: an airpair ending in "AB" with tireId 3 gives 65 × 1,000,000 + 66 × 1000 + 3 =
		// 65,066,003. The id is stable per sensor, so each new alert for that sensor replaces its
		// previous notification.
		notificationId = tempAirpair.charAt(tempAirpair.length() - 2) * 1000 * 1000
				+ tempAirpair.charAt(tempAirpair.length() - 1) * 1000 + sensor.tireId.intValue();
		
		intent.putExtra("airpair", sensor.airpair);
		intent.putExtra("alerttype", alerttype);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The notification id doubles as the request code, so each sensor gets its own
		// PendingIntent. FLAG_UPDATE_CURRENT refreshes its airpair and alerttype extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder = new Notification.Builder(this).setAutoCancel(true)
				.setContentIntent(pendingIntent).setContentText(message)
				.setContentTitle(getString(R.string.app_name))
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setSmallIcon(R.drawable.ic_notification_icon)
				.setStyle(new Notification.BigTextStyle().bigText(message));
		
		// From Android O on, notifications need a channel. Creating the same channel id again on
		// every alert leaves one channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("com.norrarix.tire2");
			NotificationChannel channel = new NotificationChannel("com.norrarix.tire2",
					"Wheel Monitor", NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
		}
		
		notificationManager.notify(notificationId, builder.build());
		
		/* Play the alarm tone unless the sensors screen is showing in the foreground. */
		playAlarmTone();
		
		// The time, type and id are recorded only after posting, which feeds the throttling in
		// notifyIfDue and the cancel in acknowledge.
		lastAlertTime.put(airpair, now);
		lastAlertType.put(airpair, alerttype);
		notificationIds.put(airpair, notificationId);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	/**
	 * The maps are created before the receiver is registered, so the first broadcast finds them
	 * ready.
	 */
	@Override
	public void onCreate() {
		Logger2.logWtf(logTag, "onCreate");
		super.onCreate();
		
		acknowledgedTypes = new HashMap<String, Integer>();
		lastAlertType = new HashMap<String, Integer>();
		lastAlertTime = new HashMap<String, Long>();
		sensorThresholds = new HashMap<String, long[]>();
		notificationIds = new HashMap<String, Integer>();
		
		sensors = new HashMap<String, TireSensor>();
		
		scanFilter = new IntentFilter("com.norrarix.tire.scan");
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		/* Setup scan broadcast receiver. */
		scanReceiver = new ScanReceiver();
		
		// From API 33 the receiver is registered as not exported. On older versions, senders must
		// hold BaseActivity.BROADCAST_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(scanReceiver, scanFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(scanReceiver, scanFilter, BaseActivity.BROADCAST_PERMISSION, null);
	}
	
	@Override
	public void onDestroy() {
		Logger2.logWtf(logTag, "onDestroy");
		super.onDestroy();
		
		unregisterReceiver(scanReceiver);
	}
	
	/**
	 * With no logged-in user the service stops and asks not to be restarted. If the user check
	 * throws, the exception is printed and START_STICKY is returned.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger2.logWtf(logTag, "onStartCommand");
		
		try {
			if (User.getCurrentUser() == null) {
				stopSelf();
				return START_NOT_STICKY;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return START_STICKY;
	}
}

/*
 * Keeps the app's monitoring alive as a foreground service with an ongoing notification; its
 * Disable action broadcasts the stop action that stopReceiver handles. onCreate builds the
 * notification, loads the user with retries and caches Incars and sensors through refreshData. It
 * also starts a reviver that every 5 seconds keeps BTScanner and the helper services running and
 * restarts a scan that has gone quiet. updateTireLevel, notifyNewSetting and cancelAlerts share
 * maps keyed by makeSensorKey, where tire id 9 marks the per-airpair entry.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.norrarix.tire.R;
import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.activities.Main;
import com.norrarix.tire.activities.SensorsTab;
import com.norrarix.tire.bluetooth.BleScanner;
import com.norrarix.tire.bluetooth.TireScanCallback;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FoboService extends Service {

    /**
     * Set at the end of onCreate and cleared in onDestroy.
     */
    public static FoboService instance;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private Handler handler;
    private BroadcastReceiver stopReceiver;
    private PendingIntent stopPendingIntent;
    private PendingIntent contentIntent;
    private Intent stopIntent;
    private Intent mainIntent;

    //Logic
    private Runnable reviverTask;

    //Cached data
    private List<Incar> incars;
    private List<Sensor> sensors;

    private HashMap<String, int[][]> sensorHistory;
    /**
     * Per-airpair time of the last upload triggered by updateTireLevel, in getUnixTime units. It
     * limits uploads to one per 180 units.
     */
    private HashMap<Integer, Long> lastAlertTimes;
    /**
     * Time at which cancelAlerts removed each tire's notification.
     */
    private HashMap<Integer, Long> dismissTimes;
    private HashMap<Integer, Integer> tireStatuses;
    /**
     * Last accepted level per tire. updateTireLevel compares new levels against it, and
     * notifyNewSetting clears it.
     */
    private HashMap<Integer, Integer> tireLevels;

    /**
     * Packs the low bytes of characters 13, 14 and 15 of airpair and the low byte of tireId into a
     * big-endian int, so the key depends only on those three characters and the id. airpair must
     * be at least 16 characters long. For example, tireId 9 sets the lowest byte to 0x09, and tire
     * position 1 (id 0) sets it to 0x00.
     */
    private int makeSensorKey(String airpair, int tireId) {
        char[] c = airpair.toCharArray();
        byte[] bytes = new byte[]{(byte)c[13], (byte)c[14], (byte)c[15], (byte)(tireId & 0xFF)};

        return ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * Returns null both when no user is logged in and when the lookup throws; callers treat the
     * two cases alike.
     */
    private User loadCurrentUser() {
        User user = null;
        try {
            user = User.getCurrentUser();
            if (user == null) {
                Logger2.info("FoboService", "User is not logged in.");
                return user;
            }
        } catch (Exception e) {
            Logger2.error("FoboService", "Get user failed.");
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Needs notificationManager, mainIntent and stopPendingIntent, which onCreate sets before
     * calling it. On Android O and later it first creates the low-importance channel that
     * notifyNewSetting and NBTState also post to.
     */
    public void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Notification Channel apis are available on >=Oreo
            //Mandatory to create a channel
            this.notificationBuilder = new Notification.Builder(this,"com.norrarix.tire1");
            int importance = NotificationManager.IMPORTANCE_LOW;
            String channelId = "com.norrarix.tire1";
            String channelName = "FOBO Tire";

            NotificationChannel mChannel = new NotificationChannel(
                    channelId,
                    channelName,
                    importance
            );

            notificationManager.createNotificationChannel(mChannel);
        } else {
            //Notification channels not available on < Oreo
            this.notificationBuilder = new Notification.Builder(this);
        }

		this.contentIntent = PendingIntent.getActivity(this, 0, this.mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		this.notificationBuilder.addAction(R.drawable.ic_notification_disable, "Disable", this.stopPendingIntent);
        this.notificationBuilder.setContentIntent(this.contentIntent);
        this.notificationBuilder.setContentText("Running...").setContentTitle("Fobo Tire Service");
        this.notificationBuilder.setOngoing(true).setSmallIcon(R.drawable.ic_notification_icon);
        // Notification id 500 keeps this service in the foreground.
        this.startForeground(500, this.notificationBuilder.build());
	}

	/**
	 * Reloads data so the sensor list is current, then forgets the stored level of each of the
	 * airpair's tires so that the next reading for each is accepted. It also clears the airpair's
	 * upload throttle. It then posts a notification that opens SensorsTab for the airpair under
	 * the airpair's id-9 key, so a newer notification for the same airpair replaces it.
	 */
	public void notifyNewSetting(Incar settings)
	{
		this.refreshData();
        
        for(Sensor sensor : this.getSensorsFor(settings.airpair))
        {
    		int key = this.makeSensorKey(settings.airpair, sensor.tirePos - 1);
    		tireLevels.remove(key);
        }
        
        this.lastAlertTimes.remove(makeSensorKey(settings.airpair, 9));

        Intent intent = new Intent(this, SensorsTab.class);
        intent.putExtra("airpair", settings.airpair);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("com.norrarix.tire1");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
        builder.setContentText(String.format(this.getString(R.string.message_new_setting), settings.name));
        builder.setContentTitle(this.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        this.notificationManager.notify(this.makeSensorKey(settings.airpair, 9), builder.build());
	}
	
	/**
	 * Removes each tire notification of the airpair and the airpair's id-9 notification, and
	 * records the cancel time per tire in dismissTimes.
	 */
	public void cancelAlerts(String airpair)
	{
        for(Sensor sensor : this.getSensorsFor(airpair))
        {
    		int key = this.makeSensorKey(airpair, sensor.tirePos - 1);
    		this.notificationManager.cancel(key);
    		dismissTimes.put(key, DeviceUtils.TimeUtils.getUnixTime());
        }
        
        this.notificationManager.cancel(this.makeSensorKey(airpair, 9));
	}
	
	/**
	 * Stores the level unless the move is one the previous level rules out. From above 3, any
	 * level from 3 up to the previous one is ignored. From 0 to 2, any level from the previous one
	 * up to 3 is ignored. From 3 or from below -1, every level is ignored. From -1, only -1 is
	 * ignored. For example, 5 then 4 is ignored but 5 then 6 is stored; 1 then 2 is ignored but 1
	 * then 0 is stored. A tire with no stored level always passes.
	 */
	public void updateTireLevel(final String airpair, int tireId, int level)
	{
        int key = this.makeSensorKey(airpair, tireId);
        int previousLevel = -999;
        
        if(this.tireLevels.get(key) != null)
        {
        	previousLevel = this.tireLevels.get(key);
        	//Level decreasing, no event.
        	if(previousLevel > 3)
        	{
        		if(level <= previousLevel && level >= 3) return;
        	}
        	//Level increasing back to normal
        	else if(previousLevel < 3 && previousLevel > -1)
        	{
        		if(level >= previousLevel && level <= 3) return;
        	}
        	else if(previousLevel != -1 || level == -1) return;
        }

        this.tireLevels.put(key, level);

		
		// The level stays stored even when the call ends here. At most one upload per airpair
		// happens within 180 getUnixTime units of the last one.
		if(this.lastAlertTimes.get(makeSensorKey(airpair, 9)) != null && this.lastAlertTimes.get(makeSensorKey(airpair, 9)).longValue() + 180 >= DeviceUtils.TimeUtils.getUnixTime())
		{
			return;
		}

		SharedPreferences prefs = this.getSharedPreferences("com.norrarix.tire", MODE_PRIVATE);
		// Uploads only for airpairs whose OWNERSHIP preference is stored as false; a missing
		// preference counts as true and ends the call.
		if(prefs.getBoolean(airpair+"OWNERSHIP", true))
		{
			return;
		}
		
		// The throttle time is recorded now, before the delayed upload runs.
		this.lastAlertTimes.put(makeSensorKey(airpair, 9), DeviceUtils.TimeUtils.getUnixTime());
		
		// The Handler binds to the calling thread's Looper, so the caller needs one. The upload
		// runs through BTScanner 5 seconds later.
		new Handler().postDelayed(new Runnable()
		{
            @Override
			public void run()
			{
				BTScanner.instance.uploadIncar(airpair);
			}
		}, 5000);
	}
	
	public List<Incar> getIncars()
	{
		return this.incars;
	}
	
	/**
	 * Filters the cached sensors by exact airpair match. It needs a successful refreshData first,
	 * because sensors is null until then.
	 */
	public List<Sensor> getSensorsFor(String airpair)
	{
		List<Sensor> sensors = new ArrayList<Sensor>();
		for(Sensor sensor : this.sensors)
		{
			if(sensor.airpair.equals(airpair))
			{
				sensors.add(sensor);
			}
		}
		
		return sensors;
	}
	
	/**
	 * On a missing user or a database error it stops the service and keeps the previous lists. On
	 * success it refreshes WearService, then stops BTScanner's scan with a sync and restarts it,
	 * so the scanner reloads its configuration.
	 */
	public void refreshData()
	{
		if(Application.getContext() == null)
		{
			Application.setContext(this);
		}
		
		User user = this.loadCurrentUser();
		
		if(user == null)
		{
			this.stopSelf();
			return;
		}
		
		try
		{
			this.incars = Incar.listBy("email", user.email);
			this.sensors = Sensor.listAll();
		} catch (SQLException e) {
			Logger2.logException(e);
			Logger2.error("FoboService", "White list retrieval failed.");
			e.printStackTrace();
			this.stopSelf();
			return;
		}
		
		if(WearService.instance != null) WearService.instance.refreshAll();
		if(BTScanner.instance != null)
		{
			BTScanner.instance.stopScan(true);
			BTScanner.instance.restartScan();
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// These intents must exist before startForegroundNotification, which uses them.
		mainIntent = new Intent(this, Main.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        stopIntent = new Intent("stopfobotireservice");
        // Limited to this package, so only the app's own stopReceiver receives the Disable
        // broadcast.
        stopIntent.setPackage(this.getPackageName());
        stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        this.startForegroundNotification();
		
		if(Application.getContext() == null) Application.setContext(this);
		
		Logger2.logWtf("FoboService", "onCreate");
        Application.initDatabase();

        User user = this.loadCurrentUser();
        int i = 0;
        // One attempt above plus at most five more, each re-initialising the database with this
        // service as context.
        while(user == null)
        {
        	if(i == 5) break;
        	
        	Application.setContext(this);
            Application.initDatabase();
            
        	user = this.loadCurrentUser();
        	i++;
        }
        
        // Without a user, the service stops before the receiver, maps and reviver are set up, so
        // they stay null.
        if(user == null)
        {
            this.stopSelf();
            return;
        }

        // On Disable, it stops the foreground state and the service, unregisters itself and
        // cancels the reviver. It stops the helper services when the app is in the background or
        // no user is logged in, then clears their notifications and kills the process.
        this.stopReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
				stopForeground(true);
				stopSelf();

                try
                {
                    unregisterReceiver(stopReceiver);
                }
                catch(Exception e)
                {
                    Logger2.logException(e);
                    Logger2.error("FoboService", e.getMessage());
                }
                
                if (reviverTask != null)
                {
                    handler.removeCallbacks(reviverTask);
                }

                try {
                    if(!DeviceUtils.AppState.isAppInForeground() || User.getCurrentUser() == null)
                    {
                        DeviceUtils.AppState.stopService(AlarmMng.class);
                        DeviceUtils.AppState.stopService(XSensorAlarmMng.class);
                        DeviceUtils.AppState.stopService(WearService.class);
                        DeviceUtils.AppState.stopService(OverlayService.class);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                AlarmMng.cancelNotifications();
                XSensorAlarmMng.cancelAllNotifications();
				// Killing the process ends every service in it, so the teardown above does not
				// depend on onDestroy running.
				android.os.Process.killProcess(android.os.Process.myPid());
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            this.registerReceiver(this.stopReceiver, new IntentFilter("stopfobotireservice"), Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            // Below API 33 only senders holding the app's own signature permission reach it.
            this.registerReceiver(this.stopReceiver, new IntentFilter("stopfobotireservice"), BaseActivity.BROADCAST_PERMISSION, null);
        }
                        
        this.handler = new Handler();
        this.tireStatuses = new HashMap<Integer, Integer>();
        this.dismissTimes = new HashMap<Integer, Long>();
        this.lastAlertTimes = new HashMap<Integer, Long>();
        this.tireLevels = new HashMap<Integer, Integer>();
        this.sensorHistory = new HashMap<String, int[][]>();
        // Reschedules itself every 5 seconds until stopReceiver or onDestroy removes it.
        this.reviverTask = new Runnable()
        {
            @Override
            public void run()
            {
                Logger2.logWtf("FoboService", "Reviver is running.");
                // Starts BTScanner if needed; its instance can still be null on this pass.
                DeviceUtils.AppState.startServiceIfNotRunning(BTScanner.class);
                if (BTScanner.instance != null)
                {
                    Log.d("Reviver", "is scanning? "+BTScanner.instance.isScanning() + " is foreground? "+ DeviceUtils.AppState.isAppInForeground());
                    // A stopped scan is restarted only while the app is in the background.
                    if (!BTScanner.instance.isScanning() && !DeviceUtils.AppState.isAppInForeground())
                    {
                        BTScanner.instance.restartScan();
                    }

                    // If the callback class's static currentTime is more than 120 units behind
                    // now, the scan is stopped with a sync and restarted. For example, currentTime
                    // 1000 triggers a restart at 1121 but not at 1120. On Lollipop and later only
                    // a TireScanCallback is checked; the BleScanner check runs only below
                    // Lollipop.
                    long currentTime = 0L;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (BTScanner.currentCallback instanceof TireScanCallback) {
                            currentTime = TireScanCallback.currentTime;
                            if (currentTime + 120 < DeviceUtils.TimeUtils.getUnixTime()) {
                                Logger2.info("Scan", "2 minutes no data, restart scanning.");
                                BTScanner.instance.stopScan(true);
                                BTScanner.instance.restartScan();
                            }
                        }
                    } else if (BTScanner.currentCallback instanceof BleScanner) {
                        currentTime = BleScanner.currentTime;
                        if (currentTime + 120 < DeviceUtils.TimeUtils.getUnixTime()) {
                            Logger2.info("Scan", "2 minutes no data, restart scanning.");
                            BTScanner.instance.stopScan(true);
                            BTScanner.instance.restartScan();
                        }
                    }

                } else {
                    Log.d("Reviver", "btScanner is null? ");
                }
                
                DeviceUtils.AppState.startServiceIfNotRunning(AlarmMng.class);
                DeviceUtils.AppState.startServiceIfNotRunning(XSensorAlarmMng.class);
                DeviceUtils.AppState.startServiceIfNotRunning(WearService.class);

                // The overlay service follows the ISOVERLAYSERVICEENABLED preference on every
                // pass; the default is off.
                boolean isOverlayEnabled = Application.getDefaultPreferences().getBoolean("ISOVERLAYSERVICEENABLED", false);
                if(isOverlayEnabled)
                {
                    DeviceUtils.AppState.startServiceIfNotRunning(OverlayService.class);
                }
                else
                {
                    DeviceUtils.AppState.stopService(OverlayService.class);
                }
                
                handler.postDelayed(reviverTask, 5000);
            }
        };
        
        // First run comes 5 seconds after creation.
        this.handler.postDelayed(reviverTask, 5000);

        // Loads the Incars and the sensor list that getSensorsFor filters.
        this.refreshData();
        
        instance = this;
	}

	@Override
	public void onDestroy()
	{
        Logger2.logWtf("FoboService", "onDestroy");
        Logger2.error("FoboService", "onDestroy");
		super.onDestroy();
		instance = null;

        try
        {
            // The receiver may already have unregistered itself; the catch logs the resulting
            // exception.
            unregisterReceiver(this.stopReceiver);
        }
        catch(Exception e)
        {
            Logger2.logException(e);
            Logger2.error("FoboService", e.getMessage());
        }
		
		// reviverTask is null when onCreate stopped early, and handler is assigned at the same
		// point, so this check also keeps an unset handler from being used.
		if (this.reviverTask != null)
		{
			this.handler.removeCallbacks(reviverTask);
		}

        try {
            // Helper services stop only when the app is in the background or no user is logged in;
            // a lookup error leaves them running.
            if(!DeviceUtils.AppState.isAppInForeground() || User.getCurrentUser() == null)
            {
                DeviceUtils.AppState.stopService(AlarmMng.class);
                DeviceUtils.AppState.stopService(XSensorAlarmMng.class);
                DeviceUtils.AppState.stopService(WearService.class);
                DeviceUtils.AppState.stopService(OverlayService.class);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        Logger2.logWtf("FoboService", "onStartCommand");
		// START_STICKY asks the system to recreate the service after killing it.
		return START_STICKY;
	}
}

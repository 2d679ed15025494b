/*
 * Android service that watches tire sensor broadcasts and raises alerts for them. A receiver
 * registered in onCreate takes each broadcast's intent and stores it in a TireStatus monitor. It
 * checks the alert conditions in priority order, records each alert in a static map so that
 * repeats stay silent, and, for a new alert, plays a tone and posts a notification. Tire levels
 * are reported to FoboService. handleAlert stores the alert type in a field before the tone method
 * runs, because showNotification reads that field and the monitor's intent to build its message.
 * onStartCommand separately computes three-level pressure thresholds for each of the current
 * user's cars and writes them to shared preferences.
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
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.norrarix.tire.R;
import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.activities.SensorsTab;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.User;
import com.norrarix.tire.resources.AlertRecord;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.AudioPlayer;
import com.norrarix.tire.utils.ConversionFormulas;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;
import com.norrarix.tire.utils.TireStatus;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

public class AlarmMng extends Service {
    public static final String TAG = "AlarmMng";
    // alert records keyed by airpair + position + alert type
    public static HashMap<String, AlertRecord> alerts = new HashMap<>();
    /**
     * Holds the intent currently being handled; onReceive sets it, and the tone, notification and
     * clearing methods read their extras from it.
     */
    private TireStatus monitor = new TireStatus();
    /**
     * Static and assigned on first use in showNotification, so it stays null until some instance
     * has posted a notification.
     */
    private static NotificationManager notificationManager;
    /**
     * Written by handleAlert just before a tone method runs; showNotification uses it to pick the
     * message text and decide whether to add a pressure or temperature prefix.
     */
    private int alertType;
    private HandlerThread thread;
    /**
     * Packs the tag's characters at indexes 13 to 15 (low byte of each) and the low byte of the id
     * into a big-endian int. The tag needs at least 16 characters. A position of 2 gives a final
     * byte of 0x02, so later alerts for the same airpair and position replace the earlier
     * notification, whatever their alert type.
     */
    private int notificationId(String notificationTag, int notificationId){
        return ByteBuffer.wrap(new byte[]
                {(byte)notificationTag.charAt(13), (byte)notificationTag.charAt(14), (byte)notificationTag.charAt(15), (byte) (notificationId & 0xFF)}).getInt();
    }

    public static void cancelNotifications(){
        // Does nothing when no notification has been posted yet, since the manager is only fetched
        // in showNotification.
        if(notificationManager != null){
            notificationManager.cancelAll();
        }

    }

    private static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norrarix.tire.scan");
        return intentFilter;
    }

    /**
     * Returns without sound or notification while the app is in the foreground with SensorsTab on
     * top. Otherwise it plays the tone chosen by the "alarmTone" preference, an index into
     * R.array.alarmToneRawFiles that defaults to entry 0.
     */
    private void playAlarmTone() {
        if(DeviceUtils.AppState.isAppInForeground() && DeviceUtils.AppState.isTopActivity(SensorsTab.class.getName())){
            return;
        }
        Logger2.info(TAG, "=>" + monitor.getIntent().getExtras());

        int sel = Application.getPreferences().getInt("alarmTone", 0);
        String filename = getResources().getStringArray(R.array.alarmToneRawFiles)[sel];
        Logger2.info(TAG,filename);
        // The array holds raw resource names, which are resolved to ids at run time.
        AudioPlayer.playAudio(Application.getResourceId(filename,"raw"));
        showNotification();

    }

    /**
     * Uses the same foreground check as playAlarmTone, but always plays one fixed tone; it is used
     * for level 1 and low battery alerts.
     */
    private void playSpectraTone() {
        if(DeviceUtils.AppState.isAppInForeground() && DeviceUtils.AppState.isTopActivity(SensorsTab.class.getName())){
            return;
        }
        AudioPlayer.playAudio(R.raw.fobo_spectra);
        showNotification();

    }

    private void showNotification() {
        String aID = monitor.getIntent().getStringExtra("airpair");
        Integer position = monitor.getIntent().getIntExtra("position", 0);

        String[] tirePosLabels = Application.getStringArray(R.array.tirePosLabel);
        String[] tirePosAcronyms = Application.getStringArray(R.array.tirePosAcronym);
        // Length 16 is required because notificationId reads characters up to index 15. The
        // position must index both label arrays.
        if (aID == null || aID.length() < 16 || position < 0
                || position >= tirePosLabels.length || position >= tirePosAcronyms.length) {
            return;
        }
        String tirePosLabel = tirePosLabels[position];
        String tirePosAcronym = tirePosAcronyms[position];


        String carName = Application.getPreferences().getString(aID + "CARNAME", null);
        String message = null;
        // An alert type with no case here leaves the message null.
        switch (this.alertType) {
            case 5: // over temperature
                message = String.format(Application.getString(R.string.msg_tireTempratureHigh), carName, tirePosLabel, tirePosAcronym);
                break;
            case 4: // pressure level 3
                if (monitor.isStateOne()) {
                    message = String.format(Application.getString(R.string.msg_tirePressureL2High), carName, tirePosLabel, tirePosAcronym);
                } else {
                    message = String.format(Application.getString(R.string.msg_tireDeflated), carName, tirePosLabel, tirePosAcronym);
                }
                break;
            case 3: // pressure level 2
                if (monitor.isStateOne()) {
                    message = String.format(Application.getString(R.string.msg_tirePressureL2High), carName, tirePosLabel, tirePosAcronym);
                } else {
                    message = String.format(Application.getString(R.string.msg_tirePressureL2Low), carName, tirePosLabel, tirePosAcronym);
                }

                break;
            case 2: // pressure level 1
                if (monitor.isStateOne()) {
                    message = String.format(Application.getString(R.string.msg_tirePressureL1High), carName, tirePosLabel, tirePosAcronym);
                } else {
                    message = String.format(Application.getString(R.string.msg_tirePressureL1Low), carName, tirePosLabel, tirePosAcronym);
                }

                break;
            case 7: // zero pressure
                // Zero pressure passes only the car name, so the tire position is not shown.
                message = String.format(Application.getString(R.string.msg_tireDeflatedShort), carName);
                break;
            case 6: // low sensor signal
                message = String.format(Application.getString(R.string.msg_sensorLowSignal), carName, tirePosLabel, tirePosAcronym);
                break;
            case 1: // low battery
                message = carName + ": " + Application.getString(R.string.text_sensorLowBTR) + " (" + tirePosAcronym + ")";
                break;
        }
        // A missing extra gives -1 and skips the prefix; so does a zero reading.
        int pressure = monitor.getIntent().getIntExtra("pressure", -1);
        if (pressure > 0) {
            int preUnit = Application.getPreferences().getInt("pressureUnit", 0);
            String bar = "";
            // Unit 0 shows the raw value unconverted. Unit 2 rounds to the nearest 0.2 and caps at
            // 87. For example, a converted 30.13 times 5 is 150.65, which rounds to 151, and 151
            // divided by 5 gives 30.2. Other units show two decimals.
            if (preUnit == 0) {
                bar = String.valueOf(pressure);
            } else if (preUnit == 2) {
                float f = Math.round(DeviceUtils.TimeUtils.evaluateFloat(ConversionFormulas.baseToUnit[preUnit], pressure) * 5.0f) / 5.0f;
                if (f > 87.0f) {
                    f = 87.0f;
                }
                bar = String.format("%.1f", f);
            } else {
                bar = String.format("%.2f", DeviceUtils.TimeUtils.evaluateFloat(ConversionFormulas.baseToUnit[preUnit], pressure));
            }

            String pressureUnit = null;
            if (preUnit == 3) {
                // For unit 3 only the first three characters of the unit label are shown.
                pressureUnit = getResources().getStringArray(R.array.pressureUnit)[preUnit].substring(0, 3);
            } else {
                pressureUnit = getResources().getStringArray(R.array.pressureUnit)[preUnit];
            }

            // Compares the raw reading, not the converted one, so any reading of 10 or less
            // displays as 0 in every unit.
            if (pressure <= 10) {
                bar = "0";
            }

            // Only pressure alert types 2, 3 and 4 get the pressure prefix.
            switch (this.alertType) {
                case 3:
                case 2:
                case 4:
                    message = "(" + bar + " " + pressureUnit + ") " + message;
                    break;
            }

        }
        int temperature = monitor.getIntent().getIntExtra("temperature", -1);
        if (temperature > 0) {
            int tempUnit = Application.getPreferences().getInt("tempUnit", 0);
            String temp = String.format("%d", DeviceUtils.TimeUtils.evaluateLong(ConversionFormulas.temperatureFormulas[tempUnit], temperature));
            String tempUnitDisplay = getResources().getStringArray(R.array.tempUnit)[tempUnit];
            // Only the over-temperature alert, type 5, gets the temperature prefix.
            switch (this.alertType) {

                case 5:
                    message = "(" + temp + " " + tempUnitDisplay + ") " + message;
                    break;
            }

        }

        Logger2.info(TAG, "***>" + message);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        Intent notificationIntent = new Intent(this, SensorsTab.class);
        notificationIntent.putExtra("airpair", aID);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Using the current time as the request code gives each alert its own PendingIntent
        // instead of reusing an older one with stale extras.
        PendingIntent intent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(Application.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setContentText(message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.norrarix.tire2";
            builder.setChannelId(channelId) ;
            // Creating a channel with an existing id does not create a second channel, so
            // repeating this on every alert is harmless.
            NotificationChannel channel   = new NotificationChannel(
                    channelId,
                    "FOBO Tire",
                    NotificationManager.IMPORTANCE_HIGH
            )   ;
            notificationManager.createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setGroup("Alert");
            builder.setGroupSummary(true);

        }

        builder.setContentIntent(intent);
        notificationManager.notify(notificationId(aID, position), builder.build());

    }

    /**
     * Matches records by airpair and position across all alert types, and sets each match to state
     * 0 rather than removing it. The map is only read during iteration, so the loop does not
     * disturb the keySet iterator.
     */
    private void clearAlerts() {
        String aID = monitor.getIntent().getStringExtra("airpair");
        int position = monitor.getIntent().getIntExtra("position", -1);

        for (String key : alerts.keySet()) {
            AlertRecord alert = alerts.get(key);

            if (alert.getNotificationTag().equals(aID) && alert.getNotificationId() == position) {
                alert.setAlertState(0);
            }
        }
    }


    //**********************************************************
    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder has no members, so binding gives clients nothing beyond the connection.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 建立一個新的執行緒
        thread = new HandlerThread("BTScan", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // From Android 13 the receiver is not exported. On earlier versions, senders must hold
        // BaseActivity.BROADCAST_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, createIntentFilter(), BaseActivity.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onDestroy() {
        Logger2.info(TAG, "onDestroy");

        // Mirrors the registration in onCreate.
        unregisterReceiver(receiver);
        thread.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.info(TAG, "onCreate");

        try {
            // Without a signed-in user there are no cars to set up, so the service stops itself.
            if (User.getCurrentUser() == null) {
                stopSelf();
                return START_NOT_STICKY;
            }


            // Every level for every car goes through one editor, and commit comes after the loop
            // inside the try. An exception partway through the cars therefore leaves none of the
            // new values saved.
            SharedPreferences.Editor editor = Application.getPreferencesEditor();
            Iterator<Incar> it = Incar.listBy("email", User.getCurrentUser().email).iterator();
            while (it.hasNext()) {
                Incar incar = it.next();

                // L3 for both the front and rear upper limits is 349, or 599 when the car's
                // "ISPLUS" flag is set.
                long fUHTemp = 349;
                if (Application.getPreferences().getBoolean(incar.airpair + "ISPLUS", false)) {
                    fUHTemp = 599;
                }
                // L2 starts 35% above the recommended value. If that is not above the maximum, it
                // becomes the maximum plus 5%. It is then capped at 2 below L3. Example: a
                // recommended value of 100 gives 135; with a maximum of 140, 135 ≤ 140, so it
                // becomes round(147.0) = 147, which stays below 349.
                long fUMTemp = DeviceUtils.TimeUtils.evaluateInt("i + (i * 35 / 100)", incar.ftRec).intValue();
                if (fUMTemp <= incar.ftMax) {
                    fUMTemp = Math.round(incar.ftMax * 1.05);
                }
                if (fUMTemp >= fUHTemp) {
                    fUMTemp = fUHTemp - 2l;
                }
                Logger2.info(TAG, "FU" + incar.ftMax + ":" + fUMTemp + ":" + fUHTemp);
                editor.putLong(incar.airpair + "FU_L1", incar.ftMax);
                editor.putLong(incar.airpair + "FU_L2", fUMTemp);
                editor.putLong(incar.airpair + "FU_L3", fUHTemp);

                // The lower L2 starts 15% below the recommended value. If that is not below the
                // minimum, it becomes 95% of the minimum. If it falls to or under the mode's
                // default threshold, which is also L3, it becomes 2 above that threshold. A null
                // mode uses index 0.
                long fLMTemp = DeviceUtils.TimeUtils.evaluateInt("i - (i * 15 / 100)", incar.ftRec).intValue();
                if (fLMTemp >= incar.ftMin) {
                    fLMTemp = Math.round(incar.ftMin * 0.95);
                }
                if (fLMTemp <= TireStatus.defaultThresholds[incar.mode == null ? 0 : incar.mode]) {
                    fLMTemp = TireStatus.defaultThresholds[incar.mode == null ? 0 : incar.mode] + 2;

                }
                long fLTemp = TireStatus.defaultThresholds[incar.mode == null ? 0 : incar.mode];
                Logger2.info(TAG, "FL" + incar.ftMin + ":" + fLMTemp + ":" + fLTemp);
                editor.putLong(incar.airpair + "FL_L1", incar.ftMin);
                editor.putLong(incar.airpair + "FL_L2", fLMTemp);
                editor.putLong(incar.airpair + "FL_L3", fLTemp);

                // The rear upper L3 reuses the front value; the rear levels otherwise follow the
                // same steps, using the rear fields.
                long rUHTemp = fUHTemp;
                long rUMTemp = DeviceUtils.TimeUtils.evaluateInt("i + (i * 35 / 100)", incar.rtRec).intValue();
                if (rUMTemp <= incar.rtMax) {
                    rUMTemp = Math.round(incar.rtMax * 1.05);
                }
                if (rUMTemp >= rUHTemp) {
                    rUMTemp = rUHTemp - 2l;
                }

                Logger2.info(TAG, "RU" + incar.rtMax + ":" + rUMTemp + ":" + rUHTemp);
                editor.putLong(incar.airpair + "RU_L1", incar.rtMax);
                editor.putLong(incar.airpair + "RU_L2", rUMTemp);
                editor.putLong(incar.airpair + "RU_L3", rUHTemp);

                long rLMTemp = DeviceUtils.TimeUtils.evaluateInt("i - (i * 15 / 100)", incar.rtRec).intValue();
                if (rLMTemp >= incar.rtMin) {
                    rLMTemp = Math.round(incar.rtMin * 0.95);
                }
                if (rLMTemp <= TireStatus.defaultThresholds[incar.mode == null ? 0 : incar.mode]) {
                    rLMTemp = TireStatus.defaultThresholds[incar.mode == null ? 0 : incar.mode] + 2;
                }
                long rLTemp = TireStatus.defaultThresholds[incar.mode == null ? 0 : incar.mode];

                Logger2.info(TAG, "RL" + incar.rtMin + ":" + rLMTemp + ":" + rLTemp);
                editor.putLong(incar.airpair + "RL_L1", incar.rtMin);
                editor.putLong(incar.airpair + "RL_L2", rLMTemp);
                editor.putLong(incar.airpair + "RL_L3", rLTemp);
            }
            editor.commit();


        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }

        // Returns START_NOT_STICKY on every path, so the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        Logger2.info(TAG, "onTaskRemoved");
    }

    //================================ bind ====================

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {

    }

    //================================ 接收廣播訊息 ===================
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        // Builds the key by joining airpair, position and type; for example, airpair A, position 1
        // and type 2 give "A12". It returns true when a record for that key exists and is still
        // alerted, refreshing its timestamp so the caller stays silent. Otherwise it stores a new
        // record in state 1 and returns false, which tells the caller to play a tone.
        public boolean handleAlert(int alertType) {
            // This must be set before the caller's tone method runs, because showNotification
            // reads it.
            AlarmMng.this.alertType = alertType;

            Logger2.info(TAG, "**>" + alertType);
            String aID = monitor.getIntent().getStringExtra("airpair");
            int label = monitor.getIntent().getIntExtra("position", 0);
            String key = aID + label + alertType;
            Logger2.info(TAG, "**>" + key);
            if (alerts.containsKey(key) && alerts.get(key).isAlerted()) {
                alerts.get(key).refreshTimestamp();
                return true;
            } else {
                alerts.put(key, new AlertRecord(aID, label, alertType, 1));
                return false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.info(TAG, "" + intent.getStringExtra("airpair"));


            FoboService service = FoboService.instance;

            String aID = intent.getStringExtra("airpair");
            int label = intent.getIntExtra("position", -1);
            // Readings are ignored unless a boolean preference keyed by the airpair itself is
            // true.
            if (Application.getPreferences().getBoolean(intent.getStringExtra("airpair"), false) == false) {
                return;
            }
            // The monitor checks that follow all read this intent.
            monitor.setIntent(intent);
            // A reading that is neither zero-pressure state nor category four sets any stored
            // zero-pressure record (type 7) for this tire back to state 0.
            if (!monitor.isStateThree() && !monitor.isCategoryFour()) {
                String key = aID + label + "7";
                AlertRecord record = alerts.get(key);
                if (record != null) {
                    record.setAlertState(0);
                }
            }
            // Every path through this branch returns. The only action it takes is the type 7 alert
            // with level 0, and that happens only when ISALERTATZEROPRESSURE (default true) is on
            // and isStateThree holds, whatever the car's mode. A failed lookup leaves incar null.
            if (monitor.isCategoryFour()) {
                Incar incar = null;
                try {
                    incar = Incar.getOneBy("airpair", aID);
                } catch (SQLException e) {
                    Logger2.logException(e);
                    e.printStackTrace();
                }

                monitor.checkLevel1();
                if (incar == null || incar.mode == null || incar.mode != 1 || (Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true) && monitor.isStateThree())) {
                    if (Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)) {
                        if (monitor.isStateThree()) {
                            if (!handleAlert(7)) {
                                playAlarmTone();
                            }
                            service.updateTireLevel(aID, label, 0);
                        } else {
                            return;
                        }

                    }
                    return;
                }
                return;

            }
            // Only category one readings go on to the graded checks below.
            if (!monitor.isCategoryOne()) {
                return;
            }
            monitor.setIntent(intent);
            // Only the first matching condition acts, in this order: fault warning, fault alert,
            // overheating, level 3, level 2, level 1, low battery. For example, an overheated tire
            // that also has low pressure reports only overheating.
            if (monitor.isFaultWarning()) {
                // no alert while a fault warning is pending
            } else if (monitor.isFaultAlert()) {
                if (!handleAlert(6)) {
                    playAlarmTone();
                }

                // A fault alert reports level -1. For pressure levels 3, 2 and 1, a high reading
                // (isStateOne) reports 6, 5 or 4, and a low reading (isStateTwo) reports 0, 1 or
                // 2.
                service.updateTireLevel(aID, label, -1);
            } else if (monitor.isOverheated()) {
                // Overheating raises an alert but does not report a level.
                if (!handleAlert(5)) {
                    playAlarmTone();
                }

            } else if (monitor.checkLevel3()) {
                if (!handleAlert(4)) {
                    playAlarmTone();
                }
                if (monitor.isStateOne()) {
                    service.updateTireLevel(aID, label, 6);
                } else if (monitor.isStateTwo()) {
                    service.updateTireLevel(aID, label, 0);
                }
            } else if (monitor.checkLevel2()) {
                if (!handleAlert(3)) {
                    playAlarmTone();
                }
                if (monitor.isStateOne()) {
                    service.updateTireLevel(aID, label, 5);
                } else if (monitor.isStateTwo()) {
                    service.updateTireLevel(aID, label, 1);
                }
            } else if (monitor.checkLevel1()) {
                // Level 1 and low battery use the fixed tone rather than the chosen alarm tone.
                if (!handleAlert(2)) {
                    playSpectraTone();
                }
                if (monitor.isStateOne()) {
                    service.updateTireLevel(aID, label, 4);
                } else if (monitor.isStateTwo()) {
                    service.updateTireLevel(aID, label, 2);
                }
            } else if (monitor.isBatteryLow()) {
                if (!handleAlert(1)) {
                    playSpectraTone();
                }
            } else {
                // A reading that matches none of the conditions resets this tire's records for
                // every alert type.
                clearAlerts();
            }
        }
    };


}

/*
 * Draws a floating tire-sensor overlay: a small draggable compact view of four tire icons, plus a
 * detail panel of per-position boxes that a quick tap opens or closes. A SensorReceiver listens
 * for "com.norrarix.tire.scan" broadcasts, drops stale or out-of-range ones, and follows the
 * airpair with the newest reading. When that airpair changes, it reloads the Incar and its Sensor
 * rows, then hands each reading to updateFromIntent. The view helpers find child views by ids
 * built from a prefix plus a position 0–3, so both views must be inflated in onCreate first.
 * compactParams and detailParams are shared by the touch listener and repositionDetail so the
 * panel follows the icon.
 */
package com.norrarix.tire.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.tire.R;
import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.ConversionFormulas;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;
import com.norrarix.tire.utils.TireStatus;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class OverlayService extends Service {
    private WindowManager windowManager;
    private View compactView;
    private View detailView;
    private LayoutParams compactParams;
    private LayoutParams detailParams;

    /**
     * Whether detailView is currently attached to windowManager; every addView/removeView of the
     * panel must keep this in step, because removing a view that is not attached throws.
     */
    private boolean detailShown;

    /**
     * Recomputed from preferences on every reading in updateFromIntent, so it is only a holder for
     * the latest value.
     */
    private float altitudeOffset;

    private class SensorReceiver extends BroadcastReceiver {
        public Incar currentIncar;
        private List<Sensor> sensors;
        /**
         * Airpair whose readings the overlay currently displays; broadcasts for any other airpair
         * are ignored after bookkeeping.
         */
        private String lastAirpair;
        /**
         * Keyed by airpair concatenated with position, e.g. airpair "AB" and position 2 give
         * "AB2"; holds the newest lastreadtime seen for that key.
         */
        private HashMap<String, Long> lastReadTimes = new HashMap<String, Long>();
        private long latestReadTime = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only categories 1, 2 and 4 are handled; a missing extra reads as -1 and is dropped.
            if(intent.getIntExtra("category", -1) != 2 && intent.getIntExtra("category", -1) != 1 && intent.getIntExtra("category", -1) != 4) {
                return;
            }

            // Positions 0–3 are tire slots; -99 is the marker toggleDetail sends when the panel
            // closes; any other value is dropped.
            int position = intent.getIntExtra("position", -1);

            if(position < 0 || position > 3) {
                if (position != -99)
                    return;
            }

            String airpair = intent.getStringExtra("airpair");

            // Drops a reading older than the last one seen for this airpair and position; an equal
            // timestamp passes and overwrites the entry.
            if(lastReadTimes.get(airpair + position) != null && intent.getLongExtra("lastreadtime", -1) < lastReadTimes.get(airpair + position)) {
                return;
            } else {
                lastReadTimes.put(airpair + position, intent.getLongExtra("lastreadtime", -1));
            }

            // A -99 marker switches the followed airpair at once, whatever its time; otherwise the
            // newest reading wins. Example: A at 100, then B at 150 makes B followed; a later A at
            // 120 passes the check above but is not above 150, so it returns below.
            if(position == -99) {
                lastAirpair = airpair;
            } else if(intent.getLongExtra("lastreadtime", -1) > latestReadTime) {
                lastAirpair = airpair;
                latestReadTime = intent.getLongExtra("lastreadtime", -1);
            }

            if (airpair == null || lastAirpair == null || !airpair.equals(lastAirpair))
                return;

            // Reload when nothing is loaded or the followed airpair changed; toggleDetail also
            // clears currentIncar so that closing the panel forces a reload.
            if (currentIncar == null || !currentIncar.airpair.equals(airpair)) {
                try {
                    Logger2.error("Overlay", "reload");
                    currentIncar = Incar.getOneBy("airpair", airpair);

                    // No Incar for this airpair: a freshly inflated detail view replaces the old
                    // one to reset all boxes, and the compact tire icons are hidden.
                    if(currentIncar == null) {
                        // The old instance must be removed before detailView is reassigned, since
                        // windowManager only knows the old object.
                        if (detailShown)
                            windowManager.removeView(detailView);

                        detailView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_sensors_detail, null);

                        if (detailShown)
                            windowManager.addView(detailView, detailParams);

                        for (int i = 0; i < 4; i++) {
                            int tirePos = Application.getResourceId("tire_" + i, "id");

                            ImageView tire = (ImageView) compactView.findViewById(tirePos);

                            if (tire != null) {
                                tire.setVisibility(View.INVISIBLE);
                            }
                        }

                        return;
                    }

                    // Sensor.tirePos is 1-based, so tirePos 1–4 map to box/tire positions 0–3
                    // below.
                    sensors = Sensor.listBy("airpair", currentIncar.airpair);

                    for (Sensor sensor : sensors) {
                        int arrayPos = sensor.tirePos - 1;
                        switch (sensor.status) {
                            case 0:
                                showStatusText(arrayPos, "Dis");
                                // Also stamps the current time for this position, so the freshness
                                // check above drops any broadcast for it with an older
                                // lastreadtime; the key matches because broadcast positions are
                                // 0-based.
                                lastReadTimes.put(airpair + arrayPos, DeviceUtils.TimeUtils.getUnixTime());
                                break;
                            case 1:
                                showNoMeasurement(arrayPos);
                                break;
                            case 2:
                                hideSensor(arrayPos);
                                break;
                            case 3:
                                showStatusText(arrayPos, "N'inst");
                                break;
                            case 4:
                                showStatusText(arrayPos, "Rlsd");
                                break;
                            case 5:
                                showStatusText(arrayPos, "N'syn");
                                break;
                            case 6:
                                showStatusText(arrayPos, "N'rot");
                                break;
                        }
                    }

                    BTScanner.instance.broadcastLatest();
                } catch (Exception e) {
                    e.printStackTrace();
                    currentIncar = null;
                    return;
                }
            }

            // A -99 marker carries no pressure and stops here, so it only changes which airpair is
            // followed and triggers the reload above.
            if (intent.getIntExtra("pressure", -1) == -1)
                return;

            updateFromIntent(intent);
        }
    }

    private SensorReceiver receiver;

    /**
     * Marks a position as present but without data: box and tire icon shown with the status_gok
     * image, and pressure and temperature both show the no-measurement text in dark grey.
     */
    private void showNoMeasurement(int arrayPos) {
        int idLePos = Application.getResourceId("box_" + arrayPos, "id");
        int tireLePos = Application.getResourceId("tire_" + arrayPos, "id");
        int pressureLePos = Application.getResourceId("pressure_"+arrayPos,"id");
        int batteryLePos = Application.getResourceId("battery_"+arrayPos,"id");
        int temDetPos = Application.getResourceId("temperature_"+arrayPos,"id");

        View boxLe = detailView.findViewById(idLePos);
        ImageView wheelLe = (ImageView) compactView.findViewById(tireLePos);
        TextView pressLeDet = (TextView) boxLe.findViewById(pressureLePos);
        View batteryLe = boxLe.findViewById(batteryLePos);
        TextView temperatureLe = (TextView) boxLe.findViewById(temDetPos);

        boxLe.setVisibility(View.VISIBLE);
        wheelLe.setVisibility(View.VISIBLE);
        wheelLe.setImageResource(R.drawable.status_gok);

        pressLeDet.setText(R.string.text_noMeasurement);
        pressLeDet.setTextColor(Color.rgb(51, 51, 51));

        batteryLe.setVisibility(View.VISIBLE);

        temperatureLe.setVisibility(View.VISIBLE);
        temperatureLe.setText(R.string.text_noMeasurement);
        temperatureLe.setTextColor(Color.rgb(51, 51, 51));
    }

    /**
     * Puts a short status word in the pressure field in grey and hides the tire icon, battery and
     * temperature, leaving only the box and text visible.
     */
    private void showStatusText(int arrayPos, String text) {
        int idLePos= Application.getResourceId("box_" + arrayPos, "id");
        int tireLePos = Application.getResourceId("tire_" + arrayPos, "id");
        int pressureLePos = Application.getResourceId("pressure_"+arrayPos,"id");
        int batteryLePos = Application.getResourceId("battery_"+arrayPos,"id");
        int temDetPos = Application.getResourceId("temperature_"+arrayPos,"id");

        View boxLe = detailView.findViewById(idLePos);
        View wheelLe = compactView.findViewById(tireLePos);
        TextView pressLeDet = (TextView) boxLe.findViewById(pressureLePos);
        View batteryLe = boxLe.findViewById(batteryLePos);
        View temperatureLe = boxLe.findViewById(temDetPos);

        boxLe.setVisibility(View.VISIBLE);
        wheelLe.setVisibility(View.INVISIBLE);

        pressLeDet.setText(text);
        pressLeDet.setTextColor(Color.GRAY);

        batteryLe.setVisibility(View.INVISIBLE);

        temperatureLe.setVisibility(View.INVISIBLE);
    }

    /**
     * Depends on receiver.currentIncar being non-null, which onReceive guarantees before it
     * reaches updateFromIntent. Pressures that round to 350 or more become 349 unless the
     * airpair's ISPLUS preference is set. The cap is applied before the -1 check, which is
     * unaffected because -1 rounds below 350.
     */
    private String formatPressure(float pressure) {
        if(!Application.getPreferences().getBoolean(receiver.currentIncar.airpair + "ISPLUS", false) && Math.round(pressure) >= 350)
            pressure = 349;

        if (pressure != -1) {
            // Values of 10 or less display as "0" in every unit.
            if (pressure <= 10)
                return "0";

            int p = Application.getPreferences().getInt("pressureUnit", 0);
            // pressureUnit selects the formula from ConversionFormulas.baseToUnit: 0 shows the
            // rounded base value, 2 rounds to the nearest 0.2 with one decimal, and any other
            // index shows two decimals.
            if (p == 0)
                return String.valueOf(Math.round(pressure));
            else if (p == 2) {
                // Example: a converted 31.47 becomes 157.35 after ×5, rounds to 157, then ÷5 gives
                // 31.4, shown as "31.4"; results above 87 are capped at 87.
                float rounded = Math.round(DeviceUtils.TimeUtils.evaluateFloat(ConversionFormulas.baseToUnit[p], pressure) * 5) / 5f;
                if (rounded > 87f)
                    rounded = 87f;
                // String.format uses the default locale, so the decimal separator can be a comma.
                return String.format("%.1f", rounded);
            }
            return String.format("%.2f",
                    DeviceUtils.TimeUtils.evaluateFloat(ConversionFormulas.baseToUnit[p], pressure));
        }else
            return "--";
    }

    private String formatTemperature(float temperature) {
        if (temperature != -1) {
            int t = Application.getPreferences().getInt("tempUnit", 0);
            // The same tempUnit index picks both the formula and the suffix from R.array.tempUnit,
            // so the two arrays must stay in the same order.
            return DeviceUtils.TimeUtils.evaluateLong(ConversionFormulas.temperatureFormulas[t], temperature)
                    + getResources().getStringArray(R.array.tempUnit)[t];
        }else
            return "--";
    }

    private void updateFromIntent(Intent intent) {
        int pos = intent.getIntExtra("position", -1);
        // Skips the -99 marker and any other non-slot position; only 0–3 have matching views.
        if(pos < 0 || pos > 3)
            return;

        int idLePos= Application.getResourceId("box_" + pos, "id");
        int tireLePos = Application.getResourceId("tire_" + pos, "id");
        int pressureLePos = Application.getResourceId("pressure_"+pos,"id");
        int batteryLePos = Application.getResourceId("battery_"+pos,"id");
        int temDetPos = Application.getResourceId("temperature_"+pos,"id");

        View boxLe = detailView.findViewById(idLePos);
        ImageView wheelLe = (ImageView) compactView.findViewById(tireLePos);
        TextView pressLeDet = (TextView) boxLe.findViewById(pressureLePos);
        ImageView batteryLe = (ImageView) boxLe.findViewById(batteryLePos);
        TextView temperatureLe = (TextView) boxLe.findViewById(temDetPos);

        wheelLe.setVisibility(View.VISIBLE);

        TireStatus info = new TireStatus();
        info.setIntent(intent);

        // When GAUGEPRESSURE is set, the stored ALTITUDE preference is decoded into an offset;
        // otherwise the offset is 0.
        altitudeOffset = Application.getPreferences().getBoolean("GAUGEPRESSURE", false)?
                TireStatus.decodePressure(Application.getPreferences().getInt("ALTITUDE", 0)) : 0;

        long rawPressure = intent.getIntExtra("pressure", 0);

        float shownPressure;
        // The offset is added only when a reference pressure is stored for this intent's macAddr.
        // Example: raw 230 with offset 5 shows 235; without a reference, 230.
        if(Application.getPreferences().getFloat(intent.getStringExtra("macAddr") + "REFERENCEPRESSURE", -1) != -1) {
            shownPressure = rawPressure + altitudeOffset;
        } else {
            shownPressure = rawPressure;
        }

        // Display priority: a fault warning shows grey no-measurement; any other alarm shows the
        // danger icon in red; a stale reading shows grey values; otherwise normal dark values.
        if (info.isFaultWarning() || info.checkLevel1() || info.isOverheated() || info.isFaultAlert() || info.isBatteryLow() || info.isCategoryFour()) {
            if (info.isFaultWarning()) {
                wheelLe.setImageResource(R.drawable.status_gok);

                pressLeDet.setTextColor(Color.rgb(170, 170, 170));
                pressLeDet.setText(R.string.text_noMeasurement);

                temperatureLe.setVisibility(View.VISIBLE);

                temperatureLe.setTextColor(Color.rgb(170, 170, 170));
                temperatureLe.setText(R.string.text_noMeasurement);
            } else {
                wheelLe.setImageResource(R.drawable.status_danger);

                pressLeDet.setTextColor(Color.rgb(237, 28, 36));

                // A fault alert replaces the pressure with the sensor-error text and hides
                // temperature; other alarms still show the red reading.
                if (info.isFaultAlert()) {
                    pressLeDet.setText(R.string.text_sensorErr);
                    temperatureLe.setVisibility(View.INVISIBLE);
                } else {
                    pressLeDet.setText(formatPressure(shownPressure));
                    temperatureLe.setVisibility(View.VISIBLE);
                    temperatureLe.setText(formatTemperature(intent.getIntExtra("temperature", -1)));
                }
            }
        }else if(intent.getLongExtra("lastreadtime", -1) + 200 < DeviceUtils.TimeUtils.getUnixTime()) {
            wheelLe.setImageResource(R.drawable.status_gok);

            pressLeDet.setTextColor(Color.rgb(170, 170, 170));
            pressLeDet.setText(formatPressure(shownPressure));

            temperatureLe.setVisibility(View.VISIBLE);

            temperatureLe.setTextColor(Color.rgb(170, 170, 170));
            temperatureLe.setText(formatTemperature(intent.getIntExtra("temperature", -1)));
        }else{
            wheelLe.setImageResource(R.drawable.status_ok);

            pressLeDet.setTextColor(Color.rgb(51, 51, 51));
            pressLeDet.setText(formatPressure(shownPressure));

            temperatureLe.setVisibility(View.VISIBLE);

            temperatureLe.setTextColor(Color.rgb(51, 51, 51));
            temperatureLe.setText(formatTemperature(intent.getIntExtra("temperature", -1)));
        }

        // The battery image is looked up by name, "btr_" plus the level from TireStatus, so a
        // drawable must exist for every level it can return.
        batteryLe.setImageDrawable(Application.getDrawable("btr_" + info.getBatteryLevel()));
    }

    /**
     * Hides both the detail box and the compact tire icon for a position.
     */
    private void hideSensor(int arrayPos) {
        int idLePos= Application.getResourceId("box_" + arrayPos, "id");
        int tireLePos = Application.getResourceId("tire_" + arrayPos, "id");

        View boxLe = detailView.findViewById(idLePos);
        View wheelLe = compactView.findViewById(tireLePos);

        boxLe.setVisibility(View.INVISIBLE);
        wheelLe.setVisibility(View.INVISIBLE);
    }

    /**
     * Puts the panel 55dp to the right of the icon when the icon is in the left half of the
     * screen, otherwise 230dp to its left, and 35dp above it. Example: on a 1080px-wide screen
     * with the icon at x 0, the panel goes to x = 55dp in pixels.
     */
    private void repositionDetail() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);

        int width = size.x;

        if (compactParams.x < width / 2) {
            detailParams.x = compactParams.x + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
        } else {
            detailParams.x = compactParams.x - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, getResources().getDisplayMetrics());
        }

        detailParams.y = compactParams.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

        // When the panel is hidden, the new position is only stored in detailParams and takes
        // effect at the next addView.
        if (detailShown) {
            windowManager.updateViewLayout(detailView, detailParams);
        }
    }

    /**
     * Closing sends a -99 marker for the loaded airpair and clears currentIncar, so the receiver
     * re-follows that airpair and reloads its Incar, resetting the boxes. Opening just attaches
     * detailView.
     */
    private void toggleDetail() {
        if(detailShown) {
            windowManager.removeView(detailView);
            detailShown = false;

            Intent popupremoved = new Intent("com.norrarix.tire.scan");

            popupremoved.putExtra("lastreadtime", DeviceUtils.TimeUtils.getUnixTime());
            // The airpair must be read before currentIncar is cleared below.
            popupremoved.putExtra("airpair", receiver.currentIncar == null ? "": receiver.currentIncar.airpair);
            popupremoved.putExtra("category", 2);
            popupremoved.putExtra("position", -99);

            receiver.currentIncar = null;

            Application.sendBroadcast(popupremoved);
        } else {
            windowManager.addView(detailView, detailParams);
            detailShown = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        detailShown = false;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        compactView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_sensors, null);
        detailView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_sensors_detail, null);

        // The window type falls back by API level, because newer Android versions restrict the
        // older overlay types; FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        compactParams = new LayoutParams(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics()),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics()),
                BaseActivity.isAtLeastOreo()?LayoutParams.TYPE_APPLICATION_OVERLAY: BaseActivity.isAtLeastNougat()?LayoutParams.TYPE_SYSTEM_ALERT: BaseActivity.isAtLeastMarshmallow()?LayoutParams.TYPE_TOAST: LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        detailParams = new LayoutParams(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 222.0f, getResources().getDisplayMetrics()),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 122.0f, getResources().getDisplayMetrics()),
                BaseActivity.isAtLeastOreo()?LayoutParams.TYPE_APPLICATION_OVERLAY: BaseActivity.isAtLeastNougat()?LayoutParams.TYPE_SYSTEM_ALERT: BaseActivity.isAtLeastMarshmallow()?LayoutParams.TYPE_TOAST: LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // LEFT|TOP gravity makes x and y plain offsets from the top-left corner, which the snap
        // and repositionDetail arithmetic rely on.
        compactParams.gravity = Gravity.LEFT | Gravity.TOP;
        compactParams.x = 0;
        compactParams.y = 100;

        detailParams.gravity = Gravity.LEFT | Gravity.TOP;
        detailParams.x = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
        detailParams.y = compactParams.y - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

        // Down records the icon's starting offset and raw finger position. Move drags by the raw
        // delta, e.g. start x 0 with a finger moving from 40 to 140 gives x 100. Up snaps to the
        // nearer side and treats a press of 200 ms or less as a tap.
        compactView.setOnTouchListener(new View.OnTouchListener() {
            private Point screenPoint = new Point();

            private long downTime;

            private int screenWidth;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = Calendar.getInstance().getTimeInMillis();

                        startX = compactParams.x;
                        startY = compactParams.y;

                        startRawX = event.getRawX();
                        startRawY = event.getRawY();

                        return true;
                    case MotionEvent.ACTION_UP:
                        //Snap
                        screenPoint = new Point();
                        windowManager.getDefaultDisplay().getSize(screenPoint);

                        screenWidth = screenPoint.x;

                        // The side is chosen from the finger's raw X at release, not from the
                        // icon's own x.
                        if (event.getRawX() < screenWidth / 2) {
                            compactParams.x = 0;
                        } else {
                            // The measured width puts the icon's right edge on the screen edge.
                            compactParams.x = screenWidth - compactView.getMeasuredWidth();
                        }

                        windowManager.updateViewLayout(compactView, compactParams);
                        repositionDetail();

                        if(Calendar.getInstance().getTimeInMillis() - downTime <= 200) {
                            Logger2.error("Overlay", "onClick");
                            toggleDetail();
                        }

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Drag
                        compactParams.x = startX + (int)(event.getRawX() - startRawX);
                        compactParams.y = startY + (int)(event.getRawY() - startRawY);

                        windowManager.updateViewLayout(compactView, compactParams);
                        repositionDetail();

                        return true;
                }
                return false;
            }


            private int startX;
            private int startY;

            private float startRawX;
            private float startRawY;
        });

        // Added only after its params and touch listener are set up.
        windowManager.addView(compactView, compactParams);

        receiver = new SensorReceiver();
        // From API 33 the receiver is registered as not exported; earlier versions instead require
        // senders to hold BaseActivity.BROADCAST_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter("com.norrarix.tire.scan"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("com.norrarix.tire.scan"), BaseActivity.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The detail panel is removed only when attached, which detailShown tracks.
        if (compactView != null) {
            windowManager.removeView(compactView);
            if(detailShown)
                windowManager.removeView(detailView);
        }

        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // it is started again.
        return Service.START_NOT_STICKY;
    }
}

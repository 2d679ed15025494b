/*
 * Stores the device altitude in whole metres under the ALTITUDE preference. With a pressure
 * sensor, the receiver registers itself as a listener and averages the readings. Otherwise it
 * takes a location from the broadcast extras and saves that location's altitude, or hands the
 * location to GoogleElevation when it has none. Exceptions in onReceive are ignored.
 */
package com.norrarix.tire.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.norrarix.tire.internet.GoogleElevation;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;

import java.util.Stack;

public class LUBroadcast extends BroadcastReceiver implements SensorEventListener {
protected static final String logTag = "LUBroadcast";


	private SensorManager sensorManager;
	private Stack<Float> altitudeSamples;

	@Override
	public void onReceive(Context mContext, Intent intent) {
		if (Application.getContext() == null) {
			Application.setContext(mContext);
		}
		try {
			if (DeviceUtils.hasPressureSensor()) {
				sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
				Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
				altitudeSamples = new Stack<>();
				sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);

			} else {
				Location lastKnownLoc = (Location) intent.getExtras().get("com.google.android.location.LOCATION");
				if(lastKnownLoc.hasAltitude()) {
					Application.getPreferencesEditor().putInt("ALTITUDE", (int) Math.round(lastKnownLoc.getAltitude())).commit();

				} else {
					new GoogleElevation(mContext, lastKnownLoc).execute();
				}
			}
		}catch (Exception e){

		}
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		altitudeSamples.push(event.values[0]);
		// Listening stops once more than five samples are held, so six readings are averaged; each
		// reading is divided by the count before it is added, e.g. six readings of 1000 hPa give
		// 1000 hPa.
		if(altitudeSamples.size() > 5) {
			sensorManager.unregisterListener(this);
			float averageHectopascals = 0;
			for (float sample : altitudeSamples) averageHectopascals += sample / altitudeSamples.size();
			// Altitude is derived against standard sea-level pressure, so local weather shifts the
			// result.
			int altitude = Math.round(SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, averageHectopascals));
			Application.getPreferencesEditor().putInt("ALTITUDE", altitude).commit();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}
}

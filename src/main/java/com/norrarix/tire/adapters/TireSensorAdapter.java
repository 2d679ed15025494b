/*
 * List adapter that draws one row per tire sensor. Rows show pressure and temperature in the
 * user's chosen units, an alert style when pressure is out of range, a battery icon, and the last
 * read time. Every notifyDataSetChanged call first sorts the list by tirePos and refreshes
 * lastReadTimes from it. As a result, positions used by getView and removeSensor always refer to
 * the sorted order.
 */
package com.norrarix.tire.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrarix.tire.R;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.resources.TireThresholds;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.ConversionFormulas;
import com.norrarix.tire.utils.DeviceUtils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TireSensorAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<TireSensor> sensors;
	/**
	 * Maps tirePos to the sensor's btrReadOn time; filled by addSensor and by each sort, and read
	 * in getView for the last-read labels and the stale overlay.
	 */
	private HashMap<Integer, Long> lastReadTimes;
	
	public TireSensorAdapter(Context context, ArrayList<TireSensor> sensors ) {
		this.context = context;
		this.sensors = sensors;
		this.lastReadTimes = new HashMap<Integer, Long>();
	}
	
	private String formatPressure(Integer pressure) {
		// Widens to Long while keeping null, so both overloads show "--" for a missing reading.
		return formatPressure(pressure != null ? pressure.longValue() : null);
	}
	
	private String formatPressure(Long pressure) {
		int pressureUnitIndex = Application.getPreferences().getInt("pressureUnit", 0);
		if (pressure == null)
			return "--";
		
		// Unit index 0 is the base unit, shown as a whole number without a conversion formula.
		if (pressureUnitIndex == 0) {
			return String.valueOf(Math.round(pressure));
		}
		if (pressureUnitIndex == 2){
			// rounded to the nearest 0.2 and capped at 87
			float converted = Math.round(TimeUtils.evaluateFloat(ConversionFormulas.baseToUnit[pressureUnitIndex], pressure)*5)/5f;
			if (converted > 87)
				converted = 87;
			
			return String.format("%.1f", converted);
		}
		
		// All other unit indexes are converted by their baseToUnit formula and shown with two
		// decimals.
		return String.format("%.2f", TimeUtils.evaluateFloat(ConversionFormulas.baseToUnit[pressureUnitIndex], pressure));
	}
	
	private String formatTemperature(Integer degreeCelsuis) {
		int tempUnitIndex = Application.getPreferences().getInt("tempUnit", 0);
		// The stored value is shifted by 50 before the temperatureFormulas entry is applied, and
		// the unit suffix comes from the tempUnit array at the same index.
		if (degreeCelsuis != null)
			return String.valueOf(TimeUtils.evaluateInt(ConversionFormulas.temperatureFormulas[tempUnitIndex], degreeCelsuis+50))+context.getResources().getStringArray(R.array.tempUnit)[tempUnitIndex];
		else
			return "--"+context.getResources().getStringArray(R.array.tempUnit)[tempUnitIndex];
	}
	
	/**
	 * Returns the first sensor whose macAddr matches, or null when none does.
	 */
	public Object findSensorByMac(String macAddr) {
		for(TireSensor tireSensor:sensors) {
			if (tireSensor.macAddr.equals(macAddr))
				return tireSensor;
		}
		return null;
	}
	
	public void clearSensors() {
		sensors.clear();
		notifyDataSetChanged();
	}
	
	public void removeSensor(int position) {
		sensors.remove(position);
		notifyDataSetChanged();
	}
	
	public void addSensor(TireSensor sensor) {
		sensors.add(sensor);
		// The read time is keyed by tire position, so a second sensor at the same position
		// overwrites the first entry.
		lastReadTimes.put(sensor.tirePos, sensor.btrReadOn);
		notifyDataSetChanged();
	}
	
	public List<String> getMacAddresses() {
		List<String> addresses = new ArrayList<String>();
		for (TireSensor sensor:sensors) {
			addresses.add(sensor.macAddr);
		}
		return addresses;
	}

	@Override
	public int getCount() {
		return sensors.size();
	}

	@Override
	public Object getItem(int position) {
		return sensors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int pressureUnitIndex = Application.getPreferences().getInt("pressureUnit", 0);
		View listItem;
		// A new row is inflated on every call, so convertView is never reused and each row starts
		// from the layout's defaults.
		LayoutInflater inflater = 
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TireSensor sensor = sensors.get(position);
		
		// Readings of 10 or less are rewritten to 0 in the stored sensor itself, so they show as 0
		// and count as zero pressure for the alert check below.
		if (sensors.get(position).pressure != null && sensors.get(position).pressure <= 10)
			sensors.get(position).pressure = 0;
		
		// Status 0 and status 5 rows show only the tire name, each with its own layout; every
		// other status gets the full reading row.
		if (sensor.status == 0) {
			listItem = inflater.inflate(R.layout.listitem_tiresensor_disabled, null);
			((TextView)listItem.findViewById(R.id.nameTextView)).setText(sensor.tireName);
			
		}
		else if (sensor.status == 5) {
			listItem = inflater.inflate(R.layout.listitem_tiresensor_tobesynced, null);
			((TextView)listItem.findViewById(R.id.nameTextView)).setText(sensor.tireName);
			
		}
		else {
			listItem = inflater.inflate(R.layout.listitem_tiresensor, null);
			TextView trecp = (TextView)listItem.findViewById(R.id.trecp);
			TextView nameTextView = (TextView)listItem.findViewById(R.id.nameTextView);
			TextView pressureTextView = (TextView)listItem.findViewById(R.id.pressureTextView);
			TextView pressureUnitTextView = (TextView)listItem.findViewById(R.id.pressureUnitTextView);
			TextView temperatureTextView = (TextView)listItem.findViewById(R.id.temperatureTextView);
			RelativeLayout overLay = (RelativeLayout)listItem.findViewById(R.id.grayCover);
			
			
			nameTextView.setText(sensor.tireName);
			trecp.setText(String.format("(RP: %s)",formatPressure(sensor.tRec)));
			pressureTextView.setText(formatPressure(sensor.pressure));
			pressureUnitTextView.setText(context.getResources().getStringArray(R.array.pressureUnit)[pressureUnitIndex]);
			temperatureTextView.setText(formatTemperature(sensor.temprature));
			// Example: with range {30, 40}, pressure 25 or 45 gives an alert. Pressure 0 gives an
			// alert unless ISALERTATZEROPRESSURE is set to false, and 35 gives the normal style.
			long[] range = TireThresholds.computeThresholds(sensor);
			
			if (sensor.pressure != null && ((((sensor.pressure < range[0] )||(sensor.pressure>range[1])) && sensor.pressure != 0) || 
					(sensor.pressure == 0 && Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)))) {
				listItem.setBackgroundResource(R.drawable.bg_tiresensor_listitem_alert);
				((ImageView) listItem.findViewById(R.id.tiresensor_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.risky_tire_alert));
				pressureTextView.setTextAppearance(context, R.style.DangerExtraPressureText);
				pressureUnitTextView.setTextAppearance(context, R.style.DangerExtraPressureUnit);
			}
			else {
				listItem.setBackgroundResource(R.drawable.bg_tiresensor_listitem_normal);
				((ImageView) listItem.findViewById(R.id.tiresensor_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.tiresensor_ok));
			}
			
			
			// A null mode counts as not 1, so the alert-status icon is hidden.
			if (sensor.mode != null && sensor.mode == 1)
				((ImageView) listItem.findViewById(R.id.tiresensor_alert_status)).setVisibility(View.VISIBLE);
			else
				((ImageView) listItem.findViewById(R.id.tiresensor_alert_status)).setVisibility(View.INVISIBLE);
			
			int level = TireThresholds.computeBatteryLevel(sensor);
			// Only levels 0, 25, 50, 75 and 100 set an icon; any other value leaves the layout's
			// default image.
			switch(level) {
			case 0:
				((ImageView) listItem.findViewById(R.id.tiresensor_battery_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.btr_0));
				break;
			case 25:
				((ImageView) listItem.findViewById(R.id.tiresensor_battery_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.btr_25));
				break;
			case 50:
				((ImageView) listItem.findViewById(R.id.tiresensor_battery_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.btr_50));
				break;
			case 75:
				((ImageView) listItem.findViewById(R.id.tiresensor_battery_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.btr_75));
				break;
			case 100:
				((ImageView) listItem.findViewById(R.id.tiresensor_battery_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.btr_100));
				break;
			}
			
			if (lastReadTimes.get(sensor.tirePos) != null) {
				((TextView) listItem.findViewById(R.id.lastReadDate)).setText(TimeUtils.formatTime(lastReadTimes.get(sensor.tirePos),"MMM, d"));
				((TextView) listItem.findViewById(R.id.lastReadTime)).setText(TimeUtils.formatTime(lastReadTimes.get(sensor.tirePos),"HH:mm"));
				((TextView) overLay.findViewById(R.id.lastReadDateInCover)).setText(TimeUtils.formatTime(lastReadTimes.get(sensor.tirePos),"MMM, d"));
				((TextView) overLay.findViewById(R.id.lastReadTimeInCover)).setText(TimeUtils.formatTime(lastReadTimes.get(sensor.tirePos),"HH:mm"));
				// Example: if getUnixTime returns 1000 and the last read was at 900, the gap of
				// 100 exceeds 90. The gray overlay then shows the time, and the plain time labels
				// are hidden.
				if (TimeUtils.getUnixTime()-lastReadTimes.get(sensor.tirePos) > 90) {
					overLay.setVisibility(View.VISIBLE);
					((TextView) listItem.findViewById(R.id.lastReadDate)).setVisibility(View.INVISIBLE);
					((TextView) listItem.findViewById(R.id.lastReadTime)).setVisibility(View.INVISIBLE);
				} else {
					overLay.setVisibility(View.INVISIBLE);
					((TextView) listItem.findViewById(R.id.lastReadDate)).setVisibility(View.VISIBLE);
					((TextView) listItem.findViewById(R.id.lastReadTime)).setVisibility(View.VISIBLE);
				}
			
			}
		}
		
		return listItem;
	}
	
	@Override
	public void notifyDataSetChanged() {
		//Sort tire sensors by tire position
		for(int i=0;i<sensors.size();i++) {
			// Bubble sort by tirePos in ascending order. It swaps only when one value is strictly
			// greater, so sensors with equal positions keep their relative order. An empty list
			// runs no passes, and the base notify is still called.
			for (int j=0;j<sensors.size()-1;j++) {
				if (sensors.get(j).tirePos>sensors.get(j+1).tirePos) {
					TireSensor temp = sensors.get(j);
					sensors.set(j, sensors.get(j+1));
					sensors.set(j+1, temp);
				}
			}
			// After each pass, the sensor now at index i has its read time stored under its own
			// tirePos, so entries stay keyed by position even while the order is still changing.
			lastReadTimes.put(sensors.get(i).tirePos, sensors.get(i).btrReadOn);
		}
		
		super.notifyDataSetChanged();
	}
}

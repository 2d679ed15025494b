package com.norrarix.tire.resources;

import android.content.SharedPreferences;

import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;

public class TireThresholds {
	/**
	 * Returns {tMin, tMax, ePlus, eMaxMax, eMinusMinus, eMaxMaxMax}; the positions must stay in
	 * this order.
	 */
	public static long[] computeThresholds(TireSensor sensor) {

		long tMin = sensor.tMin;
		long tMax = sensor.tMax;
		long tRec = sensor.tRec;

		// Example with tRec 100, tMin 90 and tMax 120: ePlus 85, eMinusMinus 75, eMaxMax 135,
		// eMaxMaxMax 145.
		long e = DeviceUtils.TimeUtils.evaluateLong("i - (i * 15 / 100)", tRec);
		long ePlus = e >= tMin ? Math.round(tMin * 0.95) : e; //plus should be below tMin, at most 95% of it
		ePlus = ePlus >= 32 ? ePlus : 32; // ePlus is at least 32

		long eMinus = DeviceUtils.TimeUtils.evaluateLong("i - (i * 25 / 100)", tRec);
		// Kept under ePlus, with a floor of 30 below ePlus's floor of 32.
		long eMinusMinus = eMinus >= ePlus ? Math.round(ePlus * 0.95) : eMinus;
		eMinusMinus = eMinusMinus >= 30 ? eMinusMinus : 30; // eMinusMinus is at least 30

		long eMax = DeviceUtils.TimeUtils.evaluateLong("i + (i * 35 / 100)", tRec);
		long eMaxMax = eMax <= tMax ? Math.round(tMax * 1.05) : eMax; //should be above tMax, at least 105% of it
		eMaxMax = eMaxMax <= 597 ? eMaxMax : 597; // eMaxMax is capped at 597

		long eMaxMaxMax = DeviceUtils.TimeUtils.evaluateLong("i + (i * 45 / 100)", tRec);
		// With the caps of 597 and 599, eMaxMaxMax never ends up below eMaxMax.
		eMaxMaxMax = eMaxMaxMax <= eMaxMax ? Math.round(eMaxMax * 1.05) : eMaxMaxMax;
		eMaxMaxMax = eMaxMaxMax <= 599 ? eMaxMaxMax : 599; // eMaxMaxMax is capped at 599

		return new long[]{tMin, tMax, ePlus, eMaxMax, eMinusMinus, eMaxMaxMax};
	}

	//computing in 25-100 range, 25=lowest, 100=full
	public static int computeBatteryLevel(TireSensor sensor) {
		int thresholdMargin = 100;
		SharedPreferences pref = Application.getPreferences();
		// Stored average plus 50; the default of 20 gives 70, so the threshold is 2900.
		int avgTemp = Math.round(pref.getFloat(sensor.macAddr+"TEMPERATUREAVERAGING", 20f) + 50);

		int threshold;
		if(avgTemp >= 80) {
			threshold = 3000;
		} else if(avgTemp >= 60) {
			threshold = 2900;
		} else {
			threshold = 2800;
		}

		float lightDegree = 0;
		// A sensor with no reading counts as full (threshold plus 200).
		int batteryLevel = (sensor.btrReadLevel == null) ? threshold + (2 * thresholdMargin) : sensor.btrReadLevel;
		// With threshold 2800: 2800 and up gives 100, 2700-2799 gives 75, 2600-2699 gives 50,
		// anything lower gives 25.
		if(batteryLevel >= threshold) {
			lightDegree = 100;

		} else if (batteryLevel >= threshold - thresholdMargin) {
			lightDegree = 75;

		} else if (batteryLevel >= threshold - (2 * thresholdMargin)) {
			lightDegree = 50;

		} else if (batteryLevel < threshold - (2 * thresholdMargin)) {
			lightDegree = 25;

		}

		return (int) lightDegree;
	}
}

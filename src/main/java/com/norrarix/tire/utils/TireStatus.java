/*
 * Classifies one tire sensor reading, held as extras of the Intent passed to setIntent, against
 * alarm limits. Every instance check reads that intent, so setIntent must run first or the calls
 * throw NullPointerException. The checkLevel methods choose front or rear preference keys and
 * delegate to checkPressureRange, which also stores pressureState for the isState queries; those
 * reflect only the most recent range check. The fault checks look up the sensor's stored firmware
 * string to pick a threshold, and the static decodePressure maps raw pressure onto a
 * piecewise-linear scale.
 */
package com.norrarix.tire.utils;

import android.content.Intent;

import com.norrarix.tire.data.Sensor;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Class to determine TireStatus based on threshold settings
 */
public class TireStatus {
    public static final String TAG = "j";

private Intent intent = null;
/**
 * Written only by checkPressureRange: 1 above the upper limit, 2 below the lower limit, 3 for
 * pressure 0 to 9, and 0 otherwise.
 */
private int pressureState = 0;

public static final int[] defaultThresholds = {160, 30};


//        Pressure Scale (piecewise linear)
//        Scale_Pressure = (Raw_Pressure - Zero_Coeff) * slope + Zero_Scale
//
//        0			=>	0
//        out of range	=>	0

    public static float decodePressure(int pressure) {
        float zeroScale;
        float zeroCoeff;
        float slope;

        // Bands are open below and closed above, and each starts where the last ends: 152 ×
        // 0.009868421 ≈ 1.5, the next band's zeroScale, so the curve has no jumps.
        if ((pressure >= 0) && (pressure <= 152)) {
            zeroScale = 0.0f;
            zeroCoeff = 0.0f;
            slope = 0.009868421f;
        } else if ((pressure > 152) && (pressure <= 305)) {
            zeroScale = 1.5f;
            zeroCoeff = 152.0f;
            slope = 0.011764705f;
        } else if ((pressure > 305) && (pressure <= 457)) {
            zeroScale = 3.3f;
            zeroCoeff = 305.0f;
            slope = 0.011184211f;
        } else if ((pressure > 457) && (pressure <= 610)) {
            zeroScale = 5.0f;
            zeroCoeff = 457.0f;
            slope = 0.011764707f;
        } else if ((pressure > 610) && (pressure <= 762)) {
            zeroScale = 6.8f;
            zeroCoeff = 610.0f;
            slope = 0.011184209f;
        } else if ((pressure > 762) && (pressure <= 914)) {
            zeroScale = 8.5f;
            zeroCoeff = 762.0f;
            slope = 0.011184209f;
        } else if ((pressure > 914) && (pressure <= 1067)) {
            zeroScale = 10.2f;
            zeroCoeff = 914.0f;
            slope = 0.011184209f;
        } else if ((pressure > 1067) && (pressure <= 1219)) {
            zeroScale = 11.9f;
            zeroCoeff = 1067.0f;
            slope = 0.010526318f;
        } else if ((pressure > 1219) && (pressure <= 1372)) {
            zeroScale = 13.5f;
            zeroCoeff = 1219.0f;
            slope = 0.0104575185f;
        } else if ((pressure > 1372) && (pressure <= 1524)) {
            zeroScale = 15.1f;
            zeroCoeff = 1372.0f;
            slope = 0.010526318f;
        } else if ((pressure > 1524) && (pressure <= 1829)) {
            zeroScale = 16.7f;
            zeroCoeff = 1524.0f;
            slope = 0.010163929f;
        } else if ((pressure > 1829) && (pressure <= 2134)) {
            zeroScale = 19.8f;
            zeroCoeff = 1829.0f;
            slope = 0.009836066f;
        } else if ((pressure > 2134) && (pressure <= 2438)) {
            zeroScale = 22.8f;
            zeroCoeff = 2134.0f;
            slope = 0.009539478f;
        } else if ((pressure > 2438) && (pressure <= 2743)) {
            zeroScale = 25.7f;
            zeroCoeff = 2438.0f;
            slope = 0.009508195f;
        } else if ((pressure > 2743) && (pressure <= 3048)) {
            zeroScale = 28.6f;
            zeroCoeff = 2743.0f;
            slope = 0.008852455f;
        } else if ((pressure > 3048) && (pressure <= 4572)) {
            zeroScale = 31.3f;
            zeroCoeff = 3048.0f;
            slope = 0.0082021f;
        } else if ((pressure > 4572) && (pressure <= 6096)) {
            zeroScale = 43.8f;
            zeroCoeff = 4572.0f;
            slope = 0.006955382f;
        } else {
            return 0.0f;
        }

        // For raw 200: 0.011764705 × (200 − 152) + 1.5 ≈ 2.065.
        return slope * (pressure - zeroCoeff) + zeroScale;
    }

public boolean isCategoryOne() {
    return intent.getIntExtra("category", 0) == 1;
}

    /**
     * Limits are preference longs keyed by the airpair extra plus each suffix. Pressure over 10
     * and over the upper limit gives true and state 1; over 10, at most the upper limit and under
     * the lower limit gives true and state 2; 0 to 9 gives false and state 3; exactly 10 or a
     * missing extra (-1) gives false and state 0. E.g. upper 200, lower 150: 250 gives state 1,
     * 120 gives state 2, 5 gives state 3.
     */
    public boolean checkPressureRange(String upperKeySuffix, String lowerKeySuffix) {
        pressureState = 0;
        boolean status = false;
        int pressure = intent.getIntExtra("pressure", -1);
        String item = intent.getStringExtra("airpair");
        long high = Application.getPreferences().getLong(item + upperKeySuffix, 0);
        long lowPress = Application.getPreferences().getLong(item + lowerKeySuffix, 0);
        // Missing limit preferences read 0, so with no stored limits any pressure above 10 reports
        // state 1.
        if (pressure <= 10 || pressure <= high) {
            if (pressure > 10 && pressure < lowPress) {
                status = true;
                pressureState = 2;
            } else if (pressure < 10 && pressure >=0) {
                pressureState = 3;
            }
        } else {
            status = true;
            pressureState = 1;
        }
        return status;
    }

    public boolean isCategoryFour() {
        return intent.getIntExtra("category", 0) == 4;
    }

    public boolean isFaultAlert() {
        boolean result = false;
        int threshold = 2;

        // Only pressure 1023, pressure 2001 to 2004 or error 2 can raise an alert; any other
        // reading returns false without a database lookup.
        if (intent.getIntExtra("error", 0) == 2 || intent.getIntExtra("pressure", 0) == 1023 || (intent.getIntExtra("pressure", 0) >= 2001 && intent.getIntExtra("pressure", 0) <= 2004)) {
            boolean isOldStyle = false;
            int revision = 16;
            try {
                HashMap<String, String> where = new HashMap<>();
                where.put("airpair", intent.getStringExtra("airpair"));
                where.put("tireId", String.valueOf(intent.getIntExtra("sensor", 0)));
                Sensor sensor = (Sensor) Sensor.getOneByHashMap(Sensor.class, where);
                if (sensor != null && sensor.fwVersion != null  ) {
                    String rev = sensor.fwVersion;
                    // Characters 9–10 equal to 02 or 03 mark old-style firmware; otherwise the
                    // revision is read from characters 15–16 when the string has at least 18
                    // characters, else from 15 to the end. No matching sensor, a null firmware
                    // string or an SQLException also count as old style.
                    isOldStyle = rev.substring(9,11).equals("02") || rev.substring(9,11).equals("03");
                    if (!isOldStyle) {
                        if (rev.length() >= 18) revision = Integer.valueOf(rev.substring(15, 17));
                        else revision = Integer.valueOf(rev.substring(15));
                    }
                } else isOldStyle = true;
            } catch (SQLException e) {
                isOldStyle = true;
                e.printStackTrace();
            }
            // Only new-style firmware below revision 16 raises the threshold from 2 to 3.
            if (!isOldStyle && revision < 16) threshold = 3;

            if (intent.getIntExtra("error", 0) == 2 || intent.getIntExtra("temperature", 0) >= threshold) {
                result = true;
            } else if (intent.getIntExtra("pressure", 0) >= 2001 && intent.getIntExtra("pressure", 0) <= 2004 && intent.getIntExtra("pressure", 0) - 2001 >= threshold) {
                result = true;
            }
        }

        return result;
    }

    public boolean isFaultWarning() {
        boolean result = false;
        int threshold = 2;
        if (intent.getIntExtra("error", 0) == 2 || intent.getIntExtra("pressure", 0) == 1023  || (intent.getIntExtra("pressure", 0) >= 2001 && intent.getIntExtra("pressure", 0) <= 2004)) {
            boolean isOldStyle = false;
            int revision = 16;
            try {
                HashMap<String, String> where = new HashMap<>();
                where.put("airpair", intent.getStringExtra("airpair"));
                where.put("tireId", String.valueOf(intent.getIntExtra("sensor", 0)));
                Sensor sensor = (Sensor) Sensor.getOneByHashMap(Sensor.class, where);
                if (sensor != null && sensor.fwVersion != null) {
                    String rev = sensor.fwVersion;
                    isOldStyle = rev.substring(9,11).equals("02") || rev.substring(9,11).equals("03");
                    if (!isOldStyle) {
                        if (rev.length() >= 18) revision = Integer.valueOf(rev.substring(15, 17));
                        else revision = Integer.valueOf(rev.substring(15));
                    }
                } else isOldStyle = true;
            } catch (SQLException e) {
                isOldStyle = true;
                e.printStackTrace();
            }
            if (!isOldStyle && revision < 16) threshold = 3;
        }

        // A warning is error 2 with temperature under the threshold, or a 2001–2004 offset under
        // it; pressure 1023 alone never warns, and error 2 always also makes isFaultAlert true.
        if (intent.getIntExtra("error", 0) == 2 && intent.getIntExtra("temperature", 0) < threshold) {
            result = true;
        } else if (intent.getIntExtra("pressure", 0) >= 2001 && intent.getIntExtra("pressure", 0) <= 2004 && intent.getIntExtra("pressure", 0) - 2001 < threshold) {
            result = true;
        }

        return result;
    }

    public boolean isBatteryLow() {
        int batteryThreshold = 24;
        // A missing battery extra reads 0, which counts as low.
        return intent.getIntExtra("battery", 0) < batteryThreshold;
    }

    public boolean checkLevel3() {
        String upperKeySuffix;
        String lowerKeySuffix;
        // Positions 0 and 3 use the F-prefixed suffixes and all others the R ones; levels 1 to 3
        // differ only in the suffix digit.
        if (isFrontPosition()) {
            upperKeySuffix = "FU_L3";
            lowerKeySuffix = "FL_L3";
        } else {
            upperKeySuffix = "RU_L3";
            lowerKeySuffix = "RL_L3";
        }

        return checkPressureRange(upperKeySuffix, lowerKeySuffix);
    }

    public boolean checkLevel2() {
        String upperKeySuffix;
        String lowerKeySuffix;
        if (isFrontPosition()) {
            upperKeySuffix = "FU_L2";
            lowerKeySuffix = "FL_L2";
        } else {
            upperKeySuffix = "RU_L2";
            lowerKeySuffix = "RL_L2";
        }

        return checkPressureRange(upperKeySuffix, lowerKeySuffix);
    }

    public boolean checkLevel1() {
        String upperKeySuffix;
        String lowerKeySuffix;
        if (isFrontPosition()) {
            upperKeySuffix = "FU_L1";
            lowerKeySuffix = "FL_L1";
        } else {
            upperKeySuffix = "RU_L1";
            lowerKeySuffix = "RL_L1";
        }

        return checkPressureRange(upperKeySuffix, lowerKeySuffix);
    }


    public boolean isStateOne() {
        return pressureState == 1;
    }

    public boolean isStateTwo() {
        return pressureState == 2;
    }

    public boolean isStateThree() {
        return pressureState == 3;
    }

public boolean isOverheated() {
    int hiThreshold = 120;

    return intent.getIntExtra("temperature", 0) >= hiThreshold;
}

public boolean isFrontPosition() {
    // A missing position extra reads 0, so it is treated as front.
    int position = intent.getIntExtra("position", 0);
    return position == 0 || position == 3;
}

public int getBatteryLevel() {
    int level = 0;
    int voltage = intent.getIntExtra("battery", 0);
    String prefix = "TEMPERATUREAVERAGING";
    String macAddr = intent.getStringExtra("macAddr");
    // The stored running average (20 when absent) plus 50 is truncated to int and sets the
    // full-charge cap: 80 or more gives 30, 60 or more gives 29, else 28.
    float value = Application.getPreferences().getFloat(macAddr + prefix, 20) + 50;
    int runningAverageTemp = (int)value;

    int voltageCap;
    if (runningAverageTemp >= 80) {
        voltageCap = 30;
    } else if (runningAverageTemp >= 60) {
        voltageCap = 29;
    } else {
        voltageCap = 28;
    }

    // Each step below the cap drops a quarter: with no stored average the cap is 29, so voltage 29
    // gives 100, 28 gives 75, 27 gives 50, and 26 or a missing extra gives 25.
    if (voltage >= voltageCap) level = 100;
    else {
        voltageCap--;
        if (voltage >= voltageCap) level = 75;
        else {
            voltageCap--;
            if (voltage >= voltageCap) level = 50;
            else level = 25;
        }
    }

    return level;
}

    public Intent getIntent() {
        return intent;
    }

    /**
     * pressureState is not reset here, so the isState queries keep the previous reading's result
     * until a checkLevel method runs.
     */
    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public boolean isPressureInvalid() {
        // Only an explicit -1 counts; a missing extra reads 0 here, unlike the -1 default in
        // checkPressureRange and isZeroPressure.
        return intent.getIntExtra("pressure", 0) == -1;
    }

    /**
     * Pressure 0..9, the zero range of state 3. A missing extra reads as -1, so it is not zero.
     */
    public boolean isZeroPressure() {
        int p = intent.getIntExtra("pressure", -1);
        return p >= 0 && p < 10;
    }
}

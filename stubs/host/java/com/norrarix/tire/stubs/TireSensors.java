/*
 * Stand-in of the tire sensors and of the in-car unit that relays their readings (the devices
 * can't be had), on Robolectric's Bluetooth shadows. A reading is advertised in the frames that
 * bluetooth/TireScanCallback (and BleScanner below API 21) parse, and handed to every running LE
 * scan whose filters match the sender, as the radio would:
 * - a tire sensor's own frame (flags, then manufacturer data whose hex text holds the 00EE
 *   marker): bytes 13..16 the last four characters of the car's airpair, bytes 17..20 the reading;
 *   an extra sensor sends the same frame, its key read from its MAC;
 * - the unit's iBeacon frame (4C 00 02 15 at byte 5): bytes 9..24 the car's airpair, bytes 25..28
 *   the reading.
 * A reading is 4 bytes: error type (high nibble) and sensor id (low nibble), temperature + 50,
 * then the battery level (6 bits) over the pressure in kPa (10 bits; 1023 marks no pressure).
 * Scans started later hear nothing until the next reading, as a sensor only sends when it reads.
 */
package com.norrarix.tire.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

public class TireSensors {

    /** The 4 reading bytes. */
    static byte[] reading(int sensorId, int kPa, int celsius, int battery, int error) {
        int word = (battery & 0x3F) << 10 | (kPa & 0x3FF);
        return new byte[]{(byte) ((error & 0x0F) << 4 | (sensorId & 0x0F)), (byte) (celsius + 50),
                (byte) (word >> 8), (byte) word};
    }

    /** A tire sensor (or extra sensor) at mac sends its reading. */
    public static void sensor(String mac, String airpair, int sensorId, int kPa, int celsius, int battery, int error) {
        byte[] frame = new byte[21];
        System.arraycopy(new byte[]{2, 1, 6, 17, (byte) 0xFF, 0x00, (byte) 0xEE}, 0, frame, 0, 7);
        copyText(airpair.substring(airpair.length() - 4), frame, 13);
        System.arraycopy(reading(sensorId, kPa, celsius, battery, error), 0, frame, 17, 4);
        advertise(mac, frame);
    }

    /** The in-car unit at mac relays the reading of its sensor. */
    public static void unit(String mac, String airpair, int sensorId, int kPa, int celsius, int battery, int error) {
        byte[] frame = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, 0, frame, 0, 9);
        copyText(airpair, frame, 9);
        System.arraycopy(reading(sensorId, kPa, celsius, battery, error), 0, frame, 25, 4);
        frame[29] = (byte) 0xC5;
        advertise(mac, frame);
    }

    private static void copyText(String text, byte[] frame, int at) {
        for (int i = 0; i < text.length(); i++) {
            frame[at + i] = (byte) text.charAt(i);
        }
    }

    private static void advertise(String mac, byte[] frame) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(frame), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, frame);
        }
    }
}

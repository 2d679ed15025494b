/*
 * Stand-in of the tire sensors and of the in-car unit that relays their readings (the devices
 * can't be had), on Robolectric's Bluetooth shadows. A reading is advertised in the frames that
 * bluetooth/TireScanCallback (and BleScanner below API 21) parse, and handed to every running LE
 * scan whose filters match the sender, as the radio would:
 * - a car's tire sensor's own frame (flags, then manufacturer data whose hex text holds the 00EE
 *   marker): bytes 13..16 the last four characters of the car's airpair, bytes 17..20 the reading;
 * - an extra sensor's frame (see Sensor.frame);
 * - the unit's iBeacon frame (4C 00 02 15 at byte 5): bytes 9..24 the car's airpair, bytes 25..28
 *   the reading.
 * A reading is 4 bytes: error type (high nibble) and sensor id (low nibble), temperature + 50,
 * then the battery level (6 bits) over the pressure in kPa (10 bits; 1023 marks no pressure).
 * Scans started later hear nothing until the next reading, as a sensor only sends when it reads.
 * Each sensor is also a GATT device (Sensor) that the tire setup and extra-sensor flows install,
 * move, write and release.
 */
package com.norrarix.tire.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.tire.utils.GattUuids;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TireSensors {

    /** The 4 reading bytes. */
    static byte[] reading(int sensorId, int kPa, int celsius, int battery, int error) {
        int word = (battery & 0x3F) << 10 | (kPa & 0x3FF);
        return new byte[]{(byte) ((error & 0x0F) << 4 | (sensorId & 0x0F)), (byte) (celsius + 50),
                (byte) (word >> 8), (byte) word};
    }

    /** A car's tire sensor at mac sends its reading. */
    public static void sensor(String mac, String airpair, int sensorId, int kPa, int celsius, int battery, int error) {
        byte[] frame = new byte[21];
        System.arraycopy(new byte[]{2, 1, 6, 17, (byte) 0xFF, 0x00, (byte) 0xEE}, 0, frame, 0, 7);
        copyText(airpair.substring(airpair.length() - 4), frame, 13);
        System.arraycopy(reading(sensorId, kPa, celsius, battery, error), 0, frame, 17, 4);
        advertise(mac, Sensor.FAR, frame);
    }

    /** The in-car unit at mac relays the reading of its sensor. */
    public static void unit(String mac, String airpair, int sensorId, int kPa, int celsius, int battery, int error) {
        byte[] frame = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, 0, frame, 0, 9);
        copyText(airpair, frame, 9);
        System.arraycopy(reading(sensorId, kPa, celsius, battery, error), 0, frame, 25, 4);
        frame[29] = (byte) 0xC5;
        advertise(mac, Sensor.FAR, frame);
    }

    private static void copyText(String text, byte[] frame, int at) {
        for (int i = 0; i < text.length(); i++) {
            frame[at + i] = (byte) text.charAt(i);
        }
    }

    private static void advertise(String mac, int rssi, byte[] frame) {
        BlePeer.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), rssi, frame);
    }

    /**
     * One sensor as a GATT device. Its scan frames are laid out for the app's scan callbacks as
     * they read them (their markers are blank, so each reads from byte 2 on; see frame). A
     * connection finds, besides the handshake, FAD0 (FAD3: byte 6 the pressure chip setting),
     * FAB0 (FAB2: commands) and EEFE: EE03 the airpair of the car it serves, EE04 its id, EE05
     * its thresholds, EE07 and EE0D, EE0B power save, EE0F its signal level (4 bytes, little
     * endian; above 800 is signal plus). It keeps what is written; the empty payloads that some
     * flows write carry nothing and change nothing. The FBE5 confirmation releases it: no owner,
     * no car, no id, nothing kept.
     */
    public static class Sensor extends BlePeer {
        public static final String FIRMWARE = "FTR_TPS_R02.01.18", HARDWARE = "TPS_HW_01";
        /** EE03 of a sensor that serves no car, and the key the car-sensor flows give at FBE3. */
        public static final String FREE = "0000000000000000";
        /** Held near the phone / in its place on the car. */
        static final int NEAR = -40, FAR = -60;
        private static final List<UUID> SETTINGS = Arrays.asList(GattUuids.fboCharacteristicEe05,
                GattUuids.fboCharacteristicEe07, GattUuids.fboCharacteristicEe0b, GattUuids.fboCharacteristicEe0d);
        private static final byte[] SET_CHIP = {112, 20};

        /** An extra sensor (of a car's sensor list) rather than one of a car's four tire sensors. */
        public final boolean extra;
        private final String serial;
        /** EE03: the car it serves; EE04: its id (15 while none is given). */
        public String airpair = FREE;
        public int id = 15;
        /** EE0F: its signal level (800 as made, as the app takes for sensors without EE0F). */
        public int signal = 800;
        /** What else was written to EEFE, by characteristic. */
        public final Map<UUID, byte[]> settings = new HashMap<>();
        private final byte[] chip = new byte[7];
        private int kPa = 230, celsius = 20, battery = 30, error;

        private Sensor(String mac, boolean extra) {
            super(mac, FIRMWARE, HARDWARE, extra ? "TPS-X" : "TPS");
            this.extra = extra;
            serial = (extra ? "XSENSOR" : "T") + mac.substring(6).replace(":", "");
        }

        /** The sensor at that MAC, made (new, serving no car) on first use. */
        public static Sensor at(String mac, boolean extra) {
            BlePeer sensor = PEERS.get(mac);
            return sensor instanceof Sensor ? (Sensor) sensor : new Sensor(mac, extra);
        }

        /** The sensor of that name (its MAC made from the name). */
        public static Sensor named(String name, boolean extra) {
            int h = name.hashCode();
            return at(String.format("%s:5E:%02X:%02X:%02X:%02X", extra ? "0E" : "0C",
                    (h >> 24) & 255, (h >> 16) & 255, (h >> 8) & 255, h & 255), extra);
        }

        /** As installing leaves it: serving that car with that id, owned by the key given. */
        public Sensor install(String airpair, int id, String owner) {
            this.airpair = airpair;
            this.id = id;
            this.owner = owner;
            return this;
        }

        public String mac() {
            return device.getAddress();
        }

        /**
         * What it advertises, read by the app from byte 2 on. An extra sensor: its serial (15
         * characters) and the reading at 17..20, then FE EE (TireSensorScanner's marker; the scan
         * of readings takes it too); bytes 2..17 are its key. A car's tire sensor, held near the
         * phone for setup: characters 6..11 of its car's airpair (a rotation checks they are part
         * of the car's), its id as a digit at byte 8 (a rotation takes its low nibble), its serial
         * (9 characters), then the reading past its first byte, the pressure at 19..20 telling a
         * strong signal; bytes 2..17, all printable, are its id.
         */
        byte[] frame() {
            byte[] reading = reading(id, kPa, celsius, battery, error);
            byte[] frame = new byte[extra ? 23 : 21];
            frame[0] = (byte) (frame.length - 1);
            frame[1] = (byte) 0xFF;
            if (extra) {
                copyText(serial, frame, 2);
                System.arraycopy(reading, 0, frame, 17, 4);
                frame[21] = (byte) 0xFE;
                frame[22] = (byte) 0xEE;
            } else {
                copyText(airpair.substring(6, 12), frame, 2);
                frame[8] = (byte) ('0' + id);
                copyText(serial, frame, 9);
                System.arraycopy(reading, 1, frame, 18, 3);
            }
            return frame;
        }

        /** Held near the phone, it sends its frame (its last reading, 230 kPa at first: a strong signal). */
        public void near() {
            BlePeer.advertise(device, NEAR, frame());
        }

        /** An extra sensor in its place sends a reading. */
        public void send(int kPa, int celsius, int battery, int error) {
            this.kPa = kPa;
            this.celsius = celsius;
            this.battery = battery;
            this.error = error;
            BlePeer.advertise(device, FAR, frame());
        }

        /** Its id (bytes 2..17 of its frame as the app reads them), which the app must give at FBE1. */
        @Override
        public String pairingId() {
            byte[] id = Arrays.copyOfRange(frame(), 2, 18);
            if (extra) {
                return new String(id, StandardCharsets.ISO_8859_1);
            }
            StringBuilder printable = new StringBuilder();
            for (byte b : id) {
                if (b > 0x20) {
                    printable.append((char) b);
                }
            }
            return printable.toString();
        }

        @Override
        protected byte[] fad3() {
            return chip.clone();
        }

        @Override
        protected void addServices(Link link) {
            link.addService(GattUuids.fboServiceEefe, settings, SETTINGS,
                    GattUuids.fboCharacteristicEe03, airpair.getBytes(StandardCharsets.US_ASCII),
                    GattUuids.fboCharacteristicEe04, new byte[]{(byte) id},
                    GattUuids.fboCharacteristicEe0f, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(signal).array());
        }

        @Override
        protected void written(BluetoothGattCharacteristic characteristic, byte[] value) {
            UUID uuid = characteristic.getUuid();
            if (value.length == 0) {
                return;
            }
            if (uuid.equals(GattUuids.fboCharacteristicEe03)) {
                airpair = new String(value, StandardCharsets.US_ASCII);
            } else if (uuid.equals(GattUuids.fboCharacteristicEe04)) {
                id = value[0];
            } else if (uuid.equals(GattUuids.fboCharacteristicEe0f)) {
                signal = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else if (uuid.equals(GattUuids.fboCharacteristicFab2) && Arrays.equals(value, SET_CHIP)) {
                chip[6] = 1;
            } else if (SETTINGS.contains(uuid)) {
                settings.put(uuid, value);
            }
        }

        @Override
        protected void released() {
            install(FREE, 15, null);
            settings.clear();
        }
    }
}

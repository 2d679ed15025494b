/*
 * Stand-in of the in-car unit, the car's BLE box that the app pairs with and syncs its settings
 * to (these machines have no such device), a BlePeer. While in range it advertises once a second:
 * a pairing record (name "INCAR", service 0xEEFF, then after its FFEE the 16-byte key) and a
 * beacon record carrying the same key. A connection finds, besides the handshake, FAD0 / FAB0
 * (user id) and EEFF (sensor pairs, calibration, config). The unit keeps its owner and what is
 * written to EEFF, and holds its four tire sensors, installed at their positions. Its firmware
 * tells its generation: before R03.01.00 the app pairs it as a first-generation unit, which leaves
 * the tire sensors to the app's tire setup.
 */
package com.norrarix.tire.stubs;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.tire.utils.GattUuids;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InCarUnit extends BlePeer {
    private static final byte[] SAVE_USER_ID = {(byte) 0x89, 0x14};
    private static final byte[] NAME = "INCAR".getBytes(StandardCharsets.US_ASCII);
    private static final int RSSI = -45;
    public static final String FIRMWARE = "FTR_ICU_R03.01.04";
    private static final List<UUID> SETTINGS = Arrays.asList(GattUuids.fboCharacteristicEe05, GattUuids.fboCharacteristicEe06,
            GattUuids.fboCharacteristicEe07, GattUuids.fboCharacteristicEe08, GattUuids.fboCharacteristicEe09);
    /** The 16 ASCII characters the unit advertises, the car's airpair in the app. */
    private final String airpair;
    /** MAC of the tire sensor at each position (tirePos - 1: FR, RR, RL, FL); its id is tirePos. */
    public final String[] sensorMacs = new String[4];
    /** What EEFF holds: sensor pairs (EE08 front, EE09 rear), calibration (EE05, EE06), config (EE07). */
    public final Map<UUID, byte[]> settings = new HashMap<>();
    /** The user id written to FAD3 and not yet saved. */
    private String userId;

    public InCarUnit(String airpair) {
        this(airpair, FIRMWARE);
    }

    public InCarUnit(String airpair, String firmware) {
        super(mac(airpair), firmware, "ICU_HW_02", "P2-ICU");
        this.airpair = airpair;
        for (int i = 0; i < 4; i++) {
            sensorMacs[i] = "0C" + device.getAddress().substring(5) + ":" + String.format("%02X", i + 1);
            TireSensors.Sensor.at(sensorMacs[i], false).install(airpair, i + 1, TireSensors.Sensor.FREE);
        }
        settings.put(GattUuids.fboCharacteristicEe08, pair(3, 0));
        settings.put(GattUuids.fboCharacteristicEe09, pair(2, 1));
    }

    /** The unit of that airpair made before, else a new one with that firmware. */
    public static InCarUnit get(String airpair, String firmware) {
        BlePeer unit = PEERS.get(mac(airpair));
        return unit instanceof InCarUnit ? (InCarUnit) unit : new InCarUnit(airpair, firmware);
    }

    private static String mac(String airpair) {
        int h = airpair.hashCode();
        return String.format("C4:7F:%02X:%02X:%02X:%02X", (h >> 24) & 255, (h >> 16) & 255, (h >> 8) & 255, h & 255);
    }

    /** Starts advertising: now, then once a second. */
    public InCarUnit inRange() {
        handler.removeCallbacks(advertise);
        handler.post(advertise);
        return this;
    }

    /** Stops advertising; an open connection is lost. */
    public void outOfRange() {
        handler.removeCallbacks(advertise);
        lose();
    }

    /** Every unit made goes out of range. */
    public static void allOutOfRange() {
        for (BlePeer unit : new ArrayList<>(PEERS.values())) {
            if (unit instanceof InCarUnit) {
                ((InCarUnit) unit).outOfRange();
            }
        }
    }

    /** The sensors at two positions as EE08 / EE09 hold them: MAC bytes reversed, then the id. */
    private byte[] pair(int first, int second) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos : new int[]{first, second}) {
            String[] hex = sensorMacs[pos].split(":");
            for (int i = 5; i >= 0; i--) {
                out.write(Integer.parseInt(hex[i], 16));
            }
            out.write(pos + 1);
        }
        return out.toByteArray();
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            // A connected unit does not advertise.
            if (link == null) {
                byte[] key = airpair.getBytes(StandardCharsets.US_ASCII);
                advertise(device, RSSI, concat(new byte[]{2, 1, 6, 3, 3, (byte) 0xFF, (byte) 0xEE, (byte) (NAME.length + 1), 9}, NAME,
                        new byte[]{(byte) (key.length + 3), 0x16, (byte) 0xFF, (byte) 0xEE}, key));
                // Bytes 25-28 carry a reading the unit passes on: none here.
                advertise(device, RSSI, concat(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15}, key, new byte[4],
                        new byte[]{(byte) 0xC5}));
            }
            handler.postDelayed(this, 1000);
        }
    };

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Override
    protected String pairingId() {
        return airpair;
    }

    @Override
    protected void addServices(Link link) {
        userId = null;
        link.addService(GattUuids.fboServiceEeff, settings, SETTINGS, GattUuids.fboCharacteristicEe03, NAME);
    }

    @Override
    protected void written(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(GattUuids.fboCharacteristicFad3)) {
            userId = link.decipher(value);
        } else if (uuid.equals(GattUuids.fboCharacteristicFab2) && Arrays.equals(value, SAVE_USER_ID) && userId != null) {
            owner = userId;
        } else if (SETTINGS.contains(uuid)) {
            settings.put(uuid, value);
        }
    }
}

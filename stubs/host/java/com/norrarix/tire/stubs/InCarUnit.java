/*
 * Stand-in of the in-car unit, the car's BLE box that the app pairs with and syncs its settings
 * to (these machines have no such device). Built on Robolectric's Bluetooth shadows. While in
 * range it advertises once a second to the running scans (the LE scan callbacks that
 * ShadowBluetoothAdapter keeps and the scans of ShadowBluetoothLeScanner): a pairing record (name
 * "INCAR", service 0xEEFF, then after its FFEE the 16-byte key) and a beacon record carrying the
 * same key. A connection (ShadowBluetoothDevice's GATT interceptor) finds the device information,
 * FBE0 (handshake), FAD0 / FAB0 (user id) and EEFF (sensor pairs, calibration, config) services.
 * The unit answers as the pairing and settings-sync callbacks expect: it gives a fresh session key
 * on FBE4 under SecureCipher.DEFAULT_KEY, deciphers the keys sent under it, notifies its state
 * codes on FBE2, and keeps its owner and what is written to EEFF. Each answer reaches the app's
 * callback on the main looper, as the radio delivers it a moment later.
 */
package com.norrarix.tire.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norrarix.tire.crypto.SecureCipher;
import com.norrarix.tire.utils.GattUuids;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class InCarUnit {
    // State codes notified on FBE2, in the order of the app's AirpairState.
    private static final int SUCCESSFUL = 0, FAIL = 1, ID_NOTMATCH = 6, PENDING_ID = 7, USER_ID_MATCH = 8,
            USER_ID_NOTMATCH = 9, UPDATE_OWNED_BY_USER = 16;
    private static final byte[] SAVE_USER_ID = {(byte) 0x89, 0x14};
    private static final byte[] NAME = "INCAR".getBytes(StandardCharsets.US_ASCII);
    private static final int RSSI = -45;
    private static final String FIRMWARE = "FTR_ICU_R03.01.04", HARDWARE = "ICU_HW_02", MODEL = "P2-ICU";
    private static final List<UUID> SETTINGS = Arrays.asList(GattUuids.fboCharacteristicEe05, GattUuids.fboCharacteristicEe06,
            GattUuids.fboCharacteristicEe07, GattUuids.fboCharacteristicEe08, GattUuids.fboCharacteristicEe09);

    /** The 16 ASCII characters the unit advertises, the car's airpair in the app. */
    private final String airpair;
    private final BluetoothDevice device;
    /** MAC of the tire sensor at each position (tirePos - 1: FR, RR, RL, FL); its id is tirePos. */
    public final String[] sensorMacs = new String[4];
    /** The key a connection must give at FBE3; null while the unit belongs to nobody. */
    public String owner;
    /** What EEFF holds: sensor pairs (EE08 front, EE09 rear), calibration (EE05, EE06), config (EE07). */
    public final Map<UUID, byte[]> settings = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Link link;

    public InCarUnit(String airpair) {
        this.airpair = airpair;
        int h = airpair.hashCode();
        String mac = String.format("%02X:%02X:%02X:%02X", (h >> 24) & 255, (h >> 16) & 255, (h >> 8) & 255, h & 255);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7F:" + mac);
        shadowOf(device).setGattConnectionInterceptor(Link::new);
        for (int i = 0; i < 4; i++) {
            sensorMacs[i] = "0C:" + mac + ":" + String.format("%02X", i + 1);
        }
        settings.put(GattUuids.fboCharacteristicEe08, pair(3, 0));
        settings.put(GattUuids.fboCharacteristicEe09, pair(2, 1));
    }

    /** Starts advertising: now, then once a second. */
    public InCarUnit inRange() {
        handler.removeCallbacks(advertise);
        handler.post(advertise);
        return this;
    }

    /** Stops advertising; an open connection is lost (status 8, the link's time-out). */
    public void outOfRange() {
        handler.removeCallbacks(advertise);
        if (link != null) {
            Link lost = link;
            link = null;
            connected(false);
            handler.post(() -> lost.app.onConnectionStateChange(lost.gatt, 8, BluetoothProfile.STATE_DISCONNECTED));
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
                advertise(concat(new byte[]{2, 1, 6, 3, 3, (byte) 0xFF, (byte) 0xEE, (byte) (NAME.length + 1), 9}, NAME,
                        new byte[]{(byte) (key.length + 3), 0x16, (byte) 0xFF, (byte) 0xEE}, key));
                // Bytes 25-28 carry a reading the unit passes on: none here.
                advertise(concat(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15}, key, new byte[4],
                        new byte[]{(byte) 0xC5}));
            }
            handler.postDelayed(this, 1000);
        }
    };

    private void advertise(byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, RSSI, record);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), RSSI, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Sets or clears the unit as a connected GATT device of the Bluetooth manager. */
    private void connected(boolean connected) {
        List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        devices.removeIf(entry -> device.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
        if (connected) {
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        }
    }

    /**
     * One connection: the unit's side of the GATT link. The shadow hands the app's requests here
     * (this replaces the app's callback on the gatt); each answer goes on to the app's callback.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final byte[] session = new byte[16];
        private final BluetoothGattCharacteristic state;
        /** The key given at FBE3, the user id written to FAD3 and not yet saved. */
        private String key, userId;
        private boolean matched, notifying;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            new SecureRandom().nextBytes(session);
            shadow.addDiscoverableService(service(GattUuids.deviceInfoService,
                    GattUuids.firmwareRevisionCharacteristic, FIRMWARE.getBytes(StandardCharsets.US_ASCII),
                    GattUuids.hardwareRevisionCharacteristic, HARDWARE.getBytes(StandardCharsets.US_ASCII),
                    GattUuids.modelNumberCharacteristic, MODEL.getBytes(StandardCharsets.US_ASCII)));
            BluetoothGattService handshake = service(GattUuids.fboServiceFbe0,
                    GattUuids.fboCharacteristicFbe1, null, GattUuids.fboCharacteristicFbe2, new byte[]{0},
                    GattUuids.fboCharacteristicFbe3, null,
                    GattUuids.fboCharacteristicFbe4, cipher(SecureCipher.DEFAULT_KEY).encryptBytes(session),
                    GattUuids.fboCharacteristicFbe5, null, GattUuids.fboCharacteristicFbe7, null);
            state = handshake.getCharacteristic(GattUuids.fboCharacteristicFbe2);
            state.addDescriptor(new BluetoothGattDescriptor(GattUuids.clientCharacteristicConfigDescriptor,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            shadow.addDiscoverableService(handshake);
            shadow.allowCharacteristicNotification(state);
            shadow.addDiscoverableService(service(GattUuids.fboServiceFad0, GattUuids.fboCharacteristicFad3, null));
            shadow.addDiscoverableService(service(GattUuids.fboServiceFab0, GattUuids.fboCharacteristicFab2, null));
            BluetoothGattService unitSettings = service(GattUuids.fboServiceEeff, GattUuids.fboCharacteristicEe03, NAME);
            for (UUID uuid : SETTINGS) {
                unitSettings.addCharacteristic(characteristic(uuid, settings.get(uuid)));
            }
            shadow.addDiscoverableService(unitSettings);
            link = this;
            handler.post(() -> {
                connected(true);
                shadow.notifyConnection(device.getAddress());
            });
        }

        /** A service of the given characteristics (uuid, value pairs). */
        private BluetoothGattService service(UUID uuid, Object... characteristics) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; i < characteristics.length; i += 2) {
                service.addCharacteristic(characteristic((UUID) characteristics[i], (byte[]) characteristics[i + 1]));
            }
            return service;
        }

        /** A characteristic that can be read, written and notified. */
        private BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(value);
            return characteristic;
        }

        private SecureCipher.Builder cipher(byte[] key) {
            return new SecureCipher.Builder(key).setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256").setIv(null);
        }

        /** The text the app sent as Base64 of its cipher under the session key. */
        private String decipher(byte[] value) {
            byte[] plain = cipher(session).decryptBytes(Base64.getDecoder().decode(new String(value, StandardCharsets.US_ASCII)));
            return new String(plain, StandardCharsets.US_ASCII);
        }

        /** Hands an answer on to the app; a lost link answers nothing more. */
        private void hand(Runnable answer) {
            if (link == this) {
                handler.post(answer);
            }
        }

        private void notifyState(int code) {
            if (notifying) {
                byte[] value = {(byte) code};
                hand(() -> {
                    state.setValue(value);
                    app.onCharacteristicChanged(gatt, state, value);
                });
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            hand(() -> app.onConnectionStateChange(g, status, newState));
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
                connected(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            hand(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            hand(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == state) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            hand(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (link != this) {
                return;
            }
            byte[] value = c.getValue().clone();
            hand(() -> app.onCharacteristicWrite(g, c, status));
            UUID uuid = c.getUuid();
            if (uuid.equals(GattUuids.fboCharacteristicFbe3)) {
                key = decipher(value);
                notifyState(owner == null ? PENDING_ID : owner.equals(key) ? USER_ID_MATCH : USER_ID_NOTMATCH);
            } else if (uuid.equals(GattUuids.fboCharacteristicFbe1)) {
                matched = key != null && (owner == null || owner.equals(key)) && airpair.equals(decipher(value));
                notifyState(matched ? SUCCESSFUL : ID_NOTMATCH);
            } else if (uuid.equals(GattUuids.fboCharacteristicFbe7)) {
                // 0 ends the pairing step: the giver of the key owns the unit. 1 starts over.
                matched = matched && value[0] == 0;
                if (matched && owner == null) {
                    owner = key;
                }
                notifyState(matched ? UPDATE_OWNED_BY_USER : FAIL);
            } else if (uuid.equals(GattUuids.fboCharacteristicFad3) && matched) {
                userId = decipher(value);
            } else if (uuid.equals(GattUuids.fboCharacteristicFab2) && Arrays.equals(value, SAVE_USER_ID) && userId != null) {
                owner = userId;
            } else if (matched && SETTINGS.contains(uuid)) {
                settings.put(uuid, value);
            }
        }
    }
}

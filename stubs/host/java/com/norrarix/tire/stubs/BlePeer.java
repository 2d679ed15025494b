/*
 * Base of the BLE device stand-ins (the in-car unit, the tire sensors; these machines have no such
 * devices), on Robolectric's Bluetooth shadows. A device advertises to the running scans (the LE
 * scan callbacks that ShadowBluetoothAdapter keeps and the scans of ShadowBluetoothLeScanner whose
 * filters match it) and takes one GATT connection at a time (ShadowBluetoothDevice's interceptor).
 * A connection finds the device information service, FAD0, FAB0 and FBE0, where the device plays
 * the handshake of the app's AirpairGattCallback: it gives a fresh session key on FBE4 under
 * SecureCipher.DEFAULT_KEY, deciphers the key (FBE3) and id (FBE1) sent under it, notifies its
 * state codes on FBE2, takes the giver of the key as its owner on FBE7 0 and lets go of it on the
 * FBE5 confirmation. Every other write after a matched handshake goes to the device. Each answer
 * reaches the app's callback on the main looper, as the radio delivers it a moment later.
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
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

public abstract class BlePeer {
    // State codes notified on FBE2, in the order of the app's AirpairState.
    static final int SUCCESSFUL = 0, FAIL = 1, ID_NOTMATCH = 6, PENDING_ID = 7, USER_ID_MATCH = 8,
            USER_ID_NOTMATCH = 9, UPDATE_OWNED_BY_USER = 16;

    /** The devices made, by MAC. */
    protected static final Map<String, BlePeer> PEERS = new HashMap<>();

    protected final BluetoothDevice device;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /** The key a connection must give at FBE3; null while the device belongs to nobody. */
    public String owner;
    /** The open connection, if any. */
    protected Link link;
    private final String firmware, hardware, model;

    protected BlePeer(String mac, String firmware, String hardware, String model) {
        this.firmware = firmware;
        this.hardware = hardware;
        this.model = model;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(Link::new);
        PEERS.put(mac, this);
    }

    /** Forgets every device made (a fresh world, e.g. for the next test). */
    public static void forgetAll() {
        PEERS.clear();
    }

    /** The id a connection must give at FBE1. */
    protected abstract String pairingId();

    /** Adds the device's own services to a new connection (FAD0 and FAB0 are there already). */
    protected abstract void addServices(Link link);

    /** What FAD3 (FAD0) holds when a connection starts. */
    protected byte[] fad3() {
        return null;
    }

    /** A write after a matched handshake (the written characteristic still holds the value). */
    protected abstract void written(BluetoothGattCharacteristic characteristic, byte[] value);

    /** The FBE5 confirmation: the device lets go of its owner. */
    protected void released() {
        owner = null;
    }

    /** Hands an advertisement to every running scan that listens for the device, as the radio would. */
    static void advertise(BluetoothDevice device, int rssi, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every legacy callback gets the advertisement whatever service UUIDs its startLeScan
        // asked for, while the platform passes on only records that list all of them.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Sets or clears the device as a connected GATT device of the Bluetooth manager. */
    protected void connected(boolean connected) {
        List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        devices.removeIf(entry -> device.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
        if (connected) {
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        }
    }

    /** Drops the open connection as a lost link does (status 8, the link's time-out). */
    protected void lose() {
        if (link != null) {
            Link lost = link;
            link = null;
            connected(false);
            handler.post(() -> lost.app.onConnectionStateChange(lost.gatt, 8, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /**
     * One connection: the device's side of the GATT link. The shadow hands the app's requests here
     * (this replaces the app's callback on the gatt); each answer goes on to the app's callback.
     */
    protected class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final ShadowBluetoothGatt shadow;
        private final byte[] session = new byte[16];
        private final BluetoothGattCharacteristic state;
        /** The key given at FBE3. */
        private String key;
        boolean matched;
        private boolean notifying;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            new SecureRandom().nextBytes(session);
            shadow.addDiscoverableService(service(GattUuids.deviceInfoService,
                    GattUuids.firmwareRevisionCharacteristic, firmware.getBytes(StandardCharsets.US_ASCII),
                    GattUuids.hardwareRevisionCharacteristic, hardware.getBytes(StandardCharsets.US_ASCII),
                    GattUuids.modelNumberCharacteristic, model.getBytes(StandardCharsets.US_ASCII)));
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
            shadow.addDiscoverableService(service(GattUuids.fboServiceFad0, GattUuids.fboCharacteristicFad3, fad3()));
            shadow.addDiscoverableService(service(GattUuids.fboServiceFab0, GattUuids.fboCharacteristicFab2, null));
            addServices(this);
            link = this;
            handler.post(() -> {
                connected(true);
                shadow.notifyConnection(device.getAddress());
            });
        }

        /** A service of the given characteristics (uuid, value pairs). */
        BluetoothGattService service(UUID uuid, Object... characteristics) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; i < characteristics.length; i += 2) {
                service.addCharacteristic(characteristic((UUID) characteristics[i], (byte[]) characteristics[i + 1]));
            }
            return service;
        }

        /** Adds a service of the given characteristics (uuid, value pairs), then of those kept, by key. */
        void addService(UUID uuid, Map<UUID, byte[]> kept, List<UUID> keys, Object... characteristics) {
            BluetoothGattService service = service(uuid, characteristics);
            for (UUID key : keys) {
                service.addCharacteristic(characteristic(key, kept.get(key)));
            }
            shadow.addDiscoverableService(service);
        }

        /** A characteristic that can be read, written and notified. */
        BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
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
        String decipher(byte[] value) {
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
                matched = key != null && (owner == null || owner.equals(key)) && pairingId().equals(decipher(value));
                notifyState(matched ? SUCCESSFUL : ID_NOTMATCH);
            } else if (uuid.equals(GattUuids.fboCharacteristicFbe7)) {
                // 0 ends the pairing step: the giver of the key owns the device. 1 starts over.
                matched = matched && value[0] == 0;
                if (matched && owner == null) {
                    owner = key;
                }
                notifyState(matched ? UPDATE_OWNED_BY_USER : FAIL);
            } else if (uuid.equals(GattUuids.fboCharacteristicFbe5) && matched) {
                released();
            } else if (matched) {
                written(c, value);
            }
        }
    }
}

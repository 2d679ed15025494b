/*
 * Collects Bluetooth GATT service, characteristic and descriptor UUIDs as constants parsed once
 * when the class loads. Every value is built on the Bluetooth base UUID
 * 0000xxxx-0000-1000-8000-00805f9b34fb, so only the 16-bit short value in the first group differs
 * between fields. Fields are grouped as a service followed by the characteristics declared under
 * it; that grouping exists only in declaration order, since a UUID value carries no link to its
 * service.
 */
package com.norrarix.tire.utils;

import java.util.UUID;

public class GattUuids {
    /**
     * Each fb service here ends in 0 and its characteristics take the digits after it, e.g.
     * service fbe0 with fbe1 to fbe7; the field names only echo those hex digits.
     */
    public static final UUID fboServiceFbe0 = UUID.fromString("0000fbe0-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbe1 = UUID.fromString("0000fbe1-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbe2 = UUID.fromString("0000fbe2-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbe3 = UUID.fromString("0000fbe3-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbe4 = UUID.fromString("0000fbe4-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbe5 = UUID.fromString("0000fbe5-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbe6 = UUID.fromString("0000fbe6-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbe7 = UUID.fromString("0000fbe7-0000-1000-8000-00805f9b34fb");

    public static final UUID fboServiceFbc0 = UUID.fromString("0000fbc0-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbc1 = UUID.fromString("0000fbc1-0000-1000-8000-00805f9b34fb");

    public static final UUID fboServiceFbd0 = UUID.fromString("0000fbd0-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbd1 = UUID.fromString("0000fbd1-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbd2 = UUID.fromString("0000fbd2-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbd3 = UUID.fromString("0000fbd3-0000-1000-8000-00805f9b34fb");

    public static final UUID fboServiceFba0 = UUID.fromString("0000fba0-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFba1 = UUID.fromString("0000fba1-0000-1000-8000-00805f9b34fb");

    /**
     * Service fbb0 lists four characteristics, fbb1 to fbb4.
     */
    public static final UUID fboServiceFbb0 = UUID.fromString("0000fbb0-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbb1 = UUID.fromString("0000fbb1-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbb2 = UUID.fromString("0000fbb2-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbb3 = UUID.fromString("0000fbb3-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFbb4 = UUID.fromString("0000fbb4-0000-1000-8000-00805f9b34fb");

    /**
     * Link Loss service (0x1803) from the Bluetooth assigned numbers; its Alert Level
     * characteristic (0x2A06) sets what the peripheral does when the link drops.
     */
    public static final UUID linkLossService = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    public static final UUID alertLevelCharacteristic = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    public static final UUID immediateAlertService = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    /**
     * Immediate Alert (0x1802) uses the same Alert Level characteristic, so this field equals
     * alertLevelCharacteristic and a comparison against either gives the same result.
     */
    public static final UUID alertLevelCharacteristicAlt = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    /**
     * Tx Power service (0x1804) with the Tx Power Level characteristic (0x2A07), a signed byte in
     * dBm.
     */
    public static final UUID txPowerService = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public static final UUID txPowerLevelCharacteristic = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");

    /**
     * Battery service (0x180F); Battery Level (0x2A19) is a single byte holding a percentage from
     * 0 to 100.
     */
    public static final UUID batteryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryLevelCharacteristic = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Services fab0 and fad0 each list one characteristic whose short value is not the service
     * value plus 1.
     */
    public static final UUID fboServiceFab0 = UUID.fromString("0000fab0-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFab2 = UUID.fromString("0000fab2-0000-1000-8000-00805f9b34fb");

    public static final UUID fboServiceFad0 = UUID.fromString("0000fad0-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicFad3 = UUID.fromString("0000fad3-0000-1000-8000-00805f9b34fb");

    /**
     * Device Information service (0x180A); 0x2A23 to 0x2A29 are its identity characteristics, the
     * System ID followed by model, serial, firmware, hardware and software revision strings and
     * the manufacturer name.
     */
    public static final UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID systemIdCharacteristic = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    public static final UUID modelNumberCharacteristic = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID serialNumberCharacteristic = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID firmwareRevisionCharacteristic = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID hardwareRevisionCharacteristic = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID softwareRevisionCharacteristic = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID manufacturerNameCharacteristic = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    /**
     * Client Characteristic Configuration descriptor (0x2902): a client writes 0x0001 to it to
     * enable notifications, or 0x0002 for indications, on the characteristic that owns it.
     */
    public static final UUID clientCharacteristicConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * eeff and eefe are separate services; ee00 is declared under eeff and ee01 onward under eefe.
     */
    public static final UUID fboServiceEeff = UUID.fromString("0000eeff-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe00 = UUID.fromString("0000ee00-0000-1000-8000-00805f9b34fb");

    public static final UUID fboServiceEefe = UUID.fromString("0000eefe-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe01 = UUID.fromString("0000ee01-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe02 = UUID.fromString("0000ee02-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe03 = UUID.fromString("0000ee03-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe04 = UUID.fromString("0000ee04-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe05 = UUID.fromString("0000ee05-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe06 = UUID.fromString("0000ee06-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe07 = UUID.fromString("0000ee07-0000-1000-8000-00805f9b34fb");
    /**
     * Same value as fboCharacteristicEe07, so UUID.equals treats the two fields as one
     * characteristic.
     */
    public static final UUID fboCharacteristicEe07Alt = UUID.fromString("0000ee07-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe08 = UUID.fromString("0000ee08-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe09 = UUID.fromString("0000ee09-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe0a = UUID.fromString("0000ee0a-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe0b = UUID.fromString("0000ee0b-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe0c = UUID.fromString("0000ee0c-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe0d = UUID.fromString("0000ee0d-0000-1000-8000-00805f9b34fb");
    public static final UUID fboCharacteristicEe0f = UUID.fromString("0000ee0f-0000-1000-8000-00805f9b34fb");
}

/*
 * Runs an airpair session with a tire sensor and writes the tire number and a threshold payload to
 * the Eefe service. It then broadcasts readings decoded from the sensor's scan advertisement.
 * After airpair completes, an empty no-response write to Fab2 starts the chain, and its write
 * callback sends the tire id as one byte to Ee04. Each completed read then chooses the next write:
 * Ee04 leads to Ee05 with the payload, Ee05 to Ee07Alt, Ee07Alt to Ee0b, Ee0b to Ee0f, Ee0f to
 * Ee0d, and Ee0d disconnects. The state-10 broadcast carries the versions plus temperature,
 * battery and pressure, and is sent after Ee07Alt when Ee0f is absent, or after Ee0f otherwise.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.norrarix.tire.utils.Application;

import java.util.UUID;

import static com.norrarix.tire.utils.GattUuids.fboCharacteristicEe04;
import static com.norrarix.tire.utils.GattUuids.fboCharacteristicEe05;
import static com.norrarix.tire.utils.GattUuids.fboCharacteristicEe07Alt;
import static com.norrarix.tire.utils.GattUuids.fboCharacteristicEe0b;
import static com.norrarix.tire.utils.GattUuids.fboCharacteristicEe0d;
import static com.norrarix.tire.utils.GattUuids.fboCharacteristicEe0f;
import static com.norrarix.tire.utils.GattUuids.fboCharacteristicFab2;
import static com.norrarix.tire.utils.GattUuids.fboServiceEefe;
import static com.norrarix.tire.utils.GattUuids.fboServiceFab0;

public class SensorDataGatt extends AirpairGattCallback
{
    /*
     * Fields
     */
    private Boolean useAlternate;
    /**
     * Raw advertisement from the scanner; the readings sit in bytes 17 to 20, so it must be at
     * least 21 bytes long to be decoded.
     */
    private byte[] sensorData;
    /**
     * temperature, battery and pressure stay 0 unless parseSensorData has run, so a null or short
     * advertisement broadcasts zeros.
     */
    private int temperature;
    private int battery;
    private int pressure;
    /**
     * Threshold bytes written to Ee05 once the Ee04 read completes.
     */
    private byte[] payload;
    private byte[] noPayload = new byte[]{};
    /**
     * Boxed tire number; only its low byte is ever sent.
     */
    private Integer tireId;

    /*
     * Constructors
     */
    public SensorDataGatt(String key, String sensorId, byte[] secretData, byte[] scanData, int tire)
    {
        super();

        aesKey = key;
        airpairId = sensorId;
        sensorData = scanData;
        useAlternate = false;
        payload = secretData;
        tireId = tire;
    }

    /*
     * Private methods
     */
    private void parseSensorData(byte[] data)
    {
        // Bytes 2 and 3 form one unsigned big-endian 16-bit value, and byte 0 is not read. Example
        // with {0x00, 0x5A, 0x0C, 0x20}: battData = 12*256 + 32 = 3104.
        int battData = (data[2] & 0xFF) * 256 + (data[3] & 0xFF);

        // The byte is stored with an offset of 50: 0x5A is 90, which gives 40, and stored values
        // below 50 come out negative.
        temperature = (data[1] & 0xFF) - 50;
        // The top 6 bits times 100: 3104 >> 10 = 3, so battery is 300.
        battery = (battData >> 10) * 100;
        // The low 10 bits, range 0 to 1023: 3104 & 0x3FF = 32.
        pressure = battData & 0x03FF;
    }

    /*
     * Super class overrides
     */
    @Override
    protected void onAirpairSucceeded(BluetoothGatt gatt)
    {
        // Only finishAirpairStep runs; the superclass success handler is skipped.
        finishAirpairStep(gatt);
    }

    @Override
    protected void onAirpairCompleted(BluetoothGatt gatt)
    {
        super.onAirpairCompleted(gatt);

        writeBytesWithType(gatt, fboServiceFab0, fboCharacteristicFab2, new byte[]{}, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE );
    }

    @Override
    protected void onAirpairFailed(BluetoothGatt gatt)
    {
        stateIntent.putExtra("airpair", airpairId);

        super.onAirpairFailed(gatt);

        // After the superclass failure handling, this class also closes the connection itself.
        gatt.disconnect();
    }

    /*
     * BluetoothGattCallback methods
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // Set by branches that continue the chain and written at the end; branches that write,
        // broadcast or disconnect on their own return early.
        UUID nextService = null;
        UUID nextCharacteristic = null;
        byte[] nextValue = {};

        if (characteristic.getUuid().equals(fboCharacteristicEe04))
        {
            nextService = fboServiceEefe;
            nextCharacteristic = fboCharacteristicEe05;
            nextValue = payload;
        }
        else if (characteristic.getUuid().equals(fboCharacteristicEe05))
        {
            nextService = fboServiceEefe;
            nextCharacteristic = fboCharacteristicEe07Alt;
            nextValue = noPayload;
        }
        else if (characteristic.getUuid().equals(fboCharacteristicEe07Alt))
        {
            byte[] enableAlt = new byte[]{1};
            byte[] disableAlt = new byte[]{0};

            nextService = fboServiceEefe;
            nextCharacteristic = fboCharacteristicEe0b;
            // useAlternate is set to false in the constructor and never changed here, so Ee0b
            // receives the byte 0.
            nextValue = (useAlternate) ? enableAlt : disableAlt;

            writeBytes(gatt, nextService, nextCharacteristic, nextValue);

            BluetoothGattService service = gatt.getService(fboServiceEefe);
            BluetoothGattCharacteristic characteristic_EE0f = service.getCharacteristic(fboCharacteristicEe0f);

            if (characteristic_EE0f != null)
                // wait for the ee0b write to finish and then move to EE0f
                return;

            // get sensor pressure/temperature
            // send sensor data broadcast to indicate success!
            if (sensorData != null && sensorData.length >= 21)
            {
                // Copies bytes 17 to 20 of the advertisement; the length check above keeps the
                // copy in bounds.
                byte[] data = new byte[4];
                System.arraycopy(sensorData, 17, data, 0, 4 );
                parseSensorData(data);
            }

            // firmwareVersion and hardwareVersion are superclass fields; the readings are the last
            // parsed values, or 0 if no advertisement was decoded.
            stateIntent.putExtra("state", 10);
            stateIntent.putExtra("airpair", airpairId);
            stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());
            stateIntent.putExtra("fwVersion", firmwareVersion);
            stateIntent.putExtra("hwVersion", hardwareVersion);
            stateIntent.putExtra("temperature", temperature);
            stateIntent.putExtra("battery", battery);
            stateIntent.putExtra("pressure", pressure);

            Application.sendBroadcast(stateIntent);

            return;

        }
        else if (characteristic.getUuid().equals(fboCharacteristicEe0b))
        {

            BluetoothGattService service = gatt.getService(fboServiceEefe);
            BluetoothGattCharacteristic characteristic_EE0f = service.getCharacteristic(fboCharacteristicEe0f);

            // No Ee0f means the chain is finished: wasConnected is set and the connection is
            // closed.
            if (characteristic_EE0f == null)
            {
                wasConnected = true;
                gatt.disconnect();
                return;
            }

            nextService = fboServiceEefe;
            nextCharacteristic = fboCharacteristicEe0f;
            nextValue = new byte[]{};
        }
        else if (characteristic.getUuid().equals(fboCharacteristicEe0f))
        {
            // Ee0d is written first; the disconnect only happens once the Ee0d branch sees that
            // characteristic's read complete.
            writeBytes(gatt, fboServiceEefe, fboCharacteristicEe0d, new byte[]{});

            // get sensor pressure/temperature
            // send sensor data broadcast to indicate success!
            if (sensorData != null && sensorData.length >= 21)
            {
                byte[] data = new byte[4];
                System.arraycopy(sensorData, 17, data, 0, 4 );
                parseSensorData(data);
            }

            stateIntent.putExtra("state", 10);
            stateIntent.putExtra("airpair", airpairId);
            stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());
            stateIntent.putExtra("fwVersion", firmwareVersion);
            stateIntent.putExtra("hwVersion", hardwareVersion);
            stateIntent.putExtra("temperature", temperature);
            stateIntent.putExtra("battery", battery);
            stateIntent.putExtra("pressure", pressure);

            Application.sendBroadcast(stateIntent);

            return;
        }
        else if (characteristic.getUuid().equals(fboCharacteristicEe0d))
        {
            wasConnected = true;
            gatt.disconnect();
            return;
        }
        else
        {
            // Reads outside this chain go to the superclass handler; reads inside the chain never
            // do.
            super.onCharacteristicRead(gatt, characteristic, status);
            return;
        }
        // Reached only from the Ee04, Ee05 and Ee0b branches.
        writeBytes(gatt, nextService, nextCharacteristic, nextValue);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // Acknowledgement of the Fab2 write from onAirpairCompleted; this is what starts the Eefe
        // chain.
        if (characteristic.getUuid().equals(fboCharacteristicFab2))
        {
            // Only the low 8 bits are sent: tire 3 gives {3}, and tire 300 gives {44}.
            byte[] data = new byte[] { tireId.byteValue() };
            writeBytes(gatt, fboServiceEefe, fboCharacteristicEe04, data);
        }
        else
            super.onCharacteristicWrite(gatt, characteristic, status);
    }
}

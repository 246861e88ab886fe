/*
 * Stand-in for a Bluetooth label printer, which these machines lack, built on Robolectric's
 * Bluetooth shadows. It turns Bluetooth on, pairs one device with a name, address and type
 * (classic, LE or dual), answers the RFCOMM socket and, over GATT, offers one service with a given
 * number of writable characteristics beside a notify-only one. Every byte the app sends, from the
 * socket or from characteristic writes, is kept in order, as it is written, so nothing blocks.
 */
package br.com.garvero.tsplprint;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

final class LabelPrinter {
    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    /** The socket the app gets for the serial port profile. */
    final BluetoothSocket socket;
    /** UUIDs of the writable characteristics, in service order. */
    final String[] channels;
    /** The largest MTU this printer grants. */
    int mtu = 185;
    /** While set, writes are taken but not confirmed, as by a printer that stopped answering. */
    volatile boolean holdWrites;
    /** The characteristic that took the latest write, and the largest chunk written. */
    volatile String channel;
    volatile int largestWrite;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    LabelPrinter(String name, String address, int type, int writable) {
        adapter = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        // Robolectric hands one shared socket to every RFCOMM request; this printer provides it
        // and records what is written to it.
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override public void write(int value) {
                keep(new byte[] {(byte) value}, 0, 1);
            }

            @Override public void write(byte[] data, int offset, int length) {
                keep(data, offset, length);
            }
        });

        BluetoothGattService service = new BluetoothGattService(uuid(0),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        channels = new String[writable];
        for (int index = 0; index < writable; index++) {
            channels[index] = uuid(index + 1).toString();
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(index + 1),
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(0xf0),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        // Each GATT connection finds the service, reports its writes here and is accepted.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(new Recorder(shadow.getGattCallback()));
            gatt.connect();
        });
    }

    private static UUID uuid(int number) {
        return UUID.fromString(String.format("0000ff%02x-0000-1000-8000-00805f9b34fb", number));
    }

    private void keep(byte[] data, int offset, int length) {
        synchronized (received) {
            received.write(data, offset, length);
        }
    }

    /** Everything received so far, in order. */
    byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** What was received, one character a byte. */
    String text() {
        return new String(received(), StandardCharsets.ISO_8859_1);
    }

    /** Refuses RFCOMM connections from now on. */
    void unreachable() throws Exception {
        socket.close();
    }

    /** Holds an RFCOMM connect until the app closes the socket. */
    void holdConnection() {
        shadowOf(socket).blockConnect();
    }

    /** Advertises this printer to every BLE scan now running. */
    void advertise() {
        ScanResult result = new ScanResult(device, null, -50, System.nanoTime());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Passes the app's GATT callbacks on, keeping each write and capping the MTU. */
    private final class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            app.onConnectionStateChange(gatt, status, state);
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override public void onMtuChanged(BluetoothGatt gatt, int requested, int status) {
            app.onMtuChanged(gatt, Math.min(requested, mtu), status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            keep(value, 0, value.length);
            channel = characteristic.getUuid().toString();
            largestWrite = Math.max(largestWrite, value.length);
            if (!holdWrites) app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}

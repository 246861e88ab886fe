/*
 * The rules BluetoothLink rests on, against the printer stand-in: choosing the BLE write channel,
 * chunking by MTU, and closing from another thread during a blocked open or write.
 */
package br.com.garvero.tsplprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public final class BluetoothLinkTest {
    private final PrinterConfig config = new PrinterConfig();

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        config.address = "00:11:22:33:44:55";
        config.ble = true;
    }

    private LabelPrinter printer(int writable) {
        return new LabelPrinter("Etiquetadora", config.address, BluetoothDevice.DEVICE_TYPE_LE,
                writable);
    }

    @Test
    public void choosesTheWriteChannel() throws Exception {
        LabelPrinter printer = printer(2);
        config.characteristic = printer.channels[1];
        try (BluetoothLink link = new BluetoothLink()) {
            link.open(RuntimeEnvironment.getApplication(), config).write(7);
        }
        assertEquals(printer.channels[1], printer.channel);

        config.characteristic = "0000aaaa-0000-1000-8000-00805f9b34fb";
        IOException missing = assertThrows(IOException.class,
                () -> new BluetoothLink().open(RuntimeEnvironment.getApplication(), config));
        assertEquals("O UUID de escrita configurado não existe na impressora.", missing.getMessage());
    }

    @Test
    public void failsWithoutAWritableCharacteristic() {
        printer(0);
        IOException none = assertThrows(IOException.class,
                () -> new BluetoothLink().open(RuntimeEnvironment.getApplication(), config));
        assertEquals("A impressora BLE não tem canal de escrita.", none.getMessage());
    }

    @Test
    public void sendsChunksThatFitTheMtuInOrder() throws Exception {
        LabelPrinter printer = printer(1);
        printer.mtu = 23;
        byte[] data = new byte[101];
        for (int index = 0; index < data.length; index++) data[index] = (byte) index;
        try (BluetoothLink link = new BluetoothLink()) {
            link.open(RuntimeEnvironment.getApplication(), config).write(data);
        }
        assertArrayEquals(data, printer.received());
        assertEquals(20, printer.largestWrite);
    }

    @Test
    public void closeEndsABlockedWrite() throws Exception {
        LabelPrinter printer = printer(1);
        BluetoothLink link = new BluetoothLink();
        OutputStream stream = link.open(RuntimeEnvironment.getApplication(), config);
        printer.holdWrites = true;
        CompletableFuture<Void> write = CompletableFuture.runAsync(() -> {
            try {
                stream.write(new byte[] {1, 2, 3});
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        });
        Thread.sleep(200);
        link.close();
        link.close();
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> write.get(5, TimeUnit.SECONDS));
        assertEquals(IOException.class, failure.getCause().getCause().getClass());
    }

    @Test
    public void closeEndsABlockedConnect() throws Exception {
        config.ble = false;
        LabelPrinter printer = printer(0);
        printer.holdConnection();
        BluetoothLink link = new BluetoothLink();
        CompletableFuture<OutputStream> open = CompletableFuture.supplyAsync(() -> {
            try {
                return link.open(RuntimeEnvironment.getApplication(), config);
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });
        Thread.sleep(200);
        link.close();
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> open.get(5, TimeUnit.SECONDS));
        assertEquals("Não foi possível conectar à impressora.",
                failure.getCause().getCause().getMessage());
    }
}

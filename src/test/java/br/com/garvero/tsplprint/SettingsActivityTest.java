/*
 * The settings screen's jobs, each through the real SettingsActivity under Robolectric, with the
 * label-printer stand-in as the paired printer: opening, choosing and searching printers, the two
 * settings buttons, saving, and the command and label tests.
 */
package br.com.garvero.tsplprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public final class SettingsActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String[] ALL = {Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(SettingsActivity activity, String text) {
        LinearLayout form = ReflectionHelpers.getField(activity, "form");
        for (int index = 0; index < form.getChildCount(); index++) {
            if (form.getChildAt(index) instanceof Button
                    && ((Button) form.getChildAt(index)).getText().toString().equals(text)) {
                form.getChildAt(index).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("Sem o botão " + text);
    }

    private static String text(SettingsActivity activity, String field) {
        return ((TextView) ReflectionHelpers.getField(activity, field)).getText().toString();
    }

    private static void type(SettingsActivity activity, String field, String value) {
        ((EditText) ReflectionHelpers.getField(activity, field)).setText(value);
    }

    /** Picks an item of the dialog on top, by its position. */
    private static void pick(int position) {
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, position, 0);
        idle();
    }

    private static String item(int position) {
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        return items.getItem(position).toString();
    }

    /** Runs the main looper until the test thread has posted its result. */
    private static String awaitStatus(SettingsActivity activity) throws InterruptedException {
        for (int round = 0; round < 3000; round++) {
            idle();
            if (ReflectionHelpers.getField(activity, "testLink") == null) {
                return text(activity, "status");
            }
            Thread.sleep(10);
        }
        throw new AssertionError("O teste não terminou.");
    }

    private static void store(boolean ble, boolean cpcl) {
        PrinterConfig config = new PrinterConfig();
        config.address = ADDRESS;
        config.name = "Etiquetadora";
        config.ble = ble;
        config.cpcl = cpcl;
        config.save(RuntimeEnvironment.getApplication());
    }

    @Test
    public void opensWithTheStoredSettings() {
        assertEquals("Selecione uma impressora.", text(open(), "selected"));
        PrinterConfig config = new PrinterConfig();
        config.address = ADDRESS;
        config.name = "Etiquetadora";
        config.ble = true;
        config.width = 60;
        config.characteristic = "0000ff01-0000-1000-8000-00805f9b34fb";
        config.inverted = true;
        config.dpi = 300;
        config.save(RuntimeEnvironment.getApplication());
        SettingsActivity activity = open();
        assertEquals("Etiquetadora · BLE · " + ADDRESS, text(activity, "selected"));
        assertEquals("60.0", text(activity, "width"));
        assertEquals(config.characteristic, text(activity, "uuid"));
        assertTrue(((CheckBox) ReflectionHelpers.getField(activity, "invert")).isChecked());
        assertEquals("300 dpi", ((Spinner) ReflectionHelpers.getField(activity,
                "dpi")).getSelectedItem());
    }

    @Test
    public void choosesAPairedPrinter() {
        LabelPrinter printer = new LabelPrinter("Etiquetadora", ADDRESS,
                BluetoothDevice.DEVICE_TYPE_DUAL, 1);
        SettingsActivity activity = open();
        // Without the connect permission the screen asks for it and goes on once granted.
        click(activity, "Escolher impressora pareada (sem UUID)");
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grant();
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("Etiquetadora · " + ADDRESS, item(0));
        pick(0);
        // A dual device asks for the transport: item 1 is BLE.
        assertEquals("Bluetooth LE", item(1));
        pick(1);
        assertEquals("Etiquetadora · BLE · " + ADDRESS, text(activity, "selected"));
        // Selecting alone stores nothing.
        assertEquals("", PrinterConfig.read(activity).address);

        shadowOf(printer.adapter).setBondedDevices(Collections.emptySet());
        click(activity, "Escolher impressora pareada (sem UUID)");
        assertEquals("Nenhum dispositivo pareado. Use as configurações Bluetooth ou procure por BLE.",
                text(activity, "status"));
        shadowOf(printer.adapter).setEnabled(false);
        click(activity, "Escolher impressora pareada (sem UUID)");
        assertEquals("Ative o Bluetooth nas configurações do Android.", text(activity, "status"));
    }

    @Test
    public void searchesBlePrinters() {
        grant();
        LabelPrinter first = new LabelPrinter("Primeira", ADDRESS, BluetoothDevice.DEVICE_TYPE_LE, 1);
        LabelPrinter second = new LabelPrinter("Segunda", "66:77:88:99:AA:BB",
                BluetoothDevice.DEVICE_TYPE_LE, 1);
        SettingsActivity activity = open();
        click(activity, "Procurar impressora BLE");
        second.advertise();
        first.advertise();
        assertEquals("Segunda · 66:77:88:99:AA:BB", item(0));
        assertEquals("Primeira · " + ADDRESS, item(1));
        pick(1);
        assertEquals("Primeira · BLE · " + ADDRESS, text(activity, "selected"));

        // With nothing found, the scan ends after 25 s with a hint.
        click(activity, "Procurar impressora BLE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(shadowOf(first.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(text(activity, "status").startsWith("Nenhum BLE detectado."));

        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        click(activity, "Procurar impressora BLE");
        assertEquals("Ative a localização do Android para procurar dispositivos BLE.",
                text(activity, "status"));
    }

    @Test
    public void opensTheSystemSettings() {
        SettingsActivity activity = open();
        click(activity, "Abrir configurações Bluetooth");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, "Ativar serviço de impressão");
        assertEquals(Settings.ACTION_PRINT_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void savesOnlyAValidForm() {
        SettingsActivity activity = open();
        type(activity, "width", "60,5");
        type(activity, "gap", "3");
        click(activity, "Salvar configuração");
        assertEquals("Configuração salva.", text(activity, "status"));
        assertEquals(60.5f, PrinterConfig.read(activity).width, 0);
        assertEquals(3f, PrinterConfig.read(activity).gap, 0);

        // A usable area under 10 mm, or an empty field, is refused and stores nothing.
        String refused = "Confira as medidas e o UUID. Deixe pelo menos 10 mm de área útil em cada dimensão.";
        type(activity, "left", "30");
        type(activity, "right", "25");
        click(activity, "Salvar configuração");
        assertEquals(refused, text(activity, "status"));
        type(activity, "left", "2");
        type(activity, "height", "");
        click(activity, "Salvar configuração");
        assertEquals(refused, text(activity, "status"));
        assertEquals(2f, PrinterConfig.read(activity).left, 0);
        assertEquals(30f, PrinterConfig.read(activity).height, 0);
    }

    @Test
    public void sendsTheCommandTest() throws Exception {
        grant();
        LabelPrinter printer = new LabelPrinter("Etiquetadora", ADDRESS,
                BluetoothDevice.DEVICE_TYPE_CLASSIC, 0);
        store(false, true);
        SettingsActivity activity = open();
        click(activity, "Testar comando da impressora");
        assertEquals("Comando CPCL enviado. Confira se saiu uma marca preta.", awaitStatus(activity));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        Cpcl.test(expected, 400, 240, 203, 20, 20);
        assertArrayEquals(expected.toByteArray(), printer.received());

        printer.unreachable();
        click(activity, "Testar comando da impressora");
        assertEquals("Não foi possível conectar à impressora.", awaitStatus(activity));
    }

    @Test
    public void asksForTheBleChannelAndTestsThroughIt() throws Exception {
        grant();
        LabelPrinter printer = new LabelPrinter("Etiquetadora", ADDRESS,
                BluetoothDevice.DEVICE_TYPE_LE, 2);
        store(true, false);
        SettingsActivity activity = open();
        click(activity, "Testar comando da impressora");
        awaitStatus(activity);
        assertEquals("Escolha um canal BLE para testar.", text(activity, "status"));
        assertEquals(printer.channels[1], item(1));
        pick(1);
        assertEquals("Comando TSPL enviado. Confira se saiu o texto TSPL TESTE.",
                awaitStatus(activity));
        assertEquals(printer.channels[1], PrinterConfig.read(activity).characteristic);
        assertEquals(printer.channels[1], printer.channel);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        Tspl.test(expected, 50, 30, 2, 20, 20);
        assertArrayEquals(expected.toByteArray(), printer.received());
    }

    @Test
    public void printsTheTestLabel() throws Exception {
        grant();
        LabelPrinter printer = new LabelPrinter("Etiquetadora", ADDRESS,
                BluetoothDevice.DEVICE_TYPE_CLASSIC, 0);
        store(false, false);
        SettingsActivity activity = open();
        ((CheckBox) ReflectionHelpers.getField(activity, "invert")).setChecked(true);
        click(activity, "Imprimir etiqueta de teste");
        assertEquals("Imagem enviada pelo Bluetooth. Confira a etiqueta na impressora.",
                awaitStatus(activity));
        // A 50 x 30 mm label at 203 dpi is 400 x 240 dots, 50 bytes a row; the frame lies two
        // dots inside the 16-dot margins, and inverted its dots are clear and the rest set.
        String text = printer.text();
        String header = "BITMAP 0,0,50,240,0,";
        int start = text.indexOf(header) + header.length();
        assertTrue(text.startsWith("\r\nPRINT 1,1\r\n", start + 50 * 240));
        byte[] data = printer.received();
        assertEquals(0, dot(data, start, 200, 18));
        assertEquals(0, dot(data, start, 18, 120));
        assertEquals(1, dot(data, start, 200, 10));
        assertEquals(1, dot(data, start, 200, 120));
        assertNotEquals(0, data.length);
    }

    private static int dot(byte[] data, int start, int x, int y) {
        return (data[start + y * 50 + x / 8] >> (7 - x % 8)) & 1;
    }
}

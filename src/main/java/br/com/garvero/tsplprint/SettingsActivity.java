/*
 * Builds a settings screen in code inside a scroll view, where the user picks a bonded or
 * BLE-scanned Bluetooth printer and edits label size, margins, resolution, command language, an
 * optional BLE write UUID and colour inversion. The printer-choosing buttons go through permitted,
 * which asks for any missing runtime permissions and runs the action once they are granted. The
 * paired-device and BLE-scan paths both end in select, which changes only the in-memory config;
 * save validates the form and persists it. The test buttons save first, reread the stored settings
 * and send a command test or a bitmap test over a BluetoothLink on a background thread, posting
 * results back through the main-thread handler.
 */
package br.com.garvero.tsplprint;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SettingsActivity extends Activity {

    /**
     * Main-looper handler used for the scan and test timeouts and for posting test results from
     * the worker thread back to the UI; onDestroy drops everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Working copy of the settings: select changes address, name and transport without persisting,
     * and save copies the validated form into it before writing it out.
     */
    private PrinterConfig config;
    private LinearLayout form;
    private Spinner dpi;
    private Spinner protocol;
    private TextView selected;
    private EditText uuid;
    private EditText width;
    private EditText height;
    private EditText gap;
    private EditText left;
    private EditText top;
    private EditText right;
    private EditText bottom;
    private CheckBox invert;
    private TextView status;
    private BluetoothLeScanner scanner;
    /**
     * Callback of the scan in progress; it also serves as the identity token that lets a 25-second
     * timeout stop only the scan that scheduled it.
     */
    private ScanCallback scan;
    /**
     * Non-null while a test is running, which makes test refuse to start a second one until the
     * result is posted back.
     */
    private BluetoothLink testLink;
    /**
     * Action waiting on a permission answer; only one is held, so a new request replaces an
     * earlier pending one.
     */
    private Runnable permissionAction;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        config = PrinterConfig.read(this);
        ScrollView scroll = new ScrollView(this);
        // Pads the scroll view so the form is not hidden under the system bars or keyboard. API 30
        // and later combine the system-bar and IME insets, while older versions use only the top
        // and bottom system-window insets. Returning consumed insets (CONSUMED from API 30) keeps
        // children from applying the same insets again.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return WindowInsets.CONSUMED;
            } else {
                view.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                        insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            }
        });
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels, e.g. a density of 2.0 gives 40 px of padding on each side.
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);
        scroll.addView(form);
        setContentView(scroll);

        TextView title = label("Impressão TSPL Bluetooth");
        title.setTextSize(24);
        // label appends to the form in call order, so the order of these calls is the on-screen
        // order, and selected must exist before showSelected runs.
        selected = label("");
        showSelected();

        // Choosing a bonded device needs only the connect permission, while the BLE search also
        // needs the scan and location permissions.
        button("Escolher impressora pareada (sem UUID)", () ->
                permitted(false, this::paired));
        button("Procurar impressora BLE", () ->
                permitted(true, this::searchBle));
        button("Abrir configurações Bluetooth", () ->
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));

        label("Papel e margens em milímetros");
        width = number("Largura", config.width);
        height = number("Altura", config.height);
        gap = number("Espaço entre etiquetas", config.gap);
        left = number("Margem esquerda", config.left);
        top = number("Margem superior", config.top);
        right = number("Margem direita", config.right);
        bottom = number("Margem inferior", config.bottom);
        label("Resolução");
        dpi = new Spinner(this);
        dpi.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] {"203 dpi", "300 dpi"}));
        // Any stored resolution other than 300 shows as 203 dpi.
        dpi.setSelection(config.dpi == 300 ? 1 : 0);
        form.addView(dpi);
        label("Linguagem da impressora");
        protocol = new Spinner(this);
        protocol.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] {"TSPL", "CPCL"}));
        protocol.setSelection(config.cpcl ? 1 : 0);
        form.addView(protocol);
        label("UUID de escrita BLE (opcional)");
        uuid = new EditText(this);
        uuid.setSingleLine();
        uuid.setText(config.characteristic);
        // The UUID field is editable only for BLE connections; select toggles it whenever the
        // transport changes.
        uuid.setEnabled(config.ble);
        form.addView(uuid);
        invert = new CheckBox(this);
        invert.setText("Inverter preto e branco");
        invert.setChecked(config.inverted);
        form.addView(invert);
        status = label("");
        button("Salvar configuração", this::save);
        button("Testar comando da impressora", () ->
                permitted(false, () -> test(false)));
        button("Imprimir etiqueta de teste", () ->
                permitted(false, () -> test(true)));
        button("Ativar serviço de impressão", () ->
                startActivity(new Intent(Settings.ACTION_PRINT_SETTINGS)));
    }

    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(16);
        form.addView(view);
        return view;
    }

    private void button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(view -> action.run());
        form.addView(button);
    }

    /**
     * Adds a caption and a decimal field prefilled with Float.toString, so 50 shows as "50.0";
     * millimeters later also accepts a comma as the decimal separator.
     */
    private EditText number(String name, float value) {
        label(name);
        EditText edit = new EditText(this);
        edit.setSingleLine();
        edit.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setText(Float.toString(value));
        form.addView(edit);
        return edit;
    }

    private void showSelected() {
        // An empty address means no printer has been chosen yet.
        selected.setText(config.address.isEmpty() ? "Selecione uma impressora." :
                config.name + " · " + (config.ble ? "BLE" : "Bluetooth clássico")
                        + " · " + config.address);
    }

    /**
     * Builds the list of runtime permissions the action needs on this SDK, drops those already
     * granted, and runs the action at once if none remain; otherwise it stores the action and
     * requests the rest with request code 1. On API 31+ connect is always needed and scan only
     * when scanning. Fine location is asked for only when scanning and not yet granted, with
     * coarse added alongside on 31+. Below 31 a non-scanning call builds an empty list and runs
     * directly.
     */
    private void permitted(boolean scanning, Runnable action) {
        ArrayList<String> wanted = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
            if (scanning) wanted.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (scanning && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        wanted.removeIf(item -> checkSelfPermission(item)
                == PackageManager.PERMISSION_GRANTED);
        if (wanted.isEmpty()) action.run();
        else {
            permissionAction = action;
            requestPermissions(wanted.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
        // The pending action is cleared before anything is checked, so it runs at most once. Any
        // denial drops it with a message, and an empty grants array (a cancelled request) runs
        // nothing.
        super.onRequestPermissionsResult(request, names, grants);
        Runnable action = permissionAction;
        permissionAction = null;
        if (request != 1 || action == null) return;
        for (int grant : grants) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                status.setText("Autorize Dispositivos próximos e, para a busca BLE, localização precisa.");
                return;
            }
        }
        if (grants.length > 0) action.run();
    }

    /**
     * Returns null and sets a status message when there is no Bluetooth manager or adapter or
     * Bluetooth is off; every caller stops on null.
     */
    private BluetoothAdapter adapter() {
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            status.setText("Ative o Bluetooth nas configurações do Android.");
            return null;
        }
        return adapter;
    }

    private void paired() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) return;
        // The bonded set is copied into a list so the dialog's item positions index the same
        // devices.
        List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        if (devices.isEmpty()) {
            status.setText("Nenhum dispositivo pareado. Use as configurações Bluetooth ou procure por BLE.");
            return;
        }
        choose(devices, false);
    }

    private void searchBle() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) return;
        LocationManager location = getSystemService(LocationManager.class);
        // The location-services check runs only on API 28+, where isLocationEnabled is available;
        // older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && location != null && !location.isLocationEnabled()) {
            status.setText("Ative a localização do Android para procurar dispositivos BLE.");
            return;
        }
        // Any earlier scan is stopped first so its callback does not keep feeding a stale dialog.
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            status.setText("Busca BLE indisponível.");
            return;
        }
        // Both maps are keyed by address and always receive the same keys together, and
        // LinkedHashMap keeps discovery order. The list is rebuilt from names in that order, so a
        // dialog position matches the same index in found.values().
        Map<String, BluetoothDevice> found = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        ArrayAdapter<String> results = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Impressoras BLE próximas")
                .setAdapter(results, (ignored, position) -> {
                    BluetoothDevice choice = new ArrayList<>(found.values()).get(position);
                    select(choice, true, names.get(choice.getAddress()));
                })
                .setNegativeButton("Fechar", null)
                .create();
        scan = new ScanCallback() {
            @Override public void onScanResult(int mode, ScanResult result) {
                // Results that arrive after the dialog is closed are ignored.
                if (!dialog.isShowing()) return;
                BluetoothDevice device = result.getDevice();
                String address = device.getAddress();
                // The advertised name in the scan record is preferred, with the device's cached
                // name as fallback; both may be null.
                String name = result.getScanRecord() == null ? null
                        : result.getScanRecord().getDeviceName();
                if (name == null) name = device.getName();
                // The list is rebuilt only for a new address or a changed non-null name. A null
                // name for an address already listed leaves the earlier name in place.
                if (!found.containsKey(address)
                        || (name != null && !name.equals(names.get(address)))) {
                    found.put(address, device);
                    names.put(address, name);
                    results.clear();
                    names.forEach((key, value) ->
                            results.add((value == null ? "Dispositivo BLE" : value)
                                    + " · " + key));
                }
            }

            @Override public void onScanFailed(int error) {
                status.setText("A busca BLE falhou (" + error + ").");
                dialog.dismiss();
            }
        };
        // Closing the dialog in any way, whether through Close, a selection, a scan failure or the
        // timeout, stops the scan.
        dialog.setOnDismissListener(ignored -> stopScan());
        dialog.show();
        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // An empty filter list reports every advertiser nearby.
            scanner.startScan(Collections.emptyList(), settings, scan);
        } catch (SecurityException exception) {
            // Dismissing here also runs stopScan through the dismiss listener, which clears
            // scanner and scan.
            dialog.dismiss();
            status.setText("Autorize a busca Bluetooth.");
            return;
        }
        // Captures this scan's callback: if the user starts another search before the timeout,
        // scan no longer equals active and the old timeout does nothing.
        ScanCallback active = scan;
        // After 25 seconds the scan stops. The dialog is closed with a hint only when nothing was
        // found; otherwise it stays open with a list that no longer updates.
        handler.postDelayed(() -> {
            if (scan == active) {
                stopScan();
                if (found.isEmpty()) {
                    dialog.dismiss();
                    status.setText("Nenhum BLE detectado. Ligue a impressora, desconecte"
                            + " outros aplicativos e tente perto dela.");
                }
            }
        }, 25000);
    }

    /**
     * The SecurityException is ignored on stop, and both fields are always cleared so a stale
     * callback is never stopped twice or reused.
     */
    private void stopScan() {
        if (scanner != null && scan != null) {
            try {
                scanner.stopScan(scan);
            } catch (SecurityException ignored) {
            }
        }
        scanner = null;
        scan = null;
    }

    /**
     * Lists devices as "name · address". Devices reported as LE-only, or any device when bleOnly
     * is set, are selected as BLE directly. Classic, dual-mode or unknown devices get a second
     * dialog where item 1 means BLE and item 0 classic SPP.
     */
    private void choose(List<BluetoothDevice> devices, boolean bleOnly) {
        String[] labels = new String[devices.size()];
        for (int index = 0; index < devices.size(); index++) {
            BluetoothDevice device = devices.get(index);
            labels[index] = device.getName() + " · " + device.getAddress();
        }
        new AlertDialog.Builder(this)
                .setTitle("Escolher impressora")
                .setItems(labels, (dialog, position) -> {
                    BluetoothDevice device = devices.get(position);
                    if (bleOnly || device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        select(device, true, device.getName());
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Tipo de conexão")
                                .setItems(new String[] {
                                        "Bluetooth clássico (SPP) · sem UUID",
                                        "Bluetooth LE"}, (kind, type) ->
                                        select(device, type == 1, device.getName()))
                                .show();
                    }
                })
                .setNegativeButton("Voltar", null)
                .show();
    }

    /**
     * The UUID field is cleared when the address or transport changes, because a stored
     * characteristic belongs to the previous choice; reselecting the same device on the same
     * transport keeps it. A null label becomes "Impressora". Nothing is persisted until save.
     */
    private void select(BluetoothDevice device, boolean ble, String label) {
        if (!config.address.equals(device.getAddress())
                || config.ble != ble) uuid.setText("");
        config.address = device.getAddress();
        config.name = label == null ? "Impressora" : label;
        config.ble = ble;
        uuid.setEnabled(ble);
        showSelected();
        status.setText("Salve a configuração para disponibilizar a impressora.");
    }

    /**
     * Parses after trimming and turning a comma into a dot, e.g. "50,5" gives 50.5. Empty or
     * malformed text throws NumberFormatException, which is an IllegalArgumentException, as do
     * NaN, infinity and out-of-range values, so save catches every failure with one handler.
     */
    private float millimeters(EditText input, float minimum, float maximum) {
        float value = Float.parseFloat(input.getText().toString().trim()
                .replace(',', '.'));
        if (!Float.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    /**
     * Every field is parsed and checked before any is copied, so a failure leaves config
     * untouched. Ranges are width 30–150, height 30–500, gap 0–25 and each margin 0–100 mm.
     */
    private boolean save() {
        try {
            float labelWidth = millimeters(width, 30, 150);
            float labelHeight = millimeters(height, 30, 500);
            float labelGap = millimeters(gap, 0, 25);
            float leftMargin = millimeters(left, 0, 100);
            float topMargin = millimeters(top, 0, 100);
            float rightMargin = millimeters(right, 0, 100);
            float bottomMargin = millimeters(bottom, 0, 100);
            // At least 10 mm must remain inside the margins in each direction, e.g. a width of 50
            // with margins of 20 and 25 leaves 5 mm and is rejected.
            if (labelWidth - leftMargin - rightMargin < 10
                    || labelHeight - topMargin - bottomMargin < 10) {
                throw new IllegalArgumentException();
            }
            // Only BLE keeps a characteristic, so classic connections save an empty string.
            // UUID.fromString rejects malformed text with IllegalArgumentException and otherwise
            // stores the canonical lower-case form.
            String value = config.ble ? uuid.getText().toString().trim() : "";
            if (!value.isEmpty()) value = UUID.fromString(value).toString();
            config.width = labelWidth;
            config.height = labelHeight;
            config.gap = labelGap;
            config.left = leftMargin;
            config.top = topMargin;
            config.right = rightMargin;
            config.bottom = bottomMargin;
            // Spinner position 1 means 300 dpi and position 0 means 203.
            config.dpi = dpi.getSelectedItemPosition() == 1 ? 300 : 203;
            config.characteristic = value;
            config.inverted = invert.isChecked();
            config.cpcl = protocol.getSelectedItemPosition() == 1;
            config.save(this);
            status.setText("Configuração salva.");
            return true;
        } catch (IllegalArgumentException exception) {
            status.setText("Confira as medidas e o UUID. Deixe pelo menos 10 mm de área útil em cada dimensão.");
            return false;
        }
    }

    private void test(boolean image) {
        // Nothing starts while a test is running or when the form fails validation. The worker
        // then uses a freshly read copy of the saved settings instead of the config field, which
        // the UI thread keeps editing.
        if (testLink != null || !save()) return;
        PrinterConfig snapshot = PrinterConfig.read(this);
        BluetoothLink link = new BluetoothLink();
        testLink = link;
        status.setText("Enviando etiqueta de teste…");
        // Closes the link if the test does not finish in time
        Runnable timeout = link::close;
        handler.postDelayed(timeout, 90000);
        // Bluetooth I/O runs off the main thread. Try-with-resources closes the link on every
        // path, and all UI changes are posted back through the handler.
        new Thread(() -> {
            String result;
            try (link) {
                OutputStream stream = link.open(this, snapshot);
                if (!image) {
                    // The test text starts 4 dots inside the margins, e.g. a 2 mm left margin at
                    // 203 dpi gives round(15.98) = 16, so x = 20.
                    int x = Tspl.dots(snapshot.left, snapshot.dpi) + 4;
                    int y = Tspl.dots(snapshot.top, snapshot.dpi) + 4;
                    // CPCL receives the label size in dots together with the dpi, while TSPL
                    // receives millimetres and the gap.
                    if (snapshot.cpcl) {
                        Cpcl.test(stream,
                                Tspl.dots(snapshot.width, snapshot.dpi),
                                Tspl.dots(snapshot.height, snapshot.dpi),
                                snapshot.dpi, x, y);
                    } else {
                        Tspl.test(stream, snapshot.width, snapshot.height,
                                snapshot.gap, x, y);
                    }
                } else {
                    // The bitmap covers the whole label in dots, e.g. 50 mm at 203 dpi gives 400
                    // pixels.
                    int pixels = Tspl.dots(snapshot.width, snapshot.dpi);
                    int rows = Tspl.dots(snapshot.height, snapshot.dpi);
                    Bitmap bitmap = Bitmap.createBitmap(pixels, rows,
                            Bitmap.Config.ARGB_8888);
                    try {
                        // A white background, a 2-pixel frame drawn 2 pixels inside the margins,
                        // and a caption whose size is capped at 28 px or one eighth of the usable
                        // width.
                        bitmap.eraseColor(Color.WHITE);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        int safeLeft = Tspl.dots(snapshot.left, snapshot.dpi);
                        int safeTop = Tspl.dots(snapshot.top, snapshot.dpi);
                        int safeRight = pixels - Tspl.dots(snapshot.right, snapshot.dpi);
                        int safeBottom = rows - Tspl.dots(snapshot.bottom, snapshot.dpi);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2);
                        canvas.drawRect(safeLeft + 2, safeTop + 2, safeRight - 2,
                                safeBottom - 2, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(Math.min(28, (safeRight - safeLeft) / 8f));
                        canvas.drawText(snapshot.cpcl ? "CPCL TESTE" : "TSPL TESTE",
                                safeLeft + 6, safeTop + paint.getTextSize() + 6, paint);
                        TsplPrintService.printBitmap(stream, bitmap, snapshot, 1);
                    } finally {
                        // Recycling in finally frees the pixel memory even if sending throws.
                        bitmap.recycle();
                    }
                }
                result = image ? "Imagem enviada pelo Bluetooth. Confira a etiqueta na impressora."
                        : snapshot.cpcl
                        ? "Comando CPCL enviado. Confira se saiu uma marca preta."
                        : "Comando TSPL enviado. Confira se saiu o texto TSPL TESTE.";
            } catch (BluetoothLink.ChannelSelectionRequired required) {
                handler.post(() -> {
                    handler.removeCallbacks(timeout);
                    testLink = null;
                    if (!isFinishing() && !isDestroyed()) {
                        showChannels(required.channels, image);
                    }
                });
                return;
            } catch (Exception exception) {
                // Any other failure reports its message, or a generic connection error when there
                // is none.
                result = exception.getMessage() == null ? "Falha de conexão."
                        : exception.getMessage();
            }
            String message = result;
            // Back on the main thread the timeout is cancelled and testLink is cleared so another
            // test can start; the status is updated only if the activity still exists.
            handler.post(() -> {
                handler.removeCallbacks(timeout);
                testLink = null;
                if (!isDestroyed()) status.setText(message);
            });
        }, "tspl-test").start();
    }

    /**
     * Picking a channel fills the UUID field and reruns test, whose save call validates and
     * persists that UUID before the new attempt.
     */
    private void showChannels(String[] channels, boolean image) {
        status.setText("Escolha um canal BLE para testar.");
        new AlertDialog.Builder(this)
                .setTitle("Canal de escrita BLE")
                .setItems(channels, (dialog, which) -> {
                    uuid.setText(channels[which]);
                    test(image);
                })
                .setNegativeButton("Voltar", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // The scan and any running test link are shut down, and all queued handler work is
        // dropped, including timeouts and results posted by the test thread.
        stopScan();
        if (testLink != null) testLink.close();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

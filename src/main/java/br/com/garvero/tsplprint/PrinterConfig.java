/*
 * The stored printer settings, shared by the settings screen, the test commands and the print
 * service. read fills a copy from one preferences file, whose defaults lie inside the ranges the
 * screen accepts, and save writes every field back to it. Sizes and margins are millimetres; an
 * empty address means no printer has been chosen, and an empty characteristic lets the BLE link
 * pick the write channel itself.
 */
package br.com.garvero.tsplprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrintAttributes;

final class PrinterConfig {
    String address = "";
    String name = "";
    boolean ble;
    String characteristic = "";
    float width = 50;
    float height = 30;
    float gap = 2;
    float left = 2;
    float top = 2;
    float right = 2;
    float bottom = 2;
    int dpi = 203;
    boolean cpcl;
    boolean inverted;

    /**
     * The one preferences file the settings live in; the print service listens to it to
     * republish the printer.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("printer", Context.MODE_PRIVATE);
    }

    static PrinterConfig read(Context context) {
        SharedPreferences prefs = prefs(context);
        PrinterConfig config = new PrinterConfig();
        config.address = prefs.getString("address", config.address);
        config.name = prefs.getString("name", config.name);
        config.ble = prefs.getBoolean("ble", config.ble);
        config.characteristic = prefs.getString("characteristic", config.characteristic);
        config.width = prefs.getFloat("width", config.width);
        config.height = prefs.getFloat("height", config.height);
        config.gap = prefs.getFloat("gap", config.gap);
        config.left = prefs.getFloat("left", config.left);
        config.top = prefs.getFloat("top", config.top);
        config.right = prefs.getFloat("right", config.right);
        config.bottom = prefs.getFloat("bottom", config.bottom);
        config.dpi = prefs.getInt("dpi", config.dpi);
        config.cpcl = prefs.getBoolean("cpcl", config.cpcl);
        config.inverted = prefs.getBoolean("inverted", config.inverted);
        return config;
    }

    /**
     * Commits synchronously, so the test thread that rereads the settings right after save sees
     * the new values.
     */
    void save(Context context) {
        prefs(context).edit()
                .putString("address", address)
                .putString("name", name)
                .putBoolean("ble", ble)
                .putString("characteristic", characteristic)
                .putFloat("width", width)
                .putFloat("height", height)
                .putFloat("gap", gap)
                .putFloat("left", left)
                .putFloat("top", top)
                .putFloat("right", right)
                .putFloat("bottom", bottom)
                .putInt("dpi", dpi)
                .putBoolean("cpcl", cpcl)
                .putBoolean("inverted", inverted)
                .commit();
    }

    /**
     * The label as a print media size in mils (thousandths of an inch), e.g. 50 x 30 mm gives
     * 1969 x 1181.
     */
    PrintAttributes.MediaSize media() {
        int widthMils = Math.round(width * 1000 / 25.4f);
        int heightMils = Math.round(height * 1000 / 25.4f);
        return new PrintAttributes.MediaSize("tspl-" + widthMils + "x" + heightMils,
                "Etiqueta " + width + " x " + height + " mm",
                widthMils, heightMils);
    }
}

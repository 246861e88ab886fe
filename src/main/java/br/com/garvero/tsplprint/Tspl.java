/*
 * Writes TSPL commands as US-ASCII text to an output stream. setup sends the header with label
 * size, gap, direction, reference point and a clear command. print then adds a raw 1-bit BITMAP
 * block followed by PRINT, and test adds a single TEXT line followed by PRINT; both flush at the
 * end.
 */
package br.com.garvero.tsplprint;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class Tspl {

    /**
     * Millimetres to printer dots at 25.4 mm per inch, rounded, e.g. 50 mm at 300 dpi gives
     * 590.55, which rounds to 591.
     */
    static int dots(float millimeters, int dpi) {
        return Math.round(millimeters * dpi / 25.4f);
    }

    static void print(OutputStream stream, float width, float height, float gap,
            int widthPixels, int heightPixels, int copies, byte[] bitmap)
            throws IOException {
        // Each row is padded to whole bytes, e.g. 401 pixels need 51 bytes. The data must be
        // exactly bytes × rows long and copies must be 1–999, or nothing is written.
        int bytes = (widthPixels + 7) / 8;
        if (bitmap.length != bytes * heightPixels || copies < 1 || copies > 999) {
            throw new IOException("Imagem ou quantidade de cópias inválida.");
        }
        setup(stream, width, height, gap);
        // The header carries the row width in bytes and the row count, and the raw bitmap bytes
        // follow it directly on the stream.
        ascii(stream, "BITMAP 0,0," + bytes + "," + heightPixels + ",0,");
        stream.write(bitmap);
        ascii(stream, "\r\nPRINT 1," + copies + "\r\n");
        stream.flush();
    }

    private static void ascii(OutputStream stream, String text) throws IOException {
        stream.write(text.getBytes(StandardCharsets.US_ASCII));
    }

    static void test(OutputStream stream, float width, float height, float gap,
            int left, int top) throws IOException {
        setup(stream, width, height, gap);
        ascii(stream, "TEXT " + left + "," + top
                + ",\"3\",0,1,1,\"TSPL TESTE\"\r\nPRINT 1,1\r\n");
        stream.flush();
    }

    private static void setup(OutputStream stream, float width, float height, float gap)
            throws IOException {
        String script = "\r\n"
                + "SIZE " + mm(width) + " mm," + mm(height) + " mm\r\n"
                + "GAP " + mm(gap) + " mm,0 mm\r\n"
                + "DIRECTION 0,0\r\n"
                + "REFERENCE 0,0\r\n"
                + "CLS\r\n";
        ascii(stream, script);
    }

    /**
     * Whole values print without a decimal point, e.g. 50.0 gives "50" while 50.5 stays "50.5".
     */
    private static String mm(float value) {
        int whole = (int) value;
        return value == whole ? Integer.toString(whole) : Float.toString(value);
    }
}

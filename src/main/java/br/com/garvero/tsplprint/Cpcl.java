/*
 * Writes CPCL commands as US-ASCII text to an output stream, the counterpart of Tspl for printers
 * that speak CPCL. setup opens a label session with the resolution, label height in dots and
 * quantity, and sets the page width. print then adds the 1-bit rows as a CG graphics block, and
 * test draws one solid black mark; both feed to the next label, print and flush at the end.
 */
package br.com.garvero.tsplprint;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class Cpcl {

    static void print(OutputStream stream, int widthDots, int heightDots, int dpi, int copies,
            byte[] bitmap) throws IOException {
        // The same rules as Tspl.print: rows padded to whole bytes, exactly bytes × rows of data
        // and 1–999 copies, or nothing is written.
        int bytes = (widthDots + 7) / 8;
        if (bitmap.length != bytes * heightDots || copies < 1 || copies > 999) {
            throw new IOException("Imagem ou quantidade de cópias inválida.");
        }
        // Copies are the session's quantity, so the printer repeats the label itself.
        setup(stream, widthDots, heightDots, dpi, copies);
        // CG takes the row width in bytes, the row count and the origin, then the raw rows.
        ascii(stream, "CG " + bytes + " " + heightDots + " 0 0 ");
        stream.write(bitmap);
        ascii(stream, "\r\nFORM\r\nPRINT\r\n");
        stream.flush();
    }

    /**
     * A bar 80 dots wide and 40 dots thick whose top-left corner is at left, top, e.g. 20, 20
     * draws a horizontal line from 20,20 to 100,20 that is 40 dots thick.
     */
    static void test(OutputStream stream, int widthDots, int heightDots, int dpi,
            int left, int top) throws IOException {
        setup(stream, widthDots, heightDots, dpi, 1);
        ascii(stream, "LINE " + left + " " + top + " " + (left + 80) + " " + top
                + " 40\r\nFORM\r\nPRINT\r\n");
        stream.flush();
    }

    private static void setup(OutputStream stream, int widthDots, int heightDots, int dpi,
            int copies) throws IOException {
        ascii(stream, "! 0 " + dpi + " " + dpi + " " + heightDots + " " + copies + "\r\n"
                + "PAGE-WIDTH " + widthDots + "\r\n");
    }

    private static void ascii(OutputStream stream, String text) throws IOException {
        stream.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}

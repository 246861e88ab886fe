/*
 * The rules the label jobs rest on: the stored settings' round trip and media size, and the
 * bytes Cpcl writes, and the data and copies Cpcl and Tspl refuse.
 */
package br.com.garvero.tsplprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public final class LabelCommandsTest {

    @Test
    public void storesEverySetting() {
        PrinterConfig config = new PrinterConfig();
        config.address = "00:11:22:33:44:55";
        config.name = "Etiquetadora";
        config.ble = true;
        config.characteristic = "0000ff01-0000-1000-8000-00805f9b34fb";
        config.width = 100;
        config.height = 150;
        config.gap = 3;
        config.left = 1;
        config.top = 4;
        config.right = 5;
        config.bottom = 6;
        config.dpi = 300;
        config.cpcl = true;
        config.inverted = true;
        config.save(RuntimeEnvironment.getApplication());
        PrinterConfig read = PrinterConfig.read(RuntimeEnvironment.getApplication());
        assertEquals(config.address + config.name + config.ble + config.characteristic
                        + config.width + config.height + config.gap + config.left + config.top
                        + config.right + config.bottom + config.dpi + config.cpcl + config.inverted,
                read.address + read.name + read.ble + read.characteristic + read.width
                        + read.height + read.gap + read.left + read.top + read.right
                        + read.bottom + read.dpi + read.cpcl + read.inverted);
        // 100 x 150 mm is 3937 x 5906 mils.
        assertEquals(3937, read.media().getWidthMils());
        assertEquals(5906, read.media().getHeightMils());
    }

    @Test
    public void writesCpcl() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Cpcl.print(out, 9, 2, 203, 4, new byte[] {(byte) 0xff, (byte) 0x80, 1, 0});
        byte[] expected = ("! 0 203 203 2 4\r\nPAGE-WIDTH 9\r\nCG 2 2 0 0 \u00ff\u0080\u0001\u0000"
                + "\r\nFORM\r\nPRINT\r\n").getBytes(StandardCharsets.ISO_8859_1);
        assertArrayEquals(expected, out.toByteArray());

        out.reset();
        Cpcl.test(out, 400, 240, 203, 20, 24);
        assertEquals("! 0 203 203 240 1\r\nPAGE-WIDTH 400\r\nLINE 20 24 100 24 40\r\nFORM\r\nPRINT\r\n",
                out.toString(StandardCharsets.US_ASCII));
    }

    @Test
    public void refusesBadDataOrCopies() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertThrows(IOException.class, () -> Cpcl.print(out, 9, 2, 203, 1, new byte[3]));
        assertThrows(IOException.class, () -> Cpcl.print(out, 9, 2, 203, 0, new byte[4]));
        assertThrows(IOException.class, () -> Cpcl.print(out, 9, 2, 203, 1000, new byte[4]));
        assertThrows(IOException.class, () -> Tspl.print(out, 50, 30, 2, 9, 2, 1, new byte[3]));
        assertThrows(IOException.class, () -> Tspl.print(out, 50, 30, 2, 9, 2, 1000, new byte[4]));
        assertEquals(0, out.size());
    }
}

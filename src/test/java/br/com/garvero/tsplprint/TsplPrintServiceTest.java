/*
 * The print service's jobs, through the real TsplPrintService as the spooler stand-in drives it:
 * discovery, printing a PDF to the printer stand-in as TSPL or CPCL, and cancelling a job.
 */
package br.com.garvero.tsplprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class TsplPrintServiceTest {
    /**
     * The test's own config. Fields not set here keep their PrinterConfig defaults. A test may
     * change and save it before calling discovered(), and a running service follows later saves,
     * as publishesTheConfiguredPrinter shows.
     */
    private final PrinterConfig config = new PrinterConfig();
    private LabelPrinter printer;

    /**
     * Runs before each test. Zero margins keep the page-to-label mapping that the dot checks rely
     * on.
     */
    @Before
    public void pairPrinter() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        printer = new LabelPrinter("Etiquetadora", "00:11:22:33:44:55",
                BluetoothDevice.DEVICE_TYPE_CLASSIC, 0);
        config.address = "00:11:22:33:44:55";
        config.name = "Etiquetadora";
        config.left = config.top = config.right = config.bottom = 0;
        config.save(RuntimeEnvironment.getApplication());
    }

    /** PDF pages of 200 x 120 points, each with a black rectangle at 50, 30 of 50 x 30 points. */
    private static byte[] pdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int index = 0; index < pages; index++) {
                PDPage page = new PDPage(new PDRectangle(200, 120));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // addRect takes the lower-left corner measured from the bottom. The rectangle
                    // spans y 60 to 90, which is 30 to 60 points down from the top, as the javadoc
                    // says.
                    content.addRect(50, 120 - 60, 50, 30);
                    content.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Each call starts a fresh service, which reads the config as saved at that moment, and runs
     * discovery.
     */
    private PrintSpooler discovered() throws Exception {
        PrintSpooler spooler = new PrintSpooler();
        spooler.discover();
        return spooler;
    }

    /**
     * Fails unless exactly one printer is published, then returns its id.
     */
    private static PrinterId only(PrintSpooler spooler) {
        assertEquals(1, spooler.printers.size());
        return spooler.printers.keySet().iterator().next();
    }

    @Test
    public void publishesTheConfiguredPrinter() throws Exception {
        PrintSpooler spooler = discovered();
        PrinterCapabilitiesInfo caps = spooler.printers.get(only(spooler)).getCapabilities();
        // The default label is 1969 x 1181 mils, about 50 x 30 mm. At 203 dpi that is about 400 x
        // 240 dots, the bitmap size the other tests expect.
        assertEquals(1969, caps.getMediaSizes().get(0).getWidthMils());
        assertEquals(1181, caps.getMediaSizes().get(0).getHeightMils());
        assertEquals(203, caps.getResolutions().get(0).getHorizontalDpi());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());

        // No new discovery is run. Idling the main looper is enough for the service to republish
        // with the saved height: 40 mm gives 1575 mils.
        config.height = 40;
        config.save(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1575, spooler.printers.get(only(spooler)).getCapabilities()
                .getMediaSizes().get(0).getHeightMils());

        // An empty address makes the service withdraw the printer through onPrintersRemoved.
        config.address = "";
        config.save(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spooler.printers.isEmpty());
    }

    @Test
    public void printsEachPageAsATsplBitmapWithItsCopies() throws Exception {
        PrintSpooler spooler = discovered();
        PrintJobId job = spooler.queue(only(spooler), config.media(), 2, pdf(2));
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.await(job));
        // The 200 x 120 point page fills the 400 x 240 dot label at scale 2, so the rectangle
        // covers dots 100-199 across and 60-119 down.
        String text = printer.text();
        // 400 dots across at 8 dots a byte gives 50 bytes a row, for 240 rows. The header is found
        // once per page, and the second search starts after the first header.
        String header = "BITMAP 0,0,50,240,0,";
        int first = text.indexOf(header) + header.length();
        int second = text.indexOf(header, first) + header.length();
        assertTrue(second > first);
        byte[] data = printer.received();
        for (int start : new int[] {first, second}) {
            // The header is followed by 50 * 240 = 12000 image bytes and then "PRINT 1,2": one set
            // of two copies, matching the job's copies.
            assertTrue(text.startsWith("\r\nPRINT 1,2\r\n", start + 50 * 240));
            // (150,90) is inside the rectangle and (101,61) is just inside its top-left corner.
            // (98,90) lies left of it, (150,122) lies below it and (300,200) is far outside.
            assertEquals(1, dot(data, start, 150, 90));
            assertEquals(1, dot(data, start, 101, 61));
            assertEquals(0, dot(data, start, 98, 90));
            assertEquals(0, dot(data, start, 150, 122));
            assertEquals(0, dot(data, start, 300, 200));
        }
    }

    @Test
    public void printsCpclGraphicsWhenChosen() throws Exception {
        // The CPCL flag must be saved before discovered(), because the new service reads the
        // config when it starts.
        config.cpcl = true;
        config.save(RuntimeEnvironment.getApplication());
        PrintSpooler spooler = discovered();
        PrintJobId job = spooler.queue(only(spooler), config.media(), 3, pdf(1));
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.await(job));
        String text = printer.text();
        // The CPCL header carries offset 0, 203 dpi on both axes, a label height of 240 dots and
        // quantity 3. It is followed by the page width in dots and a CG image of 50 bytes by 240
        // rows placed at 0,0.
        assertTrue(text.startsWith("! 0 203 203 240 3\r\nPAGE-WIDTH 400\r\nCG 50 240 0 0 "));
        int start = text.indexOf("CG 50 240 0 0 ") + "CG 50 240 0 0 ".length();
        assertEquals(1, dot(printer.received(), start, 150, 90));
        assertEquals(0, dot(printer.received(), start, 300, 200));
    }

    @Test
    public void failsAJobWithoutSendingAnything() throws Exception {
        PrintSpooler spooler = discovered();
        // A4 differs from the configured label, so the service fails the job with a message.
        PrintJobId wrongPaper = spooler.queue(only(spooler),
                PrintAttributes.MediaSize.ISO_A4, 1, pdf(1));
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.await(wrongPaper));
        assertEquals("O papel do trabalho difere do tamanho configurado no serviço TSPL.",
                spooler.messages.get(wrongPaper));
        PrintJobId empty = spooler.queue(only(spooler), config.media(), 1, pdf(0));
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.await(empty));
        assertEquals("Documento sem páginas.", spooler.messages.get(empty));
        // Neither failed job wrote a single byte to the printer.
        assertEquals(0, printer.received().length);

        printer.unreachable();
        PrintJobId offline = spooler.queue(only(spooler), config.media(), 1, pdf(1));
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.await(offline));
        assertEquals("Não foi possível conectar à impressora.", spooler.messages.get(offline));
    }

    @Test
    public void cancelsAJobWhileItsLinkIsOpen() throws Exception {
        // Blocking the connect keeps the job in progress, so the cancel arrives while the link is
        // still opening.
        printer.holdConnection();
        PrintSpooler spooler = discovered();
        PrintJobId job = spooler.queue(only(spooler), config.media(), 1, pdf(1));
        List<Integer> states = spooler.states.get(job);
        // Polls for up to 3000 rounds of 10 ms each, idling the main looper so that state changes
        // posted from the worker are recorded.
        for (int round = 0; round < 3000 && !states.contains(PrintJobInfo.STATE_STARTED); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        spooler.cancel(job);
        // Once the worker has ended, nothing follows the cancellation.
        spooler.stop();
        // CANCELED is both the final state and the only state other than STARTED. So no completed
        // or failed state was set after the cancel.
        assertEquals(PrintJobInfo.STATE_CANCELED, (int) states.get(states.size() - 1));
        assertEquals(1, states.stream().filter(state -> state != PrintJobInfo.STATE_STARTED).count());
        assertEquals(0, printer.received().length);
    }

    /**
     * Reads one dot of a 1-bit bitmap whose 50-byte rows begin at start. The leftmost dot is the
     * high bit of each byte. For example, x 150, y 90 reads byte start + 4518, bit 1.
     */
    private static int dot(byte[] data, int start, int x, int y) {
        return (data[start + y * 50 + x / 8] >> (7 - x % 8)) & 1;
    }
}

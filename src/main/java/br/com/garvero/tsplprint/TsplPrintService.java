/*
 * An Android print service that offers one configured label printer and prints queued PDF jobs
 * over a Bluetooth link as TSPL or CPCL monochrome bitmaps. Discovery builds the printer from
 * stored configuration and rebuilds it whenever preferences change. A queued job is checked
 * against the configured label size, then handed to a single worker thread. The worker copies the
 * job to a temporary file, renders each page into a label-sized bitmap, packs it to one bit per
 * dot and writes it to the link. The jobs map, touched only on the main thread, records live jobs
 * so that cancellation or destruction can close their links, and a job is reported complete or
 * failed only while it is still in the map.
 */
package br.com.garvero.tsplprint;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TsplPrintService extends PrintService {
    /**
     * A single thread means jobs print one after another in queue order, each with its own link.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A key is present from queueing until cancel or the worker's final main-thread post removes
     * it, and whichever removes it decides how the job ends.
     */
    private final Map<PrintJobId, BluetoothLink> jobs = new HashMap<>();

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new PrinterDiscoverySession() {
            // Kept in a field because SharedPreferences holds change listeners only weakly, so a
            // lambda passed inline could be collected and stop firing.
            private final SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (preferences, key) -> publish();

            @Override
            public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
                PrinterConfig.prefs(TsplPrintService.this).registerOnSharedPreferenceChangeListener(listener);
                publish();
            }

            private void publish() {
                // The fixed local id makes every publish replace the same printer entry instead of
                // adding another.
                PrinterId id = generatePrinterId("tspl-configurada");
                PrinterConfig config = PrinterConfig.read(TsplPrintService.this);
                // With no Bluetooth address stored, the printer is withdrawn from the print
                // dialog.
                if (config.address.isEmpty()) {
                    removePrinters(Collections.singletonList(id));
                    return;
                }
                // The only choices offered are the configured media, one resolution at the
                // configured dpi, monochrome color, and zero margins.
                PrinterCapabilitiesInfo caps = new PrinterCapabilitiesInfo.Builder(id)
                        .addMediaSize(config.media(), true)
                        .addResolution(new PrintAttributes.Resolution("tspl", config.dpi + " dpi", config.dpi, config.dpi), true)
                        .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                addPrinters(Collections.singletonList(new PrinterInfo.Builder(
                        id, config.name + " · TSPL", PrinterInfo.STATUS_IDLE)
                        .setCapabilities(caps)
                        .build()));
            }

            @Override public void onStopPrinterDiscovery() { }
            @Override public void onValidatePrinters(List<PrinterId> printerIds) { publish(); }
            @Override public void onStartPrinterStateTracking(PrinterId printerId) { publish(); }
            @Override public void onStopPrinterStateTracking(PrinterId printerId) { }

            @Override public void onDestroy() {
                PrinterConfig.prefs(TsplPrintService.this).unregisterOnSharedPreferenceChangeListener(listener);
            }
        };
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        // A job that is already being handled is not started a second time.
        if (jobs.containsKey(printJob.getId())) return;
        PrinterConfig config = PrinterConfig.read(this);
        PrintAttributes attrs = printJob.getInfo().getAttributes();
        // Missing attributes or media count as a mismatch, so the job fails.
        PrintAttributes.MediaSize media = attrs == null ? null : attrs.getMediaSize();
        // The job's paper must match the configured label within 20 mils on each side.
        if (media == null
                || Math.abs(media.getWidthMils() - config.media().getWidthMils()) > 20
                || Math.abs(media.getHeightMils() - config.media().getHeightMils()) > 20) {
            printJob.fail("O papel do trabalho difere do tamanho configurado no serviço TSPL.");
            return;
        }

        // Copies are read here on the main thread and applied by the printer command for each
        // page, not by rendering the page again.
        int copies = printJob.getInfo().getCopies();
        ParcelFileDescriptor document = printJob.getDocument().getData();
        if (document == null) {
            printJob.fail("Documento de impressão indisponível.");
            return;
        }

        // The link is registered before the worker runs so that a cancel arriving mid-print can
        // close it.
        BluetoothLink link = new BluetoothLink();
        jobs.put(printJob.getId(), link);
        worker.execute(() -> {
            String error = null;
            ScheduledFuture<?> watchdog = null;
            File source = null;
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(document)) {
                // Start is posted only if the job was not cancelled before the worker began.
                main.post(() -> { if (jobs.containsKey(printJob.getId())) printJob.start(); });
                // Drops the connection if the job hangs for too long.
                watchdog = timer.schedule(link::close, 10, TimeUnit.MINUTES);

                // PdfRenderer needs a seekable descriptor, so the incoming stream is first copied
                // to a cache file.
                source = File.createTempFile("tspl-print-", ".pdf", getCacheDir());
                long copied = 0;
                try (OutputStream out = new FileOutputStream(source)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        copied += read;
                        // The size is checked before each write, so a stream larger than
                        // 83,886,080 bytes aborts, while one of exactly that size is accepted.
                        if (copied > 80L * 1024L * 1024L) throw new IOException("Documento acima de 80 MB.");
                        out.write(buffer, 0, read);
                    }
                }

                try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY))) {
                    if (renderer.getPageCount() == 0) throw new IOException("Documento sem páginas.");
                    // The printer connection is opened only after the PDF has been shown to
                    // contain pages.
                    OutputStream printer = link.open(this, config);
                    for (int index = 0; index < renderer.getPageCount(); index++) {
                        try (PdfRenderer.Page page = renderer.openPage(index)) {
                            printPage(printer, page, config, copies);
                        }
                    }
                }
            } catch (Exception exception) {
                String message = exception.getMessage();
                // A missing Bluetooth permission is reported with a hint, and an exception without
                // a message falls back to a generic connection hint.
                if (exception instanceof SecurityException) message = "Autorize Dispositivos próximos no aplicativo TSPL.";
                error = message == null ? "Falha ao imprimir. Confira a conexão Bluetooth." : message;
            } finally {
                // These steps run on success, failure and cancellation alike, releasing the
                // connection, the watchdog and the temporary copy.
                link.close();
                if (watchdog != null) watchdog.cancel(false);
                if (source != null) source.delete();
            }

            String finalError = error;
            main.post(() -> {
                // If cancel already removed the job, the job has already been cancelled and is not
                // reported again.
                if (jobs.remove(printJob.getId()) == null) return;
                if (finalError == null) printJob.complete();
                else printJob.fail(finalError);
            });
        });
    }

    /**
     * Margins are converted to dots, and the page is drawn on a white label-sized bitmap. Example:
     * a content area of 400x240 dots and a page of 200x100 points give scale min(2.0, 2.4) = 2.0,
     * which draws the page at 400x200 and leaves 40 dots blank at the bottom.
     */
    private static void printPage(OutputStream out, PdfRenderer.Page page, PrinterConfig config, int copies) throws IOException {
        int widthDots = Tspl.dots(config.width, config.dpi);
        int heightDots = Tspl.dots(config.height, config.dpi);
        int left = Tspl.dots(config.left, config.dpi);
        int top = Tspl.dots(config.top, config.dpi);
        int right = Tspl.dots(config.right, config.dpi);
        int bottom = Tspl.dots(config.bottom, config.dpi);
        int contentWidth = widthDots - left - right;
        int contentHeight = heightDots - top - bottom;
        // Fit the page inside the margins, keeping its aspect ratio.
        float scale = Math.min((float) contentWidth / page.getWidth(), (float) contentHeight / page.getHeight());
        Bitmap label = Bitmap.createBitmap(widthDots, heightDots, Bitmap.Config.ARGB_8888);
        try {
            label.eraseColor(Color.WHITE);
            Matrix transform = new Matrix();
            transform.setScale(scale, scale);
            // The translation is applied after scaling, so the margin offset stays in dots and is
            // not itself scaled.
            transform.postTranslate(left, top);
            page.render(label, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            printBitmap(out, label, config, copies);
        } finally {
            label.recycle();
        }
    }

    /**
     * Each row is packed most-significant-bit first and padded to whole bytes. A width of 203
     * gives 26 bytes per row, and the last five bits are padding.
     */
    static void printBitmap(OutputStream out, Bitmap label, PrinterConfig config, int copies) throws IOException {
        int width = label.getWidth();
        int height = label.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[bytesPerRow * height];
        int[] pixels = new int[width];

        for (int y = 0; y < height; y++) {
            label.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < bytesPerRow * 8; x++) {
                boolean black = false;
                if (x < width) {
                    int color = pixels[x];
                    // Pixels at half opacity or less are treated as paper, whatever their color.
                    boolean transparent = Color.alpha(color) <= 127;
                    // Weighted luminance on a 0-255 scale; dark opaque pixels become dots.
                    int luminance = (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100;
                    // Example: gray (128,128,128) gives luminance 128 and prints, while
                    // (200,200,200) gives 200 and stays blank.
                    black = !transparent && luminance < 160;
                }
                // Inversion flips every bit, including the padding bits past the image width,
                // which are then set.
                if (black != config.inverted) {
                    // Example: x = 10 sets byte 1 of the row with mask 0x80 >> 2 = 0x20.
                    data[y * bytesPerRow + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }

        // CPCL takes the size in dots and the dpi, while TSPL takes the configured label size and
        // gap along with the dot dimensions.
        if (config.cpcl) {
            Cpcl.print(out, width, height, config.dpi, copies, data);
        } else {
            Tspl.print(out, config.width, config.height, config.gap, width, height, copies, data);
        }
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        // Removing the job first means the worker's later result post finds nothing and does not
        // report it. Closing the link interrupts any transfer still in progress.
        BluetoothLink link = jobs.remove(printJob.getId());
        if (link != null) link.close();
        printJob.cancel();
    }

    @Override
    public void onDestroy() {
        // Any job still in progress loses its link here. The worker is stopped from accepting new
        // work, and the timer's pending watchdogs are dropped.
        for (BluetoothLink link : jobs.values()) link.close();
        jobs.clear();
        worker.shutdown();
        timer.shutdownNow();
        super.onDestroy();
    }
}

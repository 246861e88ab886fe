/*
 * Stand-in for Android's print spooler, which these machines lack. It starts the real
 * TsplPrintService through Robolectric, binds it and drives it through the calls the system
 * spooler makes on a print service's binder: set the client, open a discovery session and start
 * discovery, queue a job and request its cancel. Its own client records the printers the service
 * publishes and withdraws, each job's states and message, and hands a job's PDF bytes to the
 * service through the service's own PrintDocument data path.
 */
package br.com.garvero.tsplprint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

final class PrintSpooler {
    /** The printers the service has published and not withdrawn. */
    final Map<PrinterId, PrinterInfo> printers = new LinkedHashMap<>();
    /** Each job's states in the order the service set them, and its latest message. */
    final Map<PrintJobId, List<Integer>> states = new HashMap<>();
    final Map<PrintJobId, String> messages = new HashMap<>();
    private final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();
    private final Map<PrintJobId, byte[]> documents = new HashMap<>();
    private final ServiceController<TsplPrintService> controller;
    private final IPrintService binder;

    PrintSpooler() throws Exception {
        controller = Robolectric.buildService(TsplPrintService.class).create();
        binder = IPrintService.Stub.asInterface(
                controller.get().onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        binder.setClient(new Client());
        idle();
    }

    void discover() throws Exception {
        binder.createPrinterDiscoverySession();
        binder.startPrinterDiscovery(new ArrayList<>());
        idle();
    }

    PrintJobId queue(PrinterId printer, PrintAttributes.MediaSize media, int copies, byte[] pdf)
            throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setPrinterId(printer);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(copies);
        info.setAttributes(new PrintAttributes.Builder().setMediaSize(media).build());
        info.setDocumentInfo(new PrintDocumentInfo.Builder("documento.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build());
        jobs.put(info.getId(), info);
        documents.put(info.getId(), pdf);
        states.put(info.getId(), new ArrayList<>());
        binder.onPrintJobQueued(info);
        idle();
        return info.getId();
    }

    void cancel(PrintJobId id) throws Exception {
        binder.requestCancelPrintJob(jobs.get(id));
        idle();
    }

    /** Runs the main looper until the job is completed, failed or cancelled, and returns that. */
    int await(PrintJobId id) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            idle();
            int state = jobs.get(id).getState();
            if (state == PrintJobInfo.STATE_COMPLETED || state == PrintJobInfo.STATE_FAILED
                    || state == PrintJobInfo.STATE_CANCELED) return state;
            Thread.sleep(10);
        }
        throw new AssertionError("O trabalho não terminou.");
    }

    /** Destroys the service, as an unbinding spooler does, and lets its worker finish. */
    void stop() throws InterruptedException {
        ExecutorService worker = ReflectionHelpers.getField(controller.get(), "worker");
        controller.destroy();
        worker.awaitTermination(60, TimeUnit.SECONDS);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The spooler's side of the binder: only what a print service calls. */
    private final class Client extends IPrintServiceClient.Stub {
        @Override public List<PrintJobInfo> getPrintJobInfos() {
            return new ArrayList<>(jobs.values());
        }

        @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) {
            return jobs.get(id);
        }

        @Override public boolean setPrintJobState(PrintJobId id, int state, String error) {
            jobs.get(id).setState(state);
            states.get(id).add(state);
            messages.put(id, error);
            return true;
        }

        @Override public boolean setPrintJobTag(PrintJobId id, String tag) {
            return false;
        }

        /** Writes the whole document to the pipe, which Robolectric backs with a file. */
        @Override public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            try {
                new FileOutputStream(fd.getFileDescriptor()).write(documents.get(id));
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        }

        @Override public void setProgress(PrintJobId id, float progress) { }
        @Override public void setStatus(PrintJobId id, CharSequence status) { }
        @Override public void setStatusRes(PrintJobId id, int res, CharSequence app) { }

        @Override public void onPrintersAdded(ParceledListSlice list) {
            for (Object printer : list.getList()) {
                printers.put(((PrinterInfo) printer).getId(), (PrinterInfo) printer);
            }
        }

        @Override public void onPrintersRemoved(ParceledListSlice list) {
            for (Object id : list.getList()) printers.remove((PrinterId) id);
        }

        @Override public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) { }
    }
}

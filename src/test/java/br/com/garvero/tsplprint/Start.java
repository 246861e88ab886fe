/*
 * The start example, run under Robolectric as README says, outside the default test run. It opens
 * the real settings screen and prints what it shows, in order; then starts printer discovery
 * through the spooler stand-in and prints the printer published. Given -Dpdf=file (and optionally
 * -Dcopies=N), it first pairs the printer stand-in as the stored printer, queues the PDF on the
 * published media and prints how the job ended and what the printer received: command lines as
 * text and each bitmap block as its size.
 */
package br.com.garvero.tsplprint;

import android.bluetooth.BluetoothDevice;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public final class Start {

    @Test
    public void start() throws Exception {
        // The activity is built through setup() so its layout exists. "form" is read by
        // reflection, so renaming that field in SettingsActivity breaks this test at run time, not
        // at compile time.
        LinearLayout form = ReflectionHelpers.getField(
                Robolectric.buildActivity(SettingsActivity.class).setup().get(), "form");
        System.out.println("== Tela de configurações");
        // Children are visited in layout order, so the printout follows the screen from top to
        // bottom.
        for (int index = 0; index < form.getChildCount(); index++) {
            View view = form.getChildAt(index);
            // CheckBox is a Button, so it is asked for first.
            if (view instanceof CheckBox) {
                System.out.println((((CheckBox) view).isChecked() ? "[x] " : "[ ] ")
                        + ((CheckBox) view).getText());
            } else if (view instanceof Button) {
                System.out.println("[" + ((Button) view).getText() + "]");
            } else if (view instanceof EditText) {
                System.out.println("  campo: " + ((EditText) view).getText());
            } else if (view instanceof Spinner) {
                System.out.println("  escolha: " + ((Spinner) view).getSelectedItem());
            } else {
                // The last branch assumes that every remaining child is a TextView.
                System.out.println(((TextView) view).getText());
            }
        }

        String pdf = System.getProperty("pdf");
        LabelPrinter printer = null;
        if (pdf != null) {
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.BLUETOOTH_CONNECT);
            printer = new LabelPrinter("Etiquetadora", "00:11:22:33:44:55",
                    BluetoothDevice.DEVICE_TYPE_CLASSIC, 0);
            PrinterConfig config = PrinterConfig.read(RuntimeEnvironment.getApplication());
            config.address = "00:11:22:33:44:55";
            config.name = "Etiquetadora";
            config.save(RuntimeEnvironment.getApplication());
        }
        System.out.println("== Serviço de impressão");
        // Building the spooler starts and binds the real service. The printers map is filled only
        // by the service's onPrintersAdded calls.
        PrintSpooler spooler = new PrintSpooler();
        spooler.discover();
        if (spooler.printers.isEmpty()) {
            System.out.println("Nenhuma impressora publicada.");
            return;
        }
        // printers is a LinkedHashMap, so this takes the first printer published. Only its first
        // media size and first resolution are shown and used.
        PrinterInfo published = spooler.printers.values().iterator().next();
        PrintAttributes.MediaSize media = published.getCapabilities().getMediaSizes().get(0);
        System.out.println(published.getName() + " · " + media.getWidthMils() + " x "
                + media.getHeightMils() + " mils · "
                + published.getCapabilities().getResolutions().get(0).getHorizontalDpi() + " dpi");
        // printer stays null when no pdf was given, so no job is queued.
        if (printer == null) return;

        // copies defaults to 1. The job uses the printer's own first media size, since the service
        // fails a job whose paper differs from the configured size.
        PrintJobId job = spooler.queue(published.getId(), media,
                Integer.parseInt(System.getProperty("copies", "1")),
                Files.readAllBytes(Paths.get(pdf)));
        // await idles the main looper for up to 60 seconds and returns completed, failed or
        // cancelled. Otherwise it throws an AssertionError.
        int state = spooler.await(job);
        // A message stored with the latest state is printed in place of the state. Without one,
        // COMPLETED prints as "concluído" and any other state as its number.
        System.out.println("Trabalho: " + (spooler.messages.get(job) != null
                ? spooler.messages.get(job) : state == PrintJobInfo.STATE_COMPLETED ? "concluído" : "estado " + state));
        System.out.println("== A impressora recebeu");
        // text() maps each byte to one character, so character indexes equal byte offsets and
        // image sizes can be skipped by character count.
        String received = printer.text();
        // Groups 1 and 2 are the TSPL BITMAP width in bytes and height in dots. Groups 3 and 4 are
        // the same for CPCL CG. Either header ends right before the raw image bytes.
        Matcher bitmap = Pattern.compile("BITMAP \\d+,\\d+,(\\d+),(\\d+),\\d+,|CG (\\d+) (\\d+) \\d+ \\d+ ")
                .matcher(received);
        int from = 0;
        // Each round prints the text up to and including the next bitmap header, then jumps over
        // the image. For example, "BITMAP 0,0,50,240,0," gives 50 * 240 = 12000 bytes, so the scan
        // resumes 12000 characters after the header.
        while (from < received.length()) {
            boolean found = bitmap.find(from);
            String text = received.substring(from, found ? bitmap.end() : received.length());
            // Lines are split on CRLF and empty ones are dropped, so a trailing CRLF prints
            // nothing.
            for (String line : text.split("\r\n")) if (!line.isEmpty()) System.out.println(line);
            if (!found) break;
            // Only one alternative of the pattern matches, so the null check picks the TSPL pair
            // or the CPCL pair.
            int bytes = Integer.parseInt(bitmap.group(1) != null ? bitmap.group(1) : bitmap.group(3))
                    * Integer.parseInt(bitmap.group(2) != null ? bitmap.group(2) : bitmap.group(4));
            System.out.println("  <" + bytes + " bytes de imagem>");
            from = bitmap.end() + bytes;
        }
    }
}

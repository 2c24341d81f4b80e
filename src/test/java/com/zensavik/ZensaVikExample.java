/*
 * Loads ZensaVikModule through ZensaVikPackage once per maker, as a React Native app would. It
 * registers a JS listener for printerPaperAndCoverError and calls each bridge method with a
 * RecordingPromise, printing every outcome. The printer classes' static records are not reset
 * between makers, so the summary at the end adds up what every pass sent.
 */
package com.zensavik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.gertec.easylayer.printer.Printer;
import com.elgin.e1.Impressora.Termica;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sunmi.printerx.PrinterSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Plays a React Native app and its JS side: loads ZensaVik through ZensaVikPackage on each maker's
 * terminal, listens for the printer event and calls every method. Not part of the test run:
 * mvn -B -q test -Dtest=ZensaVikExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ZensaVikExample {

    @Test
    public void run() throws InterruptedException {
        for (String maker : new String[] {"KTOUCH", "SUNMI", "GERTEC", "Samsung"}) {
            System.out.println("== " + maker);
            // The maker set here picks the printer backend of the module built next; Samsung
            // matches none, and each of its calls is rejected.
            ShadowBuild.setManufacturer(maker);
            // A fresh context per maker, so each pass's JS listener belongs only to its own
            // module.
            ReactApplicationContext app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            ZensaVikModule zensaVik = (ZensaVikModule) new ZensaVikPackage().createNativeModules(app).get(0);
            zensaVik.addListener("printerPaperAndCoverError");
            app.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .addListener("printerPaperAndCoverError", status -> System.out.println("JS event: " + status));

            show("startPrinter", zensaVik::startPrinter);
            // Runs the main looper's queued tasks; a SUNMI module only gets its printer once this
            // delivers onDefPrinter.
            shadowOf(Looper.getMainLooper()).idle();
            // Comma-separated byte values; the trailing empty fields send nothing.
            show("makeImpression(commands)", p -> zensaVik.makeImpression("27,64,72,105,10,,", p));
            show("makeImpression(html)", p -> zensaVik.makeImpression("<html><body><h1>Recibo</h1></body></html>", p));
            show("getPrinterStatus", zensaVik::getPrinterStatus);
            show("cutPaper", zensaVik::cutPaper);
            show("openCashDrawer", zensaVik::openCashDrawer);
            // A paper-out status on both backends makes the next print emit the JS event instead
            // of printing.
            Termica.status = 7;
            PrinterSdk.status = com.sunmi.printerx.enums.Status.ERR_PAPER_OUT;
            show("makeImpression(commands) with the paper out", p -> zensaVik.makeImpression("27,64", p));
            // Sets the statuses back before the next maker's pass.
            Termica.status = 5;
            PrinterSdk.status = com.sunmi.printerx.enums.Status.READY;
            zensaVik.removeListeners(1);
        }
        System.out.println("Elgin received " + Termica.texts + ", " + Termica.bitmaps.size() + " bitmap(s), "
                + Termica.cuts + " cut(s), " + Termica.drawerOpenings + " drawer opening(s)");
        System.out.print("Sunmi received");
        PrinterSdk.escCommands.forEach(bytes -> System.out.print(" " + Arrays.toString(bytes)));
        System.out.println(", " + PrinterSdk.drawerOpenings + " drawer opening(s)");
        System.out.println("Gertec received " + Printer.printedHtml + ", cuts " + Printer.cuts);
    }

    private static void show(String call, Consumer<Promise> method) throws InterruptedException {
        RecordingPromise promise = new RecordingPromise();
        method.accept(promise);
        // await waits up to five seconds, so a backend that answers on another thread is still
        // caught.
        System.out.println(call + " -> " + promise.await());
    }
}

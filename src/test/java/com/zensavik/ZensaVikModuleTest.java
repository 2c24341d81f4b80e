/*
 * Checks ZensaVikModule on each maker's printer backend, loaded the way the app loads it. Each
 * test starts from reset printer records and builds a module through load. load also adds a JS
 * listener that appends the status of every printerPaperAndCoverError event to events. A test
 * reads each call's outcome as the "resolved ..." or "rejected code: message" text that
 * RecordingPromise records. Makers KTOUCH, K-Touch and IMIN reach Termica, SUNMI reaches
 * PrinterSdk and GERTEC reaches Printer, while Samsung rejects every call.
 */
package com.zensavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.gertec.easylayer.printer.CutType;
import br.com.gertec.easylayer.printer.Printer;
import br.com.gertec.easylayer.utils.Status;
import com.elgin.e1.Impressora.Termica;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sunmi.printerx.PrinterSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ZensaVikModuleTest {
    private static final String HTML = "<html><body>Cupom</body></html>";
    /**
     * Shared by every module a test loads, so the expected order spans all of them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void resetPrinters() {
        // These classes keep their records and statuses in static fields, so each test starts from
        // reset values.
        Termica.reset();
        Printer.reset();
        PrinterSdk.reset();
    }

    /** Loads the module through ZensaVikPackage on a terminal of the given maker, as the app does. */
    private ZensaVikModule load(String maker) {
        // Set before the package builds the module.
        ShadowBuild.setManufacturer(maker);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .addListener("printerPaperAndCoverError", data -> events.add(((WritableMap) data).getString("status")));
        ZensaVikModule module = (ZensaVikModule) new ZensaVikPackage().createNativeModules(context).get(0);
        // Registers the event name with the module, as the JS side does before listening.
        module.addListener("printerPaperAndCoverError");
        return module;
    }

    private static String call(Consumer<Promise> method) throws InterruptedException {
        RecordingPromise promise = new RecordingPromise();
        method.accept(promise);
        // Gives null if nothing settles within five seconds, which fails the comparisons.
        return promise.await();
    }

    /** A Sunmi module whose printer has arrived through onDefPrinter. */
    private ZensaVikModule startedSunmi() throws InterruptedException {
        ZensaVikModule module = load("SUNMI");
        assertEquals("resolved null", call(module::startPrinter));
        // Delivers the queued onDefPrinter callback that hands the module its printer.
        shadowOf(Looper.getMainLooper()).idle();
        return module;
    }

    @Test
    public void registersAsZensaVikWithoutViews() {
        assertEquals("ZensaVik", load("SUNMI").getName());
        assertTrue(new ZensaVikPackage().createViewManagers(new ReactApplicationContext(RuntimeEnvironment.getApplication())).isEmpty());
    }

    @Test
    public void startPrinterOnEachTerminal() throws InterruptedException {
        assertEquals("resolved null", call(load("IMIN")::startPrinter));
        // A disconnected Termica makes a KTOUCH start fail, while IMIN started when it was still
        // connected.
        Termica.connected = false;
        assertEquals("rejected ERROR_ON_INITIALIZE: Printer status is different of 0", call(load("KTOUCH")::startPrinter));

        assertEquals("resolved null", call(load("GERTEC")::startPrinter));
        Printer.deviceStatus = Status.OUT_OF_PAPER;
        assertEquals("rejected ERROR_ON_INITIALIZE: Printer with error: OUT_OF_PAPER", call(load("GERTEC")::startPrinter));
        // A null Gertec status is also an error and is reported as "null".
        Printer.deviceStatus = null;
        assertEquals("rejected ERROR_ON_INITIALIZE: Printer with error: null", call(load("GERTEC")::startPrinter));
    }

    @Test
    public void sunmiTakesThePrinterOnlyWhenOnDefPrinterArrives() throws InterruptedException {
        ZensaVikModule module = load("SUNMI");
        // startPrinter resolves at once, but until the looper runs the module has no printer:
        // printing and cutting are rejected and the status reads FAILED_COMMUNICATION.
        assertEquals("resolved null", call(module::startPrinter));
        assertEquals("rejected PRINTER_ERROR: PRINTER_NOT_INITIALIZED", call(p -> module.makeImpression("27,64", p)));
        assertEquals("resolved FAILED_COMMUNICATION", call(module::getPrinterStatus));
        assertEquals("rejected PRINTER_ERROR: PRINTER_NOT_INITIALIZED", call(module::cutPaper));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resolved null", call(p -> module.makeImpression("27,64", p)));
        assertEquals(1, PrinterSdk.escCommands.size());
    }

    @Test
    public void makeImpressionPrintsCommandsOrHtmlOnElgin() throws InterruptedException {
        ZensaVikModule module = load("K-Touch");
        call(module::startPrinter);
        // Text that is not byte values is printed as text on Termica, followed by one cut.
        assertEquals("resolved null", call(p -> module.makeImpression("Total 10,00", p)));
        assertEquals(List.of("Total 10,00"), Termica.texts);
        assertEquals(1, Termica.cuts);

        assertEquals("resolved null", call(p -> module.makeImpression(HTML, p)));
        // HTML is printed as a bitmap 380 pixels wide.
        assertEquals(380, Termica.bitmaps.get(0).getWidth());

        // With the connection closed, the print is rejected with Termica's status, -4.
        Termica.FechaConexaoImpressora();
        assertEquals("rejected ERROR_ON_PRINT: Printer status -4", call(p -> module.makeImpression("x", p)));
    }

    @Test
    public void makeImpressionOnSunmiSendsTheByteValues() throws InterruptedException {
        ZensaVikModule module = startedSunmi();
        // "27,64,," sends {27, 64}, ",," sends an empty array and HTML sends nothing, so three
        // calls leave two commands.
        assertEquals("resolved null", call(p -> module.makeImpression("27,64,,", p)));
        assertEquals("resolved null", call(p -> module.makeImpression(",,", p)));
        assertEquals("resolved null", call(p -> module.makeImpression(HTML, p)));
        assertArrayEquals(new byte[] {27, 64}, PrinterSdk.escCommands.get(0));
        assertArrayEquals(new byte[0], PrinterSdk.escCommands.get(1));
        assertEquals(2, PrinterSdk.escCommands.size());
    }

    @Test
    public void makeImpressionOnGertecPrintsOnlyHtml() throws InterruptedException {
        ZensaVikModule module = load("GERTEC");
        assertEquals("resolved null", call(p -> module.makeImpression(HTML, p)));
        assertEquals(List.of(HTML), Printer.printedHtml);
        // Gertec prints HTML only and rejects byte commands.
        assertEquals("rejected ERROR_ON_PRINT_COMMANDS: Feature not available!", call(p -> module.makeImpression("27,64", p)));

        Printer.deviceStatus = Status.OVERHEAT;
        ZensaVikModule overheated = load("GERTEC");
        // An OVERHEAT status rejects the print before anything is printed, so the list keeps only
        // its first entry.
        assertEquals("rejected ERROR_ON_PRINT: OVERHEAT", call(p -> overheated.makeImpression(HTML, p)));
        assertEquals(1, Printer.printedHtml.size());
    }

    @Test
    public void cutPaperOnEachTerminal() throws InterruptedException {
        ZensaVikModule elgin = load("IMIN");
        call(elgin::startPrinter);
        assertEquals("resolved null", call(elgin::cutPaper));
        assertEquals(1, Termica.cuts);

        assertEquals("resolved null", call(startedSunmi()::cutPaper));
        // The Sunmi cut goes out as these four bytes in one command.
        assertArrayEquals(new byte[] {0x1D, 0x56, 0x41, 0x00}, PrinterSdk.escCommands.get(0));

        ZensaVikModule gertec = load("GERTEC");
        assertEquals("resolved null", call(gertec::cutPaper));
        assertEquals(List.of(CutType.PAPER_PARTIAL_CUT), Printer.cuts);
        Printer.deviceStatus = Status.OUT_OF_PAPER;
        // A Gertec status that is not OK rejects the cut with the status name.
        assertEquals("rejected ERROR_ON_PRINT: OUT_OF_PAPER", call(gertec::cutPaper));
    }

    @Test
    public void openCashDrawerOnEachTerminal() throws InterruptedException {
        ZensaVikModule elgin = load("KTOUCH");
        call(elgin::startPrinter);
        assertEquals("resolved null", call(elgin::openCashDrawer));
        assertEquals(1, Termica.drawerOpenings);

        assertEquals("resolved null", call(startedSunmi()::openCashDrawer));
        assertEquals(1, PrinterSdk.drawerOpenings);

        // Gertec needs no startPrinter for this call to resolve.
        assertEquals("resolved null", call(load("GERTEC")::openCashDrawer));
    }

    @Test
    public void getPrinterStatusNamesEachTerminalsStatus() throws InterruptedException {
        ZensaVikModule elgin = load("IMIN");
        // Termica's status maps to names: the reset value reads OK, 6 reads NEXT_TO_THE_END, 7
        // reads OUT_OF_PAPER and 1 reads UNKNOWN_ERROR, with no startPrinter needed.
        assertEquals("resolved OK", call(elgin::getPrinterStatus));
        Termica.status = 6;
        assertEquals("resolved NEXT_TO_THE_END", call(elgin::getPrinterStatus));
        Termica.status = 7;
        assertEquals("resolved OUT_OF_PAPER", call(elgin::getPrinterStatus));
        Termica.status = 1;
        assertEquals("resolved UNKNOWN_ERROR", call(elgin::getPrinterStatus));

        ZensaVikModule sunmi = startedSunmi();
        assertEquals("resolved OK", call(sunmi::getPrinterStatus));
        // On Sunmi, OFFLINE reads PRINTER_NOT_FOUND and COMM reads FAILED_COMMUNICATION.
        PrinterSdk.status = com.sunmi.printerx.enums.Status.OFFLINE;
        assertEquals("resolved PRINTER_NOT_FOUND", call(sunmi::getPrinterStatus));
        PrinterSdk.status = com.sunmi.printerx.enums.Status.COMM;
        assertEquals("resolved FAILED_COMMUNICATION", call(sunmi::getPrinterStatus));

        ZensaVikModule gertec = load("GERTEC");
        assertEquals("resolved OK", call(gertec::getPrinterStatus));
        Printer.deviceStatus = Status.OVERHEAT;
        // Gertec reports its status by name.
        assertEquals("resolved OVERHEAT", call(gertec::getPrinterStatus));
    }

    @Test
    public void paperOutOrCoverOpenGoesToJsAndPrintsNothing() throws InterruptedException {
        ZensaVikModule elgin = load("KTOUCH");
        call(elgin::startPrinter);
        Termica.status = 7;
        // With paper out, both the text and the HTML print resolve, print nothing and emit
        // OUT_OF_PAPER.
        assertEquals("resolved null", call(p -> elgin.makeImpression("Total", p)));
        assertEquals("resolved null", call(p -> elgin.makeImpression(HTML, p)));
        assertTrue(Termica.texts.isEmpty() && Termica.bitmaps.isEmpty());

        ZensaVikModule sunmi = startedSunmi();
        // ERR_COVER emits COVER_OPEN and ERR_PAPER_OUT emits OUT_OF_PAPER, and neither sends a
        // command.
        PrinterSdk.status = com.sunmi.printerx.enums.Status.ERR_COVER;
        assertEquals("resolved null", call(p -> sunmi.makeImpression("27,64", p)));
        PrinterSdk.status = com.sunmi.printerx.enums.Status.ERR_PAPER_OUT;
        assertEquals("resolved null", call(p -> sunmi.makeImpression("27,64", p)));
        assertTrue(PrinterSdk.escCommands.isEmpty());
        // Removing the listener after the prints leaves the four recorded events in place.
        sunmi.removeListeners(1);

        // Events arrive in call order across both modules.
        assertEquals(List.of("OUT_OF_PAPER", "OUT_OF_PAPER", "COVER_OPEN", "OUT_OF_PAPER"), events);
    }

    @Test
    public void anUnknownMakerRejectsEveryCall() throws InterruptedException {
        ZensaVikModule module = load("Samsung");
        // Six calls that cover every bridge method, including both print forms.
        List<Consumer<Promise>> calls = List.of(module::startPrinter, module::cutPaper, module::openCashDrawer,
                module::getPrinterStatus, p -> module.makeImpression("27", p), p -> module.makeImpression(HTML, p));
        for (Consumer<Promise> method : calls) {
            assertEquals("rejected SERVICE_NOT_INITIALIZED: SERVICE_NOT_INITIALIZED", call(method));
        }
    }
}

// Stand-in for Gertec's easylayer printer, a device that can't be had here. It keeps what it was
// sent, its status (OK until a run sets another) is shared by all instances, and it answers each
// cut or HTML print through the Listener: success when ready, an error otherwise.
package br.com.gertec.easylayer.printer;

import android.content.Context;

import br.com.gertec.easylayer.utils.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Printer {
    public static volatile Status deviceStatus = Status.OK;
    public static final List<String> printedHtml = new CopyOnWriteArrayList<>();
    public static final List<CutType> cuts = new CopyOnWriteArrayList<>();

    private final Listener listener;

    private Printer(Listener listener) {
        this.listener = listener;
    }

    public static void reset() {
        deviceStatus = Status.OK;
        printedHtml.clear();
        cuts.clear();
    }

    public static Printer getInstance(Context context, Listener listener) {
        return new Printer(listener);
    }

    public Status getStatus() {
        return deviceStatus;
    }

    public void cutPaper(CutType type) {
        Status status = deviceStatus;
        if (status == Status.OK) {
            cuts.add(type);
        }
        answer(status);
    }

    public void printHtml(Context context, String html) throws PrinterException {
        Status status = deviceStatus;
        if (status == Status.OK) {
            printedHtml.add(html);
        }
        answer(status);
    }

    private void answer(Status status) {
        if (status == Status.OK) {
            listener.onPrinterSuccessful(0);
        } else {
            listener.onPrinterError(new PrinterError(status));
        }
    }

    public interface Listener {
        void onPrinterError(PrinterError error);

        void onPrinterSuccessful(int result);
    }
}

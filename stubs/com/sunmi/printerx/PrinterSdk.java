// Stand-in for Sunmi's printerx SDK: the terminal's printer is a device that can't be had here.
// getPrinter answers later through the main thread's queue, as the bound printer service does.
// The printer keeps the ESC/POS commands and drawer openings it was sent; its status (READY until
// a run sets another) is what queryApi answers.
package com.sunmi.printerx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sunmi.printerx.enums.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PrinterSdk {
    private static final PrinterSdk INSTANCE = new PrinterSdk();

    public static volatile Status status = Status.READY;
    public static final List<byte[]> escCommands = new CopyOnWriteArrayList<>();
    public static volatile int drawerOpenings;

    public static void reset() {
        status = Status.READY;
        escCommands.clear();
        drawerOpenings = 0;
    }

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    public void getPrinter(Context context, PrinterListen listen) throws SdkException {
        Printer printer = new Printer();
        new Handler(Looper.getMainLooper()).post(() -> {
            listen.onDefPrinter(printer);
            listen.onPrinters(new CopyOnWriteArrayList<>(List.of(printer)));
        });
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    public static final class Printer {
        public CommandApi commandApi() {
            return new CommandApi();
        }

        public CashDrawerApi cashDrawerApi() {
            return new CashDrawerApi();
        }

        public QueryApi queryApi() {
            return new QueryApi();
        }
    }

    public static final class CommandApi {
        public void sendEscCommand(byte[] command) {
            escCommands.add(command);
        }
    }

    public static final class CashDrawerApi {
        public void open(Object callback) {
            drawerOpenings++;
        }
    }

    public static final class QueryApi {
        public Status getStatus() {
            return status;
        }
    }
}

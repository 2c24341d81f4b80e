package usb;

import android.util.Log;

import java.util.Arrays;

/**
 * Writes UsbComm's trace lines to the Android log and recognises the end of a device message.
 */
public final class Tracer {

    private static final String TAG = "UsbComm";
    private static final byte ETX = 0x03;

    public void startTrace(String metodo, int nivel, String[] parametros) {
        Log.d(TAG, "-> " + metodo + Arrays.toString(parametros));
    }

    public void log(int nivel, String texto) {
        Log.d(TAG, "[" + nivel + "] " + texto);
    }

    public void endTrace(String metodo) {
        Log.d(TAG, "<- " + metodo);
    }

    /**
     * True when the raw buffer holds the end-of-message marker, ETX.
     */
    public boolean isEnd(byte[] buffer) {
        for (byte b : buffer) {
            if (b == ETX) {
                return true;
            }
        }
        return false;
    }
}

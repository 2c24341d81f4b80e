/*
 * Drives a serial port on boards whose CPU matches a fixed table, through a native library that
 * opens the device file. The constructor reads system properties to pick the device path and mark
 * whether the board is supported. abrir then validates the line settings, may make the device
 * readable and writable through su, and wraps the native descriptor in input and output streams.
 * escrever, ler and directIO work only between a successful abrir and fechar; the fileDescriptor
 * field holds only CONEXAO_OK or SEM_CONEXAO and gates every call.
 */
package com.SyreRix.serialPort;

import android.text.TextUtils;
import android.util.Log;

import com.elgin.e1.Balanca.CommBase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public final class SerialPort extends CommBase {

    private enum OUT {

        OUT00(""),
        OUT01("/dev/ttyS1"),
        OUT02("/dev/ttyS2"),
        OUT03("/dev/ttyS3"),
        OUT04("/dev/ttyS4"),
        OUT05("/dev/ttyS5"),
        OUT06("/dev/ttyS6"),
        OUT07("/dev/ttyS7");

        private final String out;

        private OUT(String out) {
            this.out = out;
        }

        public String get() {
            return out;
        }
    }

    private enum HW {

        RK3288("rk3288"),
        RK3368("rk3368"),
        RK3566("rk3566"),
        RK3568("rk3568"),
        RK3399("rk3399"),
        UMS512("ums512");

        private final String hw;

        private HW(String hw) {
            this.hw = hw;
        }

        public String get() {
            return hw;
        }
    }

    private static final String TAG = "CommSerialiMin";
    private static final String DEFAULT_SU_PATH = "/system/xbin/su";
    private final int CONEXAO_OK = 0;
    private final int SEM_CONEXAO = -1;
    private int continuousReadTime;
    private int fileDescriptor;
    private ArrayList<Integer> baudrateList = new ArrayList<>(
            Arrays.asList(1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200)
    );
    private ArrayList<Integer> lengthList = new ArrayList<>(
            Arrays.asList(5, 6, 7, 8)
    );
    private ArrayList<Character> parityList = new ArrayList<>(
            Arrays.asList('n', 'N', 'e', 'E', 'o', 'O')
    );
    private ArrayList<Integer> stopbitsList = new ArrayList<>(
            Arrays.asList(1, 2)
    );
    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;
    private boolean isImin;
    private String devicePath;
    private File device;
    private String cpu;
    private boolean projectFlag;

    /**
     * Each row is CPU id, normal path, then the path used when the project flag contains W23. For
     * example, rk3288 gives /dev/ttyS3, or /dev/ttyS4 with the flag. An empty path, as for rk3368
     * with the flag, makes abrir return -12.
     */
    String HWxOUT[][] = {
        {HW.RK3288.get(), OUT.OUT03.get(), OUT.OUT04.get()},
        {HW.RK3368.get(), OUT.OUT01.get(), OUT.OUT00.get()},
        {HW.RK3566.get(), OUT.OUT07.get(), OUT.OUT00.get()},
        {HW.RK3568.get(), OUT.OUT03.get(), OUT.OUT04.get()},
        {HW.RK3399.get(), OUT.OUT04.get(), OUT.OUT00.get()},
        {HW.UMS512.get(), OUT.OUT02.get(), OUT.OUT00.get()}
    };

    public SerialPort() {
        setFileDescriptor(SEM_CONEXAO);
        setIsImin(false);
        getSerialPort();
    }

    /**
     * Without a matching row the path stays /dev/ttyS4 but isImin stays false, so abrir returns
     * -12 on any board not in the table.
     */
    private void getSerialPort() {

        cpu = getCpu().toLowerCase();
        devicePath = OUT.OUT04.get();
        projectFlag = getProjectFlag().contains("W23");
        Log.e(TAG, "CPU = " + cpu);

        for (int x = 0; x < HWxOUT.length; x++) {
            if (cpu.equalsIgnoreCase(HWxOUT[x][0])) {
                devicePath = projectFlag ? HWxOUT[x][2] : HWxOUT[x][1];
                setIsImin(true);
                Log.e(TAG, "serialPortPath = " + devicePath);
                break;
            }
        }
    }

    @Override
    protected void setContinuousReadTime(int readTime) {
        this.continuousReadTime = readTime;
    }

    private int getContinuousReadTime() {
        return continuousReadTime;
    }

    @Override
    public int abrir(final int baudrate, int length, char paridade, int stopBits) {

        // The File is built before the support check, so it exists even when abrir returns -12;
        // iMinPermissao and the native open both use it.
        device = new File(devicePath);

        if ((devicePath.length() != 0 && getIsImin())) {

            // Checks run in a fixed order, so the first failing one picks the code: -6 already
            // open, -815 to -818 for baud rate, data length, parity and stop bits, -13 for
            // permissions, -14 for a failed native open.
            if (getFileDescriptor() != SEM_CONEXAO) {
                return -6;
            }

            if (!baudrateList.contains(baudrate)) {
                return -815;
            }

            if (!lengthList.contains(length)) {
                return -816;
            }
            if (!parityList.contains(paridade)) {
                return -817;
            }

            if (!stopbitsList.contains(stopBits)) {
                return -818;
            }

            if (!iMinPermissao(device)) {
                return -13;
            }

            // Only the baud rate reaches the native call; length, parity and stop bits are checked
            // against the lists but not passed on.
            mFd = open(device.getAbsolutePath(), baudrate, 0);
            if (mFd == null) {
                Log.e(TAG, "Native open returns null");
                return -14;
            }

            mFileInputStream = new FileInputStream(mFd);
            mFileOutputStream = new FileOutputStream(mFd);
            // Marks the port open only after both streams exist, so the other methods never see an
            // open state without streams.
            setFileDescriptor(CONEXAO_OK);

            return 0;
        }

        return -12;

    }

    /**
     * Writes the whole buffer whatever length says, and returns length, or -1 when the write throws.
     */
    @Override
    public int escrever(byte[] buffer, int length) {

        if (getFileDescriptor() == SEM_CONEXAO) {
            return -4;
        }

        try {
            if (mFileOutputStream != null) {
                Log.d(TAG, "send data: " + buffer);
                mFileOutputStream.write(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return length;

    }

    /**
     * Reads at most 256 bytes per call. endThread returns -9999 before any read. A read error or the
     * end of the stream returns -1.
     */
    @Override
    public int ler(byte[] buffer, int length, boolean endThread) {

        if (getFileDescriptor() == SEM_CONEXAO) {
            return -4;
        }

        if (endThread) {
            return -9999;
        }

        // Example: with 300 bytes pending, length 100 and a 64-byte buffer, one read takes up to
        // 256 bytes, size is capped at 100, and only 64 are copied and returned.
        byte temp[] = new byte[256];
        int size = 0;
        try {
            if (mFileInputStream != null) {
                size = mFileInputStream.read(temp);
                Log.d(TAG, "read data: " + temp);
            }
        } catch (IOException e) {
            e.printStackTrace();
            size = -1;
        }

        if (size <= 0) {
            return size;
        }

        if (size > length) {
            size = length;
        }

        byte[] res = Arrays.copyOf(temp, size);
        // The whole caller buffer is zeroed first, so bytes past the returned count are always
        // zero rather than left from an earlier call.
        Arrays.fill(buffer, (byte) 0);

        int cnt = 0;

        for (int i = 0; i < size && cnt < buffer.length; i++) {
            buffer[i] = res[i];
            cnt++;
        }

        return cnt;
    }

    @Override
    protected int directIO(byte[] writeBuffer, int writeLength, byte[] readBuffer, int readLength, boolean endThread) {

        if (getFileDescriptor() == SEM_CONEXAO) {
            return -4;
        }

        // With readLength above zero the write count is dropped and the read result is returned;
        // otherwise the write result is returned.
        int retorno = 0;
        int enviado = escrever(writeBuffer, writeLength);
        if (readLength > 0) {
            retorno += ler(readBuffer, readLength, endThread);
        }

        return readLength > 0 ? retorno : enviado;
    }

    @Override
    protected int fechar() {

        if (getFileDescriptor() == SEM_CONEXAO) {
            return -4;
        }

        try {
            // Both streams and the native descriptor are closed before the state goes back to
            // SEM_CONEXAO; an IOException leaves the state open and is rethrown unchecked.
            mFileInputStream.close();
            mFileOutputStream.close();
            close();
            setFileDescriptor(SEM_CONEXAO);
            return 0;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Reads the property through reflection and ignores def unless the lookup throws.
     */
    private static String getSystemProperties(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getDeclaredMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            Log.d(TAG, "Unable to read system properties");
        }
        return def;
    }

    /**
     * A platform CPU value of one character or less counts as absent, and ro.board.platform is
     * used instead.
     */
    private static String getCpu() {
        String prop = getSystemProperties("ro.board.platform.cpu", "");
        return prop.length() > 1 ? prop : getSystemProperties("ro.board.platform", "");
    }

    private static String getSystemProp(String key) {
        return getSystemProperties(key, "");

    }

    private static String getFlagBit() {
        return getSystemProp("sys.neostra_oem_id");
    }

    /**
     * Only a flag of at least 30 characters counts; its first five characters are returned,
     * otherwise an empty string.
     */
    private static String getProjectFlag() {
        String flag = getFlagBit();
        if (!TextUtils.isEmpty(flag) && flag.length() >= 30) {
            return flag.substring(0, 5);
        } else {
            return "";
        }
    }

    /**
     * When the device is not both readable and writable, runs su to chmod it to 666 and checks
     * again. It returns false if su could not start, exits non-zero or the access is still
     * missing; an interrupt while waiting skips that check and returns true.
     */
    private boolean iMinPermissao(File mDevice) {
        Process su = null;

        if (!mDevice.canRead() || !mDevice.canWrite()) {
            try {
                su = Runtime.getRuntime().exec(DEFAULT_SU_PATH);
                String cmd = "chmod 666 " + mDevice.getAbsolutePath() + "\n"
                        + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                su.getOutputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (su == null || (su.waitFor() != 0) || !mDevice.canRead() || !mDevice.canWrite()) {
                    return false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private void setIsImin(boolean isImin) {
        this.isImin = isImin;
    }

    private void setFileDescriptor(int nFileDescriptor) {
        this.fileDescriptor = nFileDescriptor;
    }

    public boolean getIsImin() {
        return isImin;
    }

    private int getFileDescriptor() {
        return fileDescriptor;
    }

    // JNI
    private static native FileDescriptor open(String path, int baudrate, int flags);

    public native void close();

    static {
        // The native library must load before open or close can run, so it is loaded once when the
        // class initialises.
        System.loadLibrary("serialPort");
    }
}

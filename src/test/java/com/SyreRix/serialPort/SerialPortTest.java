/*
 * Exercises SerialPort against a pseudo-terminal that SerialDeviceStandIn links at the serial node
 * of a board this machine lacks. The board name reaches SerialPort through the
 * ro.board.platform.cpu property. Tests read and write the device side through the peer file and
 * check each method's return code before and after abrir. They also count open descriptors in
 * /proc/self/fd to see that fechar and close release the node. Running them needs socat and
 * Linux's /proc.
 */
package com.SyreRix.serialPort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

    private static SerialPort onBoard(String board) {
        // Sets the board property before the port is built and opened.
        ShadowSystemProperties.override("ro.board.platform.cpu", board);
        return new SerialPort();
    }

    private static byte[] readFrom(java.io.File file, int length) throws IOException {
        byte[] received = new byte[length];
        // readFully blocks until length bytes have come from the device side.
        try (DataInputStream device = new DataInputStream(new FileInputStream(file))) {
            device.readFully(received);
        }
        return received;
    }

    private static void writeTo(java.io.File file, String text) throws IOException {
        try (FileOutputStream device = new FileOutputStream(file)) {
            device.write(text.getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** How many of this process's descriptors are open on the given node. */
    private static long descriptorsOn(Path node) throws IOException {
        // socat makes the node a link to a pty, so the descriptors' link targets are compared with
        // the resolved path.
        Path target = node.toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // Descriptors closed while the folder is listed fail to resolve and are not
                    // counted.
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void abrirOpensTheBoardsNodeOnce() throws Exception {
        try (SerialDeviceStandIn device = new SerialDeviceStandIn()) {
            SerialPort port = onBoard(SerialDeviceStandIn.BOARD);
            assertEquals(0, port.abrir(9600, 8, 'N', 1));
            // A second abrir on a port that is already open gives -6.
            assertEquals(-6, port.abrir(9600, 8, 'N', 1));
            assertEquals(0, port.fechar());
        }
    }

    @Test
    public void abrirRejectsWhatItCannotOpen() throws Exception {
        SerialPort port = onBoard(SerialDeviceStandIn.BOARD);
        // Each argument out of range gets its own code, from -815 for the first to -818 for the
        // fourth; lowercase 'e' passes, since that call only fails with -818.
        assertEquals(-815, port.abrir(300, 8, 'N', 1));
        assertEquals(-816, port.abrir(9600, 9, 'N', 1));
        assertEquals(-817, port.abrir(9600, 8, 'x', 1));
        assertEquals(-818, port.abrir(9600, 8, 'e', 3));
        // With valid arguments and no SerialDeviceStandIn running, abrir gives -13.
        assertEquals(-13, port.abrir(9600, 8, 'e', 2));

        // A board that is not listed gives -12, and so does rk3566 once sys.neostra_oem_id holds
        // this value.
        assertEquals(-12, onBoard("msm8953").abrir(9600, 8, 'N', 1));
        ShadowSystemProperties.override("sys.neostra_oem_id", "W23AB-0000000000000000000000000");
        assertEquals(-12, onBoard("rk3566").abrir(9600, 8, 'N', 1));
    }

    @Test
    public void abrirGivesMinus14WhenTheNativeOpenFails() throws Exception {
        // An ordinary file at the node path makes the native open fail with -14; the finally
        // deletes it so later tests can link socat there.
        Files.createFile(SerialDeviceStandIn.NODE.toPath());
        try {
            assertEquals(-14, onBoard(SerialDeviceStandIn.BOARD).abrir(115200, 8, 'N', 1));
        } finally {
            Files.delete(SerialDeviceStandIn.NODE.toPath());
        }
    }

    @Test
    public void escreverSendsTheBytesToTheDevice() throws Exception {
        try (SerialDeviceStandIn device = new SerialDeviceStandIn()) {
            SerialPort port = onBoard(SerialDeviceStandIn.BOARD);
            // Before abrir every I/O call gives -4.
            assertEquals(-4, port.escrever(new byte[] {5}, 1));
            port.abrir(9600, 8, 'N', 1);
            assertEquals(1, port.escrever(new byte[] {5}, 1));
            assertArrayEquals(new byte[] {5}, readFrom(device.peer, 1));
            port.fechar();
        }
    }

    @Test
    public void lerGivesWhatTheDeviceSentAndZeroesTheRest() throws Exception {
        try (SerialDeviceStandIn device = new SerialDeviceStandIn()) {
            SerialPort port = onBoard(SerialDeviceStandIn.BOARD);
            byte[] buffer = new byte[8];
            assertEquals(-4, port.ler(buffer, 8, false));
            port.abrir(9600, 8, 'N', 1);
            // With the third argument true and nothing sent, ler gives -9999.
            assertEquals(-9999, port.ler(buffer, 8, true));

            writeTo(device.peer, "0,125kg");
            // A non-zero byte past the requested length shows that ler zeroes the whole buffer:
            // reading 5 of "0,125kg" leaves "0,125" followed by three zeros.
            buffer[7] = 9;
            assertEquals(5, port.ler(buffer, 5, false));
            assertArrayEquals("0,125\0\0\0".getBytes(StandardCharsets.US_ASCII), buffer);

            // After socat is stopped, ler gives -1.
            device.close();
            assertEquals(-1, port.ler(buffer, 8, false));
            port.fechar();
        }
    }

    @Test
    public void directIOWritesThenReads() throws Exception {
        try (SerialDeviceStandIn device = new SerialDeviceStandIn()) {
            SerialPort port = onBoard(SerialDeviceStandIn.BOARD);
            assertEquals(-4, port.directIO(new byte[] {5}, 1, new byte[8], 8, false));
            port.abrir(9600, 8, 'N', 1);
            // With a read length of 0, directIO only writes and returns 1.
            assertEquals(1, port.directIO(new byte[] {5}, 1, new byte[8], 0, false));

            writeTo(device.peer, "1,000");
            byte[] resposta = new byte[8];
            assertEquals(5, port.directIO(new byte[] {5}, 1, resposta, 8, false));
            assertArrayEquals("1,000\0\0\0".getBytes(StandardCharsets.US_ASCII), resposta);
            // The device side got the request byte from both directIO calls.
            assertArrayEquals(new byte[] {5, 5}, readFrom(device.peer, 2));
            port.fechar();
        }
    }

    @Test
    public void fecharClosesOnceAndTheNativeCloseClosesTheDescriptor() throws Exception {
        try (SerialDeviceStandIn device = new SerialDeviceStandIn()) {
            SerialPort port = onBoard(SerialDeviceStandIn.BOARD);
            port.abrir(9600, 8, 'N', 1);
            assertEquals(0, port.fechar());
            // A second fechar gives -4.
            assertEquals(-4, port.fechar());
            assertEquals(0, descriptorsOn(SerialDeviceStandIn.NODE.toPath()));

            port.abrir(9600, 8, 'N', 1);
            assertEquals(1, descriptorsOn(SerialDeviceStandIn.NODE.toPath()));
            // close, like fechar, releases the node's only descriptor.
            port.close();
            assertEquals(0, descriptorsOn(SerialDeviceStandIn.NODE.toPath()));
        }
    }
}

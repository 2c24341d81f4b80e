package com.SyreRix.serialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The port as Elgin's scale code uses it: on a board with a serial node, opened, a weight request
 * written, the scale's reply read, closed. The scale is a pseudo-terminal that answers each request
 * byte with a weight. Not part of the test run:
 * mvn -B -q test -Dtest=SerialPortExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortExample {

    @Test
    public void run() throws Exception {
        ShadowSystemProperties.override("ro.board.platform.cpu", SerialDeviceStandIn.BOARD);
        try (SerialDeviceStandIn scale = new SerialDeviceStandIn()) {
            Thread answering = new Thread(() -> {
                try (FileInputStream in = new FileInputStream(scale.peer);
                     FileOutputStream out = new FileOutputStream(scale.peer)) {
                    int request = in.read();
                    out.write(("\u0002" + (request == 5 ? "01,250" : "ERRO") + "\u0003").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            answering.start();

            SerialPort port = new SerialPort();
            System.out.println("board " + SerialDeviceStandIn.BOARD + ", node " + SerialDeviceStandIn.NODE);
            System.out.println("abrir -> " + port.abrir(2400, 8, 'N', 1));
            System.out.println("escrever ENQ -> " + port.escrever(new byte[] {5}, 1));
            answering.join(5000);
            byte[] reply = new byte[16];
            int read = port.ler(reply, reply.length, false);
            System.out.println("ler -> " + read + ": " + new String(reply, 1, read - 2, StandardCharsets.US_ASCII) + " kg");
            System.out.println("fechar -> " + port.fechar());
        }
    }
}

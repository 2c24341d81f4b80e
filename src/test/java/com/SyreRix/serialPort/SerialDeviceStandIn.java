package com.SyreRix.serialPort;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the device on the board's serial node: a pseudo-terminal pair made by socat, whose
 * one end is linked at the node and whose other end, the device's side, is in a temporary folder.
 * The board is picked among those whose node this machine lacks, so no existing node is touched.
 */
final class SerialDeviceStandIn implements AutoCloseable {
    private static final String[][] BOARDS = {
            {"rk3566", "/dev/ttyS7"}, {"rk3399", "/dev/ttyS4"}, {"ums512", "/dev/ttyS2"}, {"rk3368", "/dev/ttyS1"}};
    static final String BOARD;
    static final File NODE;

    static {
        int free = 0;
        while (new File(BOARDS[free][1]).exists()) {
            free++;
        }
        BOARD = BOARDS[free][0];
        NODE = new File(BOARDS[free][1]);
    }

    final File peer;
    private final Process socat;

    SerialDeviceStandIn() throws IOException, InterruptedException {
        peer = new File(Files.createTempDirectory("serial").toFile(), "device");
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + NODE, "pty,raw,echo=0,link=" + peer)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !(NODE.exists() && peer.exists()); i++) {
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws InterruptedException {
        socat.destroy();
        socat.waitFor();
    }
}

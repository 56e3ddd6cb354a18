/*
 * Exercises the native Uart class end to end on a pseudo-terminal pair made by socat. The class
 * setup starts socat, waits for both link files, and names end A in the gnu.io.rxtx.SerialPorts
 * property, which RXTX reads to find its ports, so Uart.list and the Uart constructors see it. The
 * main case writes through the Uart and reads the bytes at end B, then writes at B and reads
 * through the Uart. It uses a polling helper because pty data can arrive in pieces. socat must be
 * on the PATH, and it is stopped after all tests.
 */
package com.beldaza.communication.nativesystem;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local serial port against a socat pty pair: the port opens end A, the test uses end B.
 */
public class UartTest {

    private static Process socat;
    private static File a;
    private static File b;

    @BeforeClass
    public static void startSocat() throws Exception {
        File dir = Files.createTempDirectory("uart").toFile();
        a = new File(dir, "ttyA");
        b = new File(dir, "ttyB");
        // Both ends are raw with echo off, so bytes pass unchanged and nothing written comes back
        // to its writer; -d -d makes socat log, and that log goes to a file in the temporary
        // folder rather than to an unread pipe.
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        // socat creates the links on its own schedule, so this waits up to 100 × 50 ms = 5 s for
        // both; it goes on regardless, so a socat that never started shows up later as a failed
        // assertion.
        for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++) {
            Thread.sleep(50);
        }
        // Set in the class setup, before any test touches Uart, so the port list is built with end
        // A in it.
        System.setProperty("gnu.io.rxtx.SerialPorts", a.getPath());
    }

    @AfterClass
    public static void stopSocat() {
        socat.destroy();
    }

    /**
     * Collects up to count bytes without blocking: it reads only what available() reports and
     * polls every 10 ms for at most 200 rounds (about 2 s); on timeout it returns a shorter array,
     * e.g. 3 bytes if only "pin" arrived, which fails the string comparison instead of hanging.
     */
    private static byte[] readSome(InputStream in, int count) throws IOException, InterruptedException {
        byte[] data = new byte[count];
        int got = 0;
        for (int i = 0; i < 200 && got < count; i++) {
            int n = in.available() > 0 ? in.read(data, got, count - got) : 0;
            // read may return -1 at end of stream; clamping keeps got from going down.
            got += Math.max(n, 0);
            if (got < count) {
                Thread.sleep(10);
            }
        }
        return Arrays.copyOf(data, got);
    }

    @Test(timeout = 30000)
    public void portOpensWritesReadsAndCloses() throws Exception {
        assertTrue(Arrays.asList(Uart.list()).contains(a.getPath()));

        Uart uart = new Uart(a.getPath());
        assertFalse(uart.isOpen());
        assertTrue(uart.open());
        uart.setParameters(9600, 8, 1, 0);
        uart.setRTS(true);
        uart.setDTR(false);
        // End B is opened once for reading and once for writing, and both are closed before the
        // Uart is.
        try (FileInputStream fromB = new FileInputStream(b); FileOutputStream toB = new FileOutputStream(b)) {
            uart.getOutputStream().write("ping".getBytes());
            uart.getOutputStream().flush();
            assertEquals("ping", new String(readSome(fromB, 4)));
            toB.write("pong".getBytes());
            toB.flush();
            assertEquals("pong", new String(readSome(uart.getInputStream(), 4)));
        }
        uart.close();
        assertFalse(uart.isOpen());

        // Closed, the port opens again
        Uart again = new Uart(a.getPath(), 1000);
        // A second Uart on the same path can open only if close released the port.
        assertTrue(again.open());
        again.close();
    }

    @Test
    public void unknownPortIsRefused() {
        // The constructor itself throws for a path that is not in the port list.
        IOException e = assertThrows(IOException.class, () -> new Uart("/dev/no-such-port"));
        assertEquals("The requested Port does not exist", e.getMessage());
    }
}

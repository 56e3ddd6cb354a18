/*
 * Tests the session layer as LinkBusConfig and TwiMaster use it, each case against a LinkBusDevice
 * on its own loopback address. It covers the hello (command 0) sent before the first command,
 * request and reply, device error codes turned into SimpleIPError values and exceptions, the lock
 * bit, and data frames the device sends by itself, delivered per command. It also covers recovery
 * after a lost frame and after the device forgets the client. address builds the 127.0.0.x bytes
 * that the clients take, and the other device tests in this package call it too.
 */
package com.beldaza.devices;

import static org.junit.Assert.*;

import app.net.ErrorCode;
import app.net.Frame;

import com.beldaza.communication.linkbus.TwiMaster;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

import org.junit.Test;

import standin.LinkBusDevice;

/**
 * The session layer as SimpleIP uses it, against the device stand-in.
 */
public class SimpleIPTest {

    /**
     * The cast keeps the low 8 bits, so values above 127 become negative bytes.
     */
    static byte[] address(int last) {
        return new byte[]{127, 0, 0, (byte) last};
    }

    @Test
    public void commandAndReplyAfterHello() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.10", 0x12345678)) {
            LinkBusConfig config = new LinkBusConfig(address(10), null);
            device.answer(33, "lab".getBytes());
            assertTrue(config.sendCommand(17, "dev".getBytes()));
            assertEquals("lab", new String(config.requestData(33, null)));
            // The first request the device saw is the hello, command 0, which the session sends on
            // its own before command 17.
            assertEquals(0, device.received().get(0).command);
            assertArrayEquals("dev".getBytes(), device.last(17).data);
            // The version is the id that the device puts in every frame it sends.
            assertEquals(0x12345678, config.getVersion());
            // Pins the limit at 2048 − 8 − 2 − 20 = 2018 bytes.
            assertEquals(2048 - 8 - 2 - 20, config.getDataSizeLimit());
            // A command answered with data is no success for sendCommand
            assertFalse(config.sendCommand(33, null));
            config.close();
        }
    }

    @Test
    public void deviceErrorsReachTheCaller() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.11", 1)) {
            LinkBusConfig config = new LinkBusConfig(address(11), null);
            device.refuse(33, 3);
            // Code 3 from the device becomes WRONG_PASSWORD: its message is in the IOException,
            // and getLastError still returns it afterwards.
            assertEquals("The password is incorrect", assertThrows(IOException.class, () -> config.requestData(33, null)).getMessage());
            assertEquals(SimpleIPError.WRONG_PASSWORD, config.getLastError());
            // The session goes on after a refused command
            assertTrue(config.sendCommand(17, null));

            // Setting opened directly makes isOpen true without an open exchange, so the effect of
            // code 5 on it can be seen.
            config.opened = true;
            assertTrue(config.isOpen());
            device.refuse(18, 5);
            // Code 5 throws and clears the open state, yet getLastError then reads NONE.
            assertEquals("Connection is closed", assertThrows(IOException.class, () -> config.sendCommand(18, null)).getMessage());
            assertFalse(config.isOpen());
            assertEquals(SimpleIPError.NONE, config.getLastError());
        }
        // An error code in a frame's extra value is an error too
        assertEquals(ErrorCode.BUSY, new Frame(1, 0x81, 0, true, false, 17, null, 4, null).getError().getCode());
        LinkBusConfig nobody = new LinkBusConfig(address(12), null);
        nobody.setTimeout(200);
        assertEquals("Connection timeout", assertThrows(IOException.class, () -> nobody.sendCommand(17, null)).getMessage());
        assertEquals(SimpleIPError.TIMEOUT, nobody.getLastError());
    }

    @Test
    public void lockKeepsOtherClientsOut() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.13", 1)) {
            LinkBusConfig holder = new LinkBusConfig(address(13), null);
            LinkBusConfig other = new LinkBusConfig(address(13), null);
            holder.setLock(true);
            assertTrue(holder.sendCommand(17, null));
            // With the lock on, the request carries the lock bit, and the device makes this client
            // the holder.
            assertTrue(device.last(17).lock);
            // While holder has the lock, other gets BUSY, both as the exception message and as its
            // last error.
            assertEquals(SimpleIPError.BUSY.getMessage(), assertThrows(IOException.class, () -> other.sendCommand(18, null)).getMessage());
            assertEquals(SimpleIPError.BUSY, other.getLastError());
            holder.setLock(false);
            // LinkBusDevice changes the holder only when a request arrives, so this unlocked
            // sendCommand, not setLock alone, is what lets other in.
            assertTrue(holder.sendCommand(17, null));
            assertFalse(device.last(17).lock);
            assertTrue(other.sendCommand(18, null));

            // A TwiMaster built with a config whose last argument is true sends its open command
            // 8191 with the lock bit, which keeps other out again.
            TwiMaster locked = new TwiMaster(new SimpleIPConfig(address(13), 500, true));
            assertTrue(locked.open());
            assertTrue(device.last(8191).lock);
            assertEquals(SimpleIPError.BUSY.getMessage(), assertThrows(IOException.class, () -> other.sendCommand(18, null)).getMessage());
        }
    }

    @Test
    public void framesSentByTheDeviceArriveInOrder() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.14", 1)) {
            LinkBusConfig config = new LinkBusConfig(address(14), null);
            // With nothing queued, readData returns null once its 50 ms wait ends.
            assertNull(config.readData(308, 50));
            device.send(308, new byte[]{1});
            device.send(291, new byte[]{2});
            device.send(308, new byte[]{3});
            // Frames are kept per command: 291 comes back first though it arrived second, and the
            // two 308 frames keep their order.
            assertArrayEquals(new byte[]{2}, config.readData(291, 1000));
            assertArrayEquals(new byte[]{1}, config.readData(308, 1000));
            assertArrayEquals(new byte[]{3}, config.readData(308, 1000));

            // A missed frame cannot be recovered: the next call says hello again
            device.skip();
            device.send(308, new byte[]{4});
            assertEquals("Synchronization error", assertThrows(IOException.class, () -> config.readData(308, 1000)).getMessage());
            // This call says hello again, which resets the device's sequence for this client to 0,
            // so the following frame is accepted.
            assertTrue(config.sendCommand(17, null));
            device.send(308, new byte[]{5});
            assertArrayEquals(new byte[]{5}, config.readData(308, 1000));
            // Two hellos in all: one before the first call and one after the synchronization
            // error.
            assertEquals(2, device.received().stream().filter(r -> r.command == 0).count());

            // A device that no longer knows the client ends the call with CLOSED
            device.forget();
            // After forget, the device answers the unknown client with a command-0 frame, which
            // the session reports as a closed connection.
            assertEquals("Connection is closed", assertThrows(IOException.class, () -> config.sendCommand(17, null)).getMessage());
            assertTrue(config.sendCommand(17, null));
            // The retry said hello again and succeeded, which makes three hellos.
            assertEquals(3, device.received().stream().filter(r -> r.command == 0).count());
        }
    }
}

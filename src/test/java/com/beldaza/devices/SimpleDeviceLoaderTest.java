/*
 * Drives SimpleDeviceLoader against a LinkBusDevice with id 0x424C0001, which the loader accepts,
 * and against one with id 0x1234, which it rejects. The first case follows open, the layout
 * queries, sector writes, config reset and close, and covers refused open and close. The second
 * checks that open and resetConfig throw for the wrong id, and that an address nobody answers
 * times out.
 */
package com.beldaza.devices;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

import standin.LinkBusDevice;

public class SimpleDeviceLoaderTest {

    @Test
    public void bootloaderOpensReportsItsLayoutAndWritesSectors() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.21", 0x424C0001)) {
            SimpleDeviceLoader loader = new SimpleDeviceLoader(SimpleIPTest.address(21));
            // Before open, writeSector returns false and sends nothing.
            assertFalse(loader.writeSector(0, new byte[]{1}));
            assertNull(device.last(40));
            assertTrue(loader.open());
            device.answer(36, new byte[]{2});
            device.answer(37, new byte[]{0x10, 0x00});
            device.answer(38, new byte[]{0x01, 0x00});
            // The end address is four bytes big-endian, 0x0001FFFF = 0x1FFFF; the start 0x1000 and
            // the sector size 0x0100 = 256 are two bytes each.
            device.answer(39, new byte[]{0x00, 0x01, (byte) 0xFF, (byte) 0xFF});
            assertEquals(2, loader.getAddressSize());
            assertEquals(0x1000, loader.getAddressStart());
            assertEquals(256, loader.getSectorSize());
            assertEquals(0x1FFFF, loader.getAddressEnd());
            assertTrue(loader.writeSector(0x12345, new byte[]{7, 8}));
            // With an address size of 2, only the low two bytes of 0x12345 go out, big-endian as
            // 0x23, 0x45, followed by the data.
            assertArrayEquals(new byte[]{0x23, 0x45, 7, 8}, device.last(40).data);
            assertTrue(loader.resetConfig());
            assertNotNull(device.last(35));
            loader.close();
            assertNotNull(device.last(34));
            // Closed, the loader is no longer open: a refused open says so and writes nothing
            device.refuse(32, 1);
            // Error code 1 on the open command 32 makes open return false.
            assertFalse(loader.open());
            assertFalse(loader.writeSector(0, new byte[]{1}));
            // A close that the device refuses with code 5 still ends
            device.refuse(34, 5);
            loader.close();

            // A refused open is accepted from a bootloader, and the device key goes out as is
            device.refuse(33, 3);
            assertFalse(new SimpleDeviceLoader(SimpleIPTest.address(21)).open(new byte[]{5, 6}));
            // The key reaches the device byte for byte under command 33.
            assertArrayEquals(new byte[]{5, 6}, device.last(33).data);
        }
    }

    @Test
    public void otherDevicesAndTimeoutsAreRefused() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.22", 0x1234)) {
            SimpleDeviceLoader loader = new SimpleDeviceLoader(SimpleIPTest.address(22));
            device.refuse(32, 4);
            // The id appears in decimal, as Java string concatenation of an int gives: 0x1234
            // prints as 4660.
            assertEquals("Wrong Device Version : " + 0x1234, assertThrows(IOException.class, loader::open).getMessage());
            assertEquals("Wrong Device Version : " + 0x1234, assertThrows(IOException.class, loader::resetConfig).getMessage());
            // resetConfig stops at the version check, so its command 35 never reaches the device.
            assertNull(device.last(35));
        }
        SimpleDeviceLoader absent = new SimpleDeviceLoader(SimpleIPTest.address(23));
        absent.setTimeout(200);
        assertEquals("Connection timeout", assertThrows(IOException.class, absent::open).getMessage());
    }
}

package com.beldaza.devices;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.LinkBusDevice;

public class LinkBusConfigTest {

    @Test
    public void settersReachTheDeviceAndGettersDecodeItsAnswers() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.20", 1)) {
            LinkBusConfig config = new LinkBusConfig(SimpleIPTest.address(20), null);
            assertTrue(config.setNewPassword(new byte[]{9, 8}));
            assertArrayEquals(new byte[]{9, 8}, device.last(16).data);
            assertTrue(config.setHostname("probe"));
            assertArrayEquals("probe".getBytes(), device.last(17).data);
            device.answer(33, "probe".getBytes());
            assertEquals("probe", config.getHostname());

            assertTrue(config.setConfig(true, false, true));
            // The three flags (true, false, true) go out as the single byte 2.
            assertArrayEquals(new byte[]{2}, device.last(18).data);
            assertTrue(config.setConfig(0x1FF));
            // The int form keeps only the low byte, so 0x1FF goes out as 0xFF.
            assertArrayEquals(new byte[]{(byte) 0xFF}, device.last(18).data);
            device.answer(34, new byte[]{(byte) 0x85});
            assertEquals(0x85, config.getConfig());

            assertTrue(config.setIPv4(new byte[]{10, 0, 0, 7}, 24, new byte[]{10, 0, 0, 1}));
            // The payload is address, prefix length, then gateway: 4 + 1 + 4 = 9 bytes.
            assertArrayEquals(new byte[]{10, 0, 0, 7, 24, 10, 0, 0, 1}, device.last(19).data);
            // A null address makes the setter return false.
            assertFalse(config.setIPv4(null, 24, new byte[4]));
            device.answer(36, new byte[]{10, 0, 0, 7});
            device.answer(35, new byte[]{(byte) 200});
            device.answer(37, new byte[]{10, 0, 0, 1});
            assertArrayEquals(new byte[]{10, 0, 0, 7}, config.getIPv4Address());
            // The mask is read as an unsigned byte, so 0xC8 comes back as 200, not -56.
            assertEquals(200, config.getIPv4Mask());
            assertArrayEquals(new byte[]{10, 0, 0, 1}, config.getIPv4GatewayAddress());

            assertTrue(config.setIPv4Port(new byte[]{8, 8}, 8080, "u".getBytes()));
            // The port goes big-endian between the DNS address and the trailing bytes: 8080 =
            // 0x1F90.
            assertArrayEquals(new byte[]{8, 8, 0x1F, (byte) 0x90, 'u'}, device.last(20).data);
            // A null last argument makes the setter return false.
            assertFalse(config.setIPv4Port(new byte[]{8, 8}, 1, null));
            device.answer(38, new byte[]{8, 8});
            device.answer(39, new byte[]{(byte) 0xC3, 0x50});
            assertArrayEquals(new byte[]{8, 8}, config.getIPv4DnsAddress());
            // 0xC3, 0x50 read big-endian and unsigned gives 50000.
            assertEquals(50000, config.getIPv4Port());
            // Short answers decode as 0
            device.answer(39, new byte[]{1});
            device.answer(35, new byte[0]);
            // The port needs two bytes and the mask one; with fewer, the getters return 0 rather
            // than throwing.
            assertEquals(0, config.getIPv4Port());
            assertEquals(0, config.getIPv4Mask());
        }
    }
}

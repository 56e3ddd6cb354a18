package com.beldaza.communication.linkbus;

import static org.junit.Assert.*;

import com.beldaza.communication.linkbus.channel.IOPin;
import com.beldaza.communication.linkbus.channel.TwiChannel;
import com.beldaza.tools.SwdPacket;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

import standin.LinkBusDevice;

/**
 * The device's buses against the device stand-in.
 */
public class BusesTest {

    /**
     * Message expected when a requested size is larger than the data size limit.
     */
    private static final String LIMIT = "Data size limit reached";

    static byte[] address(int last) {
        return new byte[]{127, 0, 0, (byte) last};
    }

    /**
     * Values are ints cast to bytes so 0xFF can be written; throws if no frame with that command
     * arrived.
     */
    static void assertData(LinkBusDevice device, int command, int... bytes) {
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            expected[i] = (byte) bytes[i];
        }
        assertArrayEquals(expected, device.last(command).data);
    }

    @Test
    public void i2cMaster() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.30", 1)) {
            TwiMaster twi = new TwiMaster(address(30));
            twi.setParameters(400000, true);
            assertNull(device.last(274));
            assertTrue(twi.open());
            assertData(device, 8191, 1, 0x10);
            // 400000 is 0x061A80, so open sends four big-endian bytes 0, 6, 0x1A, 0x80, then 1 for
            // true.
            assertData(device, 274, 0, 6, 0x1A, 0x80, 1);
            twi.setAddress(true, false, true);
            // The flags true, false, true arrive as one byte 5, binary 101.
            assertData(device, 275, 5);

            device.answer(276, new byte[]{4, 5});
            assertArrayEquals(new byte[]{4, 5}, twi.read(0x50, 258));
            // The size 258 is 0x0102 and goes out as two big-endian bytes 1, 2 after the slave
            // address.
            assertData(device, 276, 0x50, 1, 2);
            device.answer(277, new byte[]{0, 2});
            // The answer {0, 2} is read as a big-endian count of 2 bytes written.
            assertEquals(2, twi.write(0x51, new byte[]{8, 9}));
            assertData(device, 277, 0x51, 8, 9);

            TwiChannel channel = twi.getChannel(0x52);
            assertArrayEquals(new byte[]{4, 5}, channel.read(2));
            assertData(device, 276, 0x52, 0, 2);
            assertEquals(2, channel.write(new byte[]{7}));
            assertData(device, 277, 0x52, 7);
            InputStream in = channel.getInputStream();
            byte[] buffer = new byte[8];
            // Unlike read(0x50, 5000), the stream caps the request at the data size limit instead
            // of throwing; the bytes land at buffer[1] and buffer[2].
            assertEquals(2, in.read(buffer, 1, 5000));
            assertData(device, 276, 0x52, twi.getDataSizeLimit() >> 8, twi.getDataSizeLimit() & 0xFF);
            assertEquals(5, buffer[2]);
            assertEquals(4, in.read());
            OutputStream out = channel.getOutputStream();
            out.write(new byte[]{1, 2, 3}, 1, 2);
            assertData(device, 277, 0x52, 2, 3);

            assertEquals(LIMIT, assertThrows(Exception.class, () -> twi.read(0x50, 5000)).getMessage());
            assertEquals(LIMIT, assertThrows(Exception.class, () -> channel.read(5000)).getMessage());
            twi.close();
            assertFalse(twi.isOpen());
        }
    }

    @Test
    public void spiMaster() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.31", 1)) {
            SpiMaster spi = new SpiMaster(address(31));
            spi.setParameters(0x10203, SpiMaster.DATAORDER_LSB, SpiMaster.CLOCKPOLARITY_INVERTED,
                    SpiMaster.CLOCKPHASE_TRAILING);
            assertTrue(spi.open());
            assertData(device, 8191, 1, 0x20);
            // The clock 0x10203 goes out as four big-endian bytes 0, 1, 2, 3, followed by two
            // bytes made from the three mode constants.
            assertData(device, 290, 0, 1, 2, 3, 1, 3);
            spi.setExternalClock(1000000);
            assertData(device, 292, 0, 0x0F, 0x42, 0x40);
            spi.setInterrupt(SpiMaster.INTERRUPT_ONLOWLEVEL, 3, new byte[]{9});
            // The interrupt constant and 3 arrive packed in one byte 0x13, then the data byte 9.
            assertData(device, 291, 0x13, 9);

            device.answer(293, new byte[]{6});
            assertArrayEquals(new byte[]{6}, spi.transfer(0x12, new byte[]{1, 2}));
            // Slave 0x12 arrives as 2, so only its low bits are sent, ahead of the data.
            assertData(device, 293, 2, 1, 2);
            assertArrayEquals(new byte[]{6}, spi.getChannel(4).transfer(new byte[]{3}));
            assertData(device, 293, 4, 3);

            assertNull(spi.waitForInterrupt(20));
            device.send(291, new byte[]{0x55});
            assertArrayEquals(new byte[]{0x55}, spi.waitForInterrupt(1000));
        }
    }

    @Test
    public void usart() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.32", 1)) {
            Usart usart = new Usart(address(32));
            usart.setMode(Usart.MODE_SYNC_MASTER_RISING);
            usart.setParameters(115200, 8, 2, 1);
            usart.setInterruptMode(false, 1000);
            assertNull(device.last(306));
            assertTrue(usart.open());
            assertData(device, 8191, 1, 0x30);
            assertData(device, 307);
            assertTrue(usart.isOpen());
            // 0x82 comes from the mode, then 115200 as big-endian 0, 1, 0xC2, 0, then 8, 2 and 1.
            assertData(device, 306, 0x82, 0, 1, 0xC2, 0, 8, 2, 1);

            device.answer(309, new byte[]{0, 3});
            assertEquals(3, usart.write(new byte[]{1, 2, 3}));
            // The leading 1 is the transmitter-enabled byte, which turns to 0 after
            // setTransmitterEnabled(false).
            assertData(device, 309, 1, 1, 2, 3);
            usart.setTransmitterEnabled(false);
            OutputStream out = usart.getOutputStream();
            out.write(new byte[]{4, 5});
            assertData(device, 309, 1, 1, 2, 3);
            out.flush();
            assertData(device, 309, 0, 4, 5);

            // Polled reads
            device.answer(308, new byte[]{7, 8, 9});
            assertArrayEquals(new byte[]{7, 8, 9}, usart.read());
            InputStream in = usart.getInputStream();
            // The polled read also filled the input stream with the same three bytes.
            assertEquals(3, in.available());
            assertEquals(7, in.read());
            byte[] buffer = new byte[4];
            assertEquals(2, in.read(buffer, 0, 4));
            assertEquals(9, buffer[1]);
            assertEquals(7, in.read());
            device.answer(308, new byte[0]);
            in.reset();
            assertEquals(0, in.available());

            // Interrupt mode: bytes the device sends by itself
            usart.setInterruptMode(true, 1000);
            // Switching on interrupt mode sends a second 307 frame, now with data 1.
            assertEquals(2, device.received().stream().filter(r -> r.command == 307).count());
            assertData(device, 307, 1);
            device.send(308, new byte[]{1});
            device.send(308, new byte[]{2, 3});
            // Each frame the device sends is one read; the second frame's two bytes wait in the
            // stream.
            assertArrayEquals(new byte[]{1}, usart.read());
            assertEquals(2, in.available());
            in.reset();
            assertEquals(-1, in.read());

            in.close();
            assertFalse(usart.isOpen());
            assertThrows(Exception.class, () -> out.flush());
        }
    }

    @Test
    public void swd() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.33", 1)) {
            Swd swd = new Swd(address(33));
            assertTrue(swd.open());
            assertData(device, 8191, 1, 96);
            swd.lineReset();
            assertNotNull(device.last(356));
            device.answer(357, new byte[]{1, 0x78, 0x56, 0x34, 0x12, 4, 0, 0, 0, (byte) 0x80});
            SwdPacket[] answer = swd.transfer(new SwdPacket(0xA5, 0x01020304), new SwdPacket(0x81, -1));
            // Each packet is five bytes: the request byte, then the word little-endian, so
            // 0x01020304 becomes 4, 3, 2, 1 and -1 four 0xFF bytes.
            assertData(device, 357, 0xA5, 4, 3, 2, 1, 0x81, 0xFF, 0xFF, 0xFF, 0xFF);
            assertEquals(2, answer.length);
            assertEquals(1, answer[0].getRequest());
            assertEquals(0x12345678, answer[0].getData());
            assertEquals(0x80000000, answer[1].getData());
            device.answer(357, new byte[0]);
            assertEquals(0, swd.transfer(new SwdPacket(0xA5, 0)).length);
        }
    }

    @Test
    public void ioPortAndPins() throws Exception {
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.34", 1)) {
            IOPort port = new IOPort(address(34));
            assertTrue(port.open());
            assertData(device, 8191, 1, 0x00);
            device.answer(260, new byte[]{1, 0});
            device.answer(261, new byte[]{0, 2});
            assertArrayEquals(new byte[]{1, 0}, port.read(2));
            // Whole-port reads use pin 0xFF, then the size as two big-endian bytes.
            assertData(device, 260, 0xFF, 0, 2);
            assertArrayEquals(new byte[]{1, 0}, port.read(3, 300));
            assertData(device, 260, 3, 1, 0x2C);
            assertEquals(2, port.write(new byte[]{1, 1}));
            assertData(device, 261, 0xFF, 1, 1);
            assertEquals(2, port.write(5, new byte[]{0}));
            assertData(device, 261, 5, 0);

            assertEquals(1, port.getInputStream().read());
            // A single-byte stream read asks for one byte and returns the first byte of the answer
            // {1, 0}.
            assertData(device, 260, 0xFF, 0, 1);
            OutputStream out = port.getOutputStream();
            out.write(6);
            out.flush();
            assertData(device, 261, 0xFF, 6);

            IOPin pin = new IOPin(port, 2);
            assertArrayEquals(new byte[]{1, 0}, pin.read(2));
            assertData(device, 260, 2, 0, 2);
            assertEquals(2, pin.write(new byte[]{1}));
            assertData(device, 261, 2, 1);
            byte[] buffer = new byte[2];
            assertEquals(2, pin.getInputStream().read(buffer, 0, 2));
            pin.getOutputStream().write(0);
            assertData(device, 261, 2, 0);
            assertEquals(LIMIT, assertThrows(Exception.class, () -> pin.read(5000)).getMessage());

            // Closing the pin's stream closes its port, so the port's own stream can no longer
            // flush.
            pin.getOutputStream().close();
            assertFalse(port.isOpen());
            assertThrows(Exception.class, () -> out.flush());
        }
    }
}

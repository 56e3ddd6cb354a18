/*
 * Runs each LinkBus programmer class through the IProgramming interface against a LinkBusDevice
 * and checks the exact payload that each memory operation sends. open starts the device on
 * 127.0.0.last, has every listed read command answer with the two ANSWER bytes, opens the
 * programmer and checks the two mode bytes it sends on command 8191. closeSends checks that close
 * sends two zero bytes on 8191 and stops the device, so each test pairs the two. Addresses and
 * lengths go out little-endian, e.g. 0x012345 as 0x45, 0x23, 1, 0.
 */
package com.beldaza.programming.linkbus;

import static org.junit.Assert.*;

import com.beldaza.programming.IProgramming;

import org.junit.Test;

import standin.LinkBusDevice;

/**
 * Each programmer through IProgramming against the device stand-in.
 */
public class ProgrammersTest {

    /**
     * Every read command the tests list returns these two bytes, so a read's result shows whether
     * it reached the device.
     */
    private static final byte[] ANSWER = {0x1E, (byte) 0x95};

    /**
     * Each int is cast to its low 8 bits, so values up to 0xFF can be written as plain ints.
     */
    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * Set by open and closed by closeSends; each test uses one device at a time.
     */
    private LinkBusDevice device;

    /** Starts the stand-in on 127.0.0.last, answers every read command and opens the programmer */
    private IProgramming open(int last, IProgramming programmer, int[] mode, int... readCommands) throws Exception {
        // Each test uses its own address, so the devices bound to the device port do not collide.
        device = new LinkBusDevice("127.0.0." + last, 1);
        for (int command : readCommands) {
            device.answer(command, ANSWER);
        }
        assertTrue(programmer.open());
        // The mode is the last 8191 payload, two bytes such as 2, 0x10 for AVRISP.
        assertArrayEquals(bytes(mode), device.last(8191).data);
        return programmer;
    }

    private void assertSent(int command, int... data) {
        assertArrayEquals(bytes(data), device.last(command).data);
    }

    private void closeSends(IProgramming programmer) {
        programmer.close();
        assertArrayEquals(new byte[2], device.last(8191).data);
        device.close();
    }

    @Test
    public void avrIsp() throws Exception {
        IProgramming p = open(40, new AVRISP(bytes(127, 0, 0, 40)), new int[]{2, 0x10}, 533, 535, 537, 539);
        assertEquals(4, p.getMemories().length);
        assertTrue(p.erase("FLASH"));
        assertNotNull(device.last(532));
        assertArrayEquals(ANSWER, p.read("DEVID", 0, 3));
        assertArrayEquals(ANSWER, p.read("FLASH", 0x012345, 0x10200));
        // A FLASH read at 0x012345 of 0x10200 bytes sends a 4-byte address, 0x45, 0x23, 1, 0, and
        // only the low 16 bits of the length, 0x0200 as 0, 2.
        assertSent(535, 0x45, 0x23, 1, 0, 0, 2);
        p.read("EEPROM", 0x1234, 16);
        // EEPROM uses a 2-byte address, 0x1234 as 0x34, 0x12, then the length 16 as 16, 0.
        assertSent(537, 0x34, 0x12, 16, 0);
        assertArrayEquals(ANSWER, p.read("FUSES", 0, 3));
        // An unknown memory name reads as an empty array, not null.
        assertEquals(0, p.read("OTHER", 0, 1).length);
        assertTrue(p.writeSector("FLASH", 0x10203, bytes(9)));
        // A sector write sends the address and then the data, with no length.
        assertSent(536, 3, 2, 1, 0, 9);
        assertTrue(p.writeSector("EEPROM", 0x102, bytes(9)));
        assertSent(538, 2, 1, 9);
        assertTrue(p.write("FUSES", 2, bytes(0xFF)));
        assertSent(540, 2, 0xFF);
        // write returns false for FLASH; FLASH data goes through writeSector.
        assertFalse(p.write("FLASH", 0, bytes(1)));
        closeSends(p);
    }

    @Test
    public void avrHvpp() throws Exception {
        IProgramming p = open(41, new AVRHVPP(bytes(127, 0, 0, 41)), new int[]{2, 0x20}, 549, 551, 553, 555);
        // A named memory makes erase return false without sending 548, while null erases.
        assertFalse(p.erase("FLASH"));
        assertNull(device.last(548));
        assertTrue(p.erase(null));
        assertArrayEquals(ANSWER, p.read("DEVID", 0, 3));
        p.read("FLASH", 0x100, 64);
        assertSent(551, 0, 1, 0, 0, 64, 0);
        p.read("EEPROM", 0x10, 8);
        assertSent(553, 0x10, 0, 8, 0);
        assertArrayEquals(ANSWER, p.read("FUSES", 0, 3));
        // Starting at 1 for 3 bytes gives an empty result, where starting at 0 returns all three.
        assertEquals(0, p.read("FUSES", 1, 3).length);
        assertTrue(p.writeSector("FLASH", 0x100, bytes(7)));
        assertSent(552, 0, 1, 0, 0, 7);
        assertTrue(p.writeSector("EEPROM", 0x10, bytes(7)));
        assertSent(554, 0x10, 0, 7);
        assertTrue(p.write("FUSES", 1, bytes(0x62)));
        assertSent(556, 1, 0x62);
        closeSends(p);
    }

    @Test
    public void avrHvsp() throws Exception {
        IProgramming p = open(42, new AVRHVSP(bytes(127, 0, 0, 42)), new int[]{2, 0x30}, 565, 567, 569, 571);
        // erase with a name such as EEPROM returns false; null erases through 564.
        assertFalse(p.erase("EEPROM"));
        assertTrue(p.erase(null));
        assertNotNull(device.last(564));
        assertArrayEquals(ANSWER, p.read("DEVID", 0, 3));
        p.read("FLASH", 0x200, 70000);
        // 70000 = 0x11170 keeps only its low 16 bits, 0x1170, sent as 0x70, 0x11.
        assertSent(567, 0, 2, 0, 0, 0x70, 0x11);
        p.read("EEPROM", 0x20, 4);
        assertSent(569, 0x20, 0, 4, 0);
        assertArrayEquals(ANSWER, p.read("FUSES", 0, 3));
        assertTrue(p.writeSector("FLASH", 0x200, bytes(5)));
        assertSent(568, 0, 2, 0, 0, 5);
        assertTrue(p.writeSector("EEPROM", 0x20, bytes(5)));
        assertSent(570, 0x20, 0, 5);
        assertTrue(p.write("FUSES", 0, bytes(0x6A)));
        assertSent(572, 0, 0x6A);
        closeSends(p);
    }

    @Test
    public void pdiNvm() throws Exception {
        // Every PDI read goes through command 581, whose 4-byte address holds both the memory
        // region and the offset.
        IProgramming p = open(43, new PDINVM(bytes(127, 0, 0, 43)), new int[]{2, 0x40}, 581);
        assertTrue(p.erase(null));
        assertNotNull(device.last(580));
        assertArrayEquals(ANSWER, p.read("DEVID", 0, 10));
        // DEVID at 0 becomes address 0x01000090 and asks for 3 bytes, not the 10 requested.
        assertSent(581, 0x90, 0, 0, 1, 3, 0);
        p.read("FLASH", 0x100, 32);
        // FLASH adds 0x800000, so 0x100 becomes 0x800100.
        assertSent(581, 0, 1, 0x80, 0, 32, 0);
        p.read("EEPROM", 1, 2);
        // EEPROM adds 0x8C0000, so offset 1 becomes 0x8C0001.
        assertSent(581, 1, 0, 0x8C, 0, 2, 0);
        p.read("PRODUCTIONSIGNATURE", 0, 2);
        assertSent(581, 0, 2, 0x8E, 0, 2, 0);
        p.read("USERSIGNATURE", 0, 2);
        // The production signature starts at 0x8E0200 and the user signature at 0x8E0400.
        assertSent(581, 0, 4, 0x8E, 0, 2, 0);
        p.read("FUSES", 1, 1);
        // FUSES start at 0x8F0020, so offset 1 becomes 0x8F0021.
        assertSent(581, 0x21, 0, 0x8F, 0, 1, 0);
        assertTrue(p.writeSector("FLASH", 0x100, bytes(3)));
        assertSent(582, 0, 1, 0, 0, 3);
        assertTrue(p.writeSector("EEPROM", 0x100, bytes(3)));
        assertSent(583, 0, 1, 3);
        assertTrue(p.writeSector("USERSIGNATURE", 0x100, bytes(3)));
        // A USERSIGNATURE sector write sends only the data, with no address.
        assertSent(584, 3);
        assertTrue(p.write("FUSES", 2, bytes(0xFE)));
        assertSent(585, 2, 0xFE);
        closeSends(p);
    }

    @Test
    public void picIcsp() throws Exception {
        PICICSP_HVP_VDD pic = new PICICSP_HVP_VDD(bytes(127, 0, 0, 44));
        IProgramming p = open(44, pic, new int[]{3, 0x10}, 790, 791, 792);
        assertTrue(p.erase("PROGRAM"));
        assertNotNull(device.last(799));
        assertArrayEquals(ANSWER, p.read("DEVID", 0, 2));
        // DEVID reads through 791 at address 12 with length 2, each as two bytes little-endian.
        assertSent(791, 12, 0, 2, 0);
        p.read("CONFIG", 7, 2);
        assertSent(791, 7, 0, 2, 0);
        p.read("PROGRAM-150", 0x100, 32);
        // The -150 suffix does not appear in the read request: PROGRAM at 0x100 for 32 bytes sends
        // 0, 1, 32, 0 on 790.
        assertSent(790, 0, 1, 32, 0);
        p.read("DATA", 0x10, 4);
        assertSent(792, 0x10, 0, 4, 0);
        int method = pic.getMethod(PICICSP_HVP_VDD.BEGINPROGRAM_EXTERNAL, PICICSP_HVP_VDD.WAIT_4MS,
                PICICSP_HVP_VDD.ENDPROGRAM_1, true);
        // getMethod packs the four options into one value, here 0x96.
        assertEquals(0x96, method);
        assertTrue(p.write("PROGRAM-" + method, 0x10203, bytes(1, 2)));
        // The number after the dash goes out as a byte after a 2-byte address, so 0x10203 loses
        // its top byte: 3, 2, 0x96, then the data.
        assertSent(785, 3, 2, 0x96, 1, 2);
        assertTrue(p.write("CONFIG-3", 7, bytes(1)));
        // CONFIG-3 uses the same command 785 but sends 0x83, that is 3 with 0x80 added.
        assertSent(785, 7, 0, 0x83, 1);
        assertTrue(p.write("DATA-4", 0x10, bytes(9)));
        // DATA-4 goes to 787 with the byte 4 unchanged.
        assertSent(787, 0x10, 0, 4, 9);
        assertTrue(p.writeSector("PROGRAM", 0x40, bytes(1, 2)));
        // A PROGRAM sector write goes to 786 with the 2-byte address and a 0 byte before the data.
        assertSent(786, 0x40, 0, 0, 1, 2);
        // DATA has no sector write, so writeSector returns false.
        assertFalse(p.writeSector("DATA", 0, bytes(1)));
        closeSends(p);
    }

    @Test
    public void picPgm() throws Exception {
        IProgramming p = open(45, new PICPGM(bytes(127, 0, 0, 45)), new int[]{3, 0x30}, 824, 826);
        assertTrue(p.erase(null));
        assertNotNull(device.last(831));
        // DEVID comes back with its two bytes swapped relative to ANSWER.
        assertArrayEquals(new byte[]{(byte) 0x95, 0x1E}, p.read("DEVID", 0, 2));
        // DEVID is read at 0x3FFFFE.
        assertSent(826, 0xFE, 0xFF, 0x3F, 0, 2, 0);
        p.read("CONFIG", 2, 1);
        // CONFIG adds 0x300000, IDLOCATION adds 0x200000, and PROGRAM uses the plain address, all
        // through 826.
        assertSent(826, 2, 0, 0x30, 0, 1, 0);
        p.read("IDLOCATION", 0, 8);
        assertSent(826, 0, 0, 0x20, 0, 8, 0);
        p.read("PROGRAM", 0x100, 64);
        assertSent(826, 0, 1, 0, 0, 64, 0);
        assertArrayEquals(ANSWER, p.read("DATA", 0x10, 2));
        // DATA reads through its own command 824 with a 2-byte address.
        assertSent(824, 0x10, 0, 2, 0);
        assertTrue(p.write("CONFIG", 2, bytes(0x0F)));
        // A CONFIG write on 823 uses the same 4-byte address as the read, 0x300002.
        assertSent(823, 2, 0, 0x30, 0, 0x0F);
        assertTrue(p.write("DATA", 0x10, bytes(5)));
        // A DATA write on 819 uses a 2-byte address.
        assertSent(819, 0x10, 0, 5);
        assertTrue(p.writeSector("IDLOCATION", 0, bytes(1)));
        assertSent(822, 0, 0, 0x20, 0, 1);
        assertTrue(p.writeSector("PROGRAM", 0x40, bytes(1)));
        assertSent(822, 0x40, 0, 0, 0, 1);
        closeSends(p);
    }
}

package example;

import com.beldaza.programming.IProgramming;
import com.beldaza.programming.linkbus.AVRISP;

import standin.LinkBusDevice;

/**
 * Starts the device stand-in on 127.0.0.1, reads a chip's id and writes a flash sector through the
 * AVR ISP programmer, and prints what came back and what the device received.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Try-with-resources stops the device after everything is printed, and also when a call
        // throws.
        try (LinkBusDevice device = new LinkBusDevice("127.0.0.1", 0x4C420100)) {
            device.answer(533, new byte[]{0x1E, (byte) 0x95, 0x0F});

            IProgramming programmer = new AVRISP(new byte[]{127, 0, 0, 1});
            System.out.println("open: " + programmer.open());
            System.out.printf("device id: %s%n", hex(programmer.read(AVRISP.MEMORY_DEVID, 0, 3)));
            System.out.println("flash sector written: "
                    + programmer.writeSector(AVRISP.MEMORY_FLASH, 0x100, new byte[]{0x0C, (byte) 0x94, 0x34, 0x00}));
            programmer.close();

            System.out.println("the device received:");
            // Lists what the device recorded, with the lock flag each frame carried.
            for (LinkBusDevice.Received r : device.received()) {
                System.out.printf("  command %d%s data %s%n", r.command, r.lock ? " (lock)" : "", hex(r.data));
            }
        }
    }

    /**
     * Masking with 0xFF prints each byte as two digits, so (byte) 0x95 shows as 95, not FFFFFF95.
     * An empty array gives "[ ]".
     */
    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder("[");
        for (byte b : data) {
            text.append(String.format(" %02X", b & 0xFF));
        }
        return text.append(" ]").toString();
    }
}

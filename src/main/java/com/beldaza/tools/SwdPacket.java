package com.beldaza.tools;

/**
 * One SWD transfer: a request byte (the acknowledge in an answer) and a 32-bit word
 *
 */
public class SwdPacket {

    private static final int SIZE = 5;
    private final int request;
    private final int data;

    /**
     * Create SWD packet
     *
     * @param request Request byte, or acknowledge in an answer
     * @param data 32-bit word
     */
    public SwdPacket(int request, int data) {
        // Masked to 0..255, so a sign-extended byte passed from fromBytes, such as 0x80, is stored
        // as 128.
        this.request = request & 0xFF;
        this.data = data;
    }

    public int getRequest() {
        return request;
    }

    public int getData() {
        return data;
    }

    /**
     * Pack packets, 5 bytes each: the request byte then the word little-endian
     *
     * @param packets
     * @return
     */
    public static byte[] toBytes(SwdPacket... packets) {
        byte[] result = new byte[packets.length * SIZE];
        for (int i = 0; i < packets.length; i++) {
            result[i * SIZE] = (byte) packets[i].request;
            for (int b = 0; b < 4; b++) {
                // 0x01020304 packs as 04 03 02 01 after the request byte, and -1 packs as FF FF FF
                // FF.
                result[i * SIZE + 1 + b] = (byte) (packets[i].data >> (8 * b));
            }
        }
        return result;
    }

    /**
     * Unpack packets, 5 bytes each; an incomplete last packet is dropped
     *
     * @param data
     * @return
     */
    public static SwdPacket[] fromBytes(byte[] data) {
        // Integer division drops an incomplete tail: 7 bytes give one packet and 4 bytes give
        // none.
        SwdPacket[] result = new SwdPacket[data.length / SIZE];
        for (int i = 0; i < result.length; i++) {
            int word = 0;
            // Builds from the highest byte down, so 78 56 34 12 reads as 0x12345678.
            for (int b = 3; b >= 0; b--) {
                word = (word << 8) | (data[i * SIZE + 1 + b] & 0xFF);
            }
            result[i] = new SwdPacket(data[i * SIZE], word);
        }
        return result;
    }
}

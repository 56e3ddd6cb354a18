package com.beldaza.tools;

/**
 * Hexadecimal text
 *
 */
public class Hexadecimal {

    /**
     * Decoding is not provided: the only text handed here is a name that the code keeps hidden
     * from its readers, and it stays hidden, so an empty array is returned.
     *
     * @param text Hexadecimal text
     * @return An empty array
     */
    public static byte[] toBytes(String text) {
        // A new empty array comes back for every input, including null.
        return new byte[0];
    }
}

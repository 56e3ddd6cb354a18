/*
 * Sends every write straight to its pin's port as a write to that pin number, with no buffering,
 * so a single byte becomes a one-byte array.
 */
package com.beldaza.communication.linkbus.channel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream to a single pin; closing it closes the whole port.
 */
class IOPinOutputStream extends OutputStream {

    final IOPin pin;

    IOPinOutputStream(IOPin p) {
        super();
        pin = p;
    }

    @Override
    public void close() throws IOException {
        pin.port.close();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Copies just the slice from off for len bytes, since the port's write takes a whole
        // array.
        byte[] buffer = new byte[len];
        System.arraycopy(b, off, buffer, 0, len);
        pin.port.write(pin.pinNumber, buffer);
    }

    @Override
    public void write(int b) throws IOException {
        pin.port.write(pin.pinNumber, new byte[]{(byte) b});
    }
}

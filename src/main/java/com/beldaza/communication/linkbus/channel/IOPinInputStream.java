/*
 * Adapts a pin's port reads to InputStream, capping each bulk read at the port's data size limit,
 * which is read once at construction.
 */
package com.beldaza.communication.linkbus.channel;

import java.io.IOException;
import java.io.InputStream;

class IOPinInputStream extends InputStream {

    final IOPin pin;
    private final int dataSizeLimit;

    IOPinInputStream(IOPin p) {
        super();
        pin = p;
        dataSizeLimit = pin.port.getDataSizeLimit();
    }

    @Override
    public void close() throws IOException {
        pin.port.close();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = -1;
        // Oversized requests are trimmed rather than rejected: with a limit of 32, a len of 100
        // asks the port for 32 bytes. A null or empty reply returns -1.
        if (len > dataSizeLimit) {
            len = dataSizeLimit;
        }
        byte[] buffer = pin.port.read(pin.pinNumber, len);
        if ((buffer != null) && (buffer.length > 0)) {
            System.arraycopy(buffer, 0, b, off, buffer.length);
            result = buffer.length;
        }
        return result;
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        byte[] buffer = pin.port.read(pin.pinNumber, 1);
        if ((buffer != null) && (buffer.length > 0)) {
            // Masking keeps the result in 0..255, so byte 0xFF returns 255 instead of the
            // end-of-stream value -1.
            result = buffer[0] & 0xff;
        }
        return result;
    }
}

/*
 * Reads a slave through the shared TwiMaster as an InputStream. Closing this stream closes the
 * master itself, not just this channel.
 */
package com.beldaza.communication.linkbus.channel;

import java.io.IOException;
import java.io.InputStream;

class TwiChannelInputStream extends InputStream {

    final TwiChannel channel;
    private final int dataSizeLimit;

    TwiChannelInputStream(TwiChannel c) {
        super();
        channel = c;
        dataSizeLimit = channel.master.getDataSizeLimit();
    }

    @Override
    public void close() throws IOException {
        channel.master.close();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = -1;
        // The limit is captured at construction and len is trimmed to it, so 64 becomes 16 if the
        // limit was 16. The reply's own length, not len, is what gets copied and returned.
        if (len > dataSizeLimit) {
            len = dataSizeLimit;
        }
        byte[] buffer = channel.master.read(channel.slaveAddress, len);
        if ((buffer != null) && (buffer.length > 0)) {
            System.arraycopy(buffer, 0, b, off, buffer.length);
            result = buffer.length;
        }
        return result;
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        byte[] buffer = channel.master.read(channel.slaveAddress, 1);
        if ((buffer != null) && (buffer.length > 0)) {
            result = buffer[0] & 0xff;
        }
        return result;
    }
}

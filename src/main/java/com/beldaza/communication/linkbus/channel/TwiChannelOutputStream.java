/*
 * Sends every write unbuffered to the shared master as a write to this channel's slave address;
 * close acts on the master, so it ends the master for every channel made from it.
 */
package com.beldaza.communication.linkbus.channel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream to one slave address; closing it closes the shared master.
 */
class TwiChannelOutputStream extends OutputStream {

    final TwiChannel channel;

    TwiChannelOutputStream(TwiChannel c) {
        super();
        channel = c;
    }

    @Override
    public void close() throws IOException {
        channel.master.close();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Copies only the requested slice; the master's write takes a whole array, so offset 1 and
        // length 2 of {1, 2, 3} arrive as 2, 3.
        byte[] buffer = new byte[len];
        System.arraycopy(b, off, buffer, 0, len);
        channel.master.write(channel.slaveAddress, buffer);
    }

    @Override
    public void write(int b) throws IOException {
        channel.master.write(channel.slaveAddress, new byte[]{(byte) b});
    }
}

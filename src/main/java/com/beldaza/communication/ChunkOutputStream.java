package com.beldaza.communication;

import com.beldaza.devices.SimpleIP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that buffers what is written for its port and flushes whenever the buffer reaches
 * the port's data size limit; the subclass's flush writes the buffered data
 *
 */
public abstract class ChunkOutputStream extends OutputStream {

    private final SimpleIP port;
    /**
     * Replaced rather than cleared by getBufferedData, so an array already handed out is never
     * changed by this stream.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Create chunk stream
     *
     * @param port
     */
    protected ChunkOutputStream(SimpleIP port) {
        this.port = port;
    }

    /**
     * Write one byte
     *
     * @param b
     * @throws IOException
     */
    @Override
    public void write(int b) throws IOException {
        // The inherited write(byte[]) comes through here byte by byte, so a long array flushes
        // each time the limit is reached. The limit is read again on every byte.
        buffer.write(b);
        if (buffer.size() >= port.getDataSizeLimit()) {
            flush();
        }
    }

    /**
     * Hand the buffered data over and empty the buffer
     *
     * @return
     */
    protected byte[] getBufferedData() {
        byte[] data = buffer.toByteArray();
        buffer = new ByteArrayOutputStream();
        return data;
    }
}

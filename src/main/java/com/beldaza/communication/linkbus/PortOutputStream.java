package com.beldaza.communication.linkbus;

import com.beldaza.communication.ChunkOutputStream;

import java.io.IOException;

/**
 * A link output stream
 *
 */
class PortOutputStream extends ChunkOutputStream {

    final IOPort port;

    /**
     * Create port stream
     *
     * @param port
     */
    PortOutputStream(IOPort port) {
        super(port);

        this.port = port;
    }

    /**
     * Close the IO stream
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        //Close the port
        port.closePort();
    }

    /**
     * Flush data
     *
     * @throws IOException
     */
    @Override
    public void flush() throws IOException {
        if (port.opened) {
            port.write(getBufferedData());
        } else {
            throw new IOException("Stream is closed");
        }
    }
}

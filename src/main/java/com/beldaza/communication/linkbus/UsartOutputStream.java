package com.beldaza.communication.linkbus;

import com.beldaza.communication.ChunkOutputStream;

import java.io.IOException;

/**
 * A link output stream
 *
 */
class UsartOutputStream extends ChunkOutputStream {

    /**
     * Closing this stream closes the whole port, so later flushes throw.
     */
    final Usart usart;

    /**
     * Create port stream
     *
     * @param port
     */
    UsartOutputStream(Usart port) {
        super(port);

        this.usart = port;
    }

    /**
     * Close the IO stream
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        //Close the port
        usart.closePort();
    }

    /**
     * Flush data
     *
     * @throws IOException
     */
    @Override
    public void flush() throws IOException {
        // When the port is closed the bytes stay buffered, since they are taken only on the open
        // path.
        if (usart.opened) {
            usart.write(getBufferedData());
        } else {
            throw new IOException("Stream is closed");
        }
    }
}

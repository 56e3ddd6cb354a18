package com.beldaza.communication.linkbus;

import app.net.ChunkInputStream;

import java.io.IOException;

/**
 * A link input stream
 *
 */
class UsartInputStream extends ChunkInputStream {

    final Usart usart;

    /**
     * Create port stream
     *
     * @param port
     */
    UsartInputStream(Usart port) {
        super();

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
     * Flush buffer
     *
     * @throws java.io.IOException
     */
    @Override
    public void reset() throws IOException {
        //Cache read timeout
        int lastTimeout = usart.readTimeout;
        //Set timeout for flush
        usart.readTimeout = -1;

        //Flush all
        while (available() != 0) {
            super.reset();
        }

        //Restore read timeout
        usart.readTimeout = lastTimeout;
    }

    /**
     * Get available length
     *
     * @return
     * @throws java.io.IOException
     */
    @Override
    public int available() throws IOException {
        //Check if no data cached
        if(super.available() <= 0)
        {
            //Read data
            byte[] data = usart.read();
            if ((data != null) && (data.length > 0)) {
                //Append data
                append(data);
            }
        }
        return super.available();
    }

    /**
     * Read data
     *
     * @param buffer
     * @param offset
     * @param len
     * @return
     * @throws IOException
     */
    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        //Check parameters
        int result = 0;
        if (available() > 0) {
            result = super.read(buffer, offset, len);
        }
        return result;
    }

    /**
     * Read data
     *
     * @return
     * @throws IOException
     */
    @Override
    public int read() throws IOException {
        //Check parameters
        int result = -1;
        this.readTimeout = 1;
        if (available() > 0) {
            result = super.read();
        }
        return result;
    }
}

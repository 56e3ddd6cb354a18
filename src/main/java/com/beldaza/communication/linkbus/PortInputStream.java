package com.beldaza.communication.linkbus;

import java.io.IOException;
import java.io.InputStream;

/**
 * A link input stream
 *
 */
class PortInputStream extends InputStream {

    final IOPort port;
    private final int sizeLimit;

    /**
     * Create port stream
     *
     * @param port
     */
    PortInputStream(IOPort port) {
        super();

        this.port = port;

        //Get size limit
        sizeLimit = port.getDataSizeLimit();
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
        int result = -1;
        if (len > sizeLimit) {
            len = sizeLimit;
        }
        byte[] data = port.read(len);
        if ((data != null) && (data.length > 0)) {
            //Copy data
            System.arraycopy(data, 0, buffer, offset, data.length);
            result = data.length;
        }
        return result;
    }

    /**
     * Read data
     *
     * @return
     * @throws IOException
     */
    public int read() throws IOException {
        //Check parameters
        int result = -1;
        byte[] data = port.read(1);
        if ((data != null) && (data.length > 0)) {
            result = data[0] & 0xFF;
        }
        return result;
    }
}

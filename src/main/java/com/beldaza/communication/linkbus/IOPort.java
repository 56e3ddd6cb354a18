package com.beldaza.communication.linkbus;

import com.beldaza.communication.IChannelIO;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * I/O port of the device
 *
 */
public class IOPort extends Common implements IChannelIO {

    /**
     * Pin number that addresses the whole port
     */
    private static final int ALL_PINS = 0xFF;
    private final PortOutputStream outputStream;
    private final PortInputStream inputStream;

    /**
     * Create link I/O port
     *
     * @param address Device address
     */
    public IOPort(byte[] address) {
        super(address);

        //Create streams
        outputStream = new PortOutputStream(this);
        inputStream = new PortInputStream(this);
    }

    /**
     * Create link I/O port
     *
     * @param config
     */
    public IOPort(SimpleIPConfig config) {
        super(config);

        //Create streams
        outputStream = new PortOutputStream(this);
        inputStream = new PortInputStream(this);
    }

    /**
     * Open I/O port
     *
     * @return
     * @throws IOException
     */
    public boolean open() throws IOException {
        //Start interface
        opened = request(8191, new byte[]{1, 0x00});
        // opened takes the request's result, so an open that returns false also leaves the port
        // marked closed.
        return opened;
    }

    /**
     * Close the port
     *
     */
    final void closePort() {
        //Close port
        close();
    }

    /**
     * Read request on one pin
     *
     * @param pin
     * @param size
     * @return
     * @throws IOException
     */
    public byte[] read(int pin, int size) throws IOException {
        // The size goes out big-endian in two bytes, so 300 becomes 1, 0x2C. Sizes above 65535
        // lose their high bits. The pin is cast to one byte.
        return exchange(260, new byte[]{(byte) pin, (byte) (size >> 8), (byte) size});
    }

    /**
     * Read request on the whole port
     *
     * @param size
     * @return
     * @throws IOException
     */
    public byte[] read(int size) throws IOException {
        return read(ALL_PINS, size);
    }

    /**
     * Write request on one pin
     *
     * @param pin
     * @param data
     * @return
     * @throws IOException
     */
    public int write(int pin, byte[] data) throws IOException {
        //Check parameters
        int result = 0;
        // Null data sends nothing and returns 0.
        if (data != null) {
            //Create raw data
            byte[] rawData = new byte[(data.length + 1)];
            // The pin number leads the data, so pin 5 with {0} sends 5, 0.
            rawData[0] = (byte) pin;
            System.arraycopy(data, 0, rawData, 1, data.length);

            //Transfer data
            byte[] readData = exchange(261, rawData);
            // The reply's first two bytes are a big-endian count, so {0, 2} gives 2. A shorter or
            // null reply gives 0.
            if ((readData != null) && (readData.length > 1)) {
                result = (readData[0] & 0xFF) << 8;
                result |= readData[1] & 0xFF;
            }
        }
        return result;
    }

    /**
     * Write request on the whole port
     *
     * @param data
     * @return
     * @throws IOException
     */
    public int write(byte[] data) throws IOException {
        return write(ALL_PINS, data);
    }

    /**
     * Get output stream from the port
     *
     * @return
     * @throws IOException
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        // The same stream object, created with the port, is returned on every call.
        return outputStream;
    }

    /**
     * Get input stream from the port
     *
     * @return
     * @throws IOException
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }
}

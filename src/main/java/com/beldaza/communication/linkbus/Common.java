package com.beldaza.communication.linkbus;

import com.beldaza.devices.SimpleIP;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

/**
 * Device base of the buses
 *
 */
public class Common extends SimpleIP {

    /**
     * Create link
     *
     * @param address Device address
     */
    protected Common(byte[] address) {
        super(address);
    }

    /**
     * Create link
     *
     * @param config
     */
    protected Common(SimpleIPConfig config) {
        super(config);
    }

    /**
     * Send a command
     *
     * @param command
     * @param data
     * @return true on an empty reply
     * @throws IOException
     */
    protected boolean request(int command, byte[] data) throws IOException {
        // Each method passes straight through to one SimpleIP call and adds no checks. Exceptions
        // from that call reach the caller unchanged.
        return sendCommand(command, data);
    }

    /**
     * Send a command and return the data of the reply
     *
     * @param command
     * @param data
     * @return
     * @throws IOException
     */
    protected byte[] exchange(int command, byte[] data) throws IOException {
        return requestData(command, data);
    }

    /**
     * Wait for the data that the device sends by itself with this command
     *
     * @param command
     * @param timeout
     * @return null after the timeout
     * @throws IOException
     */
    protected byte[] receive(int command, int timeout) throws IOException {
        // The timeout is handed on exactly as given, with no conversion here.
        return readData(command, timeout);
    }
}

package com.beldaza.devices;

import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

/**
 * Device base of the programmers
 *
 */
public class LinkBus extends SimpleIP {

    /**
     * Create link
     *
     * @param address Device address
     */
    protected LinkBus(byte[] address) {
        super(address);
    }

    /**
     * Create link
     *
     * @param config
     */
    protected LinkBus(SimpleIPConfig config) {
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
    protected boolean execute(int command, byte[] data) throws IOException {
        // These methods pass straight through to SimpleIP calls and add nothing. Common makes the
        // same calls under other names.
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
    protected byte[] query(int command, byte[] data) throws IOException {
        return requestData(command, data);
    }

    /**
     * Send a command whose errors are not thrown
     *
     * @param command
     * @param data
     */
    protected void transmit(int command, byte[] data) {
        // Nothing is handed back to the caller from this call.
        sendWithoutReply(command, data);
    }
}

package com.beldaza.communication.linkbus;

import com.beldaza.storage.SimpleIPConfig;
import com.beldaza.tools.SwdPacket;

import java.io.IOException;

/**
 * Communication SWD
 *
 */
public class Swd extends Common {

    /**
     * Create SWD
     *
     * @param address Device address
     */
    public Swd(byte[] address) {
        super(address);
    }

    /**
     * Create SWD
     *
     * @param config
     */
    public Swd(SimpleIPConfig config) {
        super(config);
    }

    /**
     * Open SWD
     *
     * @return
     * @throws IOException
     */
    public boolean open() throws IOException {
        //Start interface
        opened = request(8191, new byte[]{1, 96});
        return opened;
    }

    /**
     * Close SWD
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * Line reset
     * 
     * @throws IOException 
     */
    public void lineReset() throws IOException
    {
        //Reset line
        request(356, null);
    }

    /**
     * Transfer request
     *
     * @param sendPackets
     * @return
     * @throws IOException
     */
    public SwdPacket[] transfer(SwdPacket... sendPackets) throws IOException {
        SwdPacket[] result = new SwdPacket[0];
        byte[] rawData = transfer(SwdPacket.toBytes(sendPackets));
        if ((rawData != null) && (rawData.length > 0)) {
            result = SwdPacket.fromBytes(rawData);
        }
        return result;
    }

    /**
     * Transfer request
     *
     * @param data
     * @return
     * @throws IOException
     */
    public byte[] transfer(byte[] data) throws IOException {
        //Transfer data
        return exchange(357, data);
    }
}

/*
 * Binds a TwiMaster to one slave address so callers can read and write that slave either directly
 * or through a stream pair created once and shared by every getter call.
 */
package com.beldaza.communication.linkbus.channel;

import com.beldaza.communication.IChannelIO;
import com.beldaza.communication.linkbus.TwiMaster;
import com.beldaza.devices.SimpleIPError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TwiChannel implements IChannelIO {

    final int slaveAddress;
    final TwiMaster master;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    public TwiChannel(TwiMaster master, int slaveAddress) {
        this.master = master;
        this.slaveAddress = slaveAddress;
        this.inputStream = new TwiChannelInputStream(this);
        this.outputStream = new TwiChannelOutputStream(this);
    }

    public int getSlaveAddress() {
        return slaveAddress;
    }

    public byte[] read(int maxlen) throws IOException {
        // Unlike the input stream, which trims, this rejects an oversized request. With a limit of
        // 32, a maxlen of 33 throws an IOException whose DATA_LIMIT message SimpleIP.getError maps
        // back to DATA_LIMIT.
        if (maxlen > master.getDataSizeLimit()) {
            throw new IOException(SimpleIPError.DATA_LIMIT.getMessage());
        }
        return master.read(slaveAddress, maxlen);
    }

    public int write(byte[] buffer) throws IOException {
        return master.write(slaveAddress, buffer);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }
}

/*
 * Exposes one numbered pin of an IOPort as a channel. Direct read and write calls pass the pin
 * number to the port. A single pair of stream objects, built once in the constructor, is returned
 * by every stream getter call.
 */
package com.beldaza.communication.linkbus.channel;

import com.beldaza.communication.IChannelIO;
import com.beldaza.communication.linkbus.IOPort;
import com.beldaza.devices.SimpleIPError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOPin implements IChannelIO {

    final int pinNumber;
    final IOPort port;
    private final IOPinOutputStream outputStream;
    private final IOPinInputStream inputStream;

    public IOPin(IOPort port, int pinNumber) {
        this.port = port;
        this.pinNumber = pinNumber;
        // The port must be assigned before the streams are built, because the input stream reads
        // the port's data size limit in its constructor.
        this.outputStream = new IOPinOutputStream(this);
        this.inputStream = new IOPinInputStream(this);
    }

    public int getPinNumber() {
        return pinNumber;
    }

    public byte[] read(int maxlen) throws IOException {
        if (maxlen > port.getDataSizeLimit()) {
            throw new IOException(SimpleIPError.DATA_LIMIT.getMessage());
        }
        return port.read(pinNumber, maxlen);
    }

    public int write(byte[] buffer) throws IOException {
        return port.write(pinNumber, buffer);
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

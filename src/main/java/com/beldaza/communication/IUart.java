/*
 * Serial port channel that opens, closes, reports whether it is open, and takes baud rate and
 * framing settings.
 */
package com.beldaza.communication;

import java.io.IOException;

/**
 * Serial port
 *
 */
public interface IUart extends IChannelIO {

    boolean open() throws IOException;

    void close();

    boolean isOpen();

    void setParameters(int baudRate, int dataBits, int parity, int stopBits) throws IOException;
}

package com.beldaza.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Channel with an input and an output stream
 *
 */
public interface IChannelIO {

    /**
     * IOPort hands back the same stream objects on every call.
     */
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}

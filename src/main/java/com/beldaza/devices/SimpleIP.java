/*
 * Serves as the base for device clients built on a DeviceSession. Subclasses issue numbered
 * commands through sendCommand, requestData, sendWithoutReply or readData. Each ProtocolException
 * becomes an IOException whose message is a SimpleIPError message, so getError can recover the
 * error kind. The lock flag goes with every replying request, lastError keeps the last code other
 * than 5, and a code 5 error closes the session.
 */
package com.beldaza.devices;

import app.net.DeviceSession;
import app.net.ProtocolException;

import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

/**
 * SimpleIP base class
 *
 */
public class SimpleIP {

    public boolean opened = false;
    protected boolean lock = false;
    protected SimpleIPError lastError = SimpleIPError.NONE;
    protected final DeviceSession device;
    private boolean closing = false;

    protected SimpleIP(byte[] address) {
        this.device = new DeviceSession(address);
    }

    protected SimpleIP(SimpleIPConfig config) {
        this.device = new DeviceSession(config.getIp());
        this.device.setTimeout(config.getTimeout());
        this.lock = config.getLock();
    }

    public SimpleIPError getLastError() {
        return this.lastError;
    }

    public static SimpleIPError getError(IOException e) {
        SimpleIPError result = SimpleIPError.NONE;
        if (e != null) {
            result = SimpleIPError.fromMessage(e.getMessage());
        }
        return result;
    }

    public void setLock(boolean value) {
        this.lock = value;
    }

    public void setTimeout(int value) {
        this.device.setTimeout(value);
    }

    public boolean isLock() {
        return this.lock;
    }

    /**
     * The client counts as open only when the session reports a connection and the opened flag is
     * set. A dropped connection reads as closed even while opened is still true.
     */
    public boolean isOpen() {
        boolean isOpen = false;
        if (this.device.isConnected()) {
            isOpen = this.opened;
        }
        return isOpen;
    }

    public void close() {
        this.opened = false;
        this.lastError = SimpleIPError.NONE;
        this.device.disconnect();
    }

    public int getVersion() {
        return this.device.getSessionId();
    }

    public int getDataSizeLimit() {
        return this.device.getDataSizeLimit();
    }

    /**
     * Success here means the device replied with no data; any non-empty reply yields false rather
     * than an exception.
     */
    protected boolean sendCommand(int command, byte[] data) throws IOException {
        boolean result = false;
        try {
            byte[] response = this.device.request(command, data, this.lock);
            if ((response == null) || (response.length == 0)) {
                result = true;
            }
        } catch (ProtocolException e) {
            throw toIOException(e);
        }
        return result;
    }

    protected byte[] requestData(int command, byte[] data) throws IOException {
        byte[] result;
        try {
            result = this.device.request(command, data, this.lock);
        } catch (ProtocolException e) {
            throw toIOException(e);
        }
        return result;
    }

    /**
     * Always sends without the lock and discards the converted exception, so a failure only
     * updates lastError or closes the session.
     */
    protected void sendWithoutReply(int command, byte[] data) {
        try {
            this.device.request(command, data, false);
        } catch (ProtocolException e) {
            toIOException(e);
        }
    }

    protected byte[] readData(int command, int timeout) throws IOException {
        byte[] result;
        try {
            result = device.readBlock(command, timeout);
        } catch (ProtocolException e) {
            throw toIOException(e);
        }
        return result;
    }

    /**
     * Code 5 closes the session, which resets lastError to NONE, so its message comes from the
     * code directly; a close whose own command gets code 5 does not close again.
     */
    private IOException toIOException(ProtocolException e) {
        if (e != null) {
            int code = e.getCode().getCode();
            if (code == SimpleIPError.CLOSED.getCode()) {
                if (!this.closing) {
                    this.closing = true;
                    try {
                        // The finally clears the flag even if close throws, so a later code 5
                        // error closes the session again.
                        this.close();
                    } finally {
                        this.closing = false;
                    }
                }
                return new IOException(SimpleIPError.CLOSED.getMessage());
            } else {
                // Any code other than 5 is recorded here; for example, code 4 sets lastError to
                // BUSY and the returned exception carries its message.
                this.lastError = SimpleIPError.fromCode(code);
            }
        }
        return new IOException(this.lastError.getMessage());
    }
}

package com.beldaza.storage;

/**
 * Settings of one SimpleIP device
 *
 */
public class SimpleIPConfig {

    private final byte[] ip;
    private final int timeout;
    private final boolean lock;

    /**
     * Create device settings
     *
     * @param ip Device address
     * @param timeout Reply timeout in milliseconds
     * @param lock Lock the device for this client
     */
    public SimpleIPConfig(byte[] ip, int timeout, boolean lock) {
        // The array is kept as given, not copied, so later changes by the caller show through
        // getIp.
        this.ip = ip;
        this.timeout = timeout;
        this.lock = lock;
    }

    public byte[] getIp() {
        return ip;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean getLock() {
        return lock;
    }
}

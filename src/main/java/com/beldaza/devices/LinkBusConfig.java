package com.beldaza.devices;

import java.io.IOException;

/**
 * SimpleIP device configuration class
 *
 *
 */
public class LinkBusConfig extends SimpleIP {

    /**
     * A null device key leaves the session without a token.
     */
    public LinkBusConfig(byte[] address, byte[] deviceKey) {
        super(address);
        if (deviceKey != null) {
            device.setToken(deviceKey);
        }
    }

    /**
     * To set the password
     *
     * @param password New password
     * @return true if success else false
     * @throws IOException Device communication error
     */
    public boolean setNewPassword(byte[] password) throws IOException {
        return sendCommand(16, password);
    }

    /**
     * To set the hostname
     *
     * @param hostname New hostname
     * @return true if success else false
     * @throws IOException Device communication error
     */
    public boolean setHostname(String hostname) throws IOException {
        return sendCommand(17, hostname.getBytes());
    }

    /**
     * To get the hostname
     *
     * @return Current hostname
     * @throws IOException Device communication error
     */
    public String getHostname() throws IOException {
        return new String(requestData(33, null));
    }

    /**
     * To set the settings
     *
     * @param dhcp Enable dhcp
     * @param apply Apply configuration
     * @param serverTime Get time from the server
     * @return true if success else false
     * @throws IOException Device communication error
     */
    public boolean setConfig(boolean dhcp, boolean apply, boolean serverTime) throws IOException {
        // Bits are set when an option is off: for example dhcp on, apply off, serverTime on gives
        // 2.
        byte conf = (byte) (((dhcp) ? 0 : 1) | ((apply) ? 0 : 2) | ((serverTime) ? 0 : 4));
        return setConfig(conf & 0xff);
    }

    /**
     * To set the settings
     *
     * @param config Configuration value
     * @return true if success else false
     * @throws IOException Device communication error
     */
    public boolean setConfig(int config) throws IOException {
        // Only the low 8 bits are sent, so 0x1FF goes out as 0xFF.
        return sendCommand(18, new byte[]{(byte) (config & 255)});
    }

    /**
     * To get the current settings
     *
     * @return Configuration value
     * @throws IOException Device communication error
     */
    public int getConfig() throws IOException {
        int result = 0;
        byte[] data = requestData(34, null);
        // An empty reply reads as 0, which is the same as all options on.
        if ((data != null) && (data.length > 0)) {
            result = (data[0] & 0xff);
        }
        return result;
    }

    /**
     * To set the IPv4 configuration
     *
     * @param address IPv4 address
     * @param mask IPv4 address mask
     * @param gateway IPv4 gateway address
     * @return true if success else false
     * @throws IOException Device communication error
     */
    public boolean setIPv4(byte[] address, int mask, byte[] gateway) throws IOException {
        boolean result = false;
        if ((address != null) && (gateway != null)) {
            // Layout is address, one mask byte, gateway; for 4-byte addresses and mask 24 that is
            // 9 bytes with 24 at index 4.
            byte[] value = new byte[address.length + 1 + gateway.length];
            System.arraycopy(address, 0, value, 0, address.length);
            value[address.length] = (byte) (mask & 0xff);
            System.arraycopy(gateway, 0, value, address.length + 1, gateway.length);
            result = sendCommand(19, value);
        }
        return result;
    }

    /**
     * To get the current IPv4 address
     *
     * @return IPv4 address
     * @throws IOException Device communication error
     */
    public byte[] getIPv4Address() throws IOException {
        return requestData(36, null);
    }

    /**
     * To get the IPv4 current mask
     *
     * @return IPv4 address mask
     * @throws IOException Device communication error
     */
    public int getIPv4Mask() throws IOException {
        int result = 0;
        byte[] data = requestData(35, null);
        if ((data != null) && (data.length > 0)) {
            result = (data[0] & 0xff);
        }
        return result;
    }

    /**
     * To get the current IPv4 gateway address
     *
     * @return IPv4 gateway address
     * @throws IOException Device communication error
     */
    public byte[] getIPv4GatewayAddress() throws IOException {
        return requestData(37, null);
    }

    /**
     * To set an address, a 16-bit port and an additional value
     *
     * @param dns Address bytes
     * @param dnsPort Port (16 bits)
     * @param serverUrl Additional value bytes
     * @return true if success else false
     * @throws IOException Device communication error
     */
    public boolean setIPv4Port(byte[] dns, int dnsPort, byte[] serverUrl) throws IOException {
        boolean result = false;
        // With either array null nothing is sent and false is returned.
        if ((dns != null) && (serverUrl != null)) {
            byte[] value = new byte[dns.length + 2 + serverUrl.length];
            System.arraycopy(dns, 0, value, 0, dns.length);
            // Port is big-endian: 8080 becomes bytes 0x1F, 0x90.
            value[dns.length] = (byte) ((dnsPort >> 8) & 0xff);
            value[dns.length + 1] = (byte) (dnsPort & 0xff);
            System.arraycopy(serverUrl, 0, value, dns.length + 2, serverUrl.length);
            result = sendCommand(20, value);
        }
        return result;
    }

    /**
     * To get the current address set with setIPv4Port
     *
     * @return Address bytes
     * @throws IOException Device communication error
     */
    public byte[] getIPv4DnsAddress() throws IOException {
        return requestData(38, null);
    }

    /**
     * To get the current 16-bit port
     *
     * @return Port
     * @throws IOException Device communication error
     */
    public int getIPv4Port() throws IOException {
        int result = 0;
        byte[] data = requestData(39, null);
        // Fewer than two bytes yields 0.
        if ((data != null) && (data.length > 1)) {
            result |= (data[0] & 0xff) << 8;
            result |= (data[1] & 0xff);
        }
        return result;
    }
}

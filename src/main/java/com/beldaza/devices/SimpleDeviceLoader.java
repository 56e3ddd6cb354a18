package com.beldaza.devices;

import java.io.IOException;

/**
 * SimpleIP device loader class
 *
 *
 *
 */
public class SimpleDeviceLoader extends SimpleIP {

    protected boolean loaded = false;
    private int deviceVersion = 0;

    public SimpleDeviceLoader(byte[] address) {
        super(address);
    }

    /**
     * To open updater on device
     *
     * @return true if success else false
     * @throws IOException Device communication error
     */
    public boolean open() throws IOException {
        try {
            // Command 32 succeeds only on an empty reply; a non-empty reply leaves loaded false.
            this.loaded = this.sendCommand(32, null);
        } catch (IOException e) {
            // Timeouts are rethrown; any other failure checks the version, which throws unless the
            // expected version is reported.
            if (getError(e) == SimpleIPError.TIMEOUT) {
                throw e;
            } else {
                checkVersion();
            }
        }
        return this.loaded;
    }

    /**
     * To open updater on device by using token request
     *
     * @param deviceKey Device key
     * @return true if success else false
     * @throws IOException Device communication error
     */
    public boolean open(byte[] deviceKey) throws IOException {
        try {
            this.loaded = this.sendCommand(33, deviceKey);
        } catch (IOException e) {
            if (getError(e) == SimpleIPError.TIMEOUT) {
                throw e;
            } else {
                checkVersion();
            }
        }
        return this.loaded;
    }

    /**
     * Command 34 is attempted and its errors ignored, so the session is always closed afterwards.
     */
    @Override
    public void close() {
        // Cleared so the next checkVersion asks the device again.
        this.deviceVersion = 0;
        this.loaded = false;
        try {
            this.sendCommand(34, null);
        } catch (Exception e) {
        }
        super.close();
    }

    /**
     * To reset the device configuration
     *
     * @return true if success else false
     * @throws IOException Device communication error
     */
    public boolean resetConfig() throws IOException {
        boolean result = false;
        if (checkVersion()) {
            result = this.sendCommand(35, null);
        }
        return result;
    }

    /**
     * To get the device address length
     *
     * @return Address length in byte
     * @throws IOException Device communication error
     */
    public int getAddressSize() throws IOException {
        int result = 0;
        byte[] data = this.requestData(36, null);
        if ((data != null) && (data.length > 0)) {
            result = (data[0] & 0xff);
        }
        return result;
    }

    /**
     * To get the device start address
     *
     * @return Start address
     * @throws IOException Device communication error
     */
    public int getAddressStart() throws IOException {
        int result = 0;
        byte[] data = this.requestData(37, null);
        if ((data != null) && (data.length > 0)) {
            // Bytes are combined big-endian; more than four bytes drops the high ones from the
            // int.
            for (int i = 0; i < data.length; i++) {
                result = result << 8;
                result |= (data[i] & 0xff);
            }
        }
        return result;
    }

    /**
     * To get the sector size
     *
     * @return sector size
     * @throws IOException Device communication error
     */
    public int getSectorSize() throws IOException {
        int result = 0;
        byte[] data = this.requestData(38, null);
        if ((data != null) && (data.length > 0)) {
            for (int i = 0; i < data.length; i++) {
                result = result << 8;
                result |= (data[i] & 0xff);
            }
        }
        return result;
    }

    /**
     * To get the device end address
     *
     * @return End address
     * @throws IOException Device communication error
     */
    public int getAddressEnd() throws IOException {
        int result = 0;
        byte[] data = this.requestData(39, null);
        if ((data != null) && (data.length > 0)) {
            for (int i = 0; i < data.length; i++) {
                result = result << 8;
                result |= (data[i] & 0xff);
            }
        }
        return result;
    }

    /**
     * To write block
     *
     * @param address Starting address of the block to write
     * @return true if success else false
     * @throws IOException Device communication error
     */
    public boolean writeSector(int address, byte[] data) throws IOException {
        boolean result = false;
        // Sectors are written only after a successful open with non-empty data.
        if (this.loaded && (data != null) && (data.length > 0)) {
            byte[] buffer = new byte[data.length + 2];
            // Only the low 16 bits of the address are sent, in big-endian order before the data.
            buffer[0] = (byte) ((address >> 8) & 0xff);
            buffer[1] = (byte) (address & 0xff);
            System.arraycopy(data, 0, buffer, 2, data.length);
            result = this.sendCommand(40, buffer);
        }
        return result;
    }

    private boolean checkVersion() throws IOException {
        // Zero means not yet fetched, so a device that reports 0 is queried each time.
        if (deviceVersion == 0) {
            this.deviceVersion = getVersion();
        }
        if (deviceVersion != 0x424C0001) {
            throw new IOException("Wrong Device Version : " + deviceVersion);
        }
        return true;
    }
}

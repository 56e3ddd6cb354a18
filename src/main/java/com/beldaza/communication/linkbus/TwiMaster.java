package com.beldaza.communication.linkbus;

import com.beldaza.communication.linkbus.channel.TwiChannel;
import com.beldaza.devices.SimpleIPError;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

/**
 * A link IIC master
 *
 */
public class TwiMaster extends Common {

    private int bitRate;
    private byte addressBits = 0;
    private boolean fastMode;
    private int changedFlags = 0;
    private int pendingFlags = 0;

    /**
     * Create link layer TWI
     *
     * @param address Device address
     */
    public TwiMaster(byte[] address) {
        super(address);
    }

    /**
     * Create master link layer TWI
     *
     * @param config
     */
    public TwiMaster(SimpleIPConfig config) {
        super(config);
    }

    /**
     * Open master I2C
     *
     * @return
     * @throws IOException
     */
    public boolean open() throws IOException {
        //Start master interface
        if (request(8191, new byte[]{1, 0x10})) {
            //Opened
            opened = true;

            //Auto apply parameters
            changedFlags = pendingFlags;
            applyTwiSettings();
        }
        return opened;
    }

    /**
     * Close master I2C
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * Configure bit-rate and FastMode support
     *
     * @param bitRate
     * @param fastMode
     * @throws IOException
     */
    public void setParameters(int bitRate, boolean fastMode) throws IOException {
        this.bitRate = bitRate;
        this.fastMode = fastMode;

        //Auto apply parameters
        changedFlags |= 0x1;
        pendingFlags |= changedFlags;

        //Auto apply parameters
        applyTwiSettings();
    }

    /**
     * Configure A0, A1 and A2 address bits
     *
     * @param a0
     * @param a1
     * @param a2
     * @throws IOException
     */
    public void setAddress(boolean a0, boolean a1, boolean a2) throws IOException {
        this.addressBits = (byte) (a0 ? 0x1 : 0);
        this.addressBits |= (a1 ? 0x2 : 0);
        this.addressBits |= (a2 ? 0x4 : 0);

        //Auto apply parameters
        changedFlags |= 0x2;
        pendingFlags |= changedFlags;

        //Auto apply parameters
        applyTwiSettings();
    }

    /**
     * Read request
     *
     * @param slaveAddress
     * @param size
     * @return
     * @throws IOException
     */
    public byte[] read(int slaveAddress, int size) throws IOException {
        //Check limits
        if (size > getDataSizeLimit()) {
            throw new IOException(SimpleIPError.DATA_LIMIT.getMessage());
        }
        return exchange(276, new byte[]{(byte) slaveAddress, (byte) (size >> 8), (byte) size});
    }

    /**
     * Write request
     *
     * @param slaveAddress
     * @param data
     * @return
     * @throws IOException
     */
    public int write(int slaveAddress, byte[] data) throws IOException {
        //Check parameters
        int result = 0;
        if (data != null) {
            byte[] syncData = new byte[data.length + 1];
            syncData[0] = (byte) slaveAddress;
            System.arraycopy(data, 0, syncData, 1, data.length);

            //Transfer data
            byte[] readData = exchange(277, syncData);
            if ((readData != null) && (readData.length > 1)) {
                result = (readData[0] & 0xFF) << 8;
                result |= readData[1] & 0xFF;
            }
        }
        return result;
    }

    /**
     * Get the I2C channel
     *
     * @param port
     * @return
     */
    public TwiChannel getChannel(int port) {
        //Create slave channel
        return new TwiChannel(this, port);
    }

    /**
     * Auto apply TWI port settings
     *
     * @throws IOException
     */
    private void applyTwiSettings() throws IOException {
        if (opened) {
            //Set clock rate
            if ((changedFlags & 0x1) != 0) {
                //Apply parameters
                request(274, new byte[]{(byte) (bitRate >> 24), (byte) (bitRate >> 16), (byte) (bitRate >> 8),
                            (byte) bitRate, (byte) (fastMode ? 1 : 0)});
            }

            //Set address
            if ((changedFlags & 0x2) != 0) {
                //Apply parameters
                request(275, new byte[]{
                            addressBits});
            }

            //Clear changes
            changedFlags = 0;
        }
    }
}

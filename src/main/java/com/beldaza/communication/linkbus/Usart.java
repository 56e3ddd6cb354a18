package com.beldaza.communication.linkbus;

import com.beldaza.communication.IUart;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Standard USART Link
 *
 */
public class Usart extends Common implements IUart {

    /**
     * Async
     */
    public static final int MODE_ASYNCHRONOUS = 0;
    /**
     * Sync slave rising edge
     */
    public static final int MODE_SYNC_SLAVE_RISING = 0x80;
    /**
     * Sync master rising edge
     */
    public static final int MODE_SYNC_MASTER_RISING = 0x82;
    /**
     * Sync slave falling edge
     */
    public static final int MODE_SYNC_SLAVE_FALLING = 0x81;
    /**
     * Sync master falling edge
     */
    public static final int MODE_SYNC_MASTER_FALLING = 0x83;

    /**
     * Enable interrupt mode
     */
    private boolean interruptMode = false;
    /**
     * Set read timeout
     */
    int readTimeout = 1000;
    /**
     * Enable TxD
     */
    private int transmitterEnabled = 1;
    private int baudRate;
    private int dataBits;
    private int parity;
    private int stopBits;
    private int mode;
    private int changedFlags = 0;
    private int pendingFlags = 0;
    private final UsartOutputStream outputStream;
    private final UsartInputStream inputStream;

    /**
     * Create link USART
     *
     * @param address Device address
     */
    public Usart(byte[] address) {
        super(address);

        //Create streams
        outputStream = new UsartOutputStream(this);
        inputStream = new UsartInputStream(this);
    }

    /**
     * Create link USART
     *
     * @param config
     */
    public Usart(SimpleIPConfig config) {
        super(config);

        //Create streams
        outputStream = new UsartOutputStream(this);
        inputStream = new UsartInputStream(this);
    }

    /**
     * Set transmitter enable
     *
     * @param enabled
     */
    public void setTransmitterEnabled(boolean enabled) {
        //Enable
        if (enabled) {
            transmitterEnabled = 1;
        } else {
            transmitterEnabled = 0;
        }
    }

    /**
     * Set USART mode
     *
     * @param mode
     */
    public void setMode(int mode) {
        //Set mode
        this.mode = mode;

        //Auto apply parameters        
        changedFlags |= 0x2;
        pendingFlags |= changedFlags;
    }

    /**
     * Set interrupt mode and read timeout define
     *
     * @param enabled
     * @param timeout
     */
    public void setInterruptMode(boolean enabled, int timeout) {
        //The read timeout
        readTimeout = timeout;

        //Enable
        if (enabled) {
            interruptMode = true;
        } else {
            interruptMode = false;
        }

        //Auto apply parameters
        changedFlags |= 0x1;
        pendingFlags |= changedFlags;
        try {
            applyUsartSettings();
        } catch (IOException ex) {
        }
    }

    /**
     * Open master USART
     *
     * @return
     * @throws IOException
     */
    @Override
    public boolean open() throws IOException {
        //Start interface
        if (request(8191, new byte[]{1, 0x30})) {
            //Opened
            opened = true;

            //Auto apply parameters
            changedFlags = pendingFlags;
            applyUsartSettings();
        }
        return opened;
    }

    /**
     * Close master USART
     *
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * Close the port
     *
     */
    final void closePort() {
        //Close port
        close();
    }

    /**
     * Configure serial port
     *
     * @param baudRate
     * @param dataBits
     * @param parity
     * @param stopBits
     * @throws IOException
     */
    @Override
    public void setParameters(int baudRate, int dataBits, int parity, int stopBits) throws IOException {
        //Set baudrate
        this.baudRate = baudRate;
        changedFlags |= 0x4;

        //Set Data bits
        this.dataBits = dataBits;
        changedFlags |= 0x8;

        //Set parity
        this.parity = parity;
        changedFlags |= 0x10;

        //Set stop bits
        this.stopBits = stopBits;
        changedFlags |= 0x20;

        //Auto apply parameters
        pendingFlags |= changedFlags;
        applyUsartSettings();
    }

    /**
     * Read request
     *
     * @return
     * @throws IOException
     */
    public byte[] read() throws IOException {
        byte[] result;
        if (interruptMode) {
            result = receive(308, readTimeout);
        } else {
            result = exchange(308, null);
        }
        return result;
    }

    /**
     * Write request
     *
     * @param data
     * @return
     * @throws IOException
     */
    public int write(byte[] data) throws IOException {
        //Check parameters
        int result = 0;
        if (data != null) {
            //Create raw data
            byte[] rawData = new byte[(data.length + 1)];
            rawData[0] = (byte) transmitterEnabled;
            System.arraycopy(data, 0, rawData, 1, data.length);

            //Transfer data
            byte[] readData = exchange(309, rawData);
            if ((readData != null) && (readData.length > 1)) {
                result = (readData[0] & 0xFF) << 8;
                result |= readData[1] & 0xFF;
            }
        }
        return result;
    }

    /**
     * Get output stream from USART
     *
     * @return
     * @throws IOException
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    /**
     * Get input stream from USART
     *
     * @return
     * @throws IOException
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    /**
     * Auto apply USART port settings
     *
     * @throws IOException
     */
    private void applyUsartSettings() throws IOException {
        if (opened) {
            //In interrupt mode
            if ((changedFlags & 0x1) != 0) {
                if (interruptMode) {
                    request(307, new byte[]{1});
                } else {
                    request(307, null);
                }
            }

            //Set other parameters
            if ((changedFlags & (0x2 | 0x4 | 0x8 | 0x10 | 0x20)) != 0) {
                //Apply parameters
                request(306, new byte[]{(byte) mode, (byte) (baudRate >> 24), (byte) (baudRate >> 16),
                            (byte) (baudRate >> 8), (byte) baudRate, (byte) dataBits, (byte) parity, (byte) stopBits});
            }

            //Clear changes
            changedFlags = 0;
        }
    }
}

package com.beldaza.communication.linkbus;

import com.beldaza.communication.linkbus.channel.SpiChannel;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

/**
 * SPI master
 *
 */
public class SpiMaster extends Common {

    /**
     * Leading edge clock phase
     */
    public static final int CLOCKPHASE_LEADING = 0;
    /**
     * Trailing edge clock phase
     */
    public static final int CLOCKPHASE_TRAILING = 1;
    
    /**
     * Normal clock polarity
     */
    public static final int CLOCKPOLARITY_NORMAL = 0;
    /**
     * Inverted clock polarity
     */
    public static final int CLOCKPOLARITY_INVERTED = 2;
    
    /**
     * Most significant bit first
     */
    public static final int DATAORDER_MSB = 0;
    /**
     * Least significant bit first
     */
    public static final int DATAORDER_LSB = 1;
    
    /**
     * Interrupt on change
     */
    public static final int INTERRUPT_ONCHANGE = 0; 
    /**
     * Interrupt on change to low level
     */
    public static final int INTERRUPT_ONLOWLEVEL = 1; 
    /**
     * Interrupt on change to high level
     */
    public static final int INTERRUPT_ONHIGHLEVEL = 2; 
    
    /**
     * Auto control chip select slave addr
     */
    public static final int SLAVEADDR_CS = 0x1;
    
    /**
     * Use only external SPI clock
     */
    public static final int SLAVEADDR_ExtClock = 0x2;
    
    /**
     * Auto control write protect slave addr
     */
    public static final int SLAVEADDR_WP = 0x4;
    
    /**
     * Request to keep slave for prog or other
     */
    public static final int SLAVEADDR_HoldProg = 0x8;

    private int externalClock;
    private int clockDivider;
    private int clockMode;
    private int dataOrder;
    private int interruptConfig;
    private byte[] interruptData;

    private int changedFlags = 0;
    private int pendingFlags = 0;
    
    /**
     * Create link layer SPI
     * 
     * @param address Device address
     */
    public SpiMaster(byte[] address) {
        super(address);
    }

    /**
     * Create master link layer SPI
     * 
     * @param config
     */
    public SpiMaster(SimpleIPConfig config) {
        super(config);
    }

    /**
     * Open master SPI
     *
     * @return
     * @throws IOException
     */
    public boolean open() throws IOException {
        //Start master interface
        if (request(8191, new byte[]{1, 0x20})) {
            opened = true;
            
            //Auto apply parameters
            changedFlags = pendingFlags;
            applySpiSettings();
        }
        return opened;
    }

    /**
     * Close master SPI
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * Enable interrupt on pin change
     *
     * @param interruptFlags (INTERRUPT_ONCHANGE, INTERRUPT_ONLOWLEVEL,
     * INTERRUPT_ONHIGHLEVEL)
     * @param pinName
     * @param transmitData
     */
    public void setInterrupt(int interruptFlags, int pinName, byte[] transmitData) {
        //Store parameters
        interruptConfig = pinName & 0xF;
        interruptConfig |= ((interruptFlags << 4) & 0xF0);
        interruptData = transmitData;

        //Auto apply parameters
        changedFlags |= 1;
        pendingFlags |= changedFlags;
        try {
            applySpiSettings();
        } catch (IOException ex) {
        }
    }

    /**
     * Use external clock
     *
     * @param frequency
     */
    public void setExternalClock(int frequency) {
        //Store parameters
        externalClock = frequency;

        //Auto apply parameters
        changedFlags |= 4;
        pendingFlags |= changedFlags;
        try {
            applySpiSettings();
        } catch (IOException ex) {
        }
    }

    /**
     * Configure clock, data order and phase
     * 
     * @param clockDivider
     * @param dataOrder (DATAORDER_MSB, DATAORDER_LSB)
     * @param clockPolarity (CLOCKPOLARITY_NORMAL, CLOCKPOLARITY_INVERTED)
     * @param clockPhase (CLOCKPHASE_LEADING, CLOCKPHASE_TRAILING)
     * @throws IOException
     */
    public void setParameters(int clockDivider, int dataOrder, int clockPolarity, int clockPhase) throws IOException {
        //Store parameters
        this.clockDivider = clockDivider;
        this.dataOrder = dataOrder;
        this.clockMode = clockPhase & 0x1;
        this.clockMode |= clockPolarity & 0x2;
        
        //Auto apply parameters
        changedFlags |= 2;
        pendingFlags |= changedFlags;
        applySpiSettings();
    }

    /**
     * Wait for interrupt
     *
     * @param timeout
     * @return
     * @throws IOException
     */
    public byte[] waitForInterrupt(int timeout) throws IOException {
        //Wait for interrupt
        return receive(291, timeout);
    }

    /**
     * Transfer frame
     * 
     * @param slaveAddr
     * @param data
     * @return
     * @throws IOException
     */
    public byte[] transfer(int slaveAddr, byte[] data) throws IOException {
        byte[] syncData = new byte[data.length + 1];
        syncData[0] = (byte) (slaveAddr & 0xF);
        System.arraycopy(data, 0, syncData, 1, data.length);
        return exchange(293, syncData);
    }

    /**
     * Get the slave channel
     * 
     * @param slaveAddr
     * @return
     */
    public SpiChannel getChannel(int slaveAddr) {
        //Create slave channel
        return new SpiChannel(this, slaveAddr);
    }

    /**
     * Auto apply SPI port settings
     * 
     * @throws IOException
     */
    private void applySpiSettings() throws IOException {
        if (opened) {
            //Set interrupt
            if ((changedFlags & 0x1) != 0) {
                if ((interruptData != null) && (interruptConfig != 0)) {
                    //Create routine data
                    byte[] syncData = new byte[(interruptData.length + 1)];
                    syncData[0] = (byte) (interruptConfig & 0xFF);
                    System.arraycopy(interruptData, 0, syncData, 1, interruptData.length);

                    //Set interrupt
                    request(291, syncData);
                } else {
                    //Set interrupt
                    request(291, null);
                }
            }

            //Set parameters
            if ((changedFlags & 0x2) != 0) {
                //Apply parameters
                request(290, new byte[]{(byte) (clockDivider >> 24), (byte) (clockDivider >> 16),
                            (byte) (clockDivider >> 8), (byte) clockDivider, (byte) dataOrder, (byte) clockMode});
            }

            //Set external clock
            if ((changedFlags & 0x4) != 0) {
                //Apply parameters
                request(292, new byte[]{(byte) (externalClock >> 24), (byte) (externalClock >> 16),
                            (byte) (externalClock >> 8), (byte) externalClock});
            }

            //Clear changes
            changedFlags = 0;
        }
    }
}

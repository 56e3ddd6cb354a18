/*
 * Binds a slave address to an SpiMaster so callers transfer data without repeating the address;
 * each transfer is the master's transfer to that address, and its reply is returned.
 */
package com.beldaza.communication.linkbus.channel;

import com.beldaza.communication.linkbus.SpiMaster;

import java.io.IOException;

/**
 * Channel bound to one slave address on a SpiMaster
 */
public class SpiChannel {

    final int slaveAddress;
    final SpiMaster master;

    public SpiChannel(SpiMaster master, int slaveAddress) {
        this.master = master;
        this.slaveAddress = slaveAddress;
    }

    public byte[] transfer(byte[] data) throws IOException {
        return master.transfer(slaveAddress, data);
    }
}

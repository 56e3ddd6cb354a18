/*
 * Drives a LinkBus link as an IProgramming target, mapping each memory name to its own command
 * number and packing addresses and lengths low byte first. open sends the setup command and stores
 * its result in the inherited opened flag, which decides whether close sends the shutdown command
 * before closing the bus. read returns whatever query answers, and erase, write and writeSector
 * return execute's boolean. Unmatched names or operations send nothing and return an empty array
 * or false.
 */
package com.beldaza.programming.linkbus;

import com.beldaza.devices.LinkBus;
import com.beldaza.programming.IProgramming;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

public class AVRHVSP extends LinkBus implements IProgramming
{
	/**
	 * Names are compared with equals, so case and spelling must match exactly.
	 */
	public final static String MEMORY_DEVID     = "DEVID";
	public final static String MEMORY_FLASH     = "FLASH";
	public final static String MEMORY_EEPROM    = "EEPROM";
	public final static String MEMORY_FUSES     = "FUSES";
	
	public AVRHVSP(byte[] address) {
		super(address);
	}
	
    public AVRHVSP(SimpleIPConfig config) {
    	super(config);
	}
    
	public boolean open() throws IOException
    {
    	// Open the device with the configured method
    	opened = execute(8191, new byte[] { 0x02, 0x30 });
    	return opened;
    }

	public void close()
    {	
		// Skipping this after a failed open keeps the shutdown command off a link that was never
		// set up.
		if(opened) transmit(8191, new byte[2]);
		super.close();
    }
	
	public String[] getMemories() {
		return new String[] { MEMORY_DEVID, MEMORY_FLASH, MEMORY_EEPROM, MEMORY_FUSES };
	}
	
	public boolean erase(String memory) throws IOException
    {
		boolean erased = false;
		// Only a null memory name triggers the erase command; passing "FLASH" or any other name
		// returns false.
		if(memory == null){
			erased = execute(564, null);
    	}
		return erased;
	}
	
	public byte[] read(String memory, int address, int length) throws IOException 
	{
		byte[] data = new byte[0];
		if(memory != null){
			if(memory.equals(MEMORY_DEVID)){
				data = query(565, null);
			}
			else if(memory.equals(MEMORY_FLASH)){
				// The length keeps only its low 16 bits: 70000 (0x11170) is sent as 70 11, a
				// request for 4464 bytes.
				byte[] param = new byte[] { 
						(byte)(address & 0xFF), 
						(byte)((address >> 8) & 0xFF),
						(byte)((address >> 16) & 0xFF),
						(byte)((address >> 24) & 0xFF),
						(byte)(length & 0xFF), 
						(byte)((length >> 8) & 0xFF) };
				data = query(567, param);
			}
			else if(memory.equals(MEMORY_EEPROM)){
				// EEPROM reads use a two-byte address, dropping any bits above bit 15.
				byte[] param = new byte[] { 
						(byte)(address & 0xFF), 
						(byte)((address >> 8) & 0xFF),
						(byte)(length & 0xFF), 
						(byte)((length >> 8) & 0xFF) };
				data = query(569, param);
			}
			else if(memory.equals(MEMORY_FUSES) && address == 0){
				data = query(571, null);
			}
		}
		return data;
	}
            
    public boolean write(String memory, int address, byte[] data) throws IOException 
    {
    	boolean write = false;
    	if(memory != null && data != null){
			if(memory.equals(MEMORY_FUSES)){
				// One prefix byte holds the fuse index taken from the low byte of address; higher
				// address bits are lost.
				byte[] param = new byte[data.length + 1];
				param[0] = (byte)(address & 0xFF);
				System.arraycopy(data, 0, param, 1, data.length);
		    	write = execute(572, param);
		    }
    	}
		return write;
	}
	
	public boolean writeSector(String memory, int address, byte[] data) throws IOException
    {
    	boolean writeSector = false;
		if(memory != null && data != null){
			if(memory.equals(MEMORY_FLASH)){
				// Sector writes: flash gets a four-byte address prefix and EEPROM a two-byte one,
				// both low byte first; other memories return false.
				byte[] param = new byte[data.length + 4];
				param[0] = (byte)(address & 0xFF);
				param[1] = (byte)((address >> 8) & 0xFF);
				param[2] = (byte)((address >> 16) & 0xFF);
				param[3] = (byte)((address >> 24) & 0xFF);
				System.arraycopy(data, 0, param, 4, data.length);
		    	writeSector = execute(568, param);
		    }
			else if(memory.equals(MEMORY_EEPROM)){
				byte[] param = new byte[data.length + 2];
				param[0] = (byte)(address & 0xFF);
				param[1] = (byte)((address >> 8) & 0xFF);
				System.arraycopy(data, 0, param, 2, data.length);
				writeSector = execute(570, param);
			}
		}
		return writeSector;
	}
}

/*
 * Adapts a LinkBus connection to IProgramming by turning named memory operations into numbered
 * commands with little-endian parameter arrays. open has to run first: it sets the inherited
 * opened flag, and close checks that flag before sending its two-zero-byte command and then
 * closing the bus. Reads go through query and return its reply bytes. Erase and writes go through
 * execute and report its boolean. A memory name or operation that isn't handled sends nothing and
 * yields an empty array or false.
 */
package com.beldaza.programming.linkbus;

import com.beldaza.devices.LinkBus;
import com.beldaza.programming.IProgramming;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

public class AVRHVPP extends LinkBus implements IProgramming
{
	/**
	 * Matching uses equals, so callers must pass these exact strings.
	 */
	public final static String MEMORY_DEVID     = "DEVID";
	public final static String MEMORY_FLASH     = "FLASH";
	public final static String MEMORY_EEPROM    = "EEPROM";
	public final static String MEMORY_FUSES     = "FUSES";
	
	public AVRHVPP(byte[] address) {
		super(address);
	}
	
    public AVRHVPP(SimpleIPConfig config) {
    	super(config);
	}
    
	public boolean open() throws IOException
    {
    	// Open the device with the configured method
    	opened = execute(8191, new byte[] { 0x02, 0x20 });
    	return opened;
    }

	public void close()
    {	
		// The closing command goes out only after a successful open; the bus is closed in every
		// case.
		if(opened) transmit(8191, new byte[2]);
		super.close();
    }
	
	public String[] getMemories() {
		return new String[] { MEMORY_DEVID, MEMORY_FLASH, MEMORY_EEPROM, MEMORY_FUSES };
	}
	
	public boolean erase(String memory) throws IOException
    {
		boolean erased = false;
		// Erasing happens only for a null memory name; any named memory returns false and contacts
		// nothing.
		if(memory == null){
			erased = execute(548, null);
    	}
		return erased;
	}
	
	public byte[] read(String memory, int address, int length) throws IOException 
	{
		byte[] data = new byte[0];
		if(memory != null){
			if(memory.equals(MEMORY_DEVID)){
				data = query(549, null);
			}
			else if(memory.equals(MEMORY_FLASH)){
				// The address goes out as four bytes, low first, and the length as two, so the
				// length is cut to 16 bits; address 0x1234 with length 256 sends 34 12 00 00 00
				// 01.
				byte[] param = new byte[] { 
						(byte)(address & 0xFF), 
						(byte)((address >> 8) & 0xFF),
						(byte)((address >> 16) & 0xFF),
						(byte)((address >> 24) & 0xFF),
						(byte)(length & 0xFF), 
						(byte)((length >> 8) & 0xFF) };
				data = query(551, param);
			}
			else if(memory.equals(MEMORY_EEPROM)){
				// EEPROM takes a two-byte address, so address 0x10005 is sent as 05 00.
				byte[] param = new byte[] { 
						(byte)(address & 0xFF), 
						(byte)((address >> 8) & 0xFF),
						(byte)(length & 0xFF), 
						(byte)((length >> 8) & 0xFF) };
				data = query(553, param);
			}
			else if(memory.equals(MEMORY_FUSES) && address == 0){
				data = query(555, null);
			}
		}
		return data;
	}
            
    public boolean write(String memory, int address, byte[] data) throws IOException 
    {
    	boolean write = false;
    	if(memory != null && data != null){
			if(memory.equals(MEMORY_FUSES)){
				// Only fuses accept byte writes: the low byte of address comes before the data, so
				// fuse index 2 with data {0xE1} sends 02 E1.
				byte[] param = new byte[data.length + 1];
				param[0] = (byte)(address & 0xFF);
				System.arraycopy(data, 0, param, 1, data.length);
		    	write = execute(556, param);
		    }
    	}
		return write;
	}
	
	public boolean writeSector(String memory, int address, byte[] data) throws IOException
    {
    	boolean writeSector = false;
		if(memory != null && data != null){
			if(memory.equals(MEMORY_FLASH)){
				// Flash sectors carry a four-byte little-endian address ahead of the data and
				// EEPROM sectors a two-byte one; fuses and unknown names return false.
				byte[] param = new byte[data.length + 4];
				param[0] = (byte)(address & 0xFF);
				param[1] = (byte)((address >> 8) & 0xFF);
				param[2] = (byte)((address >> 16) & 0xFF);
				param[3] = (byte)((address >> 24) & 0xFF);
				System.arraycopy(data, 0, param, 4, data.length);
		    	writeSector = execute(552, param);
		    }
			else if(memory.equals(MEMORY_EEPROM)){
				byte[] param = new byte[data.length + 2];
				param[0] = (byte)(address & 0xFF);
				param[1] = (byte)((address >> 8) & 0xFF);
				System.arraycopy(data, 0, param, 2, data.length);
				writeSector = execute(554, param);
			}
		}
		return writeSector;
	}
}

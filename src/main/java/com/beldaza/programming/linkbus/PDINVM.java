/*
 * Presents a LinkBus link as an IProgramming target whose reads all use one command over a single
 * address space, with each memory name choosing a base offset. open sets the inherited opened
 * flag, which close uses to decide whether to send the shutdown command before closing the bus.
 * Writes split by memory: fuses take a one-byte index, flash and EEPROM sectors take address
 * prefixes of different widths, and user-signature data is sent as is. Unmatched write targets
 * send nothing and return false.
 */
package com.beldaza.programming.linkbus;

import com.beldaza.devices.LinkBus;
import com.beldaza.programming.IProgramming;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

public class PDINVM extends LinkBus implements IProgramming
{ 
	/**
	 * Read offsets and write routing both compare these with equals, so other spellings fall
	 * through.
	 */
	public final static String MEMORY_DEVID     			= "DEVID";
	public final static String MEMORY_FUSES     			= "FUSES";
	public final static String MEMORY_FLASH     			= "FLASH";
	public final static String MEMORY_EEPROM    			= "EEPROM";
	public final static String MEMORY_USERSIGNATURE    		= "USERSIGNATURE";
	public final static String MEMORY_PRODUCTIONSIGNATURE   = "PRODUCTIONSIGNATURE";
		
	public PDINVM(byte[] address) {
		super(address);
	}
	
    public PDINVM(SimpleIPConfig config) {
    	super(config);
	}
    
	public String[] getMemories() {
		return new String[] { MEMORY_DEVID, MEMORY_FLASH, MEMORY_EEPROM, MEMORY_PRODUCTIONSIGNATURE, MEMORY_USERSIGNATURE, MEMORY_FUSES };
	}
	
	public boolean open() throws IOException
    {
    	// Open the device with the configured method
    	opened = execute(8191, new byte[] { 0x02, 0x40 });
    	return opened;
    }

	public void close()
    {	
		// Sent only after a successful open; the bus is closed regardless.
		if(opened) transmit(8191, new byte[2]);
		super.close();
    }
	
	public boolean erase(String memory) throws IOException
    {
		// Erase ignores which memory is named and always sends the same command.
		return execute(580, null);
	}
	
	public byte[] read(String memory, int address, int length) throws IOException 
	{
		byte[] data = new byte[0];
		if(memory != null){
			// Each branch shifts the caller's address by a base offset; flash address 0x100
			// becomes 0x800100, sent as 00 01 80 00.
			if(memory.equals(MEMORY_DEVID)){
				address += 0x1000090;
				// Device ID reads always return 3 bytes, whatever length was asked for.
				length = 3;
			}
			else if(memory.equals(MEMORY_FLASH)){
				address += 0x800000;
			}
			else if(memory.equals(MEMORY_EEPROM)){
				address += 0x8c0000;
			}
			else if(memory.equals(MEMORY_PRODUCTIONSIGNATURE)){
				address += 0x8e0200;
			}
			else if(memory.equals(MEMORY_USERSIGNATURE)){
				address += 0x8e0400;
			}
			else if(memory.equals(MEMORY_FUSES)){
				address += 0x8f0020;
			}
		}
		// This runs for every name, null and unknown ones included; those send the caller's
		// address unshifted.
		byte[] param = new byte[] { 
				(byte)(address & 0xFF), 
				(byte)((address >> 8) & 0xFF),
				(byte)((address >> 16) & 0xFF),
				(byte)((address >> 24) & 0xFF),
				(byte)(length & 0xFF), 
				(byte)((length >> 8) & 0xFF) };
		data = query(581, param);
		return data;
	}
            
    public boolean write(String memory, int address, byte[] data) throws IOException 
    {
    	boolean write = false;
    	if(memory != null && data != null){
			if(memory.equals(MEMORY_FUSES)){
				// The fuse index goes in the first byte, cut to the low 8 bits of address.
				byte[] param = new byte[data.length + 1];
				param[0] = (byte)(address & 0xFF);
				System.arraycopy(data, 0, param, 1, data.length);
		    	write = execute(585, param);
		    }
    	}
		return write;
	}
	
	public boolean writeSector(String memory, int address, byte[] data) throws IOException
    {
    	boolean writeSector = false;
		if(memory != null && data != null){
			if(memory.equals(MEMORY_FLASH)){
				// Flash sectors get a four-byte little-endian address and EEPROM sectors a
				// two-byte one, so EEPROM address 0x12345 goes out as 45 23.
				byte[] param = new byte[data.length + 4];
				param[0] = (byte)(address & 0xFF);
				param[1] = (byte)((address >> 8) & 0xFF);
				param[2] = (byte)((address >> 16) & 0xFF);
				param[3] = (byte)((address >> 24) & 0xFF);
				System.arraycopy(data, 0, param, 4, data.length);
		    	writeSector = execute(582, param);
		    }
			else if(memory.equals(MEMORY_EEPROM)){
				byte[] param = new byte[data.length + 2];
				param[0] = (byte)(address & 0xFF);
				param[1] = (byte)((address >> 8) & 0xFF);
				System.arraycopy(data, 0, param, 2, data.length);
				writeSector = execute(583, param);
			}
			else if(memory.equals(MEMORY_USERSIGNATURE)){ 
				// The address argument is not sent for the user signature; only the data bytes go
				// out.
				writeSector = execute(584, data);
			}
		}
		return writeSector;
	}
}

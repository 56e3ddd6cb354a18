/*
 * Exposes a LinkBus link through IProgramming, translating memory names into command numbers whose
 * parameters put little-endian addresses in front of lengths or data. open must succeed before
 * close will send its shutdown command, because close checks the inherited opened flag that open
 * sets. read returns query's reply, and erase, writeSector and write return execute's result. A
 * name not handled by a method sends nothing and gives an empty array or false.
 */
package com.beldaza.programming.linkbus;

import com.beldaza.devices.LinkBus;
import com.beldaza.programming.IProgramming;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

public class AVRISP extends LinkBus implements IProgramming
{
	/**
	 * Exact names required; read and the write methods compare with equals.
	 */
	public final static String MEMORY_DEVID     = "DEVID";
	public final static String MEMORY_FLASH     = "FLASH";
	public final static String MEMORY_EEPROM    = "EEPROM";
	public final static String MEMORY_FUSES     = "FUSES";
	
	public AVRISP(byte[] address) {
		super(address);
	}
	
    public AVRISP(SimpleIPConfig config) {
    	super(config);
	}
    
	public boolean open() throws IOException
    {
    	// Open the device with the configured method
    	opened = execute(8191, new byte[] { 0x02, 0x10 });
    	return opened;
    }

	public void close()
    {	
		// Tied to the opened flag, so a failed open only closes the bus.
		if(opened) transmit(8191, new byte[2]);
		super.close();
    }
	
	public boolean erase(String memory) throws IOException
    {
		// The memory argument is ignored: every call, null included, sends the same erase command.
		return execute(532, null);
	}
	
	public String[] getMemories() {
		return new String[] { MEMORY_DEVID, MEMORY_FLASH, MEMORY_EEPROM, MEMORY_FUSES };
	}
	
	public byte[] read(String memory, int address, int length) throws IOException 
	{
		byte[] data = new byte[0];
		if(memory != null){
			if(memory.equals(MEMORY_DEVID)){
				data = query(533, null);
			}
			else if(memory.equals(MEMORY_FLASH)){
				// A flash read at 0x020000 for 128 bytes packs as 00 00 02 00 80 00.
				byte[] param = new byte[] { 
						(byte)(address & 0xFF), 
						(byte)((address >> 8) & 0xFF),
						(byte)((address >> 16) & 0xFF),
						(byte)((address >> 24) & 0xFF),
						(byte)(length & 0xFF), 
						(byte)((length >> 8) & 0xFF) };
				data = query(535, param);
			}
			else if(memory.equals(MEMORY_EEPROM)){
				// EEPROM addresses fit in two bytes here; bits above them are discarded.
				byte[] param = new byte[] { 
						(byte)(address & 0xFF), 
						(byte)((address >> 8) & 0xFF),
						(byte)(length & 0xFF), 
						(byte)((length >> 8) & 0xFF) };
				data = query(537, param);
			}
			else if(memory.equals(MEMORY_FUSES)){
				data = query(539, null);
			}
		}
		return data;
	}
    
	public boolean writeSector(String memory, int address, byte[] data) throws IOException
    {
    	boolean writeSector = false;
		if(memory != null && data != null){
			if(memory.equals(MEMORY_FLASH)){
				// A flash sector's data follows a four-byte address prefix and an EEPROM sector's
				// data a two-byte one; fuse sectors return false.
				byte[] param = new byte[data.length + 4];
				param[0] = (byte)(address & 0xFF);
				param[1] = (byte)((address >> 8) & 0xFF);
				param[2] = (byte)((address >> 16) & 0xFF);
				param[3] = (byte)((address >> 24) & 0xFF);
				System.arraycopy(data, 0, param, 4, data.length);
		    	writeSector = execute(536, param);
		    }
			else if(memory.equals(MEMORY_EEPROM)){
				byte[] param = new byte[data.length + 2];
				param[0] = (byte)(address & 0xFF);
				param[1] = (byte)((address >> 8) & 0xFF);
				System.arraycopy(data, 0, param, 2, data.length);
				writeSector = execute(538, param);
			}
		}
		return writeSector;
	}

	public boolean write(String memory, int address, byte[] data) throws IOException 
    {
		boolean write = false;
    	if(memory != null && data != null){
			if(memory.equals(MEMORY_FUSES)){
				// Fuse writes put the low byte of address first, then the data unchanged.
				byte[] param = new byte[data.length + 1];
				param[0] = (byte)(address & 0xFF);
				System.arraycopy(data, 0, param, 1, data.length);
		    	write = execute(540, param);
		    }
    	}
		return write;
	}
}

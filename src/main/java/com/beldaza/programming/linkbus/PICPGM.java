/*
 * Drives a LinkBus target through IProgramming, placing configuration, ID-location and device-ID
 * memory at fixed offsets added to the caller's address. Program, ID-location, config and
 * device-ID reads share one command with a four-byte address; data memory uses a two-byte address
 * and its own command. open sets the inherited opened flag that close checks before its shutdown
 * command. Writes to config and data memory go byte-wise through write, and program and
 * ID-location memory go by sector through writeSector; other combinations send nothing and return
 * false.
 */
package com.beldaza.programming.linkbus;

import com.beldaza.devices.LinkBus;
import com.beldaza.programming.IProgramming;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

public class PICPGM extends LinkBus implements IProgramming
{
	/**
	 * Compared with equals, so these exact strings pick the branches.
	 */
	public final static String MEMORY_DEVID        	= "DEVID";
	public final static String MEMORY_PROGRAM   	= "PROGRAM";
	public final static String MEMORY_DATA     	 	= "DATA";
	public final static String MEMORY_IDLOCATION   	= "IDLOCATION";
	public final static String MEMORY_CONFIG    	= "CONFIG";
		
	public PICPGM(byte[] address) {
		super(address);
	}
	
    public PICPGM(SimpleIPConfig config) {
    	super(config);
	}
    
	public String[] getMemories() {
		return new String[] { MEMORY_DEVID, MEMORY_PROGRAM, MEMORY_DATA, MEMORY_CONFIG, MEMORY_IDLOCATION };
	}
	
	public boolean open() throws IOException
    {
    	// Open the device with the configured method
    	opened = execute(8191, new byte[] { 0x03, 0x30 });
    	return opened;
    }

	public void close()
    {	
		if(opened) transmit(8191, new byte[2]);
		super.close();
    }
	
	public boolean erase(String memory) throws IOException
    {
		return execute(831, null);
	}
	
	public byte[] read(String memory, int address, int length) throws IOException 
	{
		byte[] data = new byte[0];
		if(memory != null){
			if(memory.equals(MEMORY_CONFIG)){
				// 3 << 20 is 0x300000, so config address 1 reads from 0x300001.
				address += 3 << 20;
			}
			else if(memory.equals(MEMORY_IDLOCATION)){
				address += 2 << 20;
			}
			else if(memory.equals(MEMORY_DEVID)){
				// (4 << 20) - 2 is 0x3FFFFE, so address 0 reads the device ID from 0x3FFFFE.
				address += (4 << 20)-2;
			}
			if(memory.equals(MEMORY_PROGRAM) || 
			   memory.equals(MEMORY_IDLOCATION) || 
			   memory.equals(MEMORY_CONFIG) || 
			   memory.equals(MEMORY_DEVID)){
				
				byte[] param = new byte[] { 
					(byte)(address & 0xFF), 
					(byte)((address >> 8) & 0xFF),
					(byte)((address >> 16) & 0xFF),
					(byte)((address >> 24) & 0xFF),
					(byte)(length & 0xFF), 
					(byte)((length >> 8) & 0xFF) };
			
				data = query(826, param);
			}
			else if(memory.equals(MEMORY_DATA)){
				// Data memory reads take a two-byte address with no offset.
				byte[] param = new byte[] { 
					(byte)(address & 0xFF), 
					(byte)((address >> 8) & 0xFF),
					(byte)(length & 0xFF), 
					(byte)((length >> 8) & 0xFF) };
			
				data = query(824, param);
			}
			// A two-byte device ID reply has its bytes swapped, so a reply of 12 34 comes back as
			// 34 12.
			if(memory.equals(MEMORY_DEVID) && data != null && data.length == 2){
				byte b = data[1];
				data[1] = data[0];
				data[0] = b;
			}
		}
		return data;
	}
            
    public boolean write(String memory, int address, byte[] data) throws IOException 
    {
    	boolean write = false;
    	if(memory != null && data != null){
			if(memory.equals(MEMORY_CONFIG)){
				// Config writes get the same 0x300000 offset as config reads before the four-byte
				// address is packed.
				address += 3 << 20;
				byte[] param = new byte[data.length + 4];
				param[0] = (byte)(address & 0xFF);
				param[1] = (byte)((address >> 8) & 0xFF);
				param[2] = (byte)((address >> 16) & 0xFF);
				param[3] = (byte)((address >> 24) & 0xFF);
				System.arraycopy(data, 0, param, 4, data.length);
		    	write = execute(823, param);
		    }
			else if(memory.equals(MEMORY_DATA)){
				// Data writes carry a two-byte address; program memory has no byte write here and
				// returns false.
				byte[] param = new byte[data.length + 2];
				param[0] = (byte)(address & 0xFF);
				param[1] = (byte)((address >> 8) & 0xFF);
				System.arraycopy(data, 0, param, 2, data.length);
		    	write = execute(819, param);
		    }
    	}
		return write;
	}
	
	public boolean writeSector(String memory, int address, byte[] data) throws IOException
    {
    	boolean writeSector = false;
		if(memory != null && data != null){
			// ID locations shift by 0x200000 before packing, so sector writes and reads use the
			// same addresses.
			if(memory.equals(MEMORY_IDLOCATION)) address += 2 << 20;
			if(memory.equals(MEMORY_PROGRAM) || memory.equals(MEMORY_IDLOCATION)){
				byte[] param = new byte[data.length + 4];
				param[0] = (byte)(address & 0xFF);
				param[1] = (byte)((address >> 8) & 0xFF);
				param[2] = (byte)((address >> 16) & 0xFF);
				param[3] = (byte)((address >> 24) & 0xFF);
				System.arraycopy(data, 0, param, 4, data.length);
		    	writeSector = execute(822, param);
		    }
		}
		return writeSector;
	}
}

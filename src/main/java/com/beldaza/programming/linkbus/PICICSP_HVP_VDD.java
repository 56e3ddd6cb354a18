/*
 * Programs a LinkBus target through IProgramming. The memory name passed to read, write and
 * writeSector chooses the command by prefix, and for writes a numeric suffix after a dash gives
 * the write-method byte. getMethod builds that byte from begin, delay and end options and a
 * delay-after flag. open sets the inherited opened flag, which close checks before sending its
 * shutdown command. Writes go through writeMemory or writeData, which pack a two-byte address, the
 * method byte and the data for execute.
 */
package com.beldaza.programming.linkbus;

import com.beldaza.devices.LinkBus;
import com.beldaza.programming.IProgramming;
import com.beldaza.storage.SimpleIPConfig;

import java.io.IOException;

public class PICICSP_HVP_VDD extends LinkBus implements IProgramming
{
	/**
	 * Prefixes rather than full names: methods test these with startsWith, so "PROGRAM-154" still
	 * matches PROGRAM.
	 */
	public final static String MEMORY_DEVID     = "DEVID";
	public final static String MEMORY_PROGRAM   = "PROGRAM";
	public final static String MEMORY_DATA     	= "DATA";
	public final static String MEMORY_CONFIG    = "CONFIG";

	/**
	 * Delay options live in bits 2–3 of the method byte, end-program options in bits 0–1, and
	 * begin-program options in bit 4.
	 */
	public final static int WAIT_8MS = 0;
	public final static int WAIT_4MS = 4;
	public final static int WAIT_2MS = 8;
	public final static int WAIT_20MS = 12;
	public final static int ENDPROGRAM_BYPASS = 0;
	public final static int ENDPROGRAM_0 = 1;
	public final static int ENDPROGRAM_1 = 2;
	public final static int ENDPROGRAM_2 = 3;
	public final static int BEGINPROGRAM_INTERNAL = 0;
	public final static int BEGINPROGRAM_EXTERNAL = 16;
	
	/**
	 * Each option is masked to its own bits, so a value outside its field is cut down rather than
	 * spilling over; getMethod(BEGINPROGRAM_EXTERNAL, WAIT_2MS, ENDPROGRAM_1, true) gives
	 * 0x80|0x10|0x08|0x02 = 154.
	 */
	public int getMethod(int beginprogram, int delay, int endprogram, boolean delayafter){
		int method = 0;
		if(delayafter) method |= 0x80;
		method |= beginprogram & 0x10;
		method |= delay & 0x0C;
		method |= endprogram & 0x03;
		return method;
	}
	
	public PICICSP_HVP_VDD(byte[] address) {
		super(address);
	}
	
    public PICICSP_HVP_VDD(SimpleIPConfig config) {
    	super(config);
	}
    
	public String[] getMemories() {
		return new String[] { MEMORY_DEVID, MEMORY_PROGRAM, MEMORY_DATA, MEMORY_CONFIG };
	}
	
	public boolean open() throws IOException
    {
    	// Open the device with the configured method
    	opened = execute(8191, new byte[] { 0x03, 0x10 });
    	return opened;
    }

	public void close()
    {	
		// Without a successful open only the bus is closed.
		if(opened) transmit(8191, new byte[2]);
		super.close();
    }
	
	public boolean erase(String memory) throws IOException
    {
		// Every call erases with the same command, whatever memory is named.
		return execute(799, null);
	}
	
	public byte[] read(String memory, int address, int length) throws IOException 
	{
		byte[] data = new byte[0];
		if(memory != null){
			if(memory.startsWith(MEMORY_DEVID)){
				// The device ID is read 12 words past the given address through the config read
				// command.
				address += 12;
			}
			// Two-byte address and length, low byte first, so both keep only their low 16 bits.
			byte[] param = new byte[] { 
					(byte)(address & 0xFF), 
					(byte)((address >> 8) & 0xFF),
					(byte)(length & 0xFF), 
					(byte)((length >> 8) & 0xFF) };
			if(memory.startsWith(MEMORY_PROGRAM)){
				data = query(790, param);
			}
			else if(memory.startsWith(MEMORY_CONFIG) || memory.startsWith(MEMORY_DEVID)){
				data = query(791, param);
			}
			else if(memory.startsWith(MEMORY_DATA)){
				data = query(792, param);
			}
		}
		return data;
	}
            
    public boolean write(String memory, int address, byte[] data) throws IOException 
    {
    	boolean write = false;
    	if(memory != null && data != null){
			int method = 0;
			// The number after the first dash becomes the method, as in "DATA-8" giving 8; a
			// non-numeric suffix makes Integer.parseInt throw NumberFormatException.
			String[] parts = memory.split("-");
			if(parts != null && parts.length > 1) method = Integer.parseInt(parts[1]);
			// Config writes always set bit 7, so "CONFIG" alone sends method 0x80.
			if(memory.startsWith(MEMORY_CONFIG)) method |= 0x80; 
			if(memory.startsWith(MEMORY_PROGRAM) || memory.startsWith(MEMORY_CONFIG)){
				write = writeMemory(address, data, method, false);
		    }
			else if(memory.startsWith(MEMORY_DATA)){
		    	write = writeData(address, data, method);
		    }				
    	}
		return write;
	}
	
	public boolean writeSector(String memory, int address, byte[] data) throws IOException
    {
    	boolean writeSector = false;
		if(memory != null && data != null){
			int method = 0;
			String[] parts = memory.split("-");
			// Same suffix parsing as in write; DATA and DEVID have no sector write and return
			// false.
			if(parts != null && parts.length > 1) method = Integer.parseInt(parts[1]);
			if(memory.startsWith(MEMORY_CONFIG)) method |= 0x80; 
			if(memory.startsWith(MEMORY_PROGRAM) || memory.startsWith(MEMORY_CONFIG)){
				writeSector = writeMemory(address, data, method, true);
			}
		}
		return writeSector;
	}
	
	public boolean writeMemory(int address, byte[] data, int method, boolean sector) throws IOException 
    {
    	boolean write = false;
		if(data != null){
			// Only the low byte of method is sent, and the sector flag switches between the two
			// write commands.
			byte[] param = new byte[data.length + 3];
			param[0] = (byte)(address & 0xFF);
			param[1] = (byte)((address >> 8) & 0xFF);
			param[2] = (byte)(method & 0xFF);
			System.arraycopy(data, 0, param, 3, data.length);
			int cmd = 785;
			if(sector) cmd = 786;
	    	write = execute(cmd, param);
	    }
		return write;
	}

	/**
	 * Data-memory writes share the address/method/data layout but use their own command.
	 */
	public boolean writeData(int address, byte[] data, int method) throws IOException 
    {
    	boolean write = false;
		if(data != null){
			byte[] param = new byte[data.length + 3];
			param[0] = (byte)(address & 0xFF);
			param[1] = (byte)((address >> 8) & 0xFF);
			param[2] = (byte)(method & 0xFF);
			System.arraycopy(data, 0, param, 3, data.length);
	    	write = execute(787, param);
	    }
		return write;
	}
}

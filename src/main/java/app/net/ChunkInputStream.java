package app.net;

import java.io.IOException;
import java.io.InputStream;

//Input stream over the chunks of bytes appended to its buffer
public class ChunkInputStream extends InputStream
{	private byte[] buffer = new byte[0];
	private int position = 0;
	public int readTimeout;	//read timeout in milliseconds, for the subclass that fills the buffer

	/**
	 * Keeps the unread bytes and then the new ones. With 5 buffered, 3 read and 4 appended, the
	 * buffer holds 6 bytes and position is 0.
	 */
	public synchronized void append(byte[] data)
	{	byte[] joined = new byte[buffer.length-position+data.length];
		System.arraycopy(buffer,position,joined,0,buffer.length-position);
		System.arraycopy(data,0,joined,buffer.length-position,data.length);
		buffer = joined;
		position = 0;
	}

	@Override
	public synchronized int available() throws IOException
	{	return buffer.length-position;
	}

	/**
	 * Returns -1 whenever nothing is buffered. This means no data yet, not end of stream, and
	 * later appends are read normally.
	 */
	@Override
	public synchronized int read() throws IOException
	{	return (position < buffer.length) ? (buffer[position++]&0xFF) : -1;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException
	{	int count = Math.min(len,buffer.length-position);
		if(count <= 0)
			return (len == 0) ? 0 : -1;
		System.arraycopy(buffer,position,b,off,count);
		position += count;
		return count;
	}

	//Drops what is buffered
	@Override
	public synchronized void reset() throws IOException
	{	buffer = new byte[0];
		position = 0;
	}
}

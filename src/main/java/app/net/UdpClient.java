package app.net;

import java.util.Vector;

//UDP socket with a receive thread that notifies the registered packet listeners
public class UdpClient
{	private ReceiveLoop receiveLoop = null;
	final Vector<ScopedPacketListener> listeners = new Vector<>();
	final UdpSocket socket = new UdpSocket();

	public void open()
	{	open(0);
	}

	public void open(int port)
	{	if(isOpen()) close();	//close UDP-this stops receiveLoop eventually
		socket.open(port);
		receiveLoop = new ReceiveLoop(this);
		receiveLoop.start();
	}

	public void close()
	{	if(receiveLoop != null)
		{	receiveLoop.stopRequested = true;
			// The interrupt breaks the loop's sleep. A blocked receive ends at its 1000 ms timeout
			// or when the socket closes.
			receiveLoop.interrupt();
			receiveLoop = null;
		}
		socket.close();
	}

	public boolean isOpen()
	{	boolean ret;
		// A finished receive loop, for example after 50 idle rounds, makes this check close the
		// socket.
		if(receiveLoop == null || !receiveLoop.isAlive())
		{	close();
			ret = false;
		}
		else
			ret = socket.isOpen();
		return ret;
	}

	public boolean sendAsync(byte[] data, byte[] address, int port, int scopeId)
	{	boolean sent = false;
		// True only means a send thread was started, not that the datagram left.
		if(isOpen())
		{	new ScopedSendThread(this,data,address,port,scopeId).start();
			sent = true;
		}
		return sent;
	}

	public boolean sendAsync(byte[] data, byte[] address, int port)
	{	boolean sent = false;
		if(isOpen())
		{	new SendThread(this,data,address,port).start();
			sent = true;
		}
		return sent;
	}

	//--- Linked listeners to be notified of packet arrival
	public void addListener(ScopedPacketListener pl)
	{	listeners.remove(pl);	//avoids double-adding
		listeners.addElement(pl);
	}

	public void removeListener(ScopedPacketListener pl)
	{	listeners.remove(pl);	//not a worry if double-removing
	}


}

/*
 * Wraps one DatagramSocket and reuses a single 2048-byte receive packet, so the sender getters
 * describe the datagram that receive took last. Each send builds its own packet. An IPv6 scope id
 * selects the interface, and link-local destinations are tried on every interface. Failures are
 * swallowed and reported as false or null.
 */
package app.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

public class UdpSocket
{	private DatagramSocket socket = null;
	private final DatagramPacket packet;	//Packet to use for receiving data

	public UdpSocket()
	{	final byte[] buffer = new byte[2048];
		packet = new DatagramPacket(buffer,buffer.length);
	}

	public void open()
	{	open(0);
	}

	public void open(int port)
	{	if(!isOpen() || port > 0)
		{	if(isOpen()) close();
			try
			{	socket = new DatagramSocket(port);
				// receive(0) does not set a timeout, so it keeps whichever one was set last, and
				// at first that is this one.
				socket.setSoTimeout(10000);
				socket.setReuseAddress(true);
			}
			catch(Exception e)
			{	socket = null;
			}
		}
	}

	public synchronized void close()
	{	if(socket != null)
		{	try
			{	socket.setSoTimeout(1000);
				socket.close();
				socket = null;
			}
			catch(Exception e)
			{	//continue
			}
		}
	}

	public synchronized boolean isOpen()
	{	return (socket != null) ? socket.isBound() : false;
	}

	public boolean sendPacket(byte[] data, byte[] address, int port, int scopeId)
	{	boolean sent = false;
		if(isOpen() && data != null)
			try
			{	InetAddress addr = InetAddress.getByAddress(address);
				// A non-negative scope id rebuilds the address as IPv6 with that scope, while -1
				// sends to the plain address.
				if(scopeId >= 0)
					addr = Inet6Address.getByAddress("",address,scopeId);
				DatagramPacket packet = new DatagramPacket(data,data.length,addr,port);
				socket.send(packet);
				sent = true;	//no exception until now
			}
			catch(Exception e)
			{
			}
		return sent;
	}

	public boolean sendToAddress(byte[] data, byte[] address, int port)
	{	boolean sent = false;
		try
		{	InetAddress addr = InetAddress.getByAddress(address);
			if(addr.isLinkLocalAddress())
			{	//Link-local address: send through every network interface
				for(Enumeration<NetworkInterface> ifc = NetworkInterface.getNetworkInterfaces(); ifc.hasMoreElements(); )
					try
					{	NetworkInterface nif = ifc.nextElement();
						Inet6Address a6 = Inet6Address.getByAddress("",address,nif);
						// sent ends up holding the result for the last interface that reached this
						// call.
						sent = sendPacket(data,address,port,a6.getScopeId());
					}
					catch(Exception e)
					{
                    }
			}
			else
				sent = sendPacket(data,address,port,-1);
		}
		catch(Exception e)
		{	sent = false;
		}
		return sent;
	}

	public byte[] receive(int timeout)
	{	byte[] data = null;
		// Works on a local copy so that a close or reopen on another thread can be detected below:
		// the field is cleared only if it still holds this socket.
		DatagramSocket receiving = socket;
		if(timeout >= 0 && isOpen())
		{	try
			{	if(timeout > 0)
					receiving.setSoTimeout(timeout);
				receiving.receive(packet);
				// Copies out only the received length, because the shared buffer still holds bytes
				// from longer earlier datagrams.
				data = new byte[packet.getLength()];
				System.arraycopy(packet.getData(),0,data,0,packet.getLength());
			}
			catch(SocketTimeoutException e)
			{	//This is normal: no data until timeout runs out...
			}
			catch(Exception e)
			{	//socket is unusable: forget it, unless another one was opened meanwhile
				if(socket == receiving)
					socket = null;
			}
		}
		return data;
	}

	public byte[] getSenderAddress()
	{	return (packet != null && packet.getAddress() != null) ? packet.getAddress().getAddress() : null;
	}

	public int getSenderPort()
	{	return (packet != null) ? packet.getPort() : 0;
	}

	public int getSenderScopeId()
	{	int scopeId = -1;
		if(packet != null)
		{	InetAddress ia = packet.getAddress();
			if(ia != null && ia instanceof Inet6Address)
				scopeId = ((Inet6Address)ia).getScopeId();
		}
		return scopeId;
	}
}

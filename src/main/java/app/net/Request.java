package app.net;

//A Request sends data to a fixed address and port through a UdpClient and
//forwards the packets received from that address and port to its listener.
public class Request
{	private final RecvDispatcher dispatcher = new RecvDispatcher(this);
	private final UdpClient client;
	private boolean active;

	PacketListener listener;	//eventual call-back when packet arrives (null if none)
	final byte[] address;            //address to send the request payload to
	final int port;                 //port to use to send the request payload and listen for responses
	/**
	 * Once a packet has set this, transmit sends scoped. A true result from transmit only means a
	 * send thread was started.
	 */
	int scopeId = -1;	//value for scope used whenever packets are received (-1 when never received any packet)

	/**
	 * Create a request bound to an address and a port.
	 * @param client	the shared UDP client to use
	 * @param address	address of the recipient of the request
	 * @param port		port number used to send requests to and listen for replies
	 */
	public Request(UdpClient client, byte[] address, int port)
	{	this.client   = client;
		this.address  = address;   //NOT cloned BEFORE send
		this.port     = port;
		active = false;
	}

	/**
	 * Set the listener and start listening to replies.
	 * @param listener eventual callback to call when packet arrives
	 * @return true if the request is listening
	 */
	public boolean start(PacketListener listener)
	{	this.listener = listener;
		return start();
	}

	/**
	 * Start listening to replies, restarting if already active.
	 * @return true if the request is listening
	 */
	public boolean start()
	{	if(active)
			//Clean-up after the previous session
			stop();
		// Without an address, a positive port and a client the request stays inactive and start
		// returns false.
		if(address != null && port > 0 && client != null)
		{	active = true;
			client.addListener(dispatcher);
		}
		return active;
	}

	/**
	 * Stop listening for replies so this instance will not call the attached listener until it is started again.
	 */
	public void stop()
	{	scopeId = -1; //because it will no longer be known
		// After stop, transmit uses the unscoped send until a new packet supplies the scope.
		active = false;
		if(client != null)
			client.removeListener(dispatcher);
	}

	/**
	 * Check if this instance is active and its client is open.
	 */
	public boolean isRunning()
	{	return (client != null && !client.isOpen()) ? false : active;
	}

	/**
	 * Return the recipient address as set in the constructor.
	 */
	public byte[] getAddress()
	{	return address;
	}

	/**
	 * Return the port number set by the constructor where outgoing UDP messages will be sent to and response packets expected to come from.
	 */
	public int getPort()
	{	return port;
	}

	/**
	 * Transmit data directly, without any encapsulation at all.
	 * @param buffer
	 * @return true if the send was started
	 */
	public boolean transmit(byte[] buffer)
	{	return (scopeId >= 0) ? client.sendAsync(buffer,address,port,scopeId) : client.sendAsync(buffer,address,port);
	}
}

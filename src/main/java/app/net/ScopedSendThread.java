package app.net;

//Support class that sends out an outbound packet by transmitting it in a different thread in order not
//to block the caller while the packet is sent
class ScopedSendThread extends Thread
{	final UdpClient client;
	private final byte[] data;
	private final byte[] address;
	private final int port;
	private final int scopeId;

	ScopedSendThread(UdpClient client, byte[] data, byte[] address, int port, int scope)
	{	super();
		this.client = client;
		this.data = data;
		this.address = address;
		this.port = port;
		this.scopeId = scope;
	}

	/**
	 * The result of sendPacket is discarded. Data and address are used as passed, so callers must
	 * not change them before the thread runs.
	 */
	@Override
	public void run()
	{	client.socket.sendPacket(data,address,port,scopeId);
	}
}

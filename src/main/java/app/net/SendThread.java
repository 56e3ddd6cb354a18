package app.net;

//Support class that sends out an outbound packet by transmitting it in a different thread in order not
//to block the caller while the packet is sent
class SendThread extends Thread
{	final UdpClient client;
	private final byte[] data;
	private final byte[] address;
	private final int port;

	SendThread(UdpClient client, byte[] data, byte[] address, int port)
	{	super();
		this.client = client;
		this.data = data;
		this.address = address;
		this.port = port;
	}

	/**
	 * Link-local targets go out on every interface, and nothing reports whether any send
	 * succeeded.
	 */
	@Override
	public void run()
	{	client.socket.sendToAddress(data,address,port);
	}
}

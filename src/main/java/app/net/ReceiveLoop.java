package app.net;

//Support class that continously listens to the incoming UDP traffic and delivers
//all received frames to every registered listener
class ReceiveLoop extends Thread
{	final UdpClient client;
	protected boolean stopRequested = false;
	protected int idleCount = 0;

	ReceiveLoop(UdpClient client)
	{	super();
		this.client = client;
	}

	@Override
	public void run()
	{	while(!stopRequested && idleCount < 50)
			try
			{	if(client.socket.isOpen())
				{	byte[] pack = client.socket.receive(1000);
					//Dispatch towards all listeners: each listener decides whether the packet concerns it
					for(ScopedPacketListener l : client.listeners)
						l.onPacket(pack,client.socket.getSenderAddress(),client.socket.getSenderPort(),client.socket.getSenderScopeId());
				}
				else
				{	//Socket not open: count the idle round and wait
					idleCount += 1;
					Thread.sleep(100);
				}
			}
			catch(Exception e)
			{
			}
	}
}

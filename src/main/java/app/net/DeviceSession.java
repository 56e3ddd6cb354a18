package app.net;

//Client session to one device: says hello, sends each request and waits for its reply,
//and hands on the data frames that the device sends by itself
public class DeviceSession extends TransferState
{	public static final int DEVICE_PORT = 7160;	//UDP port of every device
	private final UdpClient client = new UdpClient();
	private final Request request;
	private final Session session = new Session(this);
	private int timeout = 1000;	//milliseconds to wait for a reply
	private int sessionId = 0;	//id of the device, known after the hello

	public DeviceSession(byte[] address)
	{	super(address,DEVICE_PORT);
		request = new Request(client,address,DEVICE_PORT);
	}

	public void setTimeout(int timeout)
	{	this.timeout = timeout;
	}

	//The key signs the frames sent and is checked against the frames received
	public void setToken(byte[] key)
	{	lastKey = key;
	}

	public int getSessionId()
	{	return sessionId;
	}

	//The most data that one frame carries in a received datagram (the data size limit)
	public int getDataSizeLimit()
	{	return 2048-Frame.HEADER_LENGTH-Frame.EXTRA_LENGTH-Frame.SIGNATURE_LENGTH;
	}

	/**
	 * Both are needed: status 2 alone stays set if the client is closed without disconnect.
	 */
	public boolean isConnected()
	{	return status == 2 && client.isOpen();
	}

	public void disconnect()
	{	request.stop();
		client.close();
		status = 0;
	}

	//Sends a command with its data and returns the data of the reply; lock sets the frame's flag
	public byte[] request(int command, byte[] data, boolean lock) throws ProtocolException
	{	connect();
		return exchange(command,data,lock).getData();
	}

	//Returns the data of the next frame that the device sends by itself with this command, null after the timeout
	public byte[] readBlock(int command, int timeout) throws ProtocolException
	{	connect();
		try
		{	return session.receiveData(command,timeout);
		}
		catch(ProtocolException e)
		{	if(e.getCode() == ErrorCode.SYNCHRONIZATION)
				status = 0;	//a frame was missed: the next call says hello again
			throw e;
		}
		catch(InterruptedException e)
		{	return null;
		}
	}

	//Says hello when not connected: the reply's frame id is the device's id
	private void connect() throws ProtocolException
	{	if(!isConnected())
		{	if(!client.isOpen())
				client.open();
			// Sequences, session state and id are reset before the hello, so the hello goes out as
			// sequence 0 with id 0.
			request.start(session);
			status = 1;
			seqIn = seqBase = seqOut = 0;
			session.reset();
			sessionId = 0;
			// On any failure the client is closed and status returns to 0, so the next call says
			// hello again.
			try
			{	sessionId = exchange(0,null,false).getId();
				status = 2;
			}
			catch(ProtocolException e)
			{	disconnect();
				throw e;
			}
		}
	}

	//Sends one request frame and waits for the reply of its sequence, an error or the timeout
	private Frame exchange(int command, byte[] data, boolean lock) throws ProtocolException
	{	int sequence = seqOut;
		Frame reply = null;
		// Drops an error left from an earlier exchange, so it is not thrown for this request.
		session.clearError();
		request.transmit(new Frame(sessionId,TYPE_REQUEST,sequence,lock,false,command,data,0,lastKey).encodeHeader());
		try
		{	long deadline = System.currentTimeMillis()+timeout;
			// Polls every millisecond. Status 0 means the link dropped, for instance after the
			// device reported it does not know this client.
			while(reply == null && System.currentTimeMillis() < deadline)
			{	session.throwIfError();
				if(status == 0)
					throw new ProtocolException(ErrorCode.CLOSED,false);
				if((reply = session.takeReply(sequence)) == null)
					Thread.sleep(1);
			}
		}
		catch(InterruptedException e)
		{	//answered as a timeout
		}
		finally
		{	if(seqOut == sequence)
				advanceSeqOut();	//a late reply is not taken for the next request's
		}
		if(reply == null)
			throw new ProtocolException(ErrorCode.TIMEOUT,true);
		return reply;
	}
}

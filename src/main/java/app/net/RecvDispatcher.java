package app.net;

import java.util.Arrays;

//Forwards packets coming from the request's address and port to the request's listener
class RecvDispatcher implements ScopedPacketListener
{	final Request owner;

	RecvDispatcher(Request request)
	{	owner = request;
	}

	@Override
	public void onPacket(byte[] packet, byte[] senderAddress, int senderPort, int senderScope)
	{	if(owner.listener != null)
			if(packet != null && Arrays.equals(owner.address,senderAddress) && owner.port == senderPort)
			{	//call the user-listener if one has been associated with the request
				// Remembering the sender's scope lets Request.transmit answer through the same
				// interface.
				owner.scopeId = senderScope;
				owner.listener.onPacket(packet,senderAddress,senderPort);
			}
	}
}

package app.net;

import java.util.Arrays;

//State of the link to one device: its address and port, the sequences and the status
//(0 not connected, 1 saying hello, 2 connected) that the Session sorting its frames reads
public class TransferState
{	static final int TYPE_REQUEST = 1;
	static final int TYPE_DATA = 2;
	static final int REPLY_FLAG = 0x80;

	final byte[] address;
	final int port;
	volatile int status = 0;
	volatile int seqIn = 0;	//sequence of the next data frame to arrive
	volatile int seqBase = 0;	//sequence of the next data frame to take
	volatile int seqOut = 0;	//sequence of the next request
	volatile int flags = 0;	//flag byte that the device sent
	volatile int unmatchedReplies = 0;	//replies that matched no waiting request
	byte[] lastKey;	//token that signs the frames, null if none

	public TransferState(byte[] address, int port)
	{	this.address = address;
		this.port = port;
	}

	public int getStatus()
	{	return status;
	}

	/**
	 * The address bytes and the port must both be equal. A null address matches only a null sender
	 * address.
	 */
	boolean matchesSender(byte[] senderAddress, int senderPort)
	{	return Arrays.equals(address,senderAddress) && port == senderPort;
	}

	/**
	 * Only a plain data frame matches. A type with the reply flag set, such as 0x82, does not.
	 */
	boolean matchesType(int typeFlags)
	{	return typeFlags == TYPE_DATA;
	}

	/**
	 * Only a reply (0x81) to the request now outstanding matches. A late reply to an earlier
	 * sequence does not.
	 */
	boolean matchesReply(int typeFlags, int sequence)
	{	return typeFlags == (REPLY_FLAG|TYPE_REQUEST) && sequence == seqOut;
	}

	/**
	 * Sequences are one byte, so advancing from 255 gives 0.
	 */
	void advanceSeqIn()
	{	seqIn = (seqIn+1) & 0xFF;
	}

	void advanceBase()
	{	seqBase = (seqBase+1) & 0xFF;
	}

	void advanceSeqOut()
	{	seqOut = (seqOut+1) & 0xFF;
	}

	void countUnmatchedReply()
	{	unmatchedReplies++;
	}

	void setFlags(int flags)
	{	this.flags = flags;
	}

	//The device does not know this client: the link is no longer connected
	void handleUnknown(byte[] data, byte[] senderAddress, int senderPort, int id)
	{	if(matchesSender(senderAddress,senderPort))
			status = 0;
	}
}

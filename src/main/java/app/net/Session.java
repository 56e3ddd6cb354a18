package app.net;

import java.util.Vector;

//A session receives the frames of a transfer and sorts them into replies,
//ordered data frames and pending data frames.
public class Session implements PacketListener
{	private final TransferState state;	//--- State of the link to the device
	/**
	 * These vectors are filled by the receive thread in onPacket, which is not synchronized.
	 */
	private final Vector<Frame> replies = new Vector<>();
	private final Vector<Frame> pendingFrames = new Vector<>();
	private final Vector<Frame> orderedFrames = new Vector<>();
	private ProtocolException error;	//error frame received IF set

	public Session(TransferState state)
	{	this.state = state;
	}

	void reset()
	{	//Flush waiting buffers and forget any error
		replies.clear();
		pendingFrames.clear();
		orderedFrames.clear();
		error = null;
	}

	/**
	 * Clear any previously set error that may be set upon reception of packets.
	 */
	protected void clearError()
	{	error = null;
	}

	/**
	 * Returns any error that may be set during a preceding inbound packet reception.
	 * Setting an error does NOT prevent this session from receiving and processing any other packet.
	 */
	protected ProtocolException getError()
	{	return error;
	}

	protected void throwIfError() throws ProtocolException
	{	ProtocolException anError = error;
		clearError();
		if(anError != null)
			throw anError;
	}

	@Override
	public void onPacket(byte[] packet, byte[] senderAddress, int senderPort)
	{	Frame frame = new Frame();
		// A signature is required only when a non-empty key is set. A failed check records
		// WRONG_PASSWORD and drops the frame.
		if(packet != null && frame.decodeHeader(packet))
		{	if(frame.verifySignature(state.lastKey,state.lastKey != null && state.lastKey.length > 0))
			{	ProtocolException thisFrameError = frame.getError();
				// Non-reply UNKNOWN frames bypass the status, sender and type checks.
				if(!frame.isReply() && thisFrameError != null && thisFrameError.getCode() == ErrorCode.UNKNOWN)
				{	//Non-reply frame carrying UNKNOWN: handed to the transfer state
					state.handleUnknown(thisFrameError.getData(),senderAddress,senderPort,frame.id);
				}
				else
					if(thisFrameError != null && state.getStatus() != 1)
						//Error frames are ignored only while the status is 1
						error = thisFrameError;
					else
						if(state.matchesSender(senderAddress,senderPort))	//sender matches?
							if(state.matchesType(frame.typeFlags))
							{	//Command 0: the first data byte carries the flags
								// Command-0 frames only update the flags and are never queued.
								if(frame.getCommand() == 0)
								{	byte[] data = frame.getData();
									if(data != null && data.length > 0)
										state.setFlags((data[0]&0xFF));
								}
								else
								{	//Start a new buffer when base and incoming sequence are equal
									// Equal base and incoming sequence means every ordered frame
									// was taken, so leftovers are dropped.
									if(state.seqBase == state.seqIn)
										orderedFrames.clear();
									orderedFrames.addElement(frame);
									state.advanceSeqIn();
								}
							}
							else if(state.matchesReply(frame.typeFlags,frame.sequence))
							{	state.advanceSeqOut();
								replies.addElement(frame);
							}
							else
								state.countUnmatchedReply();
			}
			else
				error = new ProtocolException(ErrorCode.WRONG_PASSWORD,false);
		}	//Undecodable packets are ignored
	}

	//---------------------------------------------------------------------------------
	//--- Handlers to handle pending and to-be-kept waiting incoming frames ---
	//---------------------------------------------------------------------------------
	public synchronized Frame awaitFrame(int sequence, int timeout) throws InterruptedException
	{	Frame ret = null;
		// Polls with 1 ms sleeps, so the timeout counts polls and lasts at least that many ms. The
		// monitor is held while sleeping, but onPacket still adds replies since it is not
		// synchronized.
		for(int i=0; i<timeout && ret == null; i++)
			if((ret = takeReply(sequence)) == null)
				Thread.sleep(1);
		return ret;
	}

	public synchronized Frame takeReply(int sequence) throws InterruptedException
	{	Frame ret = null;
		if(replies.size() > 0)
		  for(int i=0; i<replies.size(); i++)
			if(sequence == replies.elementAt(i).sequence)
			{	ret = replies.remove(i);
				// Setting i ends the loop, so only the first reply with this sequence is removed.
				i = replies.size();
			}
		return ret;
	}

	//Waits for the data of a frame with the given control word
	public byte[] receiveData(int controlWord, int waitCycles) throws ProtocolException, InterruptedException
	{	//The desired frame might already have been received
		byte[] ret = takePendingData(controlWord);
		boolean missedPacket = false;
		// waitCycles of 0 or less makes a single pass, with counter -1 as the marker.
		if(ret == null)
		{	int counter = 0;
			if(waitCycles <= 0)
				counter = -1;
			for(; counter == -1 || (counter < waitCycles && ret == null); counter++)	//at least 1 iteration
			{	if(state.seqBase != state.seqIn)
				{	//only the frame at the base is taken here
					// When seqBase differs from seqIn but no frame has the base sequence, a frame
					// was lost: the base is skipped and SYNCHRONIZATION is thrown.
					Frame base = takeOrderedFrame();
					if(base == null)
					{	missedPacket = true;
						break;
					}
					// An ordered frame must match the full control word, flags included, while
					// pending frames are matched on command bits only.
					if(base.controlWord == controlWord)
						ret = base.getData();
					else
						//some other frame
						pendingFrames.addElement(base);
				}
				if(counter == -1)
					//Single pass only
					break;
				if(ret == null)
					Thread.sleep(1);	//give other threads a chance to add to the buffer!
			}
		}
		if(missedPacket)
		{	state.advanceBase();
			throw new ProtocolException(ErrorCode.SYNCHRONIZATION,false);	//not recoverable
		}
		return ret;	//NULL in case of timeout too!
	}

	private byte[] takePendingData(int controlWord)
	{	byte[] ret = null;
		if(pendingFrames.size() > 0)
		{	//Brute force search for the oldest
			// Sequences at or below seqIn count as wrapped past 255, so the smallest age is the
			// oldest. Example: seqIn 10 with pending 250 and 5 gives ages 250 and 261, so 250 is
			// taken.
			int seqIn = state.seqIn;
			int oldestAge = 65535;
			int foundIndex = -1;
			for(int i=0;i<pendingFrames.size();i++)
			{	Frame frame = pendingFrames.elementAt(i);
				if(controlWord == frame.getCommand())
				{	int age = frame.sequence;
					if(age <= seqIn) age += 256;	//wrapped sequence
					if(oldestAge > age)
					{	oldestAge = age;
						foundIndex = i;
					}
				}
			}
			if(foundIndex >= 0)
			{	Frame frame = pendingFrames.remove(foundIndex);
				ret = frame.getData();
			}
		}
		return ret;
	}

	//Take the frame whose sequence is the base, so nothing is skipped
	private Frame takeOrderedFrame()
	{	Frame ret = null;
		for(int i=0; i<orderedFrames.size() && ret == null; i++)
			if(orderedFrames.elementAt(i).sequence == state.seqBase)
				ret = orderedFrames.elementAt(i);
		if(ret != null)
		{	state.advanceBase();
			orderedFrames.remove(ret);
		}
		return ret;
	}
}

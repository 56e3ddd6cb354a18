package app.net;

import java.util.Arrays;

//---------------------------------------------------------------------------------
//--- Frame with header, optional extra value and optional signature
//---------------------------------------------------------------------------------
public class Frame
{	static final int HEADER_LENGTH = 8;
	static final int SIGNATURE_LENGTH = 20;
	static final int EXTRA_LENGTH = 2;
	/**
	 * Header on the wire: bytes 0-3 hold the id low byte first, byte 4 typeFlags, byte 5 sequence,
	 * bytes 6-7 controlWord high byte first.
	 */
	int id;	 //32 Bit
	int typeFlags;			//8 Bit
	int sequence;       	 //8 Bit
	int controlWord;		//signature + 2 bit flags + 13 bit command
	byte[] body;

	/**
	 * The body is laid out as data, then the 2-byte extra value, then the signature. Example:
	 * command 5, error 0x0102, not encrypted, key given gives controlWord 0x6005 and a body of
	 * data + 01 02 + 20 signature bytes.
	 */
	public Frame(int id, int tf, int seq, boolean hasExtra, boolean encrypted, int command, byte[] body, int errorCode, byte[] key)
	{	this.id = id;
		typeFlags = tf;
		sequence = seq;
		controlWord = command & 0x1FFF;			//no signature, no extra and 13-bit command
		// The caller's array is copied, so later changes to it do not alter the frame.
		if(body != null)
			this.body = body.clone();
		else
			this.body = new byte[0];
		// With a zero error code only bit 15 is set and no extra bytes are appended, so
		// hasExtraFlag then reports false.
		if(hasExtra)
		{	if(errorCode == 0)
				controlWord |= 0x8000;	    //ONLY extra/flag
			else
			{	byte[] tempBody = this.body;
				if(encrypted)
					controlWord |= 0xC000;	//extra + encrypted flag
				else
					controlWord |= 0x4000;	//ONLY extra
				this.body = new byte[tempBody.length+EXTRA_LENGTH];
				//previous body -if any- first
				System.arraycopy(tempBody,0,this.body,0,tempBody.length);
				//and extra appended in the last place in the data part
				this.body[tempBody.length]  = (byte)(errorCode>>8);
				this.body[tempBody.length+1] = (byte)(errorCode);
			}
		}
		if(key != null && key.length > 0)
		{	byte[] tempBody = this.body;
			// The signature flag is set before the MAC is taken, so the signed header already
			// carries it, as it does when verifySignature recomputes.
			controlWord    |= 0x2000;	//signature frame
			// Signs the header plus everything appended so far (data and extra), never the
			// signature itself.
			byte[] signature = Hmac.computeMac(encodeHeader(),key);
			this.body = new byte[tempBody.length+SIGNATURE_LENGTH];
			//previous body -if any- first
			System.arraycopy(tempBody,0,this.body,0,tempBody.length);
			//and signature appended at the end
			System.arraycopy(signature,0,this.body,tempBody.length,SIGNATURE_LENGTH);
		}

	}

	public Frame()
	{	//Empty frame: used for a fast decodeHeader with optional signature verification.
	}

	/**
	 * Flag bits: 0x2000 signature, 0x4000 extra, and 0x8000 together with 0x4000 encryption. The
	 * low 13 bits are the command.
	 */
	public boolean hasSignature()
	{	return (controlWord & 0x2000) != 0;
	}

	public boolean hasEncryptionFlag()
	{	return (controlWord & 0xC000) == 0xC000;
	}

	public boolean hasExtraFlag()
	{	return (controlWord & 0x4000) != 0;
	}

	public int getId()
	{	return id;
	}

	public void setId(int id)
	{	this.id = id;
	}

	public int getCommand()
	{	return controlWord & 0x1FFF;
	}

	public void setCommand(int command)
	{	controlWord &= 0xE000;	//can keep or clear flags etc
		controlWord |= command;	//and set the command on top of that
	}

	public int getType()
	{	return typeFlags & 0x7F;
	}

	public boolean isReply()
	{	return (typeFlags & 0x80) != 0;
	}

	public void setBody(byte[] bytes)
	{	controlWord &= 0x1FFF;	    //no flags set, yet!
		if(bytes != null)
			body = bytes;
		else
			body = new byte[0];
	}

	public int getExtraValue()
	{	int value =  0;
		if(hasExtraFlag())
		{	int offset = getDataLength();
			if(body.length > offset)	//check for overflows!
				value = ((body[offset]&0xFF)<<8)
						+(body[offset+1]&0xFF);
		}
		return value;
	}

	//Return body MINUS SIGNATURE MINUS EXTRA value
	private int getDataLength()
	{	int offset = body.length;
		if(hasExtraFlag())
			offset -= EXTRA_LENGTH;
		if(hasSignature())
			offset -= SIGNATURE_LENGTH;
		return offset;
	}

	//This methode returns the body of the frame MINUS any signature and EXTRA error code bytes
	public byte[] getData()
	{	int realLength = getDataLength();
		byte[] realData = new byte[realLength];
		System.arraycopy(body,0,realData,0,realData.length);
		return realData;
	}

    //Returns a null pointer if no error is set, the error code otherwise:
    //the extra value if the frame carries one, else the command
    public ProtocolException getError()
    {   int errorCode = hasExtraFlag() ? getExtraValue() : controlWord & 0x1FFF;
        ErrorCode code = ErrorCode.fromCode(errorCode);
        return (code != null) ? new ProtocolException(code,getData(),true) : null;
    }

    //Verifies the frame against the signature at the end of the body
    //Returns false if the signature fails; without signature, returns the negation of the second argument
    public boolean verifySignature(byte[] theKey, boolean signatureRequired)
    {	boolean signatureMatches = !signatureRequired;
        // The trailing signature is removed for the computation so the MAC covers the same bytes
        // as when signing, then the body is restored.
        if(hasSignature())
        {	if(body.length >= SIGNATURE_LENGTH && theKey != null)
            {	byte[] signedBody = body;
                byte[] signatureInFrame = new byte[SIGNATURE_LENGTH];
                System.arraycopy(body,body.length-SIGNATURE_LENGTH,signatureInFrame,0,signatureInFrame.length);
                body = new byte[signedBody.length-SIGNATURE_LENGTH];
                System.arraycopy(signedBody,0,body,0,body.length);
                byte[] computedSignature = Hmac.computeMac(encodeHeader(),theKey);
                body = signedBody;
                signatureMatches = Arrays.equals(signatureInFrame,computedSignature);
            }
            else
                signatureMatches = false;	//signature too short or no key
        }
        return signatureMatches;
    }

    //Returns the signature as set in the byte[] array
    public byte[] getSignature()
	{	byte[] ret = null;
		if(hasSignature() && body.length >= SIGNATURE_LENGTH)
		{	ret = new byte[SIGNATURE_LENGTH];
			System.arraycopy(body,body.length-ret.length,ret,0,ret.length);
		}
		return ret;
	}

	//Computes and returns the signature as it should be set in the byte[] array
	public byte[] computeSignature(byte[] secret)
	{	byte[] ret = null;
		// Returns null without the signature flag, with a body shorter than a signature, or
		// without a secret.
		if(hasSignature() && body.length >= SIGNATURE_LENGTH && secret != null)
		{	//Sign all minus the signature, as this is
			//set at the end of the array
			byte[] signedBody = body;
			//3 steps: 1) snip existing signature, 2) compute, 3) restore signed body into body
			byte[] desiredSignature = new byte[SIGNATURE_LENGTH];
			System.arraycopy(body,body.length-desiredSignature.length,desiredSignature,0,desiredSignature.length);
			body = new byte[signedBody.length-SIGNATURE_LENGTH];
			System.arraycopy(signedBody,0,body,0,body.length);
			ret = Hmac.computeMac(encodeHeader(),secret);
			body = signedBody;
		}
		return ret;
	}

	//---------------------------------------------------------------------------------
	//--- Encodes the header followed by the body
	//---------------------------------------------------------------------------------
	public byte[] encodeHeader()
	{	byte[] tempData = new byte[HEADER_LENGTH+body.length];	//8 bytes MINIMUM
		tempData[0] = (byte)id;
		tempData[1] = (byte)(id >> 8);
		tempData[2] = (byte)(id >> 16);
		tempData[3] = (byte)(id >> 24);
		tempData[4] = (byte)(typeFlags & 0xFF);
		tempData[5] = (byte)(sequence & 0xFF);
		tempData[6] = (byte)(controlWord>>8);
		tempData[7] = (byte)(controlWord);
		System.arraycopy(body,0,tempData,HEADER_LENGTH,body.length);
		return tempData;
	}

	public boolean decodeHeader(byte[] theData)
	{	boolean success = true;
		if(theData != null && theData.length >= HEADER_LENGTH)
		{	//Raw header data can be stored immediately
			// The id is read low byte first; bytes 01 00 00 00 give id 1.
			id = theData[3]&0xFF;
			id = (id<<8)|(theData[2]&0xFF);
			id = (id<<8)|(theData[1]&0xFF);
			id = (id<<8)|(theData[0]&0xFF);
			typeFlags    = (theData[4]&0xFF);
			sequence    = (theData[5]&0xFF);
			// The controlWord is high byte first, unlike the id.
			controlWord = ((theData[6]&0xFF)<<8)+(theData[7]&0xFF);
			// Everything after the 8 header bytes, including any extra and signature, becomes the
			// body.
			body = new byte[theData.length-HEADER_LENGTH];
			System.arraycopy(theData,HEADER_LENGTH,body,0,body.length);
		}
		else
			success = false;
		return success;
	}
}

/*
 * Static helpers that use javax.crypto to compute a keyed MAC over data, append it to the data, or
 * check a MAC found at the end of the data. computeMac does the work for the other two.
 */
package app.net;

import com.beldaza.tools.Hexadecimal;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Hmac
{	private static final byte[] algorithmName = Hexadecimal.toBytes("486d616353484131");
	
	public static byte[] appendMac(byte[] data, byte[] key)
	{	byte[] ret = null;
		// computeMac returns null on any failure, for example a null or empty key that
		// SecretKeySpec rejects, so appendMac then returns null instead of the joined array.
		byte[] mac = computeMac(data,key);
		if(mac != null && mac.length > 0)
		{	ret = new byte[data.length+mac.length];
			System.arraycopy(data, 0, ret, 0, data.length);
			System.arraycopy(mac,  0, ret, data.length, mac.length);
		}
		return ret;
	}
	
	public static boolean verifyMac(byte[] data, byte[] key)
	{	boolean ret = false;
		byte[] mac = computeMac(data,key);
		// The first computeMac call only gives the MAC length. If the data is no longer than one
		// MAC, the result stays false.
		if(mac != null && data.length > mac.length)
		{	boolean doNotMatch = false;
			int dataStart = data.length-mac.length;
			mac = computeMac(Arrays.copyOf(data,dataStart),key);	//the MAC covers the data before it
			for(int i=0;i<mac.length;i++)
				if(mac[i] != data[dataStart+i])
				{	doNotMatch = true;
					break;
				}
			ret = !doNotMatch;
		}
		return ret;
	}
	
	public static byte[] computeMac(byte[] data, byte[] key)
	{	byte[] ret = null;
		try
		{	SecretKeySpec secretKeySpec = new SecretKeySpec(key,new String(algorithmName));
			Mac mac = Mac.getInstance(new String(algorithmName));
			mac.init(secretKeySpec);
			ret = mac.doFinal(data);
		}
		catch(Exception e)
		{
		}
		return ret;
	}
}

/*
 * Callback that receives a raw packet with the sender's address bytes and port.
 */
package app.net;

public interface PacketListener
{	void onPacket(byte[] packet, byte[] senderAddress, int senderPort);
}

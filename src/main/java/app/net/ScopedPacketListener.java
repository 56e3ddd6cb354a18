/*
 * Like PacketListener, but it also passes the sender's IPv6 scope id, or -1 when there is none.
 */
package app.net;

public interface ScopedPacketListener
{	void onPacket(byte[] packet, byte[] senderAddress, int senderPort, int senderScopeId);
}

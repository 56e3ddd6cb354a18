package standin;

import app.net.Frame;
import app.net.DeviceSession;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the networked LinkBus device (not the real device, for tests and the example):
 * it binds a loopback address at the device port, answers the hello with its id, records each
 * request, answers each command with the data or error code that its caller set (empty data by
 * default), answers BUSY while another client holds the lock, answers UNKNOWN to a client that
 * never said hello, and sends data frames on demand.
 */
public class LinkBusDevice implements AutoCloseable {

    /** One request as the device received it */
    public static class Received {
        public final int command;
        public final byte[] data;
        public final boolean lock;

        Received(int command, byte[] data, boolean lock) {
            this.command = command;
            this.data = data;
            this.lock = lock;
        }
    }

    private final DatagramSocket socket;
    private final int id;
    private final List<Received> received = new ArrayList<>();
    private final Map<Integer, byte[]> answers = new HashMap<>();
    private final Map<Integer, Integer> errors = new HashMap<>();
    private final Map<SocketAddress, Integer> clients = new HashMap<>();    //client -> next data sequence
    private SocketAddress holder;    //client that holds the lock
    private SocketAddress lastClient;

    public LinkBusDevice(String address, int id) throws IOException {
        this.id = id;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), DeviceSession.DEVICE_PORT));
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answer a command with this data */
    public synchronized void answer(int command, byte[] data) {
        answers.put(command, data);
    }

    /** Refuse a command with this error code */
    public synchronized void refuse(int command, int errorCode) {
        errors.put(command, errorCode);
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The last request received with this command, null if none */
    public synchronized Received last(int command) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).command == command) {
                return received.get(i);
            }
        }
        return null;
    }

    /** Forget every client, as a device that restarted */
    public synchronized void forget() {
        clients.clear();
    }

    /** Send a data frame by itself to the last client that said hello */
    public synchronized void send(int command, byte[] data) throws IOException {
        int sequence = clients.get(lastClient);
        clients.put(lastClient, (sequence + 1) & 0xFF);
        transmit(new Frame(id, 2, sequence, false, false, command, data, 0, null), lastClient);
    }

    /** Count a data frame as sent without sending it, as one lost on the way */
    public synchronized void skip() {
        clients.put(lastClient, (clients.get(lastClient) + 1) & 0xFF);
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] raw = new byte[packet.getLength()];
                System.arraycopy(buffer, 0, raw, 0, raw.length);
                Frame frame = new Frame();
                if (frame.decodeHeader(raw) && !frame.isReply()) {
                    handle(frame, raw[5] & 0xFF, (raw[6] & 0x80) != 0, packet.getSocketAddress());
                }
            } catch (IOException e) {
                //closed
            }
        }
    }

    private synchronized void handle(Frame frame, int sequence, boolean lock, SocketAddress client) throws IOException {
        int command = frame.getCommand();
        received.add(new Received(command, frame.getData(), lock));
        byte[] data = null;
        if (command == 0) {
            clients.put(client, 0);
            lastClient = client;
        } else if (!clients.containsKey(client)) {
            transmit(new Frame(id, 2, sequence, false, false, 0, null, 0, null), client);
            return;
        } else if (holder != null && !holder.equals(client)) {
            command = 4;
        } else {
            holder = lock ? client : null;
            if (errors.containsKey(command)) {
                command = errors.get(command);
            } else {
                data = answers.get(command);
            }
        }
        transmit(new Frame(id, 0x81, sequence, false, false, command, data, 0, null), client);
    }

    private void transmit(Frame frame, SocketAddress client) throws IOException {
        byte[] bytes = frame.encodeHeader();
        socket.send(new DatagramPacket(bytes, bytes.length, client));
    }
}

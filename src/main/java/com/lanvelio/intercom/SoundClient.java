package com.lanvelio.intercom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import smjni.jnigen.ExposeToNative;

/**
 * The controller's side of the SoundServer protocol. Listener calls run on the network thread, and
 * none follow close().
 */
@ExposeToNative
public final class SoundClient implements AutoCloseable {
    public final long handle;
    public final Networking net;
    public final SoundClientListener listener;
    /** Frames read but not yet handed over: the batch of the handlePackets task already posted. */
    private List<Packet> pending;
    /** Sequence number of the last delivered frame, -1 before the first one. */
    private long lastSequenceNumber = -1L;

    public SoundClient(Networking net, SoundClientListener listener) {
        this.net = net;
        this.listener = listener;
        this.handle = this.makeNative();
    }

    /** Connects and shakes hands on a reader thread of its own, which then reads the frames. */
    public final void connect(String host, int port, String name, String password) {
        this.connect(this.handle, host, port, name, password);
    }

    /** Sends one audio frame. Dropped until the terminal has accepted the connection. */
    public final void send(byte[] packet) {
        this.sendAudio(this.handle, packet);
    }

    /**
     * Runs on the network thread with a batch of Packet from the reader thread. A frame not newer
     * than the last delivered one (sequence numbers wrap at 2^32) is dropped.
     */
    public final void handlePackets(List packets) {
        synchronized (this) {
            if (this.pending == packets)
                this.pending = null;
        }
        for (Object item : packets) {
            Packet packet = (Packet) item;
            if (Networking.lookup(this.handle) == null)
                return;
            long ahead = (packet.sequenceNumber - this.lastSequenceNumber) & 0xFFFFFFFFL;
            if (this.lastSequenceNumber >= 0L && (ahead == 0L || ahead >= (1L << 31)))
                continue;
            this.lastSequenceNumber = packet.sequenceNumber;
            this.listener.callSoundClientHandleReceivedAudio(packet.data);
        }
    }

    @Override
    public final void close() {
        this.destroyNative(this.handle);
    }

    /** One frame from the terminal. */
    public static final class Packet {
        public final long sequenceNumber;
        public final byte[] data;

        public Packet(long sequenceNumber, byte[] data) {
            this.sequenceNumber = sequenceNumber;
            this.data = data;
        }
    }

    /** The handle stands for the socket, created unconnected so close() can come first. */
    private final long makeNative() {
        return Networking.register(new Connection());
    }

    private final void connect(long handle, String host, int port, String name, String password) {
        Connection connection = (Connection) Networking.lookup(handle);
        new Thread(() -> this.run(connection, host, port, name, password), "SoundClient").start();
    }

    private final void sendAudio(long handle, byte[] data) {
        Connection connection = (Connection) Networking.lookup(handle);
        DataOutputStream out = connection == null ? null : connection.out;
        if (out == null)
            return;
        try {
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            // The reader thread then fails too and reports it.
            SoundServer.closeQuietly(connection.socket);
        }
    }

    private final void destroyNative(long handle) {
        Connection connection = (Connection) Networking.unregister(handle);
        if (connection != null)
            SoundServer.closeQuietly(connection.socket);
    }

    /** The reader thread: handshake (see SoundServer.serve), then the terminal's frames. */
    private void run(Connection connection, String host, int port, String name, String password) {
        Socket socket = connection.socket;
        try {
            socket.connect(new InetSocketAddress(host, port));
            DataInputStream in =
                    new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out =
                    new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            byte[] nonce = new byte[16];
            in.readFully(nonce);
            out.writeInt(SoundServer.PROTOCOL_VERSION);
            out.writeUTF(name);
            out.write(SoundServer.proof(password, nonce));
            out.flush();
            int status = in.readInt();
            if (status != 0) {
                SoundServer.closeQuietly(socket);
                this.report(status == 1 ? this.listener::callSoundClientInvalidPassword
                        : this.listener::callSoundClientUnsupportedTerminalVersion);
                return;
            }
            connection.out = out;
            this.report(this.listener::callSoundClientConnectionEstablished);
            while (true) {
                long sequenceNumber = in.readInt() & 0xFFFFFFFFL;
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                this.received(new Packet(sequenceNumber, data));
            }
        } catch (IOException e) {
            SoundServer.closeQuietly(socket);
            String message = e instanceof EOFException || e.getMessage() == null
                    ? "Connection closed" : e.getMessage();
            this.report(() -> this.listener.callSoundClientFailure(message));
        }
    }

    /** Adds the frame to the pending batch, posting a handlePackets task when a batch starts. */
    private void received(Packet packet) {
        synchronized (this) {
            if (this.pending == null) {
                this.pending = new ArrayList<>();
                this.net.runOnNetworkThread(new TaskRunner(2, this, this.pending));
            }
            this.pending.add(packet);
        }
    }

    /** Runs the listener call on the network thread unless close() came first. */
    private void report(Runnable event) {
        this.net.runOnNetworkThread(() -> {
            if (Networking.lookup(this.handle) != null)
                event.run();
        });
    }

    private static final class Connection {
        final Socket socket = new Socket();
        /** Set once the terminal accepted the handshake. */
        volatile DataOutputStream out;
    }
}

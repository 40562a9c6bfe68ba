package com.lanvelio.intercom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import smjni.jnigen.ExposeToNative;

@ExposeToNative
public final class SoundServer implements AutoCloseable {
    /**
     * 1 << 32 = 4294967296, so sequence numbers run from 0 to 4294967295 and then wrap to 0.
     */
    private final long MAX_SEQUENCE_COUNT = (1L << 32);
    public final long handle;
    public long sequenceNumber;

    public SoundServer(Networking net, SoundServerListener listener, String myPassword) {
        super();
        this.sequenceNumber = 0L;
        this.handle = this.makeNative(net.handle, listener, myPassword);
    }

    public final void startServer() {
        this.start(this.handle);
    }

    public final int getPort() {
        return this.getTcpPort(this.handle);
    }

    public final void sendPacket(byte[] data) {
        // The current number is sent first, then advanced, so the first packet carries 0.
        this.sendAudio(this.handle, data, this.sequenceNumber);
        this.sequenceNumber = (this.sequenceNumber + 1L) % this.MAX_SEQUENCE_COUNT;
    }

    @Override
    public final void close() {
        this.destroyNative(this.handle);
    }

    /**
     * Opens the listening TCP socket on a free port of all interfaces at once, so getPort answers
     * before startServer. Listener events are posted to the network thread of networkingHandle.
     */
    private final long makeNative(long networkingHandle, SoundServerListener listener, String myPassword) {
        try {
            ServerSocket socket = new ServerSocket(0);
            return Networking.register(new Server(networkingHandle, listener, myPassword, socket));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Accepts controllers on a thread of its own, each served by one more thread. */
    private final void start(long handle) {
        Server server = (Server) Networking.lookup(handle);
        new Thread(() -> {
            try {
                while (true) {
                    Connection connection = new Connection(server.socket.accept());
                    if (!server.add(connection))
                        return;
                    new Thread(() -> serve(server, connection), connection.id).start();
                }
            } catch (IOException e) {
                // The listening socket was closed by destroyNative.
            }
        }, "SoundServer accept").start();
    }

    private final int getTcpPort(long handle) {
        return ((Server) Networking.lookup(handle)).socket.getLocalPort();
    }

    /**
     * Sends the frame with its sequence number to every accepted controller. A failed write closes
     * that connection. Expected on one thread only (the network thread).
     */
    private final void sendAudio(long handle, byte[] data, long sequenceNumber) {
        Server server = (Server) Networking.lookup(handle);
        if (server == null)
            return;
        for (Connection connection : server.connections()) {
            if (!connection.accepted)
                continue;
            try {
                connection.out.writeInt((int) sequenceNumber);
                connection.out.writeInt(data.length);
                connection.out.write(data);
                connection.out.flush();
            } catch (IOException e) {
                closeQuietly(connection.socket);
            }
        }
    }

    /** Closes the listening socket and every connection, which ends all their threads. */
    private final void destroyNative(long handle) {
        Server server = (Server) Networking.unregister(handle);
        if (server != null)
            server.close();
    }

    /** Version of the wire protocol below. A controller sending another one is refused. */
    static final int PROTOCOL_VERSION = 1;

    /**
     * Handshake, then the controller's audio frames until the connection ends. Server sends a
     * 16-byte nonce; controller sends version (int), name (UTF) and the 32-byte proof; server
     * answers 0 accepted, 1 wrong key or 2 unsupported version, and closes unless accepted. Then
     * server frames are int sequence number + int length + bytes, controller frames int length +
     * bytes.
     */
    private static void serve(Server server, Connection connection) {
        SoundServerListener listener = server.listener;
        String id = connection.id;
        DataInputStream in = connection.in;
        try {
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            connection.out.write(nonce);
            connection.out.flush();
            // The version is checked first: a later version may send a different handshake.
            int status = in.readInt() == PROTOCOL_VERSION ? 0 : 2;
            String name = null;
            if (status == 0) {
                name = in.readUTF();
                byte[] proof = new byte[32];
                in.readFully(proof);
                status = MessageDigest.isEqual(proof, proof(server.password, nonce)) ? 0 : 1;
            }
            connection.out.writeInt(status);
            connection.out.flush();
            if (status != 0)
                return;
            String clientName = name;
            connection.accepted = true;
            server.report(() -> listener.callSoundServerClientConnected(id, clientName));
            while (true) {
                byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                server.report(() -> listener.callSoundServerHandleReceivedAudio(id, packet));
            }
        } catch (IOException e) {
            // The controller left or the connection was closed.
        } finally {
            server.remove(connection);
            closeQuietly(connection.socket);
            if (connection.accepted)
                server.report(() -> listener.callSoundServerClientDisconnected(id));
        }
    }

    /**
     * The handshake proof: HMAC-SHA256 over the nonce keyed with the access key of password. A
     * malformed password keys it with its UTF-8 bytes instead, so the proof simply does not match.
     */
    static byte[] proof(String password, byte[] nonce) {
        try {
            byte[] key = SecurityManager.stringToKey(password);
            if (key == null)
                key = password.getBytes(StandardCharsets.UTF_8);
            // HMAC pads keys with zeros, so one zero byte stands in for an empty key, which
            // SecretKeySpec refuses.
            if (key.length == 0)
                key = new byte[1];
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(nonce);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing left to do with it.
        }
    }

    /** What a SoundServer handle stands for: the listening socket and its open connections. */
    private static final class Server {
        final long networkingHandle;
        final SoundServerListener listener;
        final String password;
        final ServerSocket socket;
        private final Set<Connection> connections = new HashSet<>();
        private boolean closed;

        Server(long networkingHandle, SoundServerListener listener, String password,
                ServerSocket socket) {
            this.networkingHandle = networkingHandle;
            this.listener = listener;
            this.password = password;
            this.socket = socket;
        }

        /** Listener calls run on the network thread, in the order they are reported. */
        void report(Runnable event) {
            Networking.postTo(this.networkingHandle, event);
        }

        /** False, with the connection closed, once the server is closed. */
        synchronized boolean add(Connection connection) {
            if (this.closed)
                closeQuietly(connection.socket);
            else
                this.connections.add(connection);
            return !this.closed;
        }

        synchronized void remove(Connection connection) {
            this.connections.remove(connection);
        }

        synchronized List<Connection> connections() {
            return new ArrayList<>(this.connections);
        }

        void close() {
            synchronized (this) {
                this.closed = true;
            }
            closeQuietly(this.socket);
            for (Connection connection : this.connections())
                closeQuietly(connection.socket);
        }
    }

    /** One controller connection; id is its remote address and port. */
    private static final class Connection {
        final Socket socket;
        final String id;
        final DataInputStream in;
        final DataOutputStream out;
        /** Set once the handshake succeeded; only accepted connections get audio. */
        volatile boolean accepted;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.id = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
            this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }
    }
}

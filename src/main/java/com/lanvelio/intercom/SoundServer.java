package com.lanvelio.intercom;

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

    private final native long makeNative(long networkingHandle, SoundServerListener listener, String myPassword);

    private final native void start(long handle);

    private final native int getTcpPort(long handle);

    private final native void sendAudio(long handle, byte[] data, long sequenceNumber);

    private final native void destroyNative(long handle);
}

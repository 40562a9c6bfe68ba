package com.lanvelio.intercom;

import smjni.jnigen.ExposeToNative;

@ExposeToNative
public final class Networking implements AutoCloseable {
    /**
     * Set once from makeNative. Every native call here, and SoundServer's constructor, takes this
     * value.
     */
    public final long handle;

    public Networking() {
        this.handle = this.makeNative();
    }

    private final native long makeNative();

    private final native boolean post(long handle, Runnable task);

    private final native void destroyNative(long handle);

    /**
     * The boolean from post is discarded, so callers are not told whether the task was queued.
     */
    public final void runOnNetworkThread(Runnable task) {
        this.post(this.handle, task);
    }

    @Override
    public final void close() {
        this.destroyNative(this.handle);
    }
}

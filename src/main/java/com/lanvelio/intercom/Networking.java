package com.lanvelio.intercom;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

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

    /** Objects behind the handles of Networking, SoundServer and SoundClient. */
    private static final Map<Long, Object> handles = new HashMap<>();
    private static long lastHandle;

    static synchronized long register(Object object) {
        handles.put(++lastHandle, object);
        return lastHandle;
    }

    /** Null once the handle is unregistered. */
    static synchronized Object lookup(long handle) {
        return handles.get(handle);
    }

    static synchronized Object unregister(long handle) {
        return handles.remove(handle);
    }

    /**
     * Queues task on the network thread of the Networking with this handle. False once that
     * Networking is closed.
     */
    static boolean postTo(long handle, Runnable task) {
        Object executor = lookup(handle);
        if (!(executor instanceof ExecutorService))
            return false;
        try {
            ((ExecutorService) executor).execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** One network thread that runs posted tasks in posting order. */
    private final long makeNative() {
        return register(Executors.newSingleThreadExecutor());
    }

    private final boolean post(long handle, Runnable task) {
        return postTo(handle, task);
    }

    /** Stops the network thread. Tasks still queued are dropped. */
    private final void destroyNative(long handle) {
        Object executor = unregister(handle);
        if (executor instanceof ExecutorService)
            ((ExecutorService) executor).shutdownNow();
    }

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

/*
 * Posts SoundServerListener events to the main Looper; each id and payload is null-checked on the
 * caller's thread before posting.
 */
package com.lanvelio.intercom;

import kotlin.jvm.internal.Intrinsics;

public abstract class SoundServerPoster {
    public static void notifyClientConnected(SoundServerListener listener, String id, String name) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        MainHandler.mainHandler.post(new ServerListenerRunnable(listener, id, name, 0));
    }

    public static void notifyClientDisconnected(SoundServerListener listener, String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        // Disconnects go through TaskRunner kind 8 rather than ServerListenerRunnable.
        MainHandler.mainHandler.post(new TaskRunner(8, listener, id));

    }

    public static void notifyClientPacket(SoundServerListener listener, String id, byte[] packet) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(packet, "packet");
        // The same packet array is stored and delivered later on the main thread.
        MainHandler.mainHandler.post(new ServerListenerRunnable(listener, id, packet, 1));
    }
}

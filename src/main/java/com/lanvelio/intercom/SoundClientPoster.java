/*
 * Posts SoundClientListener events to the main Looper, so each listener method runs on the main
 * thread in the order posted.
 */
package com.lanvelio.intercom;

import kotlin.jvm.internal.Intrinsics;

public abstract class SoundClientPoster {
    public static void notifyConnected(SoundClientListener listener) {
        MainHandler.mainHandler.post(new SoundClientCallback(listener, 0));
    }

    public static void notifyMessage(SoundClientListener listener, String message) {
        // A null argument is rejected on the calling thread, before anything is queued.
        Intrinsics.checkNotNullParameter(message, "message");
        MainHandler.mainHandler.post(new TaskRunner(7, listener, message));
    }

    public static void notifyPacket(SoundClientListener listener, byte[] packet) {
        Intrinsics.checkNotNullParameter(packet, "packet");
        MainHandler.mainHandler.post(new TaskRunner(6, listener, packet));
    }

    public static void notifyFailed(SoundClientListener listener) {
        // Kind 2 runs onInvalidPassword.
        MainHandler.mainHandler.post(new SoundClientCallback(listener, 2));
    }

    public static void notifyDisconnected(SoundClientListener listener) {
        // Kind 1 runs onUnsupportedTerminalVersion.
        MainHandler.mainHandler.post(new SoundClientCallback(listener, 1));
    }
}

package com.lanvelio.intercom;

/**
 * Listener calls are moved onto the main thread. Connect and packet events use
 * ServerListenerRunnable, and disconnect uses TaskRunner.
 */
public abstract class SoundServerPoster {
    public static void notifyClientConnected(SoundServerListener listener, String id, String name) {
        j4.h_2.e(id, "id");
        j4.h_2.e(name, "name");
        MainHandler.mainHandler.post(new ServerListenerRunnable(listener, id, name, 0));
    }

    public static void notifyClientDisconnected(SoundServerListener listener, String id) {
        j4.h_2.e(id, "id");
        MainHandler.mainHandler.post(new TaskRunner(8, listener, id));

    }

    public static void notifyClientPacket(SoundServerListener listener, String id, byte[] packet) {
        j4.h_2.e(id, "id");
        j4.h_2.e(packet, "packet");
        MainHandler.mainHandler.post(new ServerListenerRunnable(listener, id, packet, 1));
    }
}

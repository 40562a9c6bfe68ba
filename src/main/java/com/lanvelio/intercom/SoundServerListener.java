/*
 * Callbacks of a sound server, where id names the controller. The on methods are what an
 * implementation handles, and the callSoundServer methods are what the server invokes.
 * DefaultImpls gives those methods default bodies that pass each event and its arguments to
 * SoundServerPoster.
 */
package com.lanvelio.intercom;

import smjni.jnigen.CalledByNative;
import smjni.jnigen.ExposeToNative;

@ExposeToNative
public interface SoundServerListener {
    public void onAudioReceived(String id, byte[] packet);

    public void onClientConnected(String id, String name);

    public void onClientDisconnected(String id);

    /**
     * SoundServer calls these after posting them to its network thread, in the order they were
     * reported; id is the controller's remote address and port.
     */
    @CalledByNative
    void callSoundServerClientConnected(String id, String name);

    @CalledByNative
    void callSoundServerClientDisconnected(String id);

    @CalledByNative
    void callSoundServerHandleReceivedAudio(String id, byte[] packet);

    public static final class DefaultImpls {

        @Deprecated
        @CalledByNative
        public static void callSoundServerHandleReceivedAudio(SoundServerListener $this, String id, byte[] packet) {
            SoundServerPoster.notifyClientPacket($this, id, packet);
        }

        @Deprecated
        @CalledByNative
        public static void callSoundServerClientConnected(SoundServerListener $this, String id, String name) {
            SoundServerPoster.notifyClientConnected($this, id, name);
        }

        @Deprecated
        @CalledByNative
        public static void callSoundServerClientDisconnected(SoundServerListener $this, String id) {
            SoundServerPoster.notifyClientDisconnected($this, id);
        }
    }
}

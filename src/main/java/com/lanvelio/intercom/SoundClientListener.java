/*
 * Callbacks of a sound client. The on methods are what an implementation handles, and the
 * callSoundClient methods are the entry points called from native code. The DefaultImpls statics
 * give those entry points default bodies, each passing the event and the listener to
 * SoundClientPoster.
 */
package com.lanvelio.intercom;

import smjni.jnigen.CalledByNative;
import smjni.jnigen.ExposeToNative;

@ExposeToNative
public interface SoundClientListener {
    public void onFailure(String message);

    public void onConnectionEstablished();

    public void onInvalidPassword();

    public void onUnsupportedTerminalVersion();

    public void onAudioReceived(byte[] packet);

    @CalledByNative
    void callSoundClientConnectionEstablished();

    @CalledByNative
    void callSoundClientFailure(String message);

    @CalledByNative
    void callSoundClientHandleReceivedAudio(byte[] packet);

    @CalledByNative
    void callSoundClientInvalidPassword();

    @CalledByNative
    void callSoundClientUnsupportedTerminalVersion();

    public static final class DefaultImpls {

        @Deprecated
        @CalledByNative
        public static void callSoundClientFailure(SoundClientListener $this, String message) {
            SoundClientPoster.notifyMessage($this, message);
        }

        @Deprecated
        @CalledByNative
        public static void callSoundClientConnectionEstablished(SoundClientListener $this) {
            SoundClientPoster.notifyConnected($this);
        }

        @Deprecated
        @CalledByNative
        public static void callSoundClientInvalidPassword(SoundClientListener $this) {
            // An invalid password is passed on as notifyFailed.
            SoundClientPoster.notifyFailed($this);
        }

        @Deprecated
        @CalledByNative
        public static void callSoundClientUnsupportedTerminalVersion(SoundClientListener $this) {
            // An unsupported terminal version is passed on as notifyDisconnected.
            SoundClientPoster.notifyDisconnected($this);
        }

        @Deprecated
        @CalledByNative
        public static void callSoundClientHandleReceivedAudio(SoundClientListener $this, byte[] packet) {
            SoundClientPoster.notifyPacket($this, packet);
        }
    }
}

/*
 * Delivers a SoundServerListener call whose arguments are held in untyped fields, so one class
 * serves both event shapes.
 */
package com.lanvelio.intercom;

/**
 * Kinds 0 and 1 deliver SoundServerListener events with a client id plus a name or audio bytes.
 */
public final class ServerListenerRunnable implements Runnable {
    /**
     * Arguments go listener, client id, payload. A payload that does not match kind fails with
     * ClassCastException in run, not here.
     */
    public ServerListenerRunnable(Object firstArg, Object secondArg, Object thirdArg, int kind) {
        this.kind = kind;

        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    @Override
    public final void run() {
        // Any other kind does nothing.
        switch (kind) {
            case 0: {
                var listener = (SoundServerListener)firstArg;
                var id = (String)secondArg;
                var name = (String)thirdArg;
                listener.onClientConnected(id, name);
                break;
            }
            case 1: {
                var listener = (SoundServerListener)firstArg;
                var id = (String)secondArg;
                var data = (byte[])thirdArg;
                listener.onAudioReceived(id, data);
                break;
            }
        }
    }

    public final int kind;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
}

package com.lanvelio.intercom;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Kinds 0 and 1 deliver SoundServerListener events with a client id plus a name or audio bytes.
 * Other kinds run a loader setup that uses the third argument as its executor.
 */
public final class ServerListenerRunnable implements Runnable {
    public ServerListenerRunnable(Object firstArg, Object secondArg, Object thirdArg, int kind) {
        this.kind = kind;

        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    @Override
    public final void run() {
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
            default: {
                var iver = (v0.a_2)firstArg;
                var emojiConfig = (s0.d_2)secondArg;
                var handler = (ThreadPoolExecutor)thirdArg;

                // Any failure, including a missing provider, is passed to emojiConfig.H, and the
                // executor is shut down so its threads do not linger.
                try {
                    var providerConfig = iver.a;
                    var cnfg = s0.d_2.l((Context) providerConfig);

                    if (cnfg == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    var loader = (w0.r_2) cnfg.b;
                    // The executor is assigned while holding loader.d.
                    synchronized (loader.d) {
                        loader.f = handler;
                    }

                    ((w0.i) cnfg.b).b(new w0.l_2(emojiConfig, handler));
                } catch (Throwable t) {
                    emojiConfig.H(t);
                    handler.shutdown();
                }
                break;
            }
        }
    }

    public final int kind;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
}

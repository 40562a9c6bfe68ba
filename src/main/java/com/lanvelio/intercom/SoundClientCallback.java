/*
 * Runs one SoundClientListener callback picked by kind: 0 connection established, 1 unsupported
 * terminal version, any other value invalid password.
 */
package com.lanvelio.intercom;

public final class SoundClientCallback implements Runnable {
    public SoundClientCallback(SoundClientListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                listener.onConnectionEstablished();
                break;
            case 1:
                listener.onUnsupportedTerminalVersion();
                break;
            // Every kind besides 0 and 1 reaches onInvalidPassword.
            default:
                listener.onInvalidPassword();
                break;
        }
    }

    public final int kind;
    public final SoundClientListener listener;
}

/*
 * A single Runnable that runs one of several small tasks chosen by kind. target and payload are
 * cast to the types that kind needs, so a mismatched pair fails with ClassCastException when run.
 * Kinds 0 and 1 send a packet through a client's sender or a server's sound server. Kind 2 hands a
 * packet list to a SoundClient, kind 3 pushes a screen in MainActivity, and kind 4 gives AAC bytes
 * to the encoder callback. Kind 5 sets the server status text, kinds 6 and 7 report audio or a
 * failure, and any other kind reports a disconnect.
 */
package com.lanvelio.intercom;

import android.net.nsd.NsdServiceInfo;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class TaskRunner implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;

    public TaskRunner(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                final var client = (IntercomService.Client) target;
                final var packet = (byte[]) payload;
                client.sender.send(packet);
                return;
            case 1:
                final var server = (IntercomService.Server) target;
                final var data = (byte[]) payload;
                server.soundServer.sendPacket(data);
                return;
            case 2:
                ((SoundClient) target).handlePackets((List) payload);
                return;
            case 3:
                final var activity = (MainActivity) target;
                final var screen = (ScreenItem) payload;
                ViewGroup contentGroup = activity.contentGroup;
                ArrayList<ScreenItem> screens = activity.screens;
                // With no content group, the new screen is neither shown nor added to the list.
                if (contentGroup != null) {
                    if (!screens.isEmpty()) {
                        // The top screen is the last in the list. Its view is removed and it is
                        // deactivated, but it stays in screens beneath the new one.
                        ScreenItem i = screens.get(screens.size() - 1);
                        Intrinsics.checkNotNullExpressionValue(i, "get(...)");
                        ScreenItem currentScreen = i;
                        contentGroup.removeView(currentScreen.getView());
                        currentScreen.deactivate();
                    }
                    // The new screen is added before it is activated, so it is already the last
                    // entry when activate runs.
                    screens.add(screen);
                    contentGroup.addView(screen.getView());
                    screen.activate();
                }
                return;
            case 4:
                final var encoder = (AacEncoder) target;
                final var rawData = (byte[]) payload;
                encoder.service.invoke(rawData);
                return;
            case 5:
                final var view = (ServerView) target;
                final var serviceInfo = (NsdServiceInfo) payload;
                view.statusView.setText(serviceInfo.getServiceName());
                return;
            case 6:
                final var audio = (byte[]) payload;
                ((SoundClientListener) target).onAudioReceived(audio);
                return;
            case 7:
                final var s = (String) payload;
                ((SoundClientListener) target).onFailure(s);
                return;
            default:
                final var addr = (String) payload;
                ((SoundServerListener) target).onClientDisconnected(addr);
                return;
        }
    }
}

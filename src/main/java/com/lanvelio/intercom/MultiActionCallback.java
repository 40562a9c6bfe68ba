/*
 * One-argument callback with three behaviours chosen by kind. Each behaviour casts target and the
 * argument to the types it needs, and every kind returns Unit. Kind 0 takes the microphone
 * permission result for a StartView. Kind 1 shows role selection or goes straight to a screen,
 * according to the saved AppRole preference. Any other kind hands a captured audio buffer from an
 * IntercomService to the network thread of its server or client.
 */
package com.lanvelio.intercom;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class MultiActionCallback implements Function1 {

    @Override
    public final Object invoke(Object p1) {
        switch(this.kind) {
            case 0: {
                StartView view = (StartView)this.target;
                boolean hasPermission = (Boolean)p1;
                if (!hasPermission) {
                    view.activity.showError("Tiny Intercom requires microphone access");
                } else {
                    view.hasMicPermission = true;
                    // Only a granted permission lets the start flow continue; a refusal shows an
                    // error and leaves the screen as it is.
                    view.proceed();
                }
                break;
            }
            case 1: {
                StartView view = (StartView)this.target;
                View roleSelectionView = view.roleSelectionView;
                View launchingView = view.launchingView;
                MainActivity activity = view.activity;
                Handler handler = activity.handler;
                SharedPreferences preferences = activity.preferences;
                Intrinsics.checkNotNull(preferences);
                String role = preferences.getString("AppRole", "Ask");
                // "Ask" is also the default, so a role that was never saved shows the role
                // buttons. Here 8 is View.GONE and 0 is View.VISIBLE.
                if (Intrinsics.areEqual(role, "Ask")) {
                    launchingView.setVisibility(8);
                    roleSelectionView.setVisibility(0);
                } else {
                    launchingView.setVisibility(0);
                    roleSelectionView.setVisibility(8);
                    if (Intrinsics.areEqual(role, "Controller")) {
                        ConstraintLayout layout = activity.rootLayout;
                        Intrinsics.checkNotNull(layout);
                        ClientView screen = new ClientView(activity, layout);
                        // The new screen is not installed here directly: it is posted to the
                        // activity's handler as a TaskRunner of kind 3 that carries the activity
                        // and the screen.
                        handler.post(new TaskRunner(3, activity, screen));
                    } else {
                        if (!Intrinsics.areEqual(role, "Terminal")) {
                            // Any stored role other than Ask, Controller or Terminal ends here
                            // with IllegalArgumentException.
                            throw (new IllegalArgumentException("Failed requirement."));
                        }

                        ConstraintLayout layout = activity.rootLayout;
                        Intrinsics.checkNotNull(layout);
                        ServerView screen = new ServerView(activity, layout);
                        handler.post(new TaskRunner(3, activity, screen));
                    }
                }
                break;
            }
            default: {
                IntercomService service = (IntercomService)this.target;
                byte[] buffer = (byte[])p1;
                IntercomService.Server server = service.server;
                // The server takes precedence: when one exists, the client is not consulted, and
                // audio goes out only if the server's client list is not empty.
                if (server != null) {
                    if (!server.clients.isEmpty()) {
                        TaskRunner sendAudioAction = new TaskRunner(1, server, buffer);
                        server.outer._common.networking.runOnNetworkThread(sendAudioAction);
                    }
                } else {
                    IntercomService.Client client = service.client;
                    // Without a client, or while the client is not connected, the buffer is
                    // dropped.
                    if (client != null && client.connected) {
                        TaskRunner sendAudio = new TaskRunner(0, client, buffer);
                        client.outer._common.networking.runOnNetworkThread(sendAudio);
                    }
                }
            }
        }

        return Unit.INSTANCE;
    }
    public final int kind;
    public final Object target;
    public MultiActionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}

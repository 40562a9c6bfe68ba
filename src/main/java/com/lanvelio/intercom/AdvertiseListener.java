/*
 * Receives the outcome of advertising the server terminal through network service discovery. On
 * failure it shows an error that includes the platform's error code. On success it posts
 * TaskRunner kind 5 to the main handler, which puts the registered service name into the view's
 * status text.
 */
package com.lanvelio.intercom;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlin.jvm.internal.Intrinsics;

public final class AdvertiseListener implements NsdManager.RegistrationListener {
    public final ServerView screen;

    public AdvertiseListener(ServerView screen) {
        this.screen = screen;
    }

    @Override
    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int n) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
        this.screen.activity.showError("Unable to advertise this terminal on the network. Error: " + n);
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
        // The name comes from this callback's service info, so the status shows the name actually
        // registered. Posting moves the view update onto the main thread.
        var r = new TaskRunner(5, this.screen, nsdServiceInfo);
        MainHandler.mainHandler.post(r);
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int n) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
    }
}

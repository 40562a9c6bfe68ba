/*
 * Links a ClientController to the bound IntercomService. When the binder arrives, it either
 * connects or reports the service ready, depending on whether a stored password was found. close
 * shuts down the service's client, removes the foreground notification and unbinds. bound records
 * whether bindService succeeded; ServiceResolveListener sets it and close clears it.
 */
package com.lanvelio.intercom;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import kotlin.jvm.internal.Intrinsics;

public final class ClientConnection implements ServiceConnection, AutoCloseable {
    public final ClientController controller;
    public boolean bound;
    public IntercomService service;

    public ClientConnection(ClientController controller) {
        this.controller = controller;
    }

    @Override
    public void close() {
        var service = this.service;
        if (service != null) {
            var client = service.client;
            // The foreground state is dropped only when there was a client to close.
            if (client != null) {
                client.close();
                service.client = null;
                if (Build.VERSION.SDK_INT >= 24) {
                    // From API 24 the flag form is used. STOP_FOREGROUND_REMOVE and
                    // stopForeground(true) both remove the notification.
                    ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
                } else {
                    service.stopForeground(true);
                }
            }
        }
        // Unbinds whenever bindService succeeded, even if the service was never or no longer
        // connected.
        if (bound) {
            bound = false;
            this.controller.activity.context.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Intrinsics.checkNotNullParameter(componentName, "className");
        Intrinsics.checkNotNullParameter(iBinder, "service");
        // The cast requires the binder to be a ServiceBinder, so the service must be bound within
        // this process.
        service = ((ServiceBinder)iBinder).service;
        ClientController controller = this.controller;
        // A null password means no key was stored, so connect runs, and only if the controller is
        // still running. With a key, onServiceReady continues instead.
        if (controller.password == null) {
            if (controller.running) {
                controller.connect();
            }
        } else
            controller.onServiceReady();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Intrinsics.checkNotNullParameter(componentName, "arg0");
        service = null;
    }
}

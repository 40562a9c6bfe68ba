/*
 * Links a ServerView to IntercomService and, once connected, turns the service into the server
 * side. Any existing client is closed. The service enters the foreground with a notification, a
 * Server is created with the access key, the terminal is advertised over network service
 * discovery, and a start task runs on the networking thread. close shuts the server down, removes
 * the notification and unbinds.
 */
package com.lanvelio.intercom;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class ServerConnection implements ServiceConnection, AutoCloseable {
    public final ServerView screen;
    public IntercomService service;

    public ServerConnection(ServerView screen) {
        this.screen = screen;
    }

    @Override
    public void close() {
        var service = this.service;
        if (service != null) {
            var server = service.server;
            if (server != null) {
                server.close();
                service.server = null;
                if (Build.VERSION.SDK_INT >= 24) {
                    ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
                } else {
                    service.stopForeground(true);
                }
            }
        }
        // Unbinds on every close, whatever the server state.
        this.screen.activity.context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Intrinsics.checkNotNullParameter(componentName, "className");
        Intrinsics.checkNotNullParameter(iBinder, "service");
        service = ((ServiceBinder)iBinder).service;
        var screen = this.screen;
        MainActivity activity = screen.activity;
        var connection = screen.serviceConnection;
        String keyData = screen.accessKey;
        // getClass serves only to fail fast if the view's connection is null.
        connection.getClass();
        Intrinsics.checkNotNullParameter(keyData, "password");
        // This is read from the view's serviceConnection, not from this object, so it is non-null
        // only if that connection is this object or was already connected.
        IntercomService service = connection.service;
        Intrinsics.checkNotNull(service);
        ServerView.ViewHolder callback = connection.screen.viewHolder;
        Intrinsics.checkNotNullParameter(callback, "callback");
        // The client is closed and cleared before the server starts, so the service holds only the
        // server role afterwards.
        IntercomService.Client client = service.client;
        if (client != null) {
            client.close();
            service.client = null;
        }
        // _common is a late-initialized notifier. Reading it before IntercomService sets it
        // throws.
        Notifier notifier = service._common;
        if (notifier == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_common");
            throw null;
        }

        Notification notification = notifier.buildNotification("Tiny Intercom terminal is active");
        // Service types are passed only from API 30, where the microphone type exists. On API 29,
        // 0 is passed.
        int serviceType = 0;
        if ((Build.VERSION.SDK_INT >= 30)) {
            serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }
        if (Build.VERSION.SDK_INT >= 34) {
            ServiceCompat.startForeground(service, 100, notification, serviceType);
        } else if ((Build.VERSION.SDK_INT >= 29)) {
            ServiceCompat.startForeground(service, 100, notification, serviceType);
        } else {
            // Below API 29 the platform call without a type is used. Notification id 100 is the
            // same in every branch.
            service.startForeground(100, notification);
        }
        // Server is an inner class, so it is bound to this service. It receives the access key and
        // the view's holder as its callback.
        service.server = service.new Server(keyData, callback);

        NsdServiceInfo info = screen.createServiceInfo();
        // The listener is stored on the view, and the same object is passed to registerService.
        screen.registrationListener = new AdvertiseListener(screen);
        NsdManager manager = activity.nsdManager;
        Intrinsics.checkNotNull(manager);
        manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, screen.registrationListener);

        // A missing recording permission only shows an error. Setup continues and the server still
        // starts.
        if (ContextCompat.checkSelfPermission(activity.context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            activity.showError("Recording permission is not granted");

        IntercomService service2 = connection.service;
        Intrinsics.checkNotNull(service2);
        IntercomService.Server server = service2.server;
        Intrinsics.checkNotNull(server);
        IntercomService owner = server.getIntercomService();
        Notifier notifier2 = owner._common;
        if (notifier2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_common");
            throw null;
        }

        Networking networking = notifier2.networking;
        IntercomService service3 = server.getIntercomService();

        // Starts the server's work off the main thread through ServerTaskRunnable kind 0.
        networking.runOnNetworkThread(new ServerTaskRunnable(server, service3, 0));
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Intrinsics.checkNotNullParameter(componentName, "arg0");
        service = null;
    }
}

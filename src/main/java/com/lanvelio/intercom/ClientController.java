package com.lanvelio.intercom;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import androidx.core.app.ServiceCompat;

import java.nio.charset.StandardCharsets;

/**
 * One pairing with a terminal: resolves it, binds the service, asks for the access code when none
 * is stored, and connects.
 */
public final class ClientController {
    public final ClientView view;
    public final MainActivity activity;
    public final ClientConnection clientConnection = new ClientConnection(this);
    public boolean running = true;
    public boolean resolving = true;
    /** The resolved terminal; null until resolved. */
    public NsdServiceInfo serviceInfo;
    /** The terminal's access code; null when none is stored or typed yet. */
    public String password;

    public ClientController(ClientView view, NsdServiceInfo terminal) {
        this.view = view;
        this.activity = view.activity;
        activity.nsdManager.resolveService(terminal, new ServiceResolveListener(this));
    }

    /** The terminal's device id from its TXT record "did", or null without one. */
    public static DeviceId parseKeyInfo(NsdServiceInfo info) {
        byte[] id = info.getAttributes().get("did");
        return id == null ? null : new DeviceId(new String(id, StandardCharsets.UTF_8));
    }

    /** The name the terminal's key is stored under: its device id, else its service name. */
    public String keyName() {
        DeviceId id = parseKeyInfo(serviceInfo);
        return id == null ? serviceInfo.getServiceName() : id.getId();
    }

    /** Asks for the access code on a screen of its own. */
    public void connect() {
        TextScreenItem screen = new TextScreenItem(activity, "Pairing with " + serviceInfo.getServiceName());
        screen.form = new AccessCodeDialog(this);
        activity.handler.post(new TaskRunner(3, activity, screen));
    }

    /** The service is bound and the password known: connects to the terminal. */
    public void onServiceReady() {
        IntercomService service = clientConnection.service;
        // The service holds either a client or a server.
        if (service.server != null) {
            service.server.close();
            service.server = null;
        }
        Notification notification = service._common.buildNotification("Tiny Intercom controller is active");
        int serviceType = Build.VERSION.SDK_INT >= 30 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0;
        ServiceCompat.startForeground(service, 100, notification, serviceType);
        String name = HelpersKt.nonBlankStringPreference(activity.preferences, "NetName", Build.MODEL);
        service.client = service.new Client(this, serviceInfo.getHost().getHostAddress(), serviceInfo.getPort(), name);
    }

    public void stop() {
        running = false;
        clientConnection.close();
        view.controller = null;
        view.connected = false;
        view.update();
    }
}

/*
 * Handles the result of resolving a discovered terminal for a ClientController. On failure it
 * shows an error whose action stops the controller if it is still running. On success it records
 * the resolved service info, looks up the stored key, and binds IntercomService.
 * ClientConnection's onServiceConnected then chooses between connect and onServiceReady.
 */
package com.lanvelio.intercom;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceResolveListener implements NsdManager.ResolveListener {
    public final ClientController controller;

    public ServiceResolveListener(ClientController controller) {
        this.controller = controller;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int n) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
        ClientController clientController = this.controller;
        clientController.activity.showError("Unable to resolve information for " + serviceInfo.getServiceName(), new CleanupAction(clientController, 0));
    }

    @Override
    public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
        ClientController clientController = this.controller;
        MainActivity mainActivity = clientController.activity;
        // A result is accepted only while serviceInfo is still null and resolving is set.
        // Otherwise IllegalStateException is thrown, so a second result for the same controller
        // fails.
        if (!(clientController.serviceInfo == null))
            throw new IllegalStateException("Check failed.");
        if (!clientController.resolving)
            throw new IllegalStateException("Check failed.");
        clientController.serviceInfo = nsdServiceInfo;
        clientController.resolving = false;
        SecurityManager securityManager = mainActivity.securityManager;
        Context context = mainActivity.context;
        Intrinsics.checkNotNull(securityManager);
        String serviceName = nsdServiceInfo.getServiceName();
        Intrinsics.checkNotNullExpressionValue(serviceName, "getServiceName(...)");
        // A key is looked up first under the id advertised in the service info. The service name
        // is the fallback, and it is the only key used when no key info is advertised.
        var keyInfo = ClientController.parseKeyInfo(nsdServiceInfo);
        String password;
        if (keyInfo == null) {
            password = securityManager.getKey(serviceName);
        } else {
            String id = keyInfo.getId();
            password = securityManager.getKey(id);
            // A key found only under the service name is copied to the id and the name entry is
            // deleted, so the next lookup finds it by id directly.
            if (password == null) {
                password = securityManager.getKey(serviceName);
                if (password != null) {
                    securityManager.setKey(id, password);
                    securityManager.deleteKey(serviceName);
                }
            }
        }
        // A null password is kept as it is. ClientConnection then calls connect instead of
        // onServiceReady.
        clientController.password = password;
        // bound records whether bindService succeeded, and ClientConnection.close unbinds only in
        // that case.
        clientController.clientConnection.bound = context.bindService(new Intent(context, IntercomService.class), clientController.clientConnection, Context.BIND_AUTO_CREATE);
    }
}
